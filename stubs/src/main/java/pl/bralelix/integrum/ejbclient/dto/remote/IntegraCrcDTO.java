// Stand-in for the app server's client API: the stored CRC of one panel section (typ = CrcField ordinal).
package pl.bralelix.integrum.ejbclient.dto.remote;

import java.io.Serializable;

public class IntegraCrcDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private Integer idIntegra;
    private int typ;
    private long crc;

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

    public int getTyp() {
        return typ;
    }

    public void setTyp(int typ) {
        this.typ = typ;
    }

    public long getCrc() {
        return crc;
    }

    public void setCrc(long crc) {
        this.crc = crc;
    }

    @Override
    public String toString() {
        return "IntegraCrcDTO{id=" + id
                + ", idIntegra=" + idIntegra
                + ", typ=" + typ
                + ", crc=" + crc + "}";
    }
}
