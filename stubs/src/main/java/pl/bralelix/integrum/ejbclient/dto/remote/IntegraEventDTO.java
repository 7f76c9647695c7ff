// Stand-in for the app server's client API: a stored event (panel events carry an address, connection events none).
package pl.bralelix.integrum.ejbclient.dto.remote;

import java.io.Serializable;
import java.util.Date;

public class IntegraEventDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private Integer idIntegra;
    private Date date;
    private Integer class1;
    private int eventcode;
    private Short restore;
    private short monitoringState;
    private String partitionName;
    private int partitionNumber;
    private int objectNumber;
    private String objectName;
    private int sourceNumber;
    private int addressCycle;
    private Integer address;
    private short userCtrlNumber;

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

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Integer getClass1() {
        return class1;
    }

    public void setClass1(Integer class1) {
        this.class1 = class1;
    }

    public int getEventcode() {
        return eventcode;
    }

    public void setEventcode(int eventcode) {
        this.eventcode = eventcode;
    }

    public Short getRestore() {
        return restore;
    }

    public void setRestore(Short restore) {
        this.restore = restore;
    }

    public short getMonitoringState() {
        return monitoringState;
    }

    public void setMonitoringState(short monitoringState) {
        this.monitoringState = monitoringState;
    }

    public String getPartitionName() {
        return partitionName;
    }

    public void setPartitionName(String partitionName) {
        this.partitionName = partitionName;
    }

    public int getPartitionNumber() {
        return partitionNumber;
    }

    public void setPartitionNumber(int partitionNumber) {
        this.partitionNumber = partitionNumber;
    }

    public int getObjectNumber() {
        return objectNumber;
    }

    public void setObjectNumber(int objectNumber) {
        this.objectNumber = objectNumber;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public int getSourceNumber() {
        return sourceNumber;
    }

    public void setSourceNumber(int sourceNumber) {
        this.sourceNumber = sourceNumber;
    }

    public int getAddressCycle() {
        return addressCycle;
    }

    public void setAddressCycle(int addressCycle) {
        this.addressCycle = addressCycle;
    }

    public Integer getAddress() {
        return address;
    }

    public void setAddress(Integer address) {
        this.address = address;
    }

    public short getUserCtrlNumber() {
        return userCtrlNumber;
    }

    public void setUserCtrlNumber(short userCtrlNumber) {
        this.userCtrlNumber = userCtrlNumber;
    }

    @Override
    public String toString() {
        return "IntegraEventDTO{id=" + id
                + ", idIntegra=" + idIntegra
                + ", date=" + date
                + ", class1=" + class1
                + ", eventcode=" + eventcode
                + ", restore=" + restore
                + ", monitoringState=" + monitoringState
                + ", partitionName=" + (partitionName == null ? "null" : "'" + partitionName + "'")
                + ", partitionNumber=" + partitionNumber
                + ", objectNumber=" + objectNumber
                + ", objectName=" + (objectName == null ? "null" : "'" + objectName + "'")
                + ", sourceNumber=" + sourceNumber
                + ", addressCycle=" + addressCycle
                + ", address=" + address
                + ", userCtrlNumber=" + userCtrlNumber + "}";
    }
}
