// Stand-in for the app server's client API: the panel row, with its module row.
package pl.bralelix.integrum.ejbclient.dto.remote;

import java.io.Serializable;

public class IntegraRemoteDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private String serviceCode;
    private String dloadid;
    private String guardid;
    private boolean integraState;
    private boolean autoActivated;
    private boolean autoReconnect;
    private IntegraEthmDTO integraEthmId;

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

    public String getDloadid() {
        return dloadid;
    }

    public void setDloadid(String dloadid) {
        this.dloadid = dloadid;
    }

    public String getGuardid() {
        return guardid;
    }

    public void setGuardid(String guardid) {
        this.guardid = guardid;
    }

    public boolean isIntegraState() {
        return integraState;
    }

    public void setIntegraState(boolean integraState) {
        this.integraState = integraState;
    }

    public boolean isAutoActivated() {
        return autoActivated;
    }

    public void setAutoActivated(boolean autoActivated) {
        this.autoActivated = autoActivated;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public IntegraEthmDTO getIntegraEthmId() {
        return integraEthmId;
    }

    public void setIntegraEthmId(IntegraEthmDTO integraEthmId) {
        this.integraEthmId = integraEthmId;
    }

    @Override
    public String toString() {
        return "IntegraRemoteDTO{id=" + id
                + ", name=" + (name == null ? "null" : "'" + name + "'")
                + ", serviceCode=" + (serviceCode == null ? "null" : "***")
                + ", dloadid=" + (dloadid == null ? "null" : "'" + dloadid + "'")
                + ", guardid=" + (guardid == null ? "null" : "'" + guardid + "'")
                + ", integraState=" + integraState
                + ", autoActivated=" + autoActivated
                + ", autoReconnect=" + autoReconnect
                + ", integraEthmId=" + integraEthmId + "}";
    }
}
