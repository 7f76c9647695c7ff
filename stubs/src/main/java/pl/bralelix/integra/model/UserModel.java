// Stand-in for the maker's panel library: one panel user (slots 1..n users, 241.. administrators).
package pl.bralelix.integra.model;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import pl.bralelix.integra.command.UsersPermissions;

public class UserModel extends AbstractModel {

    private int serial;
    private int type;
    private int object;
    private String dallas;
    private String cardNumber;
    private int days;
    private int schema;
    private List<Integer> partitions = new ArrayList<>();
    private Set<UsersPermissions> permissionsSet = EnumSet.noneOf(UsersPermissions.class);

    /** An empty (disabled) slot. */
    public UserModel(int number) {
        super(number, null);
    }

    public UserModel(int number, String name, int serial) {
        super(number, name);
        this.serial = serial;
    }

    /** The user's control (serial) number. */
    public int getSerial() {
        return serial;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getObject() {
        return object;
    }

    public void setObject(int object) {
        this.object = object;
    }

    public String getDallas() {
        return dallas;
    }

    public void setDallas(String dallas) {
        this.dallas = dallas;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public int getSchema() {
        return schema;
    }

    public void setSchema(int schema) {
        this.schema = schema;
    }

    /** Partition numbers, from 1. */
    public List<Integer> getPartitions() {
        return partitions;
    }

    public void setPartitions(List<Integer> partitions) {
        this.partitions = partitions;
    }

    public Set<UsersPermissions> getPermissionsSet() {
        return permissionsSet;
    }

    public void setPermissionsSet(Set<UsersPermissions> permissionsSet) {
        this.permissionsSet = permissionsSet;
    }

    /** A user who gives commands (or logged in): the user and the code typed. */
    public static class LoggedUser extends UserModel {

        private final String password;
        private int kind;

        private LoggedUser(UserModel user, String password) {
            super(user.getNumber(), user.getName(), user.getSerial());
            setEnabled(user.isEnabled());
            setType(user.getType());
            setObject(user.getObject());
            setPartitions(user.getPartitions());
            setPermissionsSet(user.getPermissionsSet());
            this.password = password;
        }

        public static LoggedUser createLoggedUser(UserModel user, String password) {
            return new LoggedUser(user, password);
        }

        public String getPassword() {
            return password;
        }

        /** The kind the panel reported at login (0 and 1: service or administrator). */
        public int getKind() {
            return kind;
        }

        public void setKind(int kind) {
            this.kind = kind;
        }
    }
}
