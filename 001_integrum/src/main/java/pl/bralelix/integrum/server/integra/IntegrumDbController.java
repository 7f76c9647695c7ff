/*
 * Connects one control panel, reached through a communication module, to a data-source-backed
 * cache, and keeps that cache in step with the panel. The constructor wires listeners onto the
 * panel's LEDs, info, zones, partitions and outputs, and onto the module; each change is written
 * through IntegrumDbCacheManager. Calls must run in order: construct, start() to build the
 * EthmThread, then connect(). connect() starts the thread and waits on a lock shared with
 * EthmStateListener, then runs a connect action that checks versions, starts the refresher and
 * logs in. Cache failures become abort notices to one StateEventListener. stop() interrupts the
 * thread and closes the cache.
 */
package pl.bralelix.integrum.server.integra;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.bralelix.integra.CacheManager;
import pl.bralelix.integra.Controller;
import pl.bralelix.integra.EthmThread;
import pl.bralelix.integra.StopReason;
import pl.bralelix.integra.TcpEthm;
import pl.bralelix.integra.command.AbstractCommand;
import pl.bralelix.integra.events.ChangeEvent;
import pl.bralelix.integra.events.ChangeListener;
import pl.bralelix.integra.events.LedsChangeListener;
import pl.bralelix.integra.events.LedsEvent;
import pl.bralelix.integra.events.ListModelChangeEvent;
import pl.bralelix.integra.events.OutputStateChangeEvent;
import pl.bralelix.integra.events.OutputStateChangeListener;
import pl.bralelix.integra.events.PartitionStateChangeEvent;
import pl.bralelix.integra.events.PartitionStateChangeListener;
import pl.bralelix.integra.events.ZoneStateChangeEvent;
import pl.bralelix.integra.events.ZoneStateChangeListener;
import pl.bralelix.integra.model.CAEvent;
import pl.bralelix.integra.model.CommunicationModuleModel;
import pl.bralelix.integra.model.CommunicationModuleType;
import pl.bralelix.integra.model.ControlPanel;
import pl.bralelix.integra.model.Display;
import pl.bralelix.integra.model.ICommunicationModuleInfo;
import pl.bralelix.integra.model.ZoneModel;
import pl.bralelix.integra.model.ethm.EthmVersion;
import pl.bralelix.integra.refresher.ISystemRefresher;
import pl.bralelix.integra.refresher.Options;
import pl.bralelix.integra.refresher.StateManager;
import pl.bralelix.integra.refresher.SystemRefresher;
import pl.bralelix.integra.tasks.ConnectActionAsync;
import pl.bralelix.integra.tasks.TimeoutException;
import pl.bralelix.integra.tasks.ToDoTasks;
import pl.bralelix.integrum.datasource.IIntegrumDataSource;
import pl.bralelix.integrum.datasource.IntegraData;
import pl.bralelix.integrum.datasource.IntegrumDataSourceFactory;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraEventDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraStateDTO;
import pl.bralelix.integrum.exceptions.CriticalDataSourceException;
import pl.bralelix.integrum.exceptions.DataSourceException;
import pl.bralelix.license.License;
import pl.bralelix.license.LicenseException;

/**
 * Extends the shared Controller with cache writes, a single state listener, event-fired listeners
 * and a per-name user mapping.
 */
@SuppressWarnings({"SleepWhileInLoop", "TooBroadScope", "NestedSynchronizedStatement"})
public class IntegrumDbController extends Controller implements IUserMap {

    // Null before start() and again after stop(), so code reached from other threads checks it for
    // null before use.
    protected EthmThread ethmThread;
    // Monitor shared with EthmStateListener: connect() waits on it and the listener calls
    // notifyAll on it once the connection attempt has an outcome.
    protected Object ethmThreadSychron = new Object();
    private final String name;

    // Every state write from the listeners goes through this object; stop() closes it.
    private final IntegrumDbCacheManager cacheManager;

    private final EthmStateListener integrumEthmStateListener;

