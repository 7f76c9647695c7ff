/*
 * Locates the settings directory and loads .properties files from it. The directory comes from the
 * INTEGRUM_PROPERTIES environment variable, used as is; otherwise it is /etc/integrum on Mac or
 * Unix, or ALLUSERSPROFILE plus "/integrum" on Windows. For example, with the variable unset on
 * Linux, getProperties("integrum.properties") reads /etc/integrum/integrum.properties.
 */
package pl.bralelix.integrum.remoting.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class PropertiesUtil {

    public static final String INTEGRUM_PROPERTIES_ENV = "INTEGRUM_PROPERTIES";

    public static String getIntegrumSettingsDir() {
        String integrumDir = getEnvVar(INTEGRUM_PROPERTIES_ENV);

        if (null == integrumDir) {
            if (OSUtils.isMac() || OSUtils.isUnix()) {
                integrumDir = "/etc";
            } else if (OSUtils.isWindows()) {
                integrumDir = getEnvVar("ALLUSERSPROFILE");
                if (null == integrumDir) {
                    // On Windows without ALLUSERSPROFILE no directory can be derived, so this
                    // fails rather than falling back to another location.
                    throw new RuntimeException("%ALLUSERSPROFILE% env var not set...");
                }
            }

            integrumDir += "/integrum";
        }

        if (null == integrumDir) {
            throw new RuntimeException();
        }

        return integrumDir;
    }

    private static String getEnvVar(String ek) {
        return System.getenv().get(ek);
    }

    public static Properties getProperties(String fileName) {
        return getProperties(fileName, true);
    }

    public static Properties getProperties(String fileName, boolean emptyWhenNotExists) {
        String iDir = getIntegrumSettingsDir();

        File propertiesFile = new File(iDir, fileName);
        Properties props = new Properties();

        try (FileInputStream fis = new FileInputStream(propertiesFile)) {
            props.load(fis);
            return props;
        } catch (FileNotFoundException ex) {
            // A missing file yields an empty Properties, so callers fall back to their defaults;
            // any other read error is rethrown unchecked.
            if (emptyWhenNotExists) {
                return props;
            } else {
                throw new RuntimeException(ex);
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
