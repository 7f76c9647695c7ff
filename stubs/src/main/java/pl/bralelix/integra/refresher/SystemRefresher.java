// Stand-in for the maker's panel library: reads a panel's sections, then keeps its state, troubles and events up to date.
package pl.bralelix.integra.refresher;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.bralelix.integra.CacheManager;
import pl.bralelix.integra.Controller;
import pl.bralelix.integra.EthmExchange;
import pl.bralelix.integra.command.CAEventText;
import pl.bralelix.integra.command.UsersPermissions;
import pl.bralelix.integra.model.CAEvent;
import pl.bralelix.integra.model.ControlPanel;
import pl.bralelix.integra.model.CrcField;
import pl.bralelix.integra.model.ExpanderModel;
import pl.bralelix.integra.model.Integra;
import pl.bralelix.integra.model.OutputModel;
import pl.bralelix.integra.model.PartitionModel;
import pl.bralelix.integra.model.PartitionObjectModel;
import pl.bralelix.integra.model.Trouble;
import pl.bralelix.integra.model.UserModel;
import pl.bralelix.integra.model.ZoneModel;
import pl.bralelix.integra.model.ZoneType;
import pl.bralelix.integra.tasks.AbstractTask;
import pl.bralelix.integra.tasks.ReplyException;
import pl.bralelix.integra.tasks.TimeoutException;
import pl.bralelix.integra.tasks.UndoneException;
import pl.bralelix.integra.util.Values;

/**
 * start() runs in a thread of its own. First, for each section enabled in the Options, the
 * panel's CRC (one CRC request) is compared with the cache manager's readX().getCRC(): the same,
 * the cache manager's copy goes into the ControlPanel; different, the section is read from the
 * panel (READ), put into the ControlPanel and handed to writeX. Objects go with partitions, and
 * these before users (who belong to objects). Output groups are marked done last. Then, while
 * the connection lasts: STATE about once a second (firing the zone, partition, output and LED
 * listeners for what changed, and once a partition event with no partition after the first
 * whole read), troubles every periodTroublesRefresh, events when asked for or when STATE shows
 * newer ones, and the sections' CRCs again every 30 s (refreshCyclicData) or after
 * setNeedRefreshNames(). All panel I/O goes through the connection's task queue.
 */
public class SystemRefresher implements ISystemRefresher {

    private static final Logger LOGGER = Logger.getLogger(SystemRefresher.class.getName());
    /** Between two STATE requests, in ms. */
    static final long STATE_PERIOD = 1000;
    /** Between two looks at the sections' CRCs with refreshCyclicData, in ms. */
    static final long CYCLIC_PERIOD = 30_000;
    /** Below user commands (9) and the connect and login actions (8). */
    private static final int PRIORITY = 3;
    private static final Set<CrcField> USER_CRCS = EnumSet.range(CrcField.ADMINS, CrcField.USERS_211);

    protected final Controller controller;
    protected final CacheManager cacheManager;
    protected final ControlPanel controlPanel;
    protected final Options refreshOptions;
    protected final EventsRefresher eventsRefresher = new EventsRefresher();
    private final StateManager stateManager = new StateManager();
    private final List<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    /** Event texts the panel has none for: code, or -code-1 for long texts. */
    private final Set<Integer> textsMissing = new HashSet<>();
    private volatile boolean needRefreshNames;
    private volatile boolean stopped;
    private Thread thread;
    private int failuresInRow;
    private int failures;

    public SystemRefresher(Controller controller, CacheManager cacheManager, Options options) {
        this.controller = controller;
        this.cacheManager = cacheManager;
        this.controlPanel = controller.getControlPanel();
        this.refreshOptions = options;
    }

