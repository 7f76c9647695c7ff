// Stand-in for the maker's panel library: the library's picture of one control panel (sections, state, events).
package pl.bralelix.integra.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.bralelix.integra.events.ChangeEvent;
import pl.bralelix.integra.events.LedsChangeListener;
import pl.bralelix.integra.events.LedsEvent;
import pl.bralelix.integra.events.ListModelChangeEvent;
import pl.bralelix.integra.events.OutputStateChangeEvent;
import pl.bralelix.integra.events.OutputStateChangeListener;
import pl.bralelix.integra.events.PartitionStateChangeEvent;
import pl.bralelix.integra.events.PartitionStateChangeListener;
import pl.bralelix.integra.events.ZoneStateChangeEvent;
import pl.bralelix.integra.events.ZoneStateChangeListener;

/**
 * Sections built for a panel type hold one disabled item per slot of that type; reading a
 * section replaces items. The sections of a ControlPanel stay the same objects (listeners hang on
 * them); new contents are copied in with replace.
 */
public class ControlPanel {

    private final List<InfoChangeListener> infoListeners = new CopyOnWriteArrayList<>();
    private final Display display = new Display();
    private final Users users = new Users(null);
    private final Partitions partitions = new Partitions(null);
    private final Objects objects = new Objects(null);
    private final Zones zones = new Zones(null);
    private final Outputs outputs = new Outputs(null);
    private final Expanders expanders = new Expanders(null);
    private final Troubles troubles = new Troubles();
    private final Events events = new Events();
    private final Leds leds = new Leds();
    private volatile Timers timers = new Timers(null);
    private volatile OutputGroups outputGroups = new OutputGroups();
    private volatile String name;
    private volatile Integra type;
    private volatile int version;
    private volatile String dateVersion;

    /** A state, section or event that the panel has not given yet. */
    public static class NoDataException extends Exception {

        public NoDataException() {
            super("no data from the panel yet");
        }
    }

    /** Told when the panel's type or version has been read. */
    public interface InfoChangeListener extends EventListener {

        void stateChanged(ChangeEvent e);
    }

    /** Told about the event list; newEventsDiscovered: the panel has events newer than the list's. */
    public interface CAEventsChangeListener extends EventListener {

        void listModelChange(ListModelChangeEvent<CAEvent> evt);

        void taskCompleted();

        void newEventsDiscovered();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The panel type; null until the panel has told it. */
    public Integra getType() {
        return type;
    }

    /** Firmware version, e.g. 112 for 1.12; 0 until the panel has told it. */
    public int getVersion() {
        return version;
    }

    public String getDateVersion() {
        return dateVersion;
    }

    public void setInfo(Integra type, int version, String dateVersion) {
        this.type = type;
        this.version = version;
        this.dateVersion = dateVersion;
        ChangeEvent e = new ChangeEvent(this);
        for (InfoChangeListener l : infoListeners) {
            l.stateChanged(e);
        }
    }

    public void addInfoChangeListener(InfoChangeListener listener) {
        infoListeners.add(listener);
    }

    public Display getDisplay() {
        return display;
    }

    public Users getUsers() {
        return users;
    }

    public Partitions getPartitions() {
        return partitions;
    }

    public Objects getObjects() {
        return objects;
    }

    public Zones getZones() {
        return zones;
    }

    public Outputs getOutputs() {
        return outputs;
    }

    public Expanders getExpanders() {
        return expanders;
    }

    public Troubles getTroubles() {
        return troubles;
    }

    public Events getEvents() {
        return events;
    }

    public Leds getLeds() {
        return leds;
    }

    public void setTimers(Timers timers) {
        this.timers = timers;
    }

    public void setOutputGroups(OutputGroups outputGroups) {
        this.outputGroups = outputGroups;
    }

    /** Numbered items of one section. */
    public static class Items<M extends AbstractModel> {

        private final Map<Integer, M> items = new TreeMap<>();

        /** Puts the item in its slot (its number), replacing what was there. */
        public synchronized void set(M item) {
            items.put(item.getNumber(), item);
        }

        /** The item in the slot, or null when the section has no such slot. */
        public synchronized M getByNumber(int number) {
            return items.get(number);
        }

        /** A copy of the items, by number. */
        public synchronized Collection<M> values() {
            return new ArrayList<>(items.values());
        }

        synchronized void replaceItems(Items<M> other) {
            Collection<M> copy = other.values();
            items.clear();
            for (M m : copy) {
                items.put(m.getNumber(), m);
            }
        }
    }

    /** A section with one CRC. */
    public static class CrcItems<M extends AbstractModel> extends Items<M> {

        private volatile int crc;

        public Integer getCRC() {
            return crc;
        }

        public void setCRC(int crc) {
            this.crc = crc;
        }

        /** Takes the other section's items and CRC. */
        public void replace(CrcItems<M> other) {
            replaceItems(other);
            crc = other.getCRC();
        }
    }

    /** Users in slots 1..usersCount and administrators in 241..240+adminsCount. */
    public static class Users extends Items<UserModel> {

        private final HashMap<CrcField, Integer> crc = new HashMap<>();

        public Users(Integra type) {
            for (CrcField f : EnumSet.range(CrcField.ADMINS, CrcField.USERS_211)) {
                crc.put(f, 0);
            }
            if (type != null) {
                for (int i = 1; i <= type.getUsersCount(); i++) {
                    set(new UserModel(i));
                }
                for (int i = 241; i <= 240 + type.getAdminsCount(); i++) {
                    set(new UserModel(i));
                }
            }
        }

        public UserModel find(int number) {
            return getByNumber(number);
        }

        /** CRC per field, ADMINS and USERS_1 .. USERS_211. */
        public synchronized HashMap<CrcField, Integer> getCRC() {
            return new HashMap<>(crc);
        }

