// Stand-in for the app server's client API: what the server learnt of a network module (version, MAC, type).
package pl.bralelix.integrum.ejbclient.dto.remote;

import java.io.Serializable;

public class IntegraEthmStateDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private int version;
    private String versionDate;
    private String mac;
    private int type;

    public IntegraEthmStateDTO() {
    }

    public IntegraEthmStateDTO(Integer id, int version, String versionDate, String mac, int type) {
        this.id = id;
        this.version = version;
        this.versionDate = versionDate;
        this.mac = mac;
        this.type = type;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getVersionDate() {
        return versionDate;
    }

    public void setVersionDate(String versionDate) {
        this.versionDate = versionDate;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "IntegraEthmStateDTO{id=" + id
                + ", version=" + version
                + ", versionDate=" + (versionDate == null ? "null" : "'" + versionDate + "'")
                + ", mac=" + (mac == null ? "null" : "'" + mac + "'")
                + ", type=" + type + "}";
    }
}
