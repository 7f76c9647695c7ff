// Stand-in for the app server's client API: a panel trouble row (this package, as the project imports it).
package pl.bralelix.integrum.ejbclient.remote;

import java.io.Serializable;

public class IntegraTroubleDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private Integer idIntegra;
    private int idx;
    private boolean isMemory;
    private String txt;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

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

    public boolean getIsMemory() {
        return isMemory;
    }

    public void setIsMemory(boolean isMemory) {
        this.isMemory = isMemory;
    }

    public String getTxt() {
        return txt;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }

    @Override
    public String toString() {
        return "IntegraTroubleDTO{id=" + id
                + ", idIntegra=" + idIntegra
                + ", idx=" + idx
                + ", isMemory=" + isMemory
                + ", txt=" + (txt == null ? "null" : "'" + txt + "'") + "}";
    }
}
