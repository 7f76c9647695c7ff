// Stand-in for the maker's panel library: reading the plain values of the wire's maps (EthmExchange).
package pl.bralelix.integra.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Values {

    private Values() {
    }

    public static int toInt(Object value, int dflt) {
        return value instanceof Number ? ((Number) value).intValue() : dflt;
    }

    public static long toLong(Object value, long dflt) {
        return value instanceof Number ? ((Number) value).longValue() : dflt;
    }

    public static boolean toBool(Object value) {
        return Boolean.TRUE.equals(value);
    }

    public static String toStr(Object value) {
        return value == null ? null : value.toString();
    }

    public static List<Integer> toIntList(Object value) {
        List<Integer> list = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                if (o instanceof Number) {
                    list.add(((Number) o).intValue());
                }
            }
        }
        return list;
    }
}
