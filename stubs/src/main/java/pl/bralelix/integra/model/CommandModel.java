// Stand-in for the maker's panel library: the commands a user can give the panel (plain data; CommandFactory sends them).
package pl.bralelix.integra.model;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.bralelix.integra.command.UsersPermissions;

public final class CommandModel {

    private CommandModel() {
    }

    /** A command given from outside the panel (by a user, with the user's code). */
    public abstract static class External {
    }

    /** Arm (mode 0), disarm (4) or clear the alarm (5) of partitions. */
    public static final class Partitions {

        private Partitions() {
        }

        public static class Arm extends External {

            private Map<Integer, Integer> list = new HashMap<>();

            /** Partition number to mode. */
            public void setList(Map<Integer, Integer> list) {
                this.list = new HashMap<>(list);
            }

            public Map<Integer, Integer> getList() {
                return list;
            }
        }
    }

    public static final class Zone {

        private Zone() {
        }

        /** Zones of a Bypass, Unbypass or Isolate. */
        public abstract static class ZonesCommand extends External {

            private Set<Integer> zones = new HashSet<>();

            public void setZones(Set<Integer> zones) {
                this.zones = new HashSet<>(zones);
            }

            public Set<Integer> getZones() {
                return zones;
            }
        }

        /** Bypass until the partition is disarmed. */
        public static class Bypass extends ZonesCommand {
        }

        public static class Unbypass extends ZonesCommand {
        }

        /** Bypass for good. */
        public static class Isolate extends ZonesCommand {
        }
    }

    public static final class Outputs {

        private Outputs() {
        }

        public static class Switch extends External {

            private Set<Integer> outputs = new HashSet<>();

            public void setOutputs(Set<Integer> outputs) {
                this.outputs = new HashSet<>(outputs);
            }

            public Set<Integer> getOutputs() {
                return outputs;
            }
        }
    }

    /** Opens the locks of outputs and of expanders. */
    public static class OpenLock extends External {

        private Set<Integer> indexes = new HashSet<>();
        private Set<Integer> expanders = new HashSet<>();

        /** Output numbers. */
        public void setIndexes(Set<Integer> indexes) {
            this.indexes = new HashSet<>(indexes);
        }

        public Set<Integer> getIndexes() {
            return indexes;
        }

        /** Expander addresses. */
        public void setExpanders(Set<Integer> expanders) {
            this.expanders = new HashSet<>(expanders);
        }

        public Set<Integer> getExpanders() {
            return expanders;
        }
    }

    /** Clears the trouble memory. */
    public static class MemoryTroubleReset extends External {
    }

    /** Creates or changes a user. */
    public static class User extends External {

        private int idx;
        private String name;
        private String userPassword;
        private Set<UsersPermissions> permissionsSet = EnumSet.noneOf(UsersPermissions.class);
        private List<Integer> listPartitions = new ArrayList<>();
        private int object;
        private int type;
        private int time;
        private int timeCnt;

        public int getIdx() {
            return idx;
        }

        /** The slot; 255 lets the panel choose a free one (Create). */
        public void setIdx(int idx) {
            this.idx = idx;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUserPassword() {
            return userPassword;
        }

        /** The new user's code. */
        public void setUserPassword(String userPassword) {
            this.userPassword = userPassword;
        }

        public Set<UsersPermissions> getPermissionsSet() {
            return permissionsSet;
        }

        public void setPermissionsSet(Set<UsersPermissions> permissionsSet) {
            this.permissionsSet = permissionsSet;
        }

        public List<Integer> getListPartitions() {
            return listPartitions;
        }

        public void setListPartitions(List<Integer> listPartitions) {
            this.listPartitions = new ArrayList<>(listPartitions);
        }

        public int getObject() {
            return object;
        }

        public void setObject(int object) {
            this.object = object;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        /** The code used for replies by phone; the wire has no place for it, it is not kept. */
        public void setRespPassword(int respPassword) {
        }

        public int getTime() {
            return time;
        }

        public void setTime(int time) {
            this.time = time;
        }

        public int getTime_cnt() {
            return timeCnt;
        }

        public void setTime_cnt(int timeCnt) {
            this.timeCnt = timeCnt;
        }

        public static class Create extends User {
        }

        public static class Change extends User {
        }

        public static class Delete extends External {

            private final int idx;

            public Delete(int idx) {
                this.idx = idx;
            }

            public int getIdx() {
                return idx;
            }
        }
    }

    /** Reads a new card or dallas key at a reader (expander address or user slot). */
    public abstract static class CardDallasRead extends External {

        private int expanderOrUserIdx;

        public void setExpanderOrUserIdx(int expanderOrUserIdx) {
            this.expanderOrUserIdx = expanderOrUserIdx;
        }

        public int getExpanderOrUserIdx() {
            return expanderOrUserIdx;
        }

        /** Gives the number of the card last read. */
        public static class ReadNewCard extends CardDallasRead {
        }

        /** Gives the number of the dallas key last read (not on the wire). */
        public static class ReadNewDallas extends CardDallasRead {
        }

        /** Forgets the card last read, so a new one can be read. */
        public static class ClearBuffer extends CardDallasRead {
        }

        /** Sets (or, with a null or empty number, clears) the card of a user. */
        public static class CardDallasSet extends External {

            private final int idx;
            private final String number;

            public CardDallasSet(int idx, String number) {
                this.idx = idx;
                this.number = number;
            }

            public int getIdx() {
                return idx;
            }

            public String getNumber() {
                return number;
            }
        }
    }
}
