// Stand-in for the app server's client API: the live state of one zone, partition or output (by panel id and index).
package pl.bralelix.integrum.ejbclient.dto.remote;

import java.io.Serializable;

public abstract class StateObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer idIntegra;
    private int idx;
    private short active;
    private Integer state;

    public Integer getIdIntegra() {
        return idIntegra;
    }

    public void setIdIntegra(Integer idIntegra) {
        this.idIntegra = idIntegra;
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public short getActive() {
        return active;
    }

    public void setActive(short active) {
        this.active = active;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    /** ZONE, PARTITION or OUTPUT. */
    public abstract String getType();

    /** The fields of this state, for the subclasses' toString. */
    protected String fields() {
        return "idIntegra=" + idIntegra
                + ", idx=" + idx
                + ", active=" + active
                + ", state=" + state;
    }
}
