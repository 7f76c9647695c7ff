// Stand-in for the maker's panel library: the panel's answer about itself and its module (INFO).
package pl.bralelix.integra.command;

import pl.bralelix.integra.model.CommunicationModuleType;
import pl.bralelix.integra.model.Integra;
import pl.bralelix.integra.model.ethm.EthmVersion;

public class CAInfo extends AbstractCommand {

    private final Integra type;
    private final int version;
    private final String versionDate;
    private final CommunicationModuleType moduleType;
    private final EthmVersion moduleVersion;
    private final byte[] mac;
    private final byte[] license;

    public CAInfo(Integra type, int version, String versionDate, CommunicationModuleType moduleType,
            EthmVersion moduleVersion, byte[] mac, byte[] license) {
        this.type = type;
        this.version = version;
        this.versionDate = versionDate;
        this.moduleType = moduleType;
        this.moduleVersion = moduleVersion;
        this.mac = mac;
        this.license = license;
    }

    public Integra getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    public String getVersionDate() {
        return versionDate;
    }

    public CommunicationModuleType getModuleType() {
        return moduleType;
    }

    public EthmVersion getModuleVersion() {
        return moduleVersion;
    }

    public byte[] getMac() {
        return mac;
    }

    /** The module's licence bytes, or null. */
    public byte[] getLicense() {
        return license;
    }
}
