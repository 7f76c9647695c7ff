// Stand-in for the app server's client API: a panel user row.
package pl.bralelix.integrum.ejbclient.dto.remote;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class IntegraUserDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private Integer idIntegra;
    private short integraIdx;
    private String name;
    private short type;
    private int controlNumber;
    private int objectIdx;
    private Integer idObject;
    private String dallas;
    private String card;
    private int cnt;
    private int schema;
    private Integer idUser;
    private String code;
    private List<Integer> authorityLevel;
    private Long partitionIdx;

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

    public short getType() {
        return type;
    }

    public void setType(short type) {
        this.type = type;
    }

    public int getControlNumber() {
        return controlNumber;
    }

    public void setControlNumber(int controlNumber) {
        this.controlNumber = controlNumber;
    }

    public int getObjectIdx() {
        return objectIdx;
    }

    public void setObjectIdx(int objectIdx) {
        this.objectIdx = objectIdx;
    }

    public Integer getIdObject() {
        return idObject;
    }

    public void setIdObject(Integer idObject) {
        this.idObject = idObject;
    }

    public String getDallas() {
        return dallas;
    }

    public void setDallas(String dallas) {
        this.dallas = dallas;
    }

    public String getCard() {
        return card;
    }

    public void setCard(String card) {
        this.card = card;
    }

    public int getCnt() {
        return cnt;
    }

    public void setCnt(int cnt) {
        this.cnt = cnt;
    }

    public int getSchema() {
        return schema;
    }

    public void setSchema(int schema) {
        this.schema = schema;
    }

    public Integer getIdUser() {
        return idUser;
    }

    public void setIdUser(Integer idUser) {
        this.idUser = idUser;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List<Integer> getAuthorityLevel() {
        return authorityLevel;
    }

    public void setAuthorityLevel(List<Integer> authorityLevel) {
        this.authorityLevel = authorityLevel == null ? null : new ArrayList<>(authorityLevel);
    }

    public Long getPartitionIdx() {
        return partitionIdx;
    }

    public void setPartitionIdx(Long partitionIdx) {
        this.partitionIdx = partitionIdx;
    }

    @Override
    public String toString() {
        return "IntegraUserDTO{id=" + id
                + ", idIntegra=" + idIntegra
                + ", integraIdx=" + integraIdx
                + ", name=" + (name == null ? "null" : "'" + name + "'")
                + ", type=" + type
                + ", controlNumber=" + controlNumber
                + ", objectIdx=" + objectIdx
                + ", idObject=" + idObject
                + ", dallas=" + (dallas == null ? "null" : "'" + dallas + "'")
                + ", card=" + (card == null ? "null" : "'" + card + "'")
                + ", cnt=" + cnt
                + ", schema=" + schema
                + ", idUser=" + idUser
                + ", code=" + (code == null ? "null" : "***")
                + ", authorityLevel=" + authorityLevel
                + ", partitionIdx=" + partitionIdx + "}";
    }
}
