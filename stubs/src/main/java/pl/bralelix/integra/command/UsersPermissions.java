// Stand-in for the maker's panel library: user rights, one bit each of a 32-bit value (bit = ordinal).
package pl.bralelix.integra.command;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public enum UsersPermissions {
    ARM, DISARM, CLEAR_ALARM_PARTITION, CLEAR_ALARM_OBJECT,
    CLEAR_ALARM_ALL, ARM_DEFERRED, CODE_CHANGE, ADMIN, // ADMIN (bit 7, 0x80): may manage users
    ZONES_BYPASS, CLOCK_SET, TROUBLES_VIEW, EVENTS_VIEW,
    DETECTORS_RESET, OPTIONS_CHANGE, TESTS, SERVICE_MODE,
    ACCESS_ONLY, OUTPUTS_CONTROL, DOOR_OPEN, GUARD_ROUND,
    DURESS, ALARM_SILENCE, MONITORING_TEST, DOWNLOAD,
    PRINTOUTS, CARDS_EDIT, SHORT_CODE, TIMERS_EDIT,
    REMOTE_ACCESS, CANCEL_ARM_DEFERRED, MASTER, FIRMWARE_UPDATE;

    /** The set of the bits that are on in the low 32 bits of the value. */
    public static Set<UsersPermissions> fromValues(long value) {
        Set<UsersPermissions> set = EnumSet.noneOf(UsersPermissions.class);
        for (UsersPermissions p : values()) {
            if ((value & (1L << p.ordinal())) != 0) {
                set.add(p);
            }
        }
        return set;
    }

    public static long getPermissionsLong(Set<UsersPermissions> set) {
        long value = 0;
        for (UsersPermissions p : set) {
            value |= 1L << p.ordinal();
        }
        return value;
    }

    /** The four bytes of the value, lowest first, each 0..255. */
    public static List<Integer> getPermissionsValue(Set<UsersPermissions> set) {
        long value = getPermissionsLong(set);
        List<Integer> bytes = new ArrayList<>(4);
        for (int i = 0; i < 4; i++) {
            bytes.add((int) ((value >> (8 * i)) & 0xFF));
        }
        return bytes;
    }
}