    // Concurrent map, so mappings can be added or removed from any thread; one entry per name, and
    // a later put replaces an earlier one.
    private final Map<String, IUserMap.MappingData> newUserMap;
    private boolean donePartitions = false;
    // One-time flags: once true, the bulk zone/partition or output write in updateState is not
    // repeated for this controller instance.
    private boolean doneZones = false;
    private boolean doneOutputs = false;
    // Holds the partition event seen during the initial read; updateState clears it after the bulk
    // zone sync.
    private PartitionStateChangeEvent initialPartitionState = null;

    @Override
    public void putNewUserMap(String integraName, int userId, String code) {
        // Replaces any mapping already stored under the same name.
        newUserMap.put(integraName, new IUserMap.MappingData(userId, code));
        logger.log(Level.SEVERE, "[{0}] new user mapping: {1} => {2}", new Object[]{getName(), integraName, userId});
    }

    @Override
    public IUserMap.MappingData removeNewUserMap(String integraName) {
        // Returns null and logs nothing when the name had no mapping.
        IUserMap.MappingData mappingData = newUserMap.remove(integraName);
        if (null != mappingData) {
            logger.log(Level.SEVERE, "[{0}] remove user mapping: {1} => {2}", new Object[]{getName(), integraName, mappingData.getUserId()});
        }
        return mappingData;
    }

