/*
 * Mutable holder for the settings of one control panel record, with a getter and setter per field
 * and no validation. The only derived value is the label built by getDbName.
 */
package pl.bralelix.integrum.datasource;

import java.nio.charset.Charset;

public class IntegraData {
    /**
     * Wrapper-typed fields, this id included, stay null until set, so callers that unbox them must
     * set them first.
     */
    private Integer id;
    private String name;
    /**
     * This is Boolean rather than boolean, so the online flag has a third, unset state of null.
     * autoActivated below is primitive and defaults to false.
     */
    private Boolean isOnline;
    private boolean autoActivated;
    /**
     * Held as a Charset object rather than a name, so no lookup or parsing happens in this class.
     */
    private Charset codePage;
    private String serviceCode;
    private String guardid;
    private String dloadid;
    private Integer hierarchyId;
    private Integer ethmId;
    private String ethmAddress;
    private Integer ethmPort;
    private String ethmDloadKey;
    private String ethmGuardKey;
    private String ethmName;
    /**
     * setEthmLicense stores this array reference and getEthmLicense returns it as is, so a change
     * to its contents made through one holder is seen by every other.
     */
    private byte[] ethmLicense;
    private String ethmLicenseMac;
    private String ethmHierarchyIdx;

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

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getGuardid() {
        return guardid;
    }

    public void setGuardid(String guardid) {
        this.guardid = guardid;
    }

    public String getDloadid() {
        return dloadid;
    }

    public void setDloadid(String dloadid) {
        this.dloadid = dloadid;
    }

    public Integer getHierarchyId() {
        return hierarchyId;
    }

    public void setHierarchyId(Integer hierarchyId) {
        this.hierarchyId = hierarchyId;
    }

    public Integer getEthmId() {
        return ethmId;
    }

    public void setEthmId(Integer ethmId) {
        this.ethmId = ethmId;
    }

    public String getEthmAddress() {
        return ethmAddress;
    }

    public void setEthmAddress(String ethmAddress) {
        this.ethmAddress = ethmAddress;
    }

    public Integer getEthmPort() {
        return ethmPort;
    }

    public void setEthmPort(Integer ethmPort) {
        this.ethmPort = ethmPort;
    }

    public String getEthmDloadKey() {
        return ethmDloadKey;
    }

    public void setEthmDloadKey(String ethmDloadKey) {
        this.ethmDloadKey = ethmDloadKey;
    }

    public String getEthmGuardKey() {
        return ethmGuardKey;
    }

    public void setEthmGuardKey(String ethmGuardKey) {
        this.ethmGuardKey = ethmGuardKey;
    }

    public String getEthmName() {
        return ethmName;
    }

    public void setEthmName(String ethmName) {
        this.ethmName = ethmName;
    }

    public String getEthmHierarchyIdx() {
        return ethmHierarchyIdx;
    }

    public void setEthmHierarchyIdx(String ethmHierarchyIdx) {
        this.ethmHierarchyIdx = ethmHierarchyIdx;
    }

    public String getDbName() {
        // Formats id and name as, for example, "7 [Main]" for id 7 and name Main. A null id or
        // name prints as the text null rather than throwing.
        return String.format("%d [%s]", this.getId(), this.getName());
    }

    public byte[] getEthmLicense() {
        return ethmLicense;
    }

    public void setEthmLicense(byte[] ethmLicense) {
        this.ethmLicense = ethmLicense;
    }

    public String getEthmLicenseMac() {
        return ethmLicenseMac;
    }

    public void setEthmLicenseMac(String ethmLicenseMac) {
        this.ethmLicenseMac = ethmLicenseMac;
    }

    /**
     * Returns the wrapper itself, so using it directly in a condition unboxes it and throws
     * NullPointerException when it was never set.
     */
    public Boolean getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(Boolean isOnline) {
        this.isOnline = isOnline;
    }

    public Charset getCodePage() {
        return codePage;
    }

    public void setCodePage(Charset codePage) {
        this.codePage = codePage;
    }

    public boolean isAutoActivated() {
        return autoActivated;
    }

    public void setAutoActivated(boolean autoActivated) {
        this.autoActivated = autoActivated;
    }
}
