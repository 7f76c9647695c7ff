// Stand-in for the maker's panel library: one event of the panel's event log.
package pl.bralelix.integra.model;

import java.util.Date;

public class CAEvent {

    private final int index;
    private Date time;
    private int eventClass;
    private int code;
    private boolean restore;
    private int monitoring;
    private int partitionNumber;
    private int objectNumber;
    private int sourceNumber;
    private int userControlNumber;
    private byte[] bytes = new byte[8];
    private CAEvent associated;

    /**
     * @param index the event's index in the panel's log
     * @param position its position in a list read from the panel, -1 when not known; the
     * stand-in keeps none
     */
    public CAEvent(int index, int position) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public int getEventClass() {
        return eventClass;
    }

    public void setEventClass(int eventClass) {
        this.eventClass = eventClass;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean isRestore() {
        return restore;
    }

    public void setRestore(boolean restore) {
        this.restore = restore;
    }

    public int getMonitoring() {
        return monitoring;
    }

    public void setMonitoring(int monitoring) {
        this.monitoring = monitoring;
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

    public int getSourceNumber() {
        return sourceNumber;
    }

    public void setSourceNumber(int sourceNumber) {
        this.sourceNumber = sourceNumber;
    }

    public int getUserControlNumber() {
        return userControlNumber;
    }

    public void setUserControlNumber(int userControlNumber) {
        this.userControlNumber = userControlNumber;
    }

    /** The event's raw 8 bytes. */
    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * The event that comes with this one in the log, or null. Events read over the wire
     * (EthmExchange EVENTS) never carry one.
     */
    public CAEvent getAssociated() {
        return associated;
    }
}
