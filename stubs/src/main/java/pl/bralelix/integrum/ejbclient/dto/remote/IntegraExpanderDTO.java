// Stand-in for the app server's client API: a panel expander or keypad row.
package pl.bralelix.integrum.ejbclient.dto.remote;

import java.io.Serializable;

public class IntegraExpanderDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private Integer integraId;
    private short integraIdx;
    private int type;
    private String name;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getIntegraId() {
        return integraId;
    }

    public void setIntegraId(Integer integraId) {
        this.integraId = integraId;
    }

    public short getIntegraIdx() {
        return integraIdx;
    }

    public void setIntegraIdx(short integraIdx) {
        this.integraIdx = integraIdx;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "IntegraExpanderDTO{id=" + id
                + ", integraId=" + integraId
                + ", integraIdx=" + integraIdx
                + ", type=" + type
                + ", name=" + (name == null ? "null" : "'" + name + "'") + "}";
    }
}
