// Stand-in for the app server's client API: the network module (ETHM) row of a panel.
package pl.bralelix.integrum.ejbclient.dto.remote;

import java.io.Serializable;

public class IntegraEthmDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private String address;
    private Integer guardPort;
    private String guardKey;
    private String dloadKey;
    private String hierarchyIdx;
    private byte[] license;
    private String licenseMac;
    private String deviceId;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Integer getGuardPort() {
        return guardPort;
    }

    public void setGuardPort(Integer guardPort) {
        this.guardPort = guardPort;
    }

    public String getGuardKey() {
        return guardKey;
    }

    public void setGuardKey(String guardKey) {
        this.guardKey = guardKey;
    }

    public String getDloadKey() {
        return dloadKey;
    }

    public void setDloadKey(String dloadKey) {
        this.dloadKey = dloadKey;
    }

    public String getHierarchyIdx() {
        return hierarchyIdx;
    }

    public void setHierarchyIdx(String hierarchyIdx) {
        this.hierarchyIdx = hierarchyIdx;
    }

    public byte[] getLicense() {
        return license;
    }

    public void setLicense(byte[] license) {
        this.license = license;
    }

    public String getLicenseMac() {
        return licenseMac;
    }

    public void setLicenseMac(String licenseMac) {
        this.licenseMac = licenseMac;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public String toString() {
        return "IntegraEthmDTO{id=" + id
                + ", name=" + (name == null ? "null" : "'" + name + "'")
                + ", address=" + (address == null ? "null" : "'" + address + "'")
                + ", guardPort=" + guardPort
                + ", guardKey=" + (guardKey == null ? "null" : "***")
                + ", dloadKey=" + (dloadKey == null ? "null" : "***")
                + ", hierarchyIdx=" + (hierarchyIdx == null ? "null" : "'" + hierarchyIdx + "'")
                + ", license=" + (license == null ? "null" : license.length + " bytes")
                + ", licenseMac=" + (licenseMac == null ? "null" : "'" + licenseMac + "'")
                + ", deviceId=" + (deviceId == null ? "null" : "'" + deviceId + "'") + "}";
    }
}
