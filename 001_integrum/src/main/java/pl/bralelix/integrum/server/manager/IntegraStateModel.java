/*
 * Tracks the perceived state of one Integra connection and drives its start and shutdown. start
 * first waits out a failure backoff for server-initiated links and then announces STARTING. It
 * then builds an IntegraInitializer, whose controller is started and then connected on the shared
 * executor. Controller callbacks become state-change and license notices for the single listener.
 * Only setRunning and setStarting write the state; setRunning also keeps the failure counter and
 * the start time that isTimeout uses. A cache of the last connection event lets
 * checkToSkipThisEvent drop repeated or cancelling connection events.
 */
package pl.bralelix.integrum.server.manager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.bralelix.integra.StopReason;
import pl.bralelix.integrum.datasource.IntegrumDataSourceFactory;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraEventDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraStateDTO;
import pl.bralelix.integrum.exceptions.CriticalDataSourceException;
import pl.bralelix.integrum.exceptions.DataSourceException;
import pl.bralelix.integrum.server.IntegraConnectionParams;
import pl.bralelix.integrum.server.integra.IntegrumDbController;
import pl.bralelix.license.License;

public class IntegraStateModel {

    public static final int SYSTEM_CONNECTION_EVENT_CLASS = 130;
    static final DateFormat Internal_Date_Format = new SimpleDateFormat("dd-M-yyyy hh:mm:ss");

    IntegraConnectionParams ip;
    /**
     * Volatile, so a state written by one thread is seen by readers on other threads.
     */
    private volatile IntegraState integraState = IntegraState.STOPPED;

    /**
     * Lock taken when the current initializer is stopped and dropped, and around the rebuild
     * during a restart.
     */
    final Object synchr = new Object();
    private IntegraInitializer integraInitializer;

    final ExecutorService executor;
    /**
     * Failure counter. Each state set other than RUNNING, LICENSED or STARTING raises it. RUNNING,
     * LICENSED, a received license and a finished state read reset it. Its value sets the backoff
     * in start.
     */
    private int failureCount = 0;

    public IntegraInitializer getIntegraInitializer() {
        return integraInitializer;
    }

    private int connected = 0;

    public IntegrumDbController getController() {
        return getIntegraInitializer().controller;
    }

    public int getIntegraId() {
        return ip.getIntegraDb().getId();
    }

    public String getName() {
        return ip.getIntegraDb().getDbName();
    }

    public IntegraStateModel(ExecutorService executor, IntegraConnectionParams connectionParams) {
        this.ip = connectionParams;
        this.executor = executor;
    }

    /**
     * current (perceived) state of Integra
     *
     * @return
     */
    public IntegraState getState() {
        return integraState;
    }

    /**
     * Null until an initializer exists; after that it can still be null when the controller has no
     * cache manager.
     */
    public IntegraStateDTO getStateDetail() {
        return (null == integraInitializer ? null : integraInitializer.getIntegraState());
    }

    public boolean isServerInitiated() {
        return (ip != null)
                && (ip.getConnectionType() == IntegraConnectionParams.Type.ServerInitiated);
    }

    public boolean isSocketOpen() {
        return (null != ip.getSocket()) && (!(ip.getSocket()).isClosed());
    }

    public boolean isRunning() {
        return ((integraState == IntegraState.RUNNING) || (integraState == IntegraState.LICENSED)
                || integraState == IntegraState.STARTING);
    }

    public boolean isAborting() {
        return ((integraState == IntegraState.ABORTING) || (integraState == IntegraState.ABORTED));
    }

    /**
     * Epoch milliseconds of the first RUNNING or LICENSED since it was last cleared; isTimeout
     * counts the license-reading hour from it.
     */
    private Long timeStarted = null;

    IntegraStateChangeListener changeStateListener;

    public void setRunning(IntegraState running) {
        // While ABORTING or ABORTED, a STOPPED request is ignored so the abort state stays; any
        // other state still replaces it.
        if ((isAborting()) && (IntegraState.STOPPED == running)) {
            return;
        }
        integraState = running;

        Logger.getLogger(getClass().getSimpleName()).log(Level.INFO, "{3} {2}: {0}/{1}", new Object[]{
            getFailureCount(), failureMaxCount, running, ip.getIntegraDb().getName()
        });
        System.out.print(String.format("%s %s: %d/%d\n", ip.getIntegraDb().getName(), running, getFailureCount(), failureMaxCount));
        // Example: with timeStarted null, RUNNING sets it to now and a following LICENSED clears
        // it to null. A LICENSED that arrives while it is null sets it instead.
        if (running == IntegraState.RUNNING || running == IntegraState.LICENSED) {
            setFailureCount(0);

            connected++;

            if (null == timeStarted) {
                timeStarted = new Date().getTime();
            } else if (running == IntegraState.LICENSED) {
                timeStarted = null;
            }
        } else if (running != IntegraState.STARTING) {

            incFailureCount();

        }
    }