    public IntegrumDbController(IIntegrumDataSource dataSource, CommunicationModuleModel ethm, IntegraData dbId) throws DataSourceException, CriticalDataSourceException {
        // The task queue and the controller are both named by the database name taken from dbId.
        super(new ToDoTasks(dbId.getDbName()), ethm, dbId.getDbName(), false);
        this.newUserMap = new ConcurrentHashMap<>();
        // Created with the same lock object that connect() waits on. It must exist before start()
        // registers it on the thread.
        this.integrumEthmStateListener = new EthmStateListener(this, ethmThreadSychron);
        // Module property changes ("mac", "versionDate", "license") reach
        // EthmStateListener.propertyChange through this registration.
        ethm.addPropertyChangeListener(integrumEthmStateListener);
        controlPanel.getEvents().setEvents(new IntegrumFakeEventsListImpl());
        name = dbId.getDbName();
        // The cache manager is built before the refresher, because the refresher is handed
        // getCacheManager().
        cacheManager = new IntegrumDbCacheManager(dataSource, this, controlPanel, dbId);
        IntegrumSystemRefresher isr = new IntegrumSystemRefresher(this, getCacheManager());
        isr.getStateManager().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // When the event comes from a StateManager, that manager is used. Otherwise
                // updateState falls back to the refresher's own state manager.
                if (e.getSource() instanceof StateManager) {
                    updateState(0, (StateManager) e.getSource());
                } else {
                    updateState(0, null);
                }
            }
        });
        // The partition listener below casts this field to IntegrumSystemRefresher, so it must
        // keep holding that type.
        this.systemRefresher = isr;
        controlPanel.getLeds().addLedsChangeListener(new LedsChangeListener() {
            @Override
            public void ledsChange(LedsEvent evt) {
                // The first argument only tags the error log prefix in updateState. LED and
                // refresher changes pass 0, and panel info changes pass 1.
                updateState(0, null);
            }
        });
        controlPanel.addInfoChangeListener(new ControlPanel.InfoChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                updateState(1, null);
            }
        });

        controlPanel.getZones().addZoneStateChangeListener(new ZoneStateChangeListener() {
            @Override
            public void stateChanged(ZoneStateChangeEvent evt) {
                try {
                    if (evt.getZone()
                            != null) {
                        ZoneModel zm = evt.getZone();
                        // Events for disabled zones are not written to the cache.
                        if (zm.isEnabled()) {
                            getCacheManager().updateIntegraZoneState(evt.getZone());
                        }
                    }
                } catch (DataSourceException | CriticalDataSourceException ex) {
                    Logger.getLogger(Controller.class.getName()).log(Level.SEVERE, null, ex);
                    // Any cache failure inside a listener is reported as CACHE_MANAGER_FAILURE.
                    // Without an explicit flag, reconnection is not suppressed.
                    fireAbort(StopReason.CACHE_MANAGER_FAILURE, ex.getLocalizedMessage());
                }

            }
        });
        controlPanel.getPartitions().addPartitionStateChangeListener(new PartitionStateChangeListener() {
            @Override
            public void stateChanged(PartitionStateChangeEvent evt) {
                try {
                    if (evt.getPartition() != null) {
                        getCacheManager().updateIntegraPartitionState(evt.getPartition());
                    } else if (((IntegrumSystemRefresher) systemRefresher).isInitialRead()) {
                        initialPartitionState = evt;
                        logger.log(Level.INFO, "Refresh received");
                        // The bulk write happens here only if zones are already synced. Otherwise
                        // updateState does it when the state manager first reports zones done.
                        if (doneZones) {
                            cacheManager.updateIntegraZonesState(controlPanel.getZones());
                            cacheManager.updateIntegraPartitionsState(controlPanel.getPartitions());
                            logger.log(Level.INFO, "Refresh received done");
                        }
                        ((IntegrumSystemRefresher) systemRefresher).setInitialRead(false);
                    }
                } catch (DataSourceException | CriticalDataSourceException ex) {
                    logger.log(Level.SEVERE, null, ex);
                    fireAbort(StopReason.CACHE_MANAGER_FAILURE, ex.getLocalizedMessage());
                }

            }
        });
        controlPanel.getOutputs().addOutputStateChangeListener(new OutputStateChangeListener() {
            @Override
            public void stateChanged(OutputStateChangeEvent evt) {
                try {
                    // Output events that carry no output are ignored.
                    if (evt.getOutput() != null) {
                        getCacheManager().updateIntegraOutputState(evt.getOutput());
                    }
                } catch (DataSourceException | CriticalDataSourceException ex) {
                    logger.log(Level.SEVERE, null, ex);
                    fireAbort(StopReason.CACHE_MANAGER_FAILURE, ex.getLocalizedMessage());
                }
            }
        });
        // prepare events
        CAEvent lastEvent = cacheManager.readLastEvent();
        isr.prepareEvents(lastEvent);
        isr.doReadEvents(true);

    }

    public IntegrumDbCacheManager getCacheManager() {
        return cacheManager;
    }

    // Kept in the cache manager. The refresher's timeout handler sets it in milliseconds through
    // setTaskExtraTimeout.
    public int getTaskExtraTimeout() {
        return cacheManager.getTimeout();
    }

    private void setTaskExtraTimeout(int timeout) {
        cacheManager.saveTimeout(timeout);
    }

    // Callbacks used to pass on the previous event and to ask for the last one a listener knows.
    public interface EventFiredListener {

        void eventFired(IntegraEventDTO event);

        IntegraEventDTO getLastEvent();
    }
    // Listeners are kept in registration order. There is no way to remove one.
    private final List<EventFiredListener> listeners = new ArrayList<EventFiredListener>();

    public void addEventFiredListener(EventFiredListener toAdd) {
        listeners.add(toAdd);
    }

    // Passes the same event to every registered listener in order.
    public void setPreviousEvent(IntegraEventDTO event) {
        for (EventFiredListener listener : listeners) {
            listener.eventFired(event);
        }
    }

    // Returns the first non-null event in registration order. Returns null when there are no
    // listeners or none has an event.
    public IntegraEventDTO getPreviousEvent() {
        for (EventFiredListener listener : listeners) {
            IntegraEventDTO event = listener.getLastEvent();
            if (event != null) {
                return event;
            }
        }
        return null;
    }

    // Callbacks for connection lifecycle: connected, licensed, full state read, abort with a
    // reconnect hint, and unsupported hardware.
    public static interface StateEventListener extends EventListener {

        void connected();

        void licensed(License license);

        void stateReadDone();

        void abort(StopReason cause, String message, boolean dontReconnect);

        void notSupported();
    }
    // Only one listener is held. addStateListener replaces it, and each fire method does nothing
    // while it is null.
    StateEventListener stateListener;

    void fireAbort(StopReason cause, String message) {
        // The two-argument form leaves reconnection allowed (dontReconnect false).
        fireAbort(cause, message, false);
    }

    void fireAbort(StopReason cause, String message, boolean dontReconnect) {
        if (stateListener != null) {
            stateListener.abort(cause, message, dontReconnect);
        }
    }

    void fireNotSupported() {
        // Interrupts the thread before notifying, so ethmThread must already be set by start().
        ethmThread.interrupt();
        if (stateListener != null) {
            stateListener.notSupported();
        }
    }

    void fireConnected() {
        if (stateListener != null) {
            stateListener.connected();
        }
    }

    void fireConnectedAndReady() {
        if (stateListener != null) {
            stateListener.stateReadDone();
        }
    }

    void fireLicensed(License lic) {
        if (stateListener != null) {
            stateListener.licensed(lic);
        }
    }

    public void addStateListener(StateEventListener listener) {
        this.stateListener = listener;
    }

    public void removeStateListener(StateEventListener listener) {
        if (stateListener == null) {
            return;
        }
        // Clears the listener whatever argument is passed.
        stateListener = null;
    }

    // Writes the six LED states and the refresher progress to the cache, logs a progress summary,
    // and runs the one-time bulk zone, partition and output writes once the state manager reports
    // each part done.
    private void updateState(int source, StateManager stateManager) {
        final String logPrefix = String.format("[%s] %d", this.getName(), source);
        StateManager sm = stateManager;
        if (null == sm) {
            // Takes the refresher's state manager when the caller gave none. It stays null when no
            // refresher is set yet.
            sm = systemRefresher == null ? null : systemRefresher.getStateManager();
        }
        try {
            // The state value and progress are 0 when there is no manager or no current state. The
            // boolean is true when the panel type name ends with " Plus".
            getCacheManager().updateIntegraStateInfo(
                    (short) controlPanel.getLeds().getState(0),
                    (short) controlPanel.getLeds().getState(1),
                    (short) controlPanel.getLeds().getState(2),
                    (short) controlPanel.getLeds().getState(3),
                    (short) controlPanel.getLeds().getState(4),
                    (short) controlPanel.getLeds().getState(5),
                    sm == null ? (short) 0 : (sm.getCurrentState() == null ? (short) 0 : sm.getCurrentState().getValue().shortValue()),
                    sm == null ? 0 : sm.getCurrentProgress(),
                    controlPanel.getType().intValue(),
                    controlPanel.getType().getName().endsWith(" Plus"),
                    controlPanel.getVersion(),
                    controlPanel.getDateVersion(), false
            );
            // Builds eight marks in the order users, partitions, zones, outputs, troubles,
            // expanders, timers, output groups. For example, "XXX-----" means only the first three
            // are read.
            StringBuilder stateDetails = new StringBuilder("");
            if (null != sm) {
                stateDetails.append(sm.isDoneUsers() ? "X" : "-");
                stateDetails.append(sm.isDonePartitions() ? "X" : "-");
                stateDetails.append(sm.isDoneZones() ? "X" : "-");
                stateDetails.append(sm.isDoneOutputs() ? "X" : "-");
                stateDetails.append(sm.isDoneTroubles() ? "X" : "-");
                stateDetails.append(sm.isDoneExpanders() ? "X" : "-");
                stateDetails.append(sm.isDoneTimers() ? "X" : "-");
                stateDetails.append(sm.isDoneOutputsGroups() ? "X" : "-");
                // Fires stateReadDone on every update after output groups are done, not only on
                // the first one.
                if (sm.isDoneOutputsGroups()) {
                    fireConnectedAndReady();
                }
            }
            logger.log(Level.INFO, "[{0}] {1}:{2} {3}", new Object[]{
                controlPanel.getName(), sm == null ? 0 : (sm.getCurrentState() == null ? "" : sm.getCurrentState().getEnumName()),
                sm == null ? "-" : String.format("%d", sm.getCurrentProgress()),
                stateDetails.toString()});
            logger.log(Level.FINE, "state {0} - {1}", new Object[]{(doneZones ? "1" : "0"), (sm.isDoneZones() ? "1" : "0")});
            // The first time the manager reports zones done, zones and partitions are written in
            // bulk and the stored partition event is dropped. The flag stops this from running
            // again.
            if (!doneZones && sm.isDoneZones()) {
                cacheManager.updateIntegraZonesState(controlPanel.getZones());
                cacheManager.updateIntegraPartitionsState(controlPanel.getPartitions());
                initialPartitionState = null;
                logger.log(Level.INFO, "Refresh done after zones sync");
                doneZones = true;
            }
            // The first time outputs are done, all outputs are written once in the same way.
            if (!doneOutputs && sm.isDoneOutputs()) {
                cacheManager.updateIntegraOutputsState(controlPanel.getOutputs());
                doneOutputs = true;
            }

        } catch (DataSourceException | CriticalDataSourceException ex) {
            logger.log(Level.SEVERE, logPrefix, ex);
            fireAbort(StopReason.CACHE_MANAGER_FAILURE, ex.getLocalizedMessage());
        }
    }

    // Builds the thread but does not start it; connect() starts it. Uncaught exceptions on that
    // thread become OTHER_ERROR aborts.
    public void start() {
        ethmThread = new EthmThread(this, createTcp());
        ethmThread.setName("EthmThread " + name);
        ethmThread.addStateListener(integrumEthmStateListener);
        ethmThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                logger.log(Level.SEVERE, null, throwable);
                fireAbort(StopReason.OTHER_ERROR, throwable.getLocalizedMessage());
            }
        });

    }

    public void connect() {
        synchronized (ethmThreadSychron) {
            // Started under the lock, so the listener cannot notify before this thread waits.
            ethmThread.start();
            try {
                // Blocks until EthmStateListener calls notifyAll on this same lock. That happens
                // on CONNECTED, BUSY, INCORRECT_KEY, ERROR or FINISHED; a wake-up while the
                // thread is still CONNECTING waits again. The connect action runs only if the
                // state is CONNECTED after waking.
                do {
                    ethmThreadSychron.wait();
                } while (ethmThread != null && ethmThread.getInfoState().getState() == EthmThread.State.CONNECTING);
            } catch (InterruptedException ex) {
                // After an interrupt, the method logs it and goes on to the state check below.
                Logger.getLogger(IntegrumDbController.class.getName()).log(Level.SEVERE, null, ex);
            }
            // ethmThread may have been cleared by stop(), which the listener calls on BUSY,
            // INCORRECT_KEY, ERROR or FINISHED before it notifies.
            if (ethmThread != null
                    && getEthmThread().getInfoState().getState() == EthmThread.State.CONNECTED) {
                createConnectAction().run();
            }
        }
    }

    // Builds the TCP link named after this controller. Its change listener records activity time
    // in the cache at most once every ten seconds.
    protected TcpEthm createTcp() {
        TcpEthm tcp = new TcpEthm(this.getName());
        tcp.setChangeListener(new ChangeListener() {
            // Starts at 0, so the first change always writes. For example, changes at 0 s, 4 s and
            // 10.5 s after the first one write at 0 s and 10.5 s, and skip 4 s.
            long lastWritedTime;

            @Override
            public void stateChanged(ChangeEvent e) {
                try {
                    long currentWritedTime = new Date().getTime();
                    boolean dofireChange = currentWritedTime - lastWritedTime >= 10 * 1000;
                    if (dofireChange) {
                        lastWritedTime = currentWritedTime;
                        getCacheManager().updateIntegraStateTime(lastWritedTime);
                    }
                } catch (DataSourceException | CriticalDataSourceException ex) {
                    logger.log(Level.SEVERE, null, ex);
                    fireAbort(StopReason.CACHE_MANAGER_FAILURE, ex.getLocalizedMessage());
                }

            }
        });
        return tcp;
    }

    // Turns off cyclic data refresh in the refresher's options. The cast relies on the constructor
    // having set an IntegrumSystemRefresher.
    void disableCyclicDataRefresh() {
        ((IntegrumSystemRefresher) systemRefresher).disableCyclicDataRefresh();
    }

    // Refresher with fixed options. It adapts the task timeout to repeated timeouts and fetches
    // the newest events whenever new ones are found.
    @SuppressWarnings("InnerClassMayBeStatic")
    private class IntegrumSystemRefresher extends SystemRefresher {

        public boolean isInitialRead() {
            return initialRead;
        }

        public void setInitialRead(boolean initialRead) {
            this.initialRead = initialRead;
        }
        /**
         * True from construction until the partition listener handles the first partition-less
         * event.
         */
        private boolean initialRead = true;

        void disableCyclicDataRefresh() {
            refreshOptions.setRefreshCyclicData(false);
        }

        public IntegrumSystemRefresher(Controller controller, CacheManager cacheManager) {
            // Options: expanders, partitions, zones, outputs, troubles, events and full user info
            // are refreshed, and events are not read during initial loading. Timers and macros are
            // off, cyclic data is on, and troubles are refreshed every 5 minutes (300000 ms).
            super(controller, cacheManager, new Options()
                    .setRefreshExpanders(true)
                    .setRefreshPartitions(true)
                    .setRefreshZones(true)
                    .setRefreshOutputs(true)
                    .setRefreshTroubles(true)
                    .setRefreshEvents(true)
                    .setRefreshEventsOnInitialLoading(false)
                    .setRefreshUsers(true)
                    .setRefreshUsersFullInfo(true)
                    .setRefreshTimer(false)
                    .setRefreshCyclicData(true)
                    .setRefreshMacros(false)
                    .setPeriodTroublesRefresh(5 * 60 * 1000)
            );

            addLifecycleListener(new ISystemRefresher.LifecycleListener() {
                @Override
                public void onException(Throwable exception, int exceptionCount) {
                    if (exception instanceof TimeoutException) {
                        // The extra timeout grows with the exception count, which is capped at 20.
                        // round(5·e^(n/20)) gives 5 s at n=0, 8 s at n=10 and 14 s at n≥20, stored
                        // as milliseconds.
                        int time = (int) Math.round(5 * Math.exp(Math.min(exceptionCount, 20) / 20.0));
                        setTaskExtraTimeout(time * 1000);
                        // More than 30 exceptions aborts with reconnection allowed. Below that,
                        // the timeout increase is only logged.
                        if (exceptionCount > 30) {
                            Logger.getLogger(IntegrumDbController.class.getName()).log(Level.SEVERE, "[{0}] RESET CONNECTION - TOO MANY EXCEPTIONS", Thread.currentThread().getName());
                            ((IntegrumDbController) controller).fireAbort(StopReason.OTHER_ERROR, String.format("[%s] CONNECTION RESET - TOO MANY EXCEPTIONS %d", Thread.currentThread().getName(), exceptionCount), false);
                        } else {
                            Logger.getLogger(IntegrumDbController.class.getName()).log(Level.INFO, "[{0}] CONNECTION PROBLEMS {1}- EXTRA TIMEOUT +{2}", new Object[]{Thread.currentThread().getName(), exceptionCount, time});
                        }
                    } else {
                        // Other exception types are only logged. They do not change the timeout or
                        // abort.
                        Logger.getLogger(IntegrumDbController.class.getName()).log(Level.SEVERE, String.format("[%s] ERROR CONNECTION", Thread.currentThread().getName()), exception);
                    }
                }

                @Override
                public void onFinished(int count) {
                }
            });
            controlPanel.getEvents().addEventsChangeListener(new ControlPanel.CAEventsChangeListener() {
                @Override
                public void listModelChange(ListModelChangeEvent<CAEvent> evt) {
                }

                @Override
                public void taskCompleted() {
                }

                // When new events are found, the refresher fetches the newest ones.
                @Override
                public void newEventsDiscovered() {
                    eventsRefresher.giveMeNewestEvents();
                }
            });
        }

        private void prepareEvents(CAEvent lastEvent) {
            // A null last event means nothing was stored, so the list stays empty.
            if (lastEvent != null) {
                this.controlPanel.getEvents().add(lastEvent);
            }
        }

        /**
         * true fetches the newest events. false requests up to 100000 older ones.
         */
        private void doReadEvents(boolean append) {
            if (append) {
                this.eventsRefresher.giveMeNewestEvents();
            } else {
                this.eventsRefresher.giveMeMoreEvents(100000);
            }
        }
    }

    @Override
    public void stop(StopReason cause, String message) {
        // Order matters: base stop first, then the thread is interrupted and cleared, the cache
        // closed, and only then the listener told.
        super.stop(cause, message);
        if (ethmThread != null) {
            ethmThread.interrupt();
            ethmThread = null;
        }
        if (getCacheManager() != null) {
            getCacheManager().close();
        }
        // Reconnection is suppressed only for login failure, no access and an incorrect key. Any
        // other cause allows it.
        fireAbort(cause, message,
                cause == StopReason.LOGIN_FAILURE
                || cause == StopReason.NO_ACCESS
                || cause == StopReason.CONNECTION_INCORRECT_KEY // nie ma co przwda łączyć!
                );
    }

    public void handleInfoNotification(String s) {
        logger.log(Level.INFO, s);
    }

    public void handleSevere(String s) {
        logger.log(Level.SEVERE, s);
    }

    @SuppressWarnings("NestedAssignment")
    class EthmStateListener implements EthmThread.InfoStateListener, PropertyChangeListener {

        private final IntegrumDbController controller;
        private final Object watcher;

        public EthmStateListener(IntegrumDbController controller, Object watcher) {
            this.controller = controller;
            this.watcher = watcher;
        }

        @Override
        public void stateChanged(EthmThread.InfoState infoState) {
            EthmThread.State state = infoState.getState();
            logger.log(Level.FINE, "{0} {1} {2} {3}", new Object[]{
                Thread.currentThread().getName(), state.toString(), infoState.getMessage(), infoState.getException() == null ? "" : infoState.getException().getMessage()
            });
            Display d = controller.getControlPanel().getDisplay();
            // By default the display shows the state name and its message. CONNECTED clears both
            // lines.
            String lineA = state.toString();
            String lineB = infoState.getMessage();
            try {
                switch (state) {
                    case CONNECTED:
                        // On CONNECTED: records the time and state, writes module info, fires
                        // connected, and opens the task queue. All of this happens before
                        // connect() is woken, so the queue is open when the connect action runs.
                        getCacheManager().updateIntegraStateTimeAndState(new Date().getTime(), state.getValue());
                        getCacheManager().updateIntegraEthmStateInfo(controller.getCommunicationModule());
                        controller.fireConnected();
                        lineA = null;
                        lineB = null;
                        controller.tasks.open();
                        if (infoState.getMessage() != null) {
                            logger.log(Level.INFO, "{0}:{1}\n{2}", new Object[]{getCacheManager().getName(), state, infoState.getMessage()});
                        } else {
                            logger.log(Level.INFO, "{0}:{1}", new Object[]{getCacheManager().getName(), state});
                        }
                        synchronized (watcher) {
                            watcher.notifyAll();
                        }
                        break;
                    case BUSY:
                    case INCORRECT_KEY:
                    case ERROR:
                        logger.log(Level.INFO, "{0}:{1}", new Object[]{getCacheManager().getName(), state});

                        // Writes the disconnected state through a data source taken from the
                        // factory, with the state value as status code and online status 0. Then
                        // it stops with the reason mapped from the state.
                        IntegraStateDTO isdto = controller.getCacheManager().getIntegraState();
                        isdto.setStatusCode((short) state.getValue());
                        isdto.setOnlineStatus((short) 0);
                        IntegrumDataSourceFactory.create().getDataSource().updateIntegraStateDisconnected(isdto);

                        controller.stop(StopReason.fromEthmThreadState(state), infoState.getMessage());
                        synchronized (watcher) {
                            watcher.notifyAll();
                        }
                        break;
                    case FINISHED:
                        // A normal finish marks the cache disconnected and stops without a reason
                        // before waking connect().
                        getCacheManager().updateIntegraStateDisconnected();
                        controller.stop();
                        synchronized (watcher) {
                            watcher.notifyAll();
                        }
                        break;
                    default:
                }
                // Runs after every state, including ones with no case above, so the display always
                // shows the latest lines.
                if (d != null) {
                    d.setExtraMessageA(lineA);
                    d.setExtraMessageB(lineB);
                }
            } catch (DataSourceException | CriticalDataSourceException e) {
                // A cache failure here is logged and reported as an abort. For CONNECTED it
                // happens before connect() is woken.
                logger.log(Level.SEVERE, e.getMessage());
                controller.fireAbort(StopReason.CACHE_MANAGER_FAILURE, e.getLocalizedMessage());
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Property names other than the three handled here are ignored.
            switch (evt.getPropertyName()) {
                case "mac":
                case "versionDate":
                    getCacheManager().updateIntegraEthmStateInfo(controller.getCommunicationModule());
                    break;
                case "license":
                    try {
                        // The new value of a "license" change is expected to be the raw license
                        // bytes.
                        byte[] licData = (byte[]) evt.getNewValue();

                        // If verification fails, the result is only logged. No abort is sent and
                        // the connection stays up.
                        if (getCacheManager().verifyLicense(licData)) {
                            License lic = License.createFromBytes(licData);
                            controller.fireLicensed(lic);
                        } else {
                            java.util.logging.Logger.getLogger(IntegrumDbController.class.getName()).log(Level.SEVERE, "Licencja niezgodna z zarejestrowanym właścicielem: {0}", controller.name);
                        }
                    } catch (IOException | LicenseException | DataSourceException | CriticalDataSourceException ex) {
                        java.util.logging.Logger.getLogger(IntegrumDbController.class.getName()).log(Level.SEVERE, null, ex);
                        // Parse or cache errors while handling the license abort with INTERRUPTED
                        // and suppress reconnection.
                        controller.fireAbort(StopReason.INTERRUPTED, ex.getMessage(), true);
                    }
                    break;
            }
        }
    }

    protected ConnectActionAsync createConnectAction() {
        return new ConnectActionAsync(this) {

            @Override
            protected void onDone(AbstractCommand reply) throws Exception {
                super.onDone(reply);
                // A panel version between 1 and 109 is rejected as not supported. A version of 0
                // passes this check.
                if (IntegrumDbController.this.controlPanel.getVersion() < 110 && IntegrumDbController.this.controlPanel.getVersion() > 0) {
                    IntegrumDbController.this.fireNotSupported();
                } else {
                    ICommunicationModuleInfo info = controller.getCommunicationModule().getInfo();
                    // The refresher starts only for a GSM module or an Ethernet module at version
                    // 106 or higher. Any other module is reported as not supported.
                    if (info.getType() == CommunicationModuleType.INT_GSM_MODULE
                            || (info.getType() == CommunicationModuleType.ETHM_MODULE
                            && info.getVersion().getNumber() >= EthmVersion.ETHM_106.getNumber())) {
                        controller.getSystemRefresher().start();
                    } else {
                        IntegrumDbController.this.fireNotSupported();
                    }
                    // Login with the service code from the cache data runs after either branch of
                    // the module check.
                    IntegrumLoginAction loginAction = new IntegrumLoginAction(controller, IntegrumDbController.this.getCacheManager().getIntegraData().getServiceCode());
                    loginAction.run();
                }
            }

            @Override
            protected void onSuccess() {
            }
        };
    }

    // Returns null before start() and after stop().
    public EthmThread getEthmThread() {
        return ethmThread;
    }
}