    @Override
    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(this::run, "SystemRefresher " + controller.getName());
            thread.setDaemon(true);
            thread.start();
        }
    }

    @Override
    public synchronized void stop() {
        stopped = true;
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public StateManager getStateManager() {
        return stateManager;
    }

    @Override
    public void setNeedRefreshNames() {
        needRefreshNames = true;
    }

    @Override
    public void addLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    private boolean running() {
        return !stopped && !controller.isStopped() && controller.getTasks().isOpen();
    }

    private void run() {
        try {
            boolean loaded = false;
            while (!loaded && running()) {
                try {
                    initialRead();
                    loaded = true;
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception e) {
                    failed(e);
                    Thread.sleep(STATE_PERIOD);
                }
            }
            boolean firstState = true;
            long nextTroubles = System.currentTimeMillis() + refreshOptions.periodTroublesRefresh;
            long nextCheck = System.currentTimeMillis() + CYCLIC_PERIOD;
            while (running()) {
                try {
                    readState(firstState);
                    firstState = false;
                    if (refreshOptions.refreshEvents && eventsRefresher.takeRequest()) {
                        readEvents();
                    }
                    long now = System.currentTimeMillis();
                    if (needRefreshNames || (refreshOptions.refreshCyclicData && now >= nextCheck)) {
                        needRefreshNames = false;
                        nextCheck = now + CYCLIC_PERIOD;
                        recheckSections();
                    }
                    if (refreshOptions.refreshTroubles && now >= nextTroubles) {
                        nextTroubles = now + refreshOptions.periodTroublesRefresh;
                        syncTroubles(readCrc(), false);
                    }
                    failuresInRow = 0;
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception e) {
                    failed(e);
                }
                Thread.sleep(STATE_PERIOD);
            }
        } catch (InterruptedException e) {
            // stopped
        } finally {
            for (LifecycleListener l : lifecycleListeners) {
                l.onFinished(failures);
            }
        }
    }

    /**
     * Tells the listeners (a timeout as TimeoutException), unless the connection is gone: its
     * end is reported by the EthmThread.
     */
    private void failed(Exception e) {
        boolean connectionGone = e instanceof UndoneException
                && !(e.getCause() instanceof TimeoutException || e.getCause() instanceof ReplyException);
        if (connectionGone || !running()) {
            return;
        }
        Throwable t = e instanceof UndoneException ? e.getCause() : e;
        failuresInRow++;
        failures++;
        LOGGER.log(Level.FINE, "[" + controller.getName() + "] refresh failed", t);
        for (LifecycleListener l : lifecycleListeners) {
            l.onException(t, failuresInRow);
        }
    }

    private void initialRead() throws Exception {
        stateManager.setState(StateManager.State.READING);
        Map<CrcField, Integer> crc = readCrc();
        // objects (with partitions) before the users who belong to them
        if (refreshOptions.refreshPartitions) {
            syncPartitions(crc, true);
        }
        stateManager.setDone(StateManager.Part.PARTITIONS);
        if (refreshOptions.refreshUsers) {
            syncUsers(crc, true);
        }
        stateManager.setDone(StateManager.Part.USERS);
        if (refreshOptions.refreshZones) {
            syncZones(crc, true);
        }
        stateManager.setDone(StateManager.Part.ZONES);
        if (refreshOptions.refreshOutputs) {
            syncOutputs(crc, true);
        }
        stateManager.setDone(StateManager.Part.OUTPUTS);
        if (refreshOptions.refreshTroubles) {
            syncTroubles(crc, true);
        }
        stateManager.setDone(StateManager.Part.TROUBLES);
        if (refreshOptions.refreshExpanders) {
            syncExpanders(crc, true);
        }
        stateManager.setDone(StateManager.Part.EXPANDERS);
        if (refreshOptions.refreshTimer) {
            controlPanel.setTimers(cacheManager.readTimers());
        }
        stateManager.setDone(StateManager.Part.TIMERS);
        if (refreshOptions.refreshEvents && refreshOptions.refreshEventsOnInitialLoading) {
            readEvents();
        }
        controlPanel.setOutputGroups(cacheManager.readUserOutputsGroups());
        stateManager.setDone(StateManager.Part.OUTPUTS_GROUPS);
        stateManager.setState(StateManager.State.READY);
    }

    private void recheckSections() throws Exception {
        Map<CrcField, Integer> crc = readCrc();
        if (refreshOptions.refreshPartitions) {
            syncPartitions(crc, false);
        }
        if (refreshOptions.refreshUsers) {
            syncUsers(crc, false);
        }
        if (refreshOptions.refreshZones) {
            syncZones(crc, false);
        }
        if (refreshOptions.refreshOutputs) {
            syncOutputs(crc, false);
        }
        if (refreshOptions.refreshExpanders) {
            syncExpanders(crc, false);
        }
        if (refreshOptions.refreshTroubles) {
            syncTroubles(crc, false);
        }
    }

    private EthmExchange.Reply request(String op, Object... args) throws UndoneException {
        return AbstractTask.EthmTask.exchange(controller.getTasks(), new EthmExchange.Request(op, args), PRIORITY);
    }

    private Map<CrcField, Integer> readCrc() throws Exception {
        Object value = request("CRC").value;
        if (!(value instanceof Map)) {
            throw new ReplyException("CRC: no map", null);
        }
        Map<CrcField, Integer> crc = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            crc.put(CrcField.valueOf(e.getKey().toString()), Values.toInt(e.getValue(), 0));
        }
        return crc;
    }

    private static int crcOf(Map<CrcField, Integer> crc, CrcField field) {
        return crc.getOrDefault(field, 0);
    }

    private List<Map<?, ?>> readRows(String section) throws Exception {
        EthmExchange.Reply r = request("READ", section);
        if (r.status != 0 || !(r.value instanceof List)) {
            throw new ReplyException("READ " + section + ": status " + r.status, null);
        }
        List<Map<?, ?>> rows = new ArrayList<>();
        for (Object o : (List<?>) r.value) {
            rows.add((Map<?, ?>) o);
        }
        return rows;
    }

    private Integra type() {
        return controlPanel.getType();
    }

    /** Initial: against the cache manager's copy (taken when the same); later: against the panel model. */
    private void syncUsers(Map<CrcField, Integer> crc, boolean initial) throws Exception {
        ControlPanel.Users known = initial ? cacheManager.readUsers() : controlPanel.getUsers();
        boolean same = known != null;
        for (CrcField f : USER_CRCS) {
            same = same && Objects.equals(crcOf(crc, f), known.getCRC().get(f));
        }
        if (same) {
            if (initial) {
                controlPanel.getUsers().replace(known);
            }
            return;
        }
        ControlPanel.Users users = new ControlPanel.Users(type());
        for (Map<?, ?> row : readRows("users")) {
            UserModel u = new UserModel(Values.toInt(row.get("idx"), 0), Values.toStr(row.get("name")),
                    Values.toInt(row.get("serial"), 0));
            u.setEnabled(true);
            u.setType(Values.toInt(row.get("type"), 0));
            u.setPartitions(Values.toIntList(row.get("partitions")));
            u.setPermissionsSet(UsersPermissions.fromValues(Values.toLong(row.get("permissions"), 0)));
            u.setObject(Values.toInt(row.get("object"), 0));
            u.setCardNumber(Values.toStr(row.get("card")));
            u.setDallas(Values.toStr(row.get("dallas")));
            u.setDays(Values.toInt(row.get("days"), 0));
            u.setSchema(Values.toInt(row.get("schema"), 0));
            users.set(u);
        }
        for (CrcField f : USER_CRCS) {
            users.setCRC(f, crcOf(crc, f));
        }
        controlPanel.getUsers().replace(users);
        cacheManager.writeUsers(controlPanel.getUsers());
    }

    private void syncPartitions(Map<CrcField, Integer> crc, boolean initial) throws Exception {
        int panelCrc = crcOf(crc, CrcField.PARTITIONS);
        if (initial) {
            ControlPanel.Partitions known = cacheManager.readPartitions();
            ControlPanel.Objects knownObjects = cacheManager.readObjects();
            if (known != null && knownObjects != null && known.getCRC() == panelCrc) {
                controlPanel.getPartitions().replace(known);
                controlPanel.getObjects().replace(knownObjects);
                return;
            }
        } else if (controlPanel.getPartitions().getCRC() == panelCrc) {
            return;
        }
        ControlPanel.Objects objects = new ControlPanel.Objects(type());
        for (Map<?, ?> row : readRows("objects")) {
            PartitionObjectModel o = new PartitionObjectModel(Values.toInt(row.get("idx"), 0));
            o.setName(Values.toStr(row.get("name")));
            o.setEnabled(true);
            objects.set(o);
        }
        ControlPanel.Partitions partitions = new ControlPanel.Partitions(type());
        for (Map<?, ?> row : readRows("partitions")) {
            PartitionModel p = new PartitionModel(Values.toInt(row.get("idx"), 0));
            p.setName(Values.toStr(row.get("name")));
            p.setObject(Values.toInt(row.get("object"), 0));
            p.setEnabled(true);
            partitions.set(p);
        }
        objects.setCRC(panelCrc);
        partitions.setCRC(panelCrc);
        controlPanel.getObjects().replace(objects);
        controlPanel.getPartitions().replace(partitions);
        cacheManager.writePartitions(controlPanel.getPartitions(), controlPanel.getObjects());
    }

    private void syncZones(Map<CrcField, Integer> crc, boolean initial) throws Exception {
        int panelCrc = crcOf(crc, CrcField.ZONES);
        ControlPanel.Zones known = initial ? cacheManager.readZones() : controlPanel.getZones();
        if (known != null && known.getCRC() == panelCrc) {
            if (initial) {
                controlPanel.getZones().replace(known);
            }
            return;
        }
        ControlPanel.Zones zones = new ControlPanel.Zones(type());
        for (Map<?, ?> row : readRows("zones")) {
            ZoneModel z = new ZoneModel(ZoneType.ENTRY_EXIT, Values.toInt(row.get("idx"), 0), Values.toStr(row.get("name")));
            z.setPartition(Values.toInt(row.get("partition"), 0));
            z.setEnabled(true);
            zones.set(z);
        }
        zones.setCRC(panelCrc);
        controlPanel.getZones().replace(zones);
        cacheManager.writeZones(controlPanel.getZones());
    }

    private void syncOutputs(Map<CrcField, Integer> crc, boolean initial) throws Exception {
        int panelCrc = crcOf(crc, CrcField.OUTPUTS);
        ControlPanel.Outputs known = initial ? cacheManager.readOutputs() : controlPanel.getOutputs();
        if (known != null && known.getCRC() == panelCrc) {
            if (initial) {
                controlPanel.getOutputs().replace(known);
            }
            return;
        }
        ControlPanel.Outputs outputs = new ControlPanel.Outputs(type());
        for (Map<?, ?> row : readRows("outputs")) {
            OutputModel o = new OutputModel(Values.toInt(row.get("idx"), 0));
            o.setName(Values.toStr(row.get("name")));
            o.setType(Values.toInt(row.get("type"), 0));
            o.setEnabled(true);
            outputs.set(o);
        }
        outputs.setCRC(panelCrc);
        controlPanel.getOutputs().replace(outputs);
        cacheManager.writeOutputs(controlPanel.getOutputs());
    }

    private void syncExpanders(Map<CrcField, Integer> crc, boolean initial) throws Exception {
        int panelCrc = crcOf(crc, CrcField.EXPANDERS);
        ControlPanel.Expanders known = initial ? cacheManager.readExpanders() : controlPanel.getExpanders();
        if (known != null && known.getCRC() == panelCrc) {
            if (initial) {
                controlPanel.getExpanders().replace(known);
            }
            return;
        }
        ControlPanel.Expanders expanders = new ControlPanel.Expanders(type());
        for (Map<?, ?> row : readRows("expanders")) {
            ExpanderModel x = new ExpanderModel(Values.toInt(row.get("idx"), 0));
            x.setName(Values.toStr(row.get("name")));
            x.setType(Values.toInt(row.get("type"), 0));
            x.setEnabled(true);
            expanders.set(x);
        }
        expanders.setCRC(panelCrc);
        controlPanel.getExpanders().replace(expanders);
        cacheManager.writeExpanders(controlPanel.getExpanders());
    }

    private void syncTroubles(Map<CrcField, Integer> crc, boolean initial) throws Exception {
        int panelCrc = crcOf(crc, CrcField.TROUBLES);
        ControlPanel.Troubles known = initial ? cacheManager.readTroubles() : controlPanel.getTroubles();
        if (known != null && known.getCRC() == panelCrc) {
            if (initial) {
                controlPanel.getTroubles().replace(known);
            }
            return;
        }
        TreeSet<Trouble> set = new TreeSet<>();
        for (Map<?, ?> row : readRows("troubles")) {
            Trouble t = new Trouble();
            t.setIndex(Values.toInt(row.get("idx"), 0));
            t.setText(Values.toStr(row.get("text")));
            t.setMemory(Values.toBool(row.get("memory")));
            set.add(t);
        }
        ControlPanel.Troubles troubles = new ControlPanel.Troubles();
        troubles.setTrouble(set);
        troubles.setCRC(panelCrc);
        controlPanel.getTroubles().replace(troubles);
        cacheManager.writeTroubles(controlPanel.getTroubles());
    }

    private void readState(boolean first) throws Exception {
        Object value = request("STATE").value;
        if (!(value instanceof Map)) {
            throw new ReplyException("STATE: no map", null);
        }
        Map<?, ?> m = (Map<?, ?>) value;
        ControlPanel.Partitions partitions = controlPanel.getPartitions();
        for (Map.Entry<?, ?> e : entries(m.get("partitions"))) {
            PartitionModel p = partitions.getByNumber(Values.toInt(e.getKey(), 0));
            if (p != null && p.setState(Values.toInt(e.getValue(), 0)) && p.isEnabled()) {
                partitions.firePartitionStateChanged(p);
            }
        }
        ControlPanel.Zones zones = controlPanel.getZones();
        for (Map.Entry<?, ?> e : entries(m.get("zones"))) {
            ZoneModel z = zones.getByNumber(Values.toInt(e.getKey(), 0));
            if (z != null && z.setState(Values.toInt(e.getValue(), 0)) && z.isEnabled()) {
                zones.fireZoneStateChanged(z);
            }
        }
        ControlPanel.Outputs outputs = controlPanel.getOutputs();
        for (Map.Entry<?, ?> e : entries(m.get("outputs"))) {
            OutputModel o = outputs.getByNumber(Values.toInt(e.getKey(), 0));
            if (o != null && o.setOn(Values.toBool(e.getValue())) && o.isEnabled()) {
                outputs.fireOutputStateChanged(o);
            }
        }
        if (m.get("leds") instanceof int[]) {
            controlPanel.getLeds().setStates((int[]) m.get("leds"));
        }
        if (first) {
            partitions.firePartitionStateChanged(null);
        }
        if (refreshOptions.refreshEvents && Values.toInt(m.get("lastEvent"), -1) > newestEventIndex()) {
            eventsRefresher.giveMeNewestEvents();
            controlPanel.getEvents().fireNewEventsDiscovered();
        }
    }

    private static Set<? extends Map.Entry<?, ?>> entries(Object map) {
        return map instanceof Map ? ((Map<?, ?>) map).entrySet() : Set.of();
    }

    private int newestEventIndex() {
        CAEvent newest = controlPanel.getEvents().getNewest();
        return newest == null ? -1 : newest.getIndex();
    }

    private void readEvents() throws Exception {
        try {
            EthmExchange.Reply r = request("EVENTS", newestEventIndex());
            if (!(r.value instanceof List)) {
                throw new ReplyException("EVENTS: no list", null);
            }
            for (Object o : (List<?>) r.value) {
                Map<?, ?> row = (Map<?, ?>) o;
                CAEvent e = new CAEvent(Values.toInt(row.get("index"), 0), -1);
                e.setTime((java.util.Date) row.get("time"));
                e.setEventClass(Values.toInt(row.get("eventClass"), 0));
                e.setCode(Values.toInt(row.get("code"), 0));
                e.setRestore(Values.toBool(row.get("restore")));
                e.setPartitionNumber(Values.toInt(row.get("partition"), 0));
                e.setObjectNumber(Values.toInt(row.get("object"), 0));
                e.setSourceNumber(Values.toInt(row.get("source"), 0));
                e.setUserControlNumber(Values.toInt(row.get("user"), 0));
                e.setMonitoring(Values.toInt(row.get("monitoring"), 0));
                if (row.get("bytes") instanceof byte[]) {
                    e.setBytes((byte[]) row.get("bytes"));
                }
                fetchText(e, false);
                fetchText(e, true);
                cacheManager.writeEvent(e);
                if (e.getAssociated() != null) {
                    cacheManager.writeEventAssociated(e);
                }
                controlPanel.getEvents().add(e);
            }
        } catch (Exception e) {
            eventsRefresher.giveMeNewestEvents(); // try again next time
            throw e;
        }
    }

    /** The cache manager's text for the event's code, else the panel's (then kept by the cache manager). */
    private void fetchText(CAEvent event, boolean longText) throws Exception {
        int code = event.getCode();
        int key = longText ? -code - 1 : code;
        if (cacheManager.getEventText(code, longText) != null || textsMissing.contains(key)) {
            return;
        }
        Object value = request("EVENT_TEXT", code, longText).value;
        if (value instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) value;
            cacheManager.setEventText(event, new CAEventText(code, longText, Values.toInt(m.get("type"), 0),
                    Values.toInt(m.get("typeLong"), 0), Values.toStr(m.get("text"))));
        } else {
            textsMissing.add(key);
        }
    }
}
