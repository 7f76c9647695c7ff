// Stand-in for the maker's panel library: the panel's communication module (ETHM / INT-GSM) and how to reach it.
package pl.bralelix.integra.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.Socket;
import java.nio.charset.Charset;

import pl.bralelix.integra.model.ethm.EthmVersion;

/**
 * Reached either at address:port or over a socket the module opened itself. Fires the property
 * changes "versionDate" (module info read, new value the EthmVersion), "mac" (new value the MAC
 * bytes) and "license" (new value the licence bytes).
 */
public class CommunicationModuleModel {

    public enum MediumType {
        Unknown, Lan, Gprs
    }

    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private final String address;
    private final int port;
    private final Socket socket;
    private final String guardKey;
    private final Charset charset;
    private volatile byte[] encodedLicense;
    private volatile byte[] mac;
    private volatile ICommunicationModuleInfo info;

    private CommunicationModuleModel(String address, int port, Socket socket, String guardKey, Charset charset) {
        this.address = address;
        this.port = port;
        this.socket = socket;
        this.guardKey = guardKey;
        this.charset = charset;
    }

    /** A module the library connects to. */
    public static CommunicationModuleModel createWithAddress(String address, int port, String guardKey, Charset charset) {
        return new CommunicationModuleModel(address, port, null, guardKey, charset);
    }

    /**
     * A module that connected itself; the socket is past the handshake. The medium (LAN or GPRS)
     * changes nothing in the stand-in and is not kept.
     */
    public static CommunicationModuleModel createWithSocket(Socket socket, String guardKey, Charset charset, MediumType medium) {
        return new CommunicationModuleModel(null, 0, socket, guardKey, charset);
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    /** The socket the module opened, or null when the library is to connect. */
    public Socket getSocket() {
        return socket;
    }

    public String getGuardKey() {
        return guardKey;
    }

    public Charset getCharset() {
        return charset;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changes.addPropertyChangeListener(listener);
    }

    public boolean isEncodedLicense() {
        return encodedLicense != null;
    }

    public byte[] getEncodedLicense() {
        return encodedLicense;
    }

    /** Keeps the licence bytes without telling anyone (see {@link #setLicense}). */
    public void setEncodedLicense(byte[] encodedLicense) {
        this.encodedLicense = encodedLicense;
    }

    /** Keeps the licence bytes and fires "license" with them. */
    public void setLicense(byte[] license) {
        this.encodedLicense = license;
        changes.firePropertyChange("license", null, license);
    }

    public byte[] getMac() {
        return mac;
    }

    public void setMac(byte[] mac) {
        byte[] old = this.mac;
        this.mac = mac;
        changes.firePropertyChange("mac", old, mac);
    }

    public ICommunicationModuleInfo getInfo() {
        return info;
    }

    public void setInfo(ICommunicationModuleInfo info) {
        EthmVersion old = getVersion();
        this.info = info;
        changes.firePropertyChange("versionDate", old, getVersion());
    }

    public EthmVersion getVersion() {
        ICommunicationModuleInfo i = info;
        return i == null ? null : i.getVersion();
    }

    /** What the panel told about its module. */
    public static class Info implements ICommunicationModuleInfo {

        private final CommunicationModuleType type;
        private final EthmVersion version;

        public Info(CommunicationModuleType type, EthmVersion version) {
            this.type = type;
            this.version = version;
        }

        @Override
        public CommunicationModuleType getType() {
            return type;
        }

        @Override
        public EthmVersion getVersion() {
            return version;
        }
    }
}