        public synchronized void setCRC(CrcField field, int value) {
            crc.put(field, value);
        }

        /** Takes the other section's users and CRCs. */
        public void replace(Users other) {
            replaceItems(other);
            HashMap<CrcField, Integer> c = other.getCRC();
            synchronized (this) {
                crc.clear();
                crc.putAll(c);
            }
        }
    }

    public static class Partitions extends CrcItems<PartitionModel> {

        private final List<PartitionStateChangeListener> listeners = new CopyOnWriteArrayList<>();

        public Partitions(Integra type) {
            for (int i = 1; type != null && i <= type.getPartitionsCount(); i++) {
                set(new PartitionModel(i));
            }
        }

        public void addPartitionStateChangeListener(PartitionStateChangeListener listener) {
            listeners.add(listener);
        }

        /** @param partition the partition that changed; null after a whole state read */
        public void firePartitionStateChanged(PartitionModel partition) {
            PartitionStateChangeEvent e = new PartitionStateChangeEvent(this, partition);
            for (PartitionStateChangeListener l : listeners) {
                l.stateChanged(e);
            }
        }
    }

    public static class Objects extends CrcItems<PartitionObjectModel> {

        public Objects(Integra type) {
            for (int i = 1; type != null && i <= type.getObjectsCount(); i++) {
                set(new PartitionObjectModel(i));
            }
        }
    }

    public static class Zones extends CrcItems<ZoneModel> {

        private final List<ZoneStateChangeListener> listeners = new CopyOnWriteArrayList<>();

        public Zones(Integra type) {
            for (int i = 1; type != null && i <= type.getZonesCount(); i++) {
                set(new ZoneModel(ZoneType.ENTRY_EXIT, i, null));
            }
        }

        public void addZoneStateChangeListener(ZoneStateChangeListener listener) {
            listeners.add(listener);
        }

        public void fireZoneStateChanged(ZoneModel zone) {
            ZoneStateChangeEvent e = new ZoneStateChangeEvent(this, zone);
            for (ZoneStateChangeListener l : listeners) {
                l.stateChanged(e);
            }
        }
    }

    public static class Outputs extends CrcItems<OutputModel> {

        private final List<OutputStateChangeListener> listeners = new CopyOnWriteArrayList<>();

        public Outputs(Integra type) {
            for (int i = 1; type != null && i <= type.getOutputsCount(); i++) {
                set(new OutputModel(i));
            }
        }

        public void addOutputStateChangeListener(OutputStateChangeListener listener) {
            listeners.add(listener);
        }

        public void fireOutputStateChanged(OutputModel output) {
            OutputStateChangeEvent e = new OutputStateChangeEvent(this, output);
            for (OutputStateChangeListener l : listeners) {
                l.stateChanged(e);
            }
        }
    }

    /** Expanders at bus addresses 129.., keypads at 193... */
    public static class Expanders extends CrcItems<ExpanderModel> {

        public Expanders(Integra type) {
            for (int i = 0; type != null && i < type.getExpandersCount(); i++) {
                set(new ExpanderModel(129 + i));
            }
            for (int i = 0; type != null && i < type.getKeypadsCount(); i++) {
                set(new ExpanderModel(193 + i));
            }
        }
    }

    public static class Troubles {

        private volatile TreeSet<Trouble> troubles = new TreeSet<>();
        private volatile int crc;

        public TreeSet<Trouble> getTroubles() {
            return troubles;
        }

        public void setTrouble(TreeSet<Trouble> troubles) {
            this.troubles = troubles;
        }

        public Integer getCRC() {
            return crc;
        }

        public void setCRC(int crc) {
            this.crc = crc;
        }

        /** Takes the other section's troubles and CRC. */
        public void replace(Troubles other) {
            troubles = other.getTroubles();
            crc = other.getCRC();
        }
    }

    /** Timers: not on the wire, only ever the cache manager's copy. */
    public static class Timers {

        public Timers(Integra type) {
        }
    }

    /** User output groups: not on the wire, only ever the cache manager's copy. */
    public static class OutputGroups {
    }

    /** The events known; the newest is the last of the list. */
    public static class Events {

        private final List<CAEventsChangeListener> listeners = new CopyOnWriteArrayList<>();
        private volatile List<CAEvent> list = new ArrayList<>();

        public void setEvents(List<CAEvent> list) {
            this.list = list;
        }

        public synchronized void add(CAEvent event) {
            list.add(event);
        }

        /** The newest event known, or null. */
        public synchronized CAEvent getNewest() {
            List<CAEvent> l = list;
            return l.isEmpty() ? null : l.get(l.size() - 1);
        }

        public void addEventsChangeListener(CAEventsChangeListener listener) {
            listeners.add(listener);
        }

        public void fireNewEventsDiscovered() {
            for (CAEventsChangeListener l : listeners) {
                l.newEventsDiscovered();
            }
        }
    }

    /** LED states: 0 alarm, 1 trouble, 2 arm, 3 service, 4 group A, 5 group B. */
    public static class Leds {

        private final List<LedsChangeListener> listeners = new CopyOnWriteArrayList<>();
        private volatile int[] states = new int[6];

        public int getState(int led) {
            return states[led];
        }

        /** Takes new states and tells the listeners when they differ from the known ones. */
        public void setStates(int[] newStates) {
            if (Arrays.equals(states, newStates)) {
                return;
            }
            states = Arrays.copyOf(newStates, 6);
            LedsEvent e = new LedsEvent(this);
            for (LedsChangeListener l : listeners) {
                l.ledsChange(e);
            }
        }

        public void addLedsChangeListener(LedsChangeListener listener) {
            listeners.add(listener);
        }
    }
}
