/*
 * Stand-in: the wire of the panel-library stand-in (TcpEthm) and the panel stand-in program. It is
 * no copy of any real module protocol: over one TCP socket, each side first writes an
 * ObjectOutputStream header, then the library sends one serialized Request and reads one Reply,
 * one exchange at a time.
 */
package pl.bralelix.integra;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Operations, their arguments and the Reply's value:
 * <ul>
 * <li>HELLO [guardKey] - status 0, or -6 when the key is wrong, -5 when another connection is
 * served. Must be the first request of a connection.</li>
 * <li>INFO [] - Map: type (String, an Integra constant name), version (Integer), versionDate
 * (String), moduleType (String, a CommunicationModuleType name), moduleVersion (Integer, an
 * EthmVersion number), mac (byte[8]), license (byte[] or null).</li>
 * <li>LOGIN [code] - status 0 and Map: number, name, kind (Integer), partitions (List of Integer),
 * permissions (Long); else the panel's result code and no value.</li>
 * <li>CRC [] - Map from CrcField name (ADMINS, USERS_1 ... USERS_211, PARTITIONS, ZONES, OUTPUTS,
 * EXPANDERS, TROUBLES) to Integer.</li>
 * <li>READ [section] - section users, objects, partitions, zones, outputs, expanders or troubles;
 * List of Map rows. users: idx, name, type, partitions (List of Integer), permissions (Long),
 * object, card, dallas, serial, days, schema. objects: idx, name. partitions: idx, name, object.
 * zones: idx, name, partition. outputs: idx, name, type. expanders: idx (address), name, type.
 * troubles: idx, text, memory (Boolean).</li>
 * <li>STATE [] - Map: partitions (Map Integer to Integer state), zones (Map Integer to Integer
 * state), outputs (Map Integer to Boolean on), leds (int[6]: alarm, trouble, arm, service, group
 * A, group B), lastEvent (Integer, index of the newest event, -1 when none).</li>
 * <li>EVENTS [afterIndex] - List of Map, oldest first, each with an index above afterIndex:
 * index, time (java.util.Date), eventClass, code, restore (Boolean), partition, object, source,
 * user, monitoring, bytes (byte[8]).</li>
 * <li>EVENT_TEXT [code, longText] - Map: code, longText (Boolean), type, typeLong, text; null
 * when the panel has none.</li>
 * <li>CMD [kind, params (Map), userCode] - status is the panel's result code (0 OK, 1 unknown
 * user code, 2 no access, 4 user exists, 8 other error); value, for cardRead only, the card
 * number (String). Kinds and params: partitions {list: Map partition to mode, 0 arm, 4 disarm,
 * 5 clear alarm}, bypass, unbypass, isolate {zones: Set}, switch {outputs: Set}, openLock
 * {outputs: Set, expanders: Set}, troubleReset {}, userCreate and userChange {idx, name, code,
 * permissions (Long), partitions (List), object, type, time, timeCnt}, userDelete {idx},
 * cardSet {idx, card (null or empty clears)}, cardRead {reader}, cardClear {reader}.</li>
 * </ul>
 */
public final class EthmExchange {

    private EthmExchange() {
    }

    public static final class Request implements Serializable {

        public final String op;
        public final Object[] args;

        public Request(String op, Object... args) {
            this.op = op;
            this.args = args;
        }

        @Override
        public String toString() {
            return op + Arrays.deepToString(args);
        }
    }

    public static final class Reply implements Serializable {

        public final int status;
        public final Object value;

        public Reply(int status, Object value) {
            this.status = status;
            this.value = value;
        }
    }
}
