/*
 * Keeps one lazily created instance that loads two property sets when built: the server settings
 * from integrum.properties and the EJB client settings merged from jboss-ejb-client.properties and
 * jndi.properties. Port getters parse values from the server set with fixed defaults, and each
 * getter reloads its set if it is null.
 */
package pl.bralelix.integrum.server;

import java.util.Properties;

import org.jboss.logging.Logger;

import pl.bralelix.integrum.remoting.client.PropertiesUtil;

public final class IntegrumProperties {

    private static IntegrumProperties properties;

    private Properties ejbClientProperties;
    private Properties integrumServerProperties;

    public static IntegrumProperties getInstance() {
        if (null == properties) {
            properties = new IntegrumProperties();
        }
        return properties;
    }

    private IntegrumProperties() {
        readIntegrumPropertiesFromFiles();
        readEjbPropertiesFromFiles();
    }

    public Integer getRMIPort() {
        try {
            Properties props = getIntegrumServerProperties();
            // A missing key yields the default string "1099"; a non-numeric value is logged as a
            // warning and 1099 returned instead.
            return Integer.parseInt(props.getProperty("rmi.port", "1099"));
        } catch (NumberFormatException e) {
            Logger.getLogger(IntegrumProperties.class.getName()).warn("Bad rmi.port - using default");
        }
        return 1099; //DEFAULT
    }

    public Integer getServerPort() {
        try {
            Properties props = getIntegrumServerProperties();
            // Same pattern as getRMIPort, with 7090 as the result for both missing and unparsable
            // values.
            return Integer.parseInt(props.getProperty("integra.server.port", "7090"));
        } catch (NumberFormatException e) {
            Logger.getLogger(IntegrumProperties.class.getName()).warn("Bad integra.server.port - using default");
        }
        return 7090;//DEFAULT

    }

    public void readEjbPropertiesFromFiles() {
        ejbClientProperties = PropertiesUtil.getProperties("jboss-ejb-client.properties");
        // Keys also present in jndi.properties replace those from the EJB client file, since they
        // are put in second.
        ejbClientProperties.putAll(PropertiesUtil.getProperties("jndi.properties"));
    }

    private void readIntegrumPropertiesFromFiles() {
        integrumServerProperties = PropertiesUtil.getProperties("integrum.properties", true);
    }

    private Properties getIntegrumServerProperties() {
        // A null set is read again from integrum.properties before being returned.
        if (null == integrumServerProperties) {
            readIntegrumPropertiesFromFiles();
        }
        return integrumServerProperties;
    }

    public Properties getEjbProperties() {
        if (null == ejbClientProperties) {
            readEjbPropertiesFromFiles();
        }
        return ejbClientProperties;
    }
}