    /**
     * Setting ABORTING raises the failure count inside setRunning, so the count is reset to 0
     * afterwards.
     */
    public void setAbortViaUserInterface() {
        setRunning(IntegraState.ABORTING);
        setFailureCount(0);
    }

    private void setStarting() {
        integraState = IntegraState.STARTING;
        // Forced, so the listener hears STARTING even when the field already holds it. The id
        // comes from the connection parameters, not from getIntegraDb().
        fireChange(ip.connectionParams.getId(), integraState, null, null, true);
    }

    public void start() {
        start(false);
    }

    public void start(boolean isManual) {
        try {
            boolean isNew = ip.getIntegraDb().getIsOnline();
            // Only server-initiated connections wait, for (2 << min(failures, 7)) seconds: 0
            // failures wait 2 s, 3 wait 16 s, and 7 or more wait 256 s.
            if (isServerInitiated()) {
                // back off exponentially with the number of failures
                Thread.sleep((2 << Math.min(getFailureCount(), failureMaxCount))
                        * 1000);
            }

            // An automatic start is dropped while FAILED, ABORTED or ABORTING, unless the record
            // reports online (read into isNew). A manual start always goes ahead.
            if (!isManual) {
                if (isFailed() && !isNew) {
                    return;
                }
            }

            setStarting();

            if (integraInitializer == null) {
                initIntegra();
            } else {
                // The old controller is stopped and dropped without resetting failures, then a new
                // one is built. cleanupInternal takes synchr again, which Java monitors allow
                // because this thread already holds it.
                synchronized (synchr) {
                    cleanupInternal(false);

                    initIntegra();

                }
            }
        } catch (InterruptedException ex) {
            // An interrupt during the backoff returns before STARTING is set, so the state stays
            // unchanged.
            Logger.getLogger(IntegraStateModel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void initIntegra() throws IllegalArgumentException {
        // The controller is created and started here, and connect runs on the executor, so start
        // does not wait for the connection.
        integraInitializer = prepareIntegraThread(this);
        executor.submit(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                getIntegraInitializer().controller.connect();
                return null;
            }
        });
    }

    public void cleanup() {
        cleanup(false);
    }

    /**
     * Does nothing while aborting. Example with a count of 4: abort false resets it to 0, then
     * STOPPED makes it 1; abort true raises it through ABORTING and ABORTED to 6.
     */
    public void cleanup(boolean abort) {
        if (isAborting()) {
            return;
        }
        if (abort) {
            setRunning(IntegraState.ABORTING);
        }

        cleanupInternal(!abort);

        if (!abort) {
            setRunning(IntegraState.STOPPED);
        } else {
            setRunning(IntegraState.ABORTED);
        }
    }

    private void cleanupInternal(boolean resetFailureCounter) {
        if (integraInitializer != null) {
            synchronized (synchr) {
                // The controller is stopped only while its worker thread is alive; the reference
                // is cleared either way.
                if (getIntegraInitializer().isAlive()) {
                    getIntegraInitializer().interrupt();
                }

                integraInitializer = null;
            }
        }

        if (resetFailureCounter) {
            setFailureCount(0);
        }

    }

    public boolean isFailed() {
        return ((integraState == IntegraState.FAILED) || (integraState == IntegraState.ABORTED)
                || integraState == IntegraState.ABORTING);
    }

    /**
     * A null model throws IllegalArgumentException. A data-source failure while building the
     * controller is logged, reported as STOPPED, and returns null.
     */
    private IntegraInitializer prepareIntegraThread(IntegraStateModel model) throws IllegalArgumentException {
        if (model == null) {
            throw new IllegalArgumentException();
        }
        try {
            IntegraInitializer ith = new IntegraInitializer(model.ip);
            return ith.init();
        } catch (DataSourceException | CriticalDataSourceException ex) {
            Logger.getLogger(IntegraStateModel.class.getName()).log(Level.SEVERE, null, ex);
            fireChange(IntegraState.STOPPED, null, null);
            return null;
        }
    }

    private void fireChange(IntegraState state, StopReason cause, String message) {
        fireChange(state, cause, message, false);
    }

    private void fireChange(IntegraState state, StopReason cause, String message, boolean force) {
        fireChange(ip.getIntegraDb().getId().intValue(), state, cause, message, force);
    }

    private void fireChange(int integraId, IntegraState state, StopReason cause, String message, boolean force) {

        // Nothing is sent without a listener. A state equal to the current one is dropped unless
        // forced, and this method never changes the field.
        if ((changeStateListener == null) || ((state == integraState) && !force)) {
            return;
        }

        changeStateListener.stateChanged(new IntegraStateChangeEvent(this, integraId, state, cause, message));

    }

    private void fireLicensed(License license) {
        if (changeStateListener == null) {
            return;
        }

        changeStateListener.license(new IntegraStateChangeEvent(this, ip.getIntegraDb().getId().intValue(),
                license));

    }

    /**
     * Clearing the cache lets the next connection event pass and become the new baseline.
     */
    private void fireInitalizationDone() {
        lastEventCache.clear();
    }

    public void setChangeListener(IntegraStateChangeListener ch) {
        this.changeStateListener = ch;
    }

    public void removeChangeListener(IntegraStateChangeListener ch) {
        if (changeStateListener == null) {
            return;
        }

        changeStateListener = null;
    }

    /**
     * True when the cache holds any entry; the given code does not change the result.
     */
    public boolean hasPreviousEvent(Integer eventCode) {
        return !lastEventCache.isEmpty();
    }

    HashMap<Integer, IntegraEventDTO> lastEventCache = new HashMap<>();
    private Date expireDate;

    /**
     * The cache is used only when the code is one of its keys, and this class stores entries only
     * under 130. Otherwise it falls back to the initializer's last event, then the data source's
     * last stored event; data-source errors give null.
     */
    private IntegraEventDTO getPreviousEvent(Integer eventCode) {

        if ((eventCode != null) && (lastEventCache.containsKey(eventCode))) {
            return lastEventCache.get(eventCode);
        } else {

            try {
                IntegraEventDTO ie = null;
                if (integraInitializer != null) {
                    ie = getIntegraInitializer().getPreviousEvent();
                }

                return (null == ie
                        ? IntegrumDataSourceFactory.create().getDataSource().readLastEvent(ip.getIntegraDb().getId(), true)
                        : ie);

            } catch (DataSourceException | CriticalDataSourceException ex) {
                return null;
            }
        }
    }

    public void setPreviousEvent(IntegraEventDTO previousEvent) {
        if (integraInitializer != null) {
            getIntegraInitializer().setPreviousEvent(previousEvent);
        }
    }

    /**
     * Only connection-class events can be skipped. The last connection event kept, whatever its
     * code, is held in the cache under the connection event class, so it is compared across codes.
     */
    public boolean checkToSkipThisEvent(IntegraEventDTO current) {
        // Events of any other class always pass.
        if (current.getClass1().intValue() != SYSTEM_CONNECTION_EVENT_CLASS) {
            return false;
        }
        // if no previous just return false
        int currEventCode = current.getEventcode();
        IntegraEventDTO last = lastEventCache.getOrDefault(SYSTEM_CONNECTION_EVENT_CLASS, null);
        // The first connection event is stored and passed through.
        if (last == null) {
            lastEventCache.put(SYSTEM_CONNECTION_EVENT_CLASS, current);
            return false;
        }
        if (last.getClass1().intValue() != SYSTEM_CONNECTION_EVENT_CLASS) {
            return false;
        }
        int lastEventCode = last.getEventcode();
        // Skipped when the event equals the kept one, or when STARTING and STOPPED codes follow
        // each other. Example: kept 65001, current 65002 is skipped and 65001 stays; a later 65000
        // passes and becomes the kept event.
        boolean skipThisEvent = (areEventsEquals(last, current)
                || (lastEventCode == IntegraState.STARTING_EVENTCODE && currEventCode == IntegraState.STOPPED_EVENTCODE)
                || (lastEventCode == IntegraState.STOPPED_EVENTCODE && currEventCode == IntegraState.STARTING_EVENTCODE));
        // A skipped event does not replace the kept one, so a run of duplicates is compared
        // against the first.
        if (!skipThisEvent) {
            lastEventCache.put(SYSTEM_CONNECTION_EVENT_CLASS, current);
        }
        return skipThisEvent;

    }

    /**
     * Equal means the same event code and the same object name; two null names count as equal.
     */
    private boolean areEventsEquals(IntegraEventDTO last, IntegraEventDTO current) {

        int lastEventCode = last.getEventcode();

        int currEventCode = current.getEventcode();

        return (lastEventCode == currEventCode)
                && (last.getObjectName() == null ? current.getObjectName() == null : last.getObjectName().equals(current.getObjectName()));

    }

    /**
     * timeout is an absolute time in epoch milliseconds. Before any start time only timeout
     * matters, and null means it never times out.
     */
    boolean isTimeout(Long timeout) {
        long now = new Date().getTime();
        if (timeStarted == null) {
            if (null == timeout) {
                return false;
            }
            return timeout < now;
        } else if (getState() != IntegraState.LICENSED && expireDate == null) {// time to read license is started
            if (null == timeout) {
                return timeStarted + 1000 * 60 * 60 < now;
            } else {
                return timeout < now;
            }
        } else if (expireDate != null) {
            return expireDate.getTime() < now;
        }
        return false;
    }

    void setExpried(Date date) {
        this.expireDate = date;
    }

    public int getFailureCount() {
        return failureCount;
    }

    public void setFailureCount(int failureCount) {
        this.failureCount = failureCount;
    }

    public void incFailureCount() {
        setFailureCount(failureCount + 1);
    }

    /**
     * Cap on the backoff exponent in start; it is also logged next to the failure count.
     */
    public final int failureMaxCount = 7;

    /**
     * Inialize internal for each Integra
     *
     */
    public class IntegraInitializer {

        /**
         * Built on each start. As an inner class, its callbacks reach this model's fireChange,
         * failure counter and event cache.
         */
        private final IntegraConnectionParams connectionParams;
        public final IntegrumDbController controller;

        private IntegraEventDTO previousEvent;

        public IntegraInitializer(IntegraConnectionParams connectionParams) throws DataSourceException,
                CriticalDataSourceException {

            this.connectionParams = connectionParams;

            controller = new IntegrumDbController(IntegrumDataSourceFactory.create().getDataSource(),
                    connectionParams.getEthm(), connectionParams.getIntegraDb());

            // Every event the controller fires is kept as previousEvent, and the controller reads
            // it back through getLastEvent.
            controller.addEventFiredListener(new IntegrumDbController.EventFiredListener() {
                @Override
                public void eventFired(IntegraEventDTO event) {
                    setPreviousEvent(event);
                }

                @Override
                public IntegraEventDTO getLastEvent() {
                    return IntegraInitializer.this.getPreviousEvent();
                }
            });
        }

        public IntegraStateDTO getIntegraState() {
            if ((controller != null) && (controller.getCacheManager() != null)) {
                return controller.getCacheManager().getIntegraState();
            } else {
                return null;
            }
        }

        public boolean isAlive() {
            return ((controller != null) && (controller.getEthmThread() != null)
                    && (controller.getEthmThread().isAlive()));
        }

        public boolean isInterrupted() {
            return ((controller == null) || (controller.getEthmThread() == null)
                    || (controller.getEthmThread().isInterrupted()));
        }

        public String getName() {
            if (controller != null) {
                return controller.getName();
            }
            return ip.getIntegraDb().getDbName();
        }

        /**
         * Renames the calling thread, registers the state callbacks and starts the controller,
         * then returns itself for prepareIntegraThread. Each callback's notice is dropped if the
         * model already holds that state.
         */
        public IntegraInitializer init() {
            Thread.currentThread().setName("INTEGRUM create pool");

            controller.addStateListener(new IntegrumDbController.StateEventListener() {

                @Override
                public void abort(StopReason cause, String message, boolean fail) {
                    try {
                        // fail selects FAILED over STOPPED; any exception thrown by the listener
                        // is swallowed and does not reach the controller.
                        fireChange((fail ? IntegraState.FAILED : IntegraState.STOPPED), cause, message);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void connected() {
                    fireChange(IntegraState.RUNNING, null, null);
                }

                @Override
                public void licensed(License lic) {
                    setFailureCount(0);
                    fireLicensed(lic);
                }

                @Override
                public void notSupported() {
                    fireChange(IntegraState.FAILED, null, null);
                }

                @Override
                public void stateReadDone() {
                    setFailureCount(0);
                    fireInitalizationDone();
                }
            });

            controller.start();

            return this;
        }

        public int getDbId() {
            return connectionParams.connectionParams.getId();
        }

        private void setStopped() {
            fireChange(IntegraState.STOPPED, null, null);
        }

        /**
         * last event generated by instance
         *
         * @return
         */
        public IntegraEventDTO getPreviousEvent() {
            return previousEvent;
        }

        /**
         * last event generated by instance
         *
         * @param previousEvent
         */
        public void setPreviousEvent(IntegraEventDTO previousEvent) {
            this.previousEvent = previousEvent;
        }

        public void interrupt() {
            controller.stop(StopReason.INTERRUPTED, null);
        }
    }

}
