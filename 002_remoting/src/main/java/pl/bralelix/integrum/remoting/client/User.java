/*
 * One panel user, together with the operation to apply to it, as a serializable value. Every field
 * except the index is final and set in the constructor. The lists are stored as given rather than
 * copied, so later changes made by the caller show through this object.
 */
package pl.bralelix.integrum.remoting.client;

import java.io.Serializable;
import java.util.List;

/**
 * A panel user to add, modify or delete with ManageUsers. Permissions are four bytes, the lowest
 * first; partitions are numbered from 1.
 */
public class User implements Serializable {

    /**
     * ManageUsers acts per user by this value. The client test shows that a null operation makes
     * manageUsers throw UnsupportedOperationException.
     */
    public enum UserOpertion {
        ADD, MODIFY, DELETE
    }

    /**
     * The only mutable field, and the only one with a setter.
     */
    private short idx;
    private final String name;
    private final String code;
    private final List<Byte> permissions;
    private final List<Integer> partitions;
    private final int objectIdx;
    private final int type;
    private final int schema;
    private final int cnt;
    private final int serial;
    private final UserOpertion operation;

    public User(short idx, String name, String code, List<Byte> permissions, List<Integer> partitions,
            int objectIdx, int type, int schema, int cnt, int serial, UserOpertion operation) {
        this.idx = idx;
        this.name = name;
        this.code = code;
        this.permissions = permissions;
        this.partitions = partitions;
        this.objectIdx = objectIdx;
        this.type = type;
        this.schema = schema;
        this.cnt = cnt;
        this.serial = serial;
        this.operation = operation;
    }

    public short getIdx() {
        return idx;
    }

    public void setIdx(short idx) {
        this.idx = idx;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public List<Byte> getPermissions() {
        return permissions;
    }

    public List<Integer> getPartitions() {
        return partitions;
    }

    public int getObjectIdx() {
        return objectIdx;
    }

    public int getType() {
        return type;
    }

    public int getSchema() {
        return schema;
    }

    public int getCnt() {
        return cnt;
    }

    public int getSerial() {
        return serial;
    }

    public UserOpertion getOperation() {
        return operation;
    }
}
