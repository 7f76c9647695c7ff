// Stand-in for the app server's client API: a panel zone row (idPartition is the partition row id).
package pl.bralelix.integrum.ejbclient.dto.remote;

import java.io.Serializable;

public class IntegraZoneDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private Integer idIntegra;
    private short integraIdx;
    private String name;
    private Integer idPartition;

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

    public short getIntegraIdx() {
        return integraIdx;
    }

    public void setIntegraIdx(short integraIdx) {
        this.integraIdx = integraIdx;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getIdPartition() {
        return idPartition;
    }

    public void setIdPartition(Integer idPartition) {
        this.idPartition = idPartition;
    }

    @Override
    public String toString() {
        return "IntegraZoneDTO{id=" + id
                + ", idIntegra=" + idIntegra
                + ", integraIdx=" + integraIdx
                + ", name=" + (name == null ? "null" : "'" + name + "'")
                + ", idPartition=" + idPartition + "}";
    }
}
