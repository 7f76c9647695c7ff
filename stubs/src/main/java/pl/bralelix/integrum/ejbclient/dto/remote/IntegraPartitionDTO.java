// Stand-in for the app server's client API: a panel partition row.
package pl.bralelix.integrum.ejbclient.dto.remote;

import java.io.Serializable;

public class IntegraPartitionDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private Integer idIntegra;
    private short integraIdx;
    private String name;
    private Integer idObject;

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

    public Integer getIdObject() {
        return idObject;
    }

    public void setIdObject(Integer idObject) {
        this.idObject = idObject;
    }

    @Override
    public String toString() {
        return "IntegraPartitionDTO{id=" + id
                + ", idIntegra=" + idIntegra
                + ", integraIdx=" + integraIdx
                + ", name=" + (name == null ? "null" : "'" + name + "'")
                + ", idObject=" + idObject + "}";
    }
}
