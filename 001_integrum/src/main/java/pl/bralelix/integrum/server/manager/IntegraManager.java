/*
 * Keeps a registry of panel connection models keyed by integra id, supervises them from its own
 * thread, and turns remote client commands into panel commands. add wires a listener into each
 * model that sends state changes to setState, which records connection events and offline status,
 * and sends license notices to checkLicense. run starts the event queue and the invalidator, then
 * checks every entry every 500 ms: it starts idle ones and fails timed-out ones. Once finish
 * clears keeprunning, run interrupts the running initializers and waits until all have stopped.
 * executeTask sends the first command of each task to one of three paths: server commands for
 * integra id 0, manage-integra start/stop, or per-panel commands. Per-panel commands are queued on
 * the panel's Controller through addToTodoTasks and, when a reply is expected, awaited.
 */
package pl.bralelix.integrum.server.manager;

import java.io.IOException;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import pl.bralelix.integra.Controller;
import pl.bralelix.integra.StopReason;
import pl.bralelix.integra.command.AbstractCommand;
import pl.bralelix.integra.command.CAFuncResIndx;
import pl.bralelix.integra.command.CAFuncResult;
import pl.bralelix.integra.command.CAUsersGetSelf;
import pl.bralelix.integra.command.CAUsersProxDev;
import pl.bralelix.integra.command.CommandFactory;
import pl.bralelix.integra.command.MNCommand;
import pl.bralelix.integra.command.UnsupportedCommandException;
import pl.bralelix.integra.command.UsersPermissions;
import pl.bralelix.integra.model.CommandModel;
import pl.bralelix.integra.model.ControlPanel;
import pl.bralelix.integra.model.ExpanderModel;
import pl.bralelix.integra.model.OutputModel;
import pl.bralelix.integra.model.PartitionModel;
import pl.bralelix.integra.model.UserModel;
import pl.bralelix.integra.model.UserModel.LoggedUser;
import pl.bralelix.integra.tasks.AbstractTask.EthmTask;
import pl.bralelix.integra.tasks.AbstractTask.MNCommandTask;
import pl.bralelix.integra.tasks.ReplyException;
import pl.bralelix.integra.tasks.TaskSource;
import pl.bralelix.integra.tasks.UndoneException;
import pl.bralelix.integrum.ban.BanKeeper;
import pl.bralelix.integrum.datasource.IIntegrumDataSource;
import pl.bralelix.integrum.datasource.IntegraData;
import pl.bralelix.integrum.datasource.IntegraStateCache;
import pl.bralelix.integrum.datasource.IntegrumDataSourceFactory;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraEventDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraStateDTO;
import pl.bralelix.integrum.exceptions.CriticalDataSourceException;
import pl.bralelix.integrum.exceptions.DataSourceException;
import pl.bralelix.integrum.remoting.CommandResult;
import pl.bralelix.integrum.remoting.CommandResultInfo;
import pl.bralelix.integrum.remoting.Commander;
import pl.bralelix.integrum.remoting.IntegraTask;
import pl.bralelix.integrum.remoting.Task;
import pl.bralelix.integrum.remoting.client.User;
import pl.bralelix.integrum.remoting.client.params.Command;
import pl.bralelix.integrum.remoting.client.params.CommandReturningString;
import pl.bralelix.integrum.remoting.client.params.CommandType;
import pl.bralelix.integrum.remoting.client.params.CommandWithIdx;
import pl.bralelix.integrum.remoting.client.params.CommandWithUsers;
import pl.bralelix.integrum.server.Info;
import pl.bralelix.integrum.server.IntegraConnectionParams;
import pl.bralelix.integrum.server.NbBundle;
import pl.bralelix.integrum.server.integra.IUserMap;
import pl.bralelix.license.License;

/**
 * Runs as its own thread for supervision, answers remote tasks as the Commander, and is passed as
 * the TaskSource to every MNCommandTask it creates.
 */
public class IntegraManager extends Thread implements Commander, TaskSource  {

    private BanKeeper banKeeper;
    private IIntegrumDataSource integrumDatasource;
    /**
     * Built over the same data source as this manager; add registers each new connection with it,
     * run starts it and finish interrupts it.
     */
    final IntegraInvalidator iv;
    /**
     * Concurrent map shared by the polling thread and remote command threads; checkIntegra may
     * remove entries while other threads read them.
     */
    final Map<Integer, IntegraStateModel> integraList;
    /**
     * One cached pool handed to every IntegraStateModel created in add.
     */
    final ExecutorService executor;
    /**
     * Parent license from the first panel that reports one; every later panel's parent must
     * compare equal to it.
     */
    private License siteLicense;

    /**
     * Starts no threads; supervision begins only when this thread is started and run executes.
     */
    public IntegraManager(IIntegrumDataSource ids, BanKeeper banKeeper) {
        integrumDatasource = ids;
        this.banKeeper = banKeeper;
        integraList = new ConcurrentHashMap<>();
        iv = new IntegraInvalidator(ids);
        executor = Executors.newCachedThreadPool();
    }

    /**
     * A second call with the same id replaces the earlier model in the map, because put
     * overwrites. The returned model is not started here; checkIntegra or
     * processManageIntegraCommand starts it.
     */
    public IntegraStateModel add(IntegraConnectionParams cp) {
        final IntegraStateModel is = new IntegraStateModel(executor, cp);
        synchronized (integraList) {

            is.setChangeListener(new IntegraStateChangeListener() {
                @Override
                public void stateChanged(IntegraStateChangeEvent e) {
                    int id = e.getIntegraId();
                    // An event without a positive id falls back to the id of the model that fired
                    // it, so the source is expected to be an IntegraStateModel.
                    if (id <= 0) {
                        id = ((IntegraStateModel) e.getSource()).getIntegraId();
                    }
                    setState(id, e.getState(), e.getCause(), e.getMessage());
                }

                @Override
                public void license(IntegraStateChangeEvent e) {
                    int id = e.getIntegraId();
                    try {
                        // Only a ParseException is caught. The IllegalArgumentException from a
                        // mismatching site license propagates to whoever fired the event.
                        checkLicense(id, e.getLicense());

                    } catch (ParseException ex) {
                        // A license that cannot be parsed tears down this connection via
                        // cleanup(true).
                        is.cleanup(true);

                    }
                }
            });
            integraList.put(cp.connectionParams.getId(), is);
            iv.add(cp);
        }
        return is;
    }

    public int size() {
        return integraList.size();
    }

    /**
     * Effective expiry is the earlier of the license's and its parent's expiry. For example, 2000
     * ms against a parent of 1000 ms gives 1000. If neither has an expiry, the model's earlier
     * expiry is left untouched. The method ends by reporting LICENSED through setState.
     */
    private void checkLicense(Integer id, License lic) throws ParseException {
        IntegraStateModel is = integraList.get(id);
        Date expired = lic.getExpired();
        if (lic.getParent().getExpired() != null) {
            if (expired != null) {
                expired = expired.getTime() > lic.getParent().getExpired().getTime() ? lic.getParent().getExpired() : expired;
            } else {
                expired = lic.getParent().getExpired();
            }
        }

        if (expired != null) {
            is.setExpried(expired);
        }

        // The first license seen fixes the site license. Any later one whose parent compares
        // unequal throws, so setState(LICENSED) is not reached for that panel.
        if (siteLicense == null) {
            siteLicense = lic.getParent();
        } else {
            if (siteLicense.compareTo(lic.getParent()) != 0) {
                throw new IllegalArgumentException("Lic error!");
            }
        }
        setState(id, IntegraState.LICENSED, StopReason.OK, null);
    }

    /**
     * Central handler for state changes: it may record an event, writes offline status for
     * STOPPED, FAILED and LICENSED2, logs, and finally updates the model's running state.
     */
    public void setState(int id, final IntegraState state, StopReason cause, String message) {

        IntegraStateModel is = integraList.get(id);
        // Both early returns happen before any event or status is written and before setRunning,
        // so the model keeps its current state.
        if (is == null || is.isFailed() && state == IntegraState.STOPPED) {
            // jeśli centrala usunięta (is=null) to nie zapisuj nic do bazy
            // jeśli jest stan failed, a nadchodzi stopped, to również nic nie zapisuj
            return;
        }

        IntegraEventDTO evt = null;

        // LICENSED2 never creates an event; it only writes offline status through the branch
        // below.
        if (state != IntegraState.LICENSED2) {
            int currEventCode = IntegraState.stateToEventCode(state);
            evt = createStateEvent(id, cause, message, currEventCode, IntegraState.isRestore(state));
            // Both checks read the model's previous event before setPreviousEvent overwrites it.
            // Moving them after that call would compare the event with itself.
            boolean hasLastEvent = is.hasPreviousEvent(currEventCode);
            boolean skipThisEvent = is.checkToSkipThisEvent(evt);
            is.setPreviousEvent(evt);

            // With a previous event present, the model alone decides whether this one is a repeat
            // that should be dropped.
            if (hasLastEvent) {
                if (skipThisEvent) {
                    evt = null; //nie rejestruj zdarzenia
                }
            } else {
                // Without a previous event, only a STOPPED code is dropped; any other code is
                // still recorded.
                if (currEventCode == IntegraState.stateToEventCode(IntegraState.STOPPED)) {
                    // nie rejestruj zdarzenia, bo wystapil state (STOPPED) bez poprzedzajacej sesji
                    evt = null;
                }
            }
        }

        try {

            if (evt != null) {
                // The event goes through a data source made by the factory, while the status
                // updates below use the one given to the constructor.
                IntegrumDataSourceFactory.create().addEvent(evt);
            }

            // The model's state is compared before setRunning at the end of this method. This
            // return therefore also skips logging and setRunning, leaving the model FAILED.
            if (is.getState() == IntegraState.FAILED && state == IntegraState.STOPPED) {
                //jeśli poprzedni status FAILED a nastepny STOPPED to just info
                return;
            }

            if (state == IntegraState.STOPPED || state == IntegraState.FAILED || state == IntegraState.LICENSED2) {
                // ustawiamy status połączenia na kartotece i w cache'u jako offline
                try {

                    // LICENSED2 takes the DTO from IntegraStateCache and writes online status 0
                    // with status code -11 instead of reading the controller's cache.
                    if (state == IntegraState.LICENSED2) {
                        IntegraStateDTO iss = IntegraStateCache.get().getIntegraState(id);
                        iss.setOnlineStatus((short) 0);
                        iss.setStatusCode((short) -11);
                        getIntegrumDatasource().updateIntegraStateDisconnected(iss);
                    } else {
                        // Other stop states persist the state held by the controller's cache
                        // manager.
                        getIntegrumDatasource().updateIntegraStateDisconnected(is.getController().getCacheManager().getIntegraState());
                    }

                } catch (DataSourceException | CriticalDataSourceException ex) {
                    // When the data source fails, this falls back to the cached DTO, marked
                    // offline with status code 0.
                    IntegraStateDTO iss = IntegraStateCache.get().getIntegraState(id);
                    iss.setOnlineStatus((short) 0);
                    iss.setStatusCode((short) 0);
                    getIntegrumDatasource().updateIntegraStateDisconnected(iss);
                    getIntegrumDatasource().updateIntegraStateDisconnected(iss);
                }
            }
        } catch (Exception e) {
            // Any failure in persistence ends here, so setState does not throw for it and the
            // logging and setRunning below still run.
            Logger.getLogger(IntegraManager.class.getName()).log(Level.SEVERE, null, e);
        }
        Logger.getLogger(IntegraManager.class.getName()).log(Level.INFO, "Thread {0}: {1}\n", new Object[]{id, state.toString()});
        System.out.printf("Thread " + id + ": " + state.toString() + "\n");
        // checkIntegra sets FAILED itself before reporting LICENSED2, which is why LICENSED2
        // leaves the running state alone.
        if (state != IntegraState.LICENSED2) {
            is.setRunning(state);
        }
    }

    /**
     * Builds a connection-class event stamped with the current time. The cause ordinal becomes the
     * source number. A message is cut to at most 50 characters: an 80-character message keeps its
     * first 50. Without a message, the cause name is used only for STOPPED codes.
     */
    private IntegraEventDTO createStateEvent(int id, StopReason cause, String message, int eventCode, final Short isRestore) {
        IntegraEventDTO evt = new IntegraEventDTO();
        evt.setIdIntegra(id);
        evt.setDate(Calendar.getInstance().getTime());
        evt.setClass1(IntegraStateModel.SYSTEM_CONNECTION_EVENT_CLASS);
        evt.setRestore(isRestore);
        if (cause != null) {
            evt.setSourceNumber(cause.ordinal());
        }
        if (message != null) {
            evt.setObjectName(message.substring(0, Math.min(message.length(), 50)));
        } else if (eventCode == IntegraState.STOPPED_EVENTCODE && cause != null) {
            evt.setObjectName(cause.toString());
        }
        evt.setEventcode(eventCode);
        evt.setMonitoringState((short) 0);
        return evt;
    }

    /**
     * Volatile so that finish, called from a remote command thread through code -1, is seen by the
     * polling loop.
     */
    private volatile boolean keeprunning = true;
    /**
     * Set by doItExternal to the Controller it was last given.
     */
    private Controller controller;

    @Override
    public void run() {
        try {
            // If the queue cannot start, the thread interrupts itself. The first sleep in the loop
            // then throws, which calls finish and ends the loop.
            IntegrumDataSourceFactory.create().startEventQueue(getIntegrumDatasource());
        } catch (CriticalDataSourceException ex) {
            Logger.getLogger(IntegraManager.class.getName()).log(Level.SEVERE, null, ex);
            this.interrupt();

        }
        // The invalidator is started before the first poll, so every model added so far is already
        // registered with it.
        iv.start();
        setName(IntegraManager.class.getSimpleName());
        while (isAlive() && this.isKeeprunning()) {

            try {
                // Keys are read from a ConcurrentHashMap view, so removals made by checkIntegra
                // during the loop do not break iteration.
                for (final int integraId : integraList.keySet()) {
                    checkIntegra(integraId);
                }
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                Logger.getLogger(IntegraManager.class.getName()).log(Level.SEVERE, null, ex);
                // An interrupt during polling is treated as a shutdown request: finish clears
                // keeprunning and the loop exits.
                finish();
            }
        }
        // On shutdown, only running models whose initializer exists and is not already interrupted
        // are interrupted; the others are expected to stop by themselves.
        for (final int integraId : integraList.keySet()) {
            IntegraStateModel is = integraList.get(integraId);
            if (is.isRunning() && is.getIntegraInitializer() != null && !is.getIntegraInitializer().isInterrupted()) {
                Logger.getLogger(IntegraManager.class.getName()).log(Level.INFO, "STOPPING {0}", is.getName());

                is.getIntegraInitializer().interrupt();
            }

        }
        // Waits in 500 ms steps until isStopped holds for every id. Interrupts here are only
        // logged, so the wait goes on.
        while (!allStopped()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                Logger.getLogger(IntegraManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // finish runs again here, stopping the event queue and interrupting the invalidator a
        // second time.
        finish();
        this.interrupt();
    }

    /**
     * Gives the site expiry in milliseconds while the failure count is below 60, or null if there
     * is no site license or it has no expiry. From 60 on it gives 0L: for example, 59 failures
     * pass the expiry and 60 pass 0.
     */
    private Long siteExpired(int times) {

        if (times < 60) {
            return null == siteLicense || null == siteLicense.getExpired() ? null : siteLicense.getExpired().getTime();
        } else {
            return 0L;
        }

    }

    /**
     * A running or failed model is only checked for timeout, and only running ones can time out.
     * Any other model is started, except one that is not server-initiated and has no open socket,
     * which is removed from the map instead.
     */
    private void checkIntegra(final int integraId) {
        IntegraStateModel is = integraList.get(integraId);
        if (is.isRunning() || is.isFailed()) {

            if (is.isRunning() && is.isTimeout(siteExpired(is.getFailureCount()))) {
                // The connection is torn down and marked FAILED before LICENSED2 is reported, so
                // setState writes offline status and leaves the running state as FAILED.
                is.cleanup(true);
                is.setRunning(IntegraState.FAILED);
                setState(is.getIntegraId(), IntegraState.LICENSED2, StopReason.OTHER_ERROR, null);
            }
        } else {
            if (!is.isServerInitiated()) {
                if (is.isSocketOpen()) {
                    is.start();
                } else {
                    integraList.remove(integraId);
                }
            } else {
                is.start();
            }
        }
    }

    /**
     * An empty map counts as all failed.
     */
    public boolean allFailed() {
        for (final int integraId : integraList.keySet()) {
            if (!integraList.get(integraId).isFailed()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The id must be present in the map. A model counts as stopped if it is not running, has no
     * initializer, or its initializer thread has ended.
     */
    public boolean isStopped(final int integraId) {
        IntegraStateModel is = integraList.get(integraId);
        return !is.isRunning() || is.getIntegraInitializer() == null || !is.getIntegraInitializer().isAlive();
    }

    /**
     * True for an empty map, which lets run's shutdown wait end at once when nothing is
     * registered.
     */
    public boolean allStopped() {
        for (final int integraId : integraList.keySet()) {
            if (!isStopped(integraId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Callable from run or from a remote -1 command. Clearing keeprunning makes the polling loop
     * exit at its next check.
     */
    public void finish() {
        try {
            IntegrumDataSourceFactory.create().stopEventQueue();
        } catch (CriticalDataSourceException ex) {
            Logger.getLogger(IntegraManager.class.getName()).log(Level.SEVERE, null, ex);

        }
        iv.interrupt();
        keeprunning = false;

    }

    @Override
    public <T extends IntegraTask<? extends Command>> Set<CommandResultInfo> executeTask(final Task<T> t) throws RemoteException {

        Set<T> tasks = t.GetInfo();
        // Every task is run; the results of all tasks are returned together.
        Set<CommandResultInfo> results = new HashSet<>();
        for (IntegraTask<? extends Command> itsk : tasks) {
            final Integer iId = itsk.getIntegraId();
            // only the first command of each task is handled
            for (final Object cmds : itsk.getParams()) {
                // Integra id 0 stands for the server itself: the first index of the command is
                // taken as a server command code.
                if (0 == iId) {
                    int command = ((CommandWithIdx<?>) cmds).getIdx().toArray(new Integer[0])[0];
                    results.addAll(processServerCommand(command));

                } else if (integraList.containsKey(iId)) {
                    try {

                        final Command cmd = (Command) cmds;
                        if (cmd.getCommand() == CommandType.ManageIntegra) {
                            Integer[] params = ((CommandWithIdx<Integer>) cmds).getIdx().toArray(new Integer[0]);
                            results.addAll(processManageIntegraCommand(params, iId));
                        } else {
                            results.addAll(processIntegraCommand(iId, cmd));
                        }

                    } catch (Exception ex) {
                        Logger.getLogger(IntegraManager.class.getName()).log(Level.SEVERE, null, ex);
                        results.addAll(CommandResultInfo.createFromSingleResult(CommandResult.APPERROR, ex.getMessage()));

                    }
                } else {
                    if (((Command) cmds).getCommand() == CommandType.ManageIntegra) {
                        Integer[] params = ((CommandWithIdx<Integer>) cmds).getIdx().toArray(new Integer[0]);
                        results.addAll(processManageIntegraCommand(params, iId));
                    } else {
                        results.addAll(CommandResultInfo.createFromSingleResult(CommandResult.APPERROR,
                                NbBundle.getMessage(IntegraManager.class, "MSG_Centrala_niezarz_przez_ten_serwer")));

                    }
                }
                break;
            }
        }
        // With no results, for example an empty task set, a single app-OK result is returned.
        return results.isEmpty() ? CommandResultInfo.createAppOk() : results;
    }

    /**
     * Refuses with APPERROR unless the model exists and is RUNNING or LICENSED, choosing a
     * different message for each case. The acting user is rebuilt from the command's user index,
     * name and code, and its code is the password put into each panel command.
     */
    public Set<CommandResultInfo> processIntegraCommand(Integer iId, Command cmds) throws Exception {
        IntegraStateModel ism = integraList.get(iId);
        if (null == ism || ism.getState() != IntegraState.RUNNING && ism.getState() != IntegraState.LICENSED) {
            return CommandResultInfo.createFromSingleResult(CommandResult.APPERROR,
                    null == ism ? NbBundle.getMessage(IntegraManager.class, "MSG_Centrala_niezarz")
                            : NbBundle.getMessage(IntegraManager.class, "MSG_Centrala_niepołączona"));
        }
        final Controller controller = ism.getController();
        Logger.getLogger(IntegraManager.class.getName()).log(Level.INFO, "IntegraId: {0} {1}\n", new Object[]{ism.ip.getIntegraDb().getName(), cmds.getCommand().toString()});
        final UserModel.LoggedUser userExec = UserModel.LoggedUser.createLoggedUser(
                new UserModel(cmds.getUser().getUserIdx(), cmds.getUser().getUserName(), 0),
                cmds.getUser().getUserCode());
        IntegraResult done = null;
        if (null != cmds.getCommand()) {
            // Commands that yield an IntegraResult fall through to the single-result conversion at
            // the end. User and card commands return their own result sets. Any type not listed
            // here leaves done null and gives app OK.
            switch (cmds.getCommand()) {
                case Unbypass:
                    // Modes map as follows: Unbypass passes 1 and gets an Unbypass model, Bypass
                    // passes 2 and falls to the Isolate model, and BypassTemporary passes 0 and
                    // gets a Bypass model.
                    done = ExecuteZoneBypass(controller, userExec, ((CommandWithIdx<Integer>) cmds).getIdx(), 1);
                    break;
                case Bypass:
                    done = ExecuteZoneBypass(controller, userExec, ((CommandWithIdx<Integer>) cmds).getIdx(), 2);
                    break;
                case BypassTemporary:
                    done = ExecuteZoneBypass(controller, userExec, ((CommandWithIdx<Integer>) cmds).getIdx(), 0);
                    break;
                case SwitchOutput:
                    done = ExecuteOutputModeChange(controller, userExec, ((CommandWithIdx<Integer>) cmds).getIdx());
                    break;
                case OpenOutputLock:
                    // Output locks and expander locks share one path; the kind not asked for gets
                    // an empty set.
                    done = executeOpenLock(controller, userExec,
                            ((CommandWithIdx<Integer>) cmds).getIdx(), new HashSet<Integer>());
                    break;
                case OpenExpanderLock:
                    done = executeOpenLock(controller, userExec, new HashSet<Integer>(),
                            ((CommandWithIdx<Integer>) cmds).getIdx());
                    break;
                case Disarm:
                    // A command without indexes passes null, which makes
                    // ExecutePartitionModeChange apply the mode to every partition on the panel.
                    done = ExecutePartitionModeChange(controller, userExec,
                            4, cmds instanceof CommandWithIdx
                            ? ((CommandWithIdx<Integer>) cmds).getIdx() : null);
                    break;
                case Arm:
                    done = ExecutePartitionModeChange(controller, userExec,
                            0, cmds instanceof CommandWithIdx
                            ? ((CommandWithIdx<Integer>) cmds).getIdx() : null);
                    break;
                case ClearAlarm:
                    done = ExecutePartitionModeChange(controller, userExec,
                            5, cmds instanceof CommandWithIdx
                            ? ((CommandWithIdx<Integer>) cmds).getIdx() : null);
                    break;
                case ClearTrouble:
                    done = ExecuteClearTrouble(controller, userExec);
                    break;
                case ManageUsers:
                    CommandWithUsers mu = (CommandWithUsers) cmds;
                    return ExecuteUsers(controller, userExec, mu.getUsers());
                case CardDelete:
                case CardAdd:
                    // CardAdd and CardDelete share one path. The proxy number comes from the
                    // string parameter when the command carries one, otherwise null.
                    Integer idx = ((CommandWithIdx<Integer>) cmds).getIdx().toArray(new Integer[0])[0];
                    CommandResultInfo res = ExecuteSetCardOrDallas(controller, userExec, idx, 0,
                            cmds instanceof CommandReturningString ? ((CommandReturningString<Integer[]>) cmds).getParam() : null);

                    return new HashSet(Arrays.asList(res));

                case CardPrepareReadNew:
                    idx = ((CommandReturningString<Integer[]>) cmds).getIdx().toArray(new Integer[0])[0];
                    // CardPrepareReadNew uses mode 2, which issues ClearBuffer; CardReadNew below
                    // uses mode 0, which issues ReadNewCard.
                    res = ExecuteReadCardOrDallas(controller, userExec, idx, 2);

                    return new HashSet(Arrays.asList(res));
                case CardReadNew:
                    idx = ((CommandReturningString<Integer[]>) cmds).getIdx().toArray(new Integer[0])[0];
                    res = ExecuteReadCardOrDallas(controller, userExec, idx, 0);

                    return new HashSet(Arrays.asList(res));
            }
        }
        return null == done ? CommandResultInfo.createAppOk() : CommandResultInfo.createFromSingleResult(done.getResult(), null);
    }

    public IntegraStateModel get(Integer iId) {
        return integraList.get(iId);
    }

    /**
     * A positive first parameter starts the panel and anything else stops it. Starting needs a
     * record from the data source: a new id is added, while an existing model only gets fresh
     * connection params. Either way it is then cleaned up and restarted.
     */
    private Set<CommandResultInfo> processManageIntegraCommand(Integer[] params, Integer iId) {
        IntegraStateModel ism = integraList.get(iId);
        boolean doStart = params[0] > 0;
        if (doStart) {
            IntegraData integraData = getIntegrumDatasource().getIntegra(iId, false);
            if (integraData == null) {
                return CommandResultInfo.createFromSingleResult(CommandResult.APPERROR,
                        NbBundle.getMessage(IntegraManager.class, "MSG_Centrala_niezarz"));
            }
            if (ism == null) {
                add(new IntegraConnectionParams(getIntegrumDatasource(),
                        new IntegraConnectionParams.IntegraParams(iId, integraData.getEthmAddress(),
                                integraData.getEthmPort(), integraData.getEthmGuardKey(), integraData.getEthmLicense(),
                                integraData.getEthmLicenseMac()), integraData));
            } else {
                ism.ip = new IntegraConnectionParams(getIntegrumDatasource(),
                        new IntegraConnectionParams.IntegraParams(iId, integraData.getEthmAddress(),
                                integraData.getEthmPort(), integraData.getEthmGuardKey(), integraData.getEthmLicense(),
                                integraData.getEthmLicenseMac()), integraData);
            }
            // Read again because add may just have created the entry.
            ism = integraList.get(iId);
            if (null != ism) {
                ism.cleanup(true);
                ism.start(true);
            }
            return CommandResultInfo.createAppOk();

        } else {
            // Stopping an id that is not in the map does nothing and still reports OK.
            if (integraList.containsKey(iId)) {
                if (isStopped(iId)) {
                    // An already stopped model is only flagged as aborted from the user interface;
                    // a live one is torn down with cleanup(true).
                    integraList.get(iId).setAbortViaUserInterface();
                    return CommandResultInfo.createAppOk();
                }
                integraList.get(iId).cleanup(true);
            }
        }
        return CommandResultInfo.createAppOk();
    }

    /**
     * Server codes: -2 returns title, version and date separated by double tabs; -1 shuts the
     * manager down; 0 reloads logging configuration; 1 prints every thread's state to standard
     * output; 2 prints event queue and memory figures. Any other code gives app-unknown.
     */
    private Set<CommandResultInfo> processServerCommand(int command) {
        switch (command) {
            case -2:
                return CommandResultInfo.createFromSingleResult(CommandResult.HAS_RESULT,
                        String.format("%s\t\t%s\t\t%s", Info.getTitle(), Info.getVersion(), Info.getDate()));
            case -1:
                this.finish();
                return CommandResultInfo.createAppOk();
            case 0:
                try {
                    LogManager.getLogManager().readConfiguration();
                    Logger.getLogger(IntegraManager.class.getName()).log(Level.INFO, "Logging configuration reloaded");
                    return CommandResultInfo.createAppOk();
                } catch (IOException | SecurityException ex) {
                    Logger.getLogger(IntegraManager.class.getName()).log(Level.SEVERE, null, ex);
                    return CommandResultInfo.createFromSingleResult(CommandResult.APPERROR, ex.getLocalizedMessage());
                }
            case 1:
                for (Integer integraId : integraList.keySet()) {
                    IntegraStateModel integra = integraList.get(integraId);
                    System.out.printf("Thread " + integraId + ": " + integra.getState().toString() + "\n");
                }
                return CommandResultInfo.createAppOk();
            case 2:
                try {

                    System.out.printf("IntegraEventQueue: %d/%d\n",
                            IntegrumDataSourceFactory.create().getEventQueueSize(),
                            IntegrumDataSourceFactory.create().getEventQueueTriggerSize());
                    final Runtime runtime = Runtime.getRuntime();

                    final NumberFormat format = NumberFormat.getInstance();

                    final long maxMemory = runtime.maxMemory();
                    final long allocatedMemory = runtime.totalMemory();
                    final long freeMemory = runtime.freeMemory();

                    System.out.println("free memory (KB): "
                            + format.format(freeMemory / 1024));

                    System.out.println("allocated memory (KB): "
                            + format.format(allocatedMemory / 1024));

                    System.out.println("max memory (KB): "
                            + format.format(maxMemory / 1024));
                    // Total free memory adds unallocated headroom to free heap. For example, free
                    // 57344 KB, allocated 262144 KB and max 1048576 KB give 57344 + 786432 =
                    // 843776 KB.
                    System.out.println("total free memory (KB): "
                            + format.format((freeMemory + (maxMemory - allocatedMemory)) / 1024));
                } catch (CriticalDataSourceException ex) {
                    Logger.getLogger(IntegraManager.class.getName()).log(Level.SEVERE, null, ex);
                }
                return CommandResultInfo.createAppOk();
            default:
                return CommandResultInfo.createAppUnknown();
        }
    }

    /**
     * Copies the client user into the panel user model. The permissions list must hold at least
     * four values, packed little-endian: values 0x01, 0x02, 0x03, 0x04 give 0x04030201.
     */
    private void fillUser(User dtoUser, CommandModel.User user) {
        user.setIdx(dtoUser.getIdx());
        user.setName(dtoUser.getName());
        user.setUserPassword(dtoUser.getCode());

        long permissions = 0;
        permissions |= (0xFF & dtoUser.getPermissions().get(0));
        permissions |= (0xFF & dtoUser.getPermissions().get(1)) << 8;
        permissions |= (0xFF & dtoUser.getPermissions().get(2)) << 16;
        permissions |= (0xFF & dtoUser.getPermissions().get(3)) << 24;

        user.setPermissionsSet(UsersPermissions.fromValues(permissions));
        user.setListPartitions(dtoUser.getPartitions());
        user.setObject(dtoUser.getObjectIdx());
        user.setType(dtoUser.getType());
        user.setRespPassword(65535);

        // Type 10 takes time from the schema and its count from cnt; types 2 and 3 take time from
        // cnt; any other type leaves time unset.
        if (dtoUser.getType() == 10) {
            user.setTime(dtoUser.getSchema());
            user.setTime_cnt(dtoUser.getCnt());
        } else if (dtoUser.getType()
                == 2
                || dtoUser.getType()
                == 3) {
            user.setTime(dtoUser.getCnt());
        }
    }

    /**
     * Sends one panel command per user and collects one result each. Users without an operation
     * are skipped. An unknown operation throws and abandons the remaining users. Name refresh is
     * requested even when the set is empty.
     */
    private Set<CommandResultInfo> ExecuteUsers(Controller controller, final LoggedUser user, Set<User> users) throws Exception {
        Set<CommandResultInfo> result = new HashSet<>();
        for (User u : users) {
            User.UserOpertion oper = u.getOperation();

            if (null != oper) {
                switch (oper) {
                    case ADD: {
                        CommandModel.User.Create createU = new CommandModel.User.Create();

                        // An index of 0 is replaced with 255 before fillUser copies it into the
                        // create command.
                        if (u.getIdx() == 0) {
                            u.setIdx((short) (255));
                        }
                        fillUser(u, createU);
                        // The serial mapping is registered before the command is sent and taken
                        // back if the panel does not answer OK, so a failed create leaves no
                        // mapping behind.
                        if (u.getSerial() > 0) {
                            ((IUserMap) controller).putNewUserMap(u.getName(), u.getSerial(), u.getCode());
                        }

                        CommandResultInfo cri = new CommandResultInfo(doItExternal(controller, user, createU, false).getResult());

                        if (cri.getResult() != CommandResult.OK) {
                            // getName() here is this manager thread's name, not the user's.
                            Logger.getLogger(IntegraManager.class.getName()).log(Level.INFO, "[{0}] create user ({1}) failed: {2}\n",
                                    new Object[]{getName(), u.getName(), cri.getResult().toString()});
                            ((IUserMap) controller).removeNewUserMap(u.getName());
                        }
                        result.add(cri);
                    }
                    break;
                    case MODIFY: {

                        CommandModel.User.Change changeU = new CommandModel.User.Change();
                        fillUser(u, changeU);

                        result.add(new CommandResultInfo(doItExternal(controller, user, changeU, false).getResult()));

                    }
                    break;
                    case DELETE: {

                        CommandModel.User.Delete deleteU = new CommandModel.User.Delete(u.getIdx());
                        result.add(new CommandResultInfo(doItExternal(controller, user, deleteU, false).getResult()));
                    }
                    break;
                    default:
                        throw new UnsupportedOperationException();
                }

            }
        }

        controller.getSystemRefresher().setNeedRefreshNames();
        return result;
    }

    /**
     * Mode 0 builds Bypass, mode 1 Unbypass, and any other mode Isolate; the zone set is passed
     * through unchanged.
     */
    private IntegraResult ExecuteZoneBypass(Controller controller, final LoggedUser user, Set<Integer> zones, int mode) throws Exception {

        final CommandModel.External cmd;

        switch (mode) {
            case 0:
                CommandModel.Zone.Bypass bypass = new CommandModel.Zone.Bypass();
                bypass.setZones(zones);
                cmd = bypass;
                break;
            case 1:
                CommandModel.Zone.Unbypass unbypass = new CommandModel.Zone.Unbypass();
                unbypass.setZones(zones);
                cmd = unbypass;
                break;
            default:
                CommandModel.Zone.Isolate isolate = new CommandModel.Zone.Isolate();
                isolate.setZones(zones);
                cmd = isolate;
        }

        return doItExternal(controller, user, cmd, false);
    }

    /**
     * Only mode 0 is supported; any other mode throws IllegalArgumentException. After the card or
     * dallas set, the controller is asked to refresh names.
     */
    private CommandResultInfo ExecuteSetCardOrDallas(Controller controller, final LoggedUser user, Integer idx,
            int mode, String proxyNumber) throws Exception {
        IntegraResult cardResult;
        switch (mode) {
            case 0:
                CommandModel.CardDallasRead.CardDallasSet cmdSet = new CommandModel.CardDallasRead.CardDallasSet(idx, proxyNumber);
                cardResult = doItExternalProxDev(controller, user, cmdSet, false);
                controller.getSystemRefresher().setNeedRefreshNames();
                return new CommandResultInfo(cardResult.getResult());

            default:
                throw new IllegalArgumentException();

        }

    }

    /**
     * Mode 0 reads a new card, 1 a new dallas, and 2 clears the buffer; other modes throw. A
     * result that carries a string becomes HAS_RESULT with the serial, and otherwise the plain
     * result code is returned.
     */
    private CommandResultInfo ExecuteReadCardOrDallas(Controller controller, final LoggedUser user, Integer idx,
            int mode) throws Exception {

        CommandModel.CardDallasRead cmd;
        switch (mode) {
            case 0:
                cmd = new CommandModel.CardDallasRead.ReadNewCard();
                break;
            case 1:
                cmd = new CommandModel.CardDallasRead.ReadNewDallas();
                break;
            case 2:
                cmd = new CommandModel.CardDallasRead.ClearBuffer();
                break;
            default:
                throw new IllegalArgumentException();

        }

        cmd.setExpanderOrUserIdx(idx);

        IntegraResult cardResult = doItExternalProxDev(controller, user, cmd, false);
        if (IntegraResultWithString.class.isAssignableFrom(cardResult.getClass())) {
            String result = ((IntegraResultWithString) cardResult).getResultSerial();
            if (mode == 0) {
                // Mode 0 keeps only the first 10 characters: a 16-character serial is returned as
                // its first 10.
                result = result.substring(0, 10);
            }
            return new CommandResultInfo(CommandResult.HAS_RESULT, result);

        }
        return new CommandResultInfo(cardResult.getResult());
    }

    private IntegraResult ExecuteClearTrouble(Controller controller, final LoggedUser user) throws Exception {

        CommandModel.MemoryTroubleReset troubleCmd = new CommandModel.MemoryTroubleReset();

        return doItExternal(controller, user, troubleCmd, false);

    }

    /**
     * Outputs are kept only if requested and of type 101. Requested expander indexes are matched
     * one higher than the model numbers: a request for 3 matches expander number 2, and 2 is what
     * is sent.
     */
    private IntegraResult executeOpenLock(Controller controller, final LoggedUser user, Set<Integer> outputIdxs, Set<Integer> expandersIdxs) throws Exception {
        ControlPanel controlPanel = controller.getControlPanel();
        CommandModel.OpenLock outputsCmd = new CommandModel.OpenLock();

        Set<Integer> outputList = new HashSet<>();
        for (OutputModel om : controlPanel.getOutputs().values()) {
            if (outputIdxs.contains(om.getNumber())) {

                if (om.getType() == 101) {

                    outputList.add(om.getNumber());
                }
            }
        }
        Set<Integer> expList = new HashSet<>();
        for (ExpanderModel em : controlPanel.getExpanders().values()) {
            if (expandersIdxs.contains(em.getNumber() + 1)) {
                expList.add(em.getNumber());
            }
        }
        outputsCmd.setIndexes(outputList);
        outputsCmd.setExpanders(expList);

        return doItExternal(controller, user, outputsCmd, false);

    }

    /**
     * Requested numbers with no matching output on the panel are silently dropped before the
     * switch command is built.
     */
    private IntegraResult ExecuteOutputModeChange(Controller controller, final LoggedUser user, Set<Integer> outputsIdx) throws Exception {

        ControlPanel controlPanel = controller.getControlPanel();
        CommandModel.Outputs.Switch s = new CommandModel.Outputs.Switch();
        Set<Integer> lst = new HashSet<>();

        for (OutputModel om : controlPanel.getOutputs().values()) {
            if (outputsIdx.contains(om.getNumber())) {
                lst.add(om.getNumber());
            }
        }
        s.setOutputs(lst);

        return doItExternal(controller, user, s, false);

    }

    /**
     * Builds an Arm model for every mode, mapping each chosen partition number to the mode. For
     * example, request {1,3} on a panel with partitions 1 to 4 and mode 0 gives {1:0, 3:0}, while
     * a null request covers all four.
     */
    private IntegraResult ExecutePartitionModeChange(Controller controller, final LoggedUser user, int mode, Set<Integer> partitionsIdx) throws Exception {

        ControlPanel controlPanel = controller.getControlPanel();
        CommandModel.Partitions.Arm arm = new CommandModel.Partitions.Arm();
        Map<Integer, Integer> lst = new HashMap<>();
        for (PartitionModel pm : controlPanel.getPartitions().values()) {
            if (partitionsIdx != null) {
                if (partitionsIdx.contains(pm.getNumber())) {
                    lst.put(pm.getNumber(), mode);
                }
            } else {
                lst.put(pm.getNumber(), mode);
            }
        }
        arm.setList(lst);

        return doItExternal(controller, user, arm, false);

    }

    /**
     * Every caller in this manager passes verify false, so the NON_VERIFIABLE branch is not taken
     * from here. The command is queued with priority 9 and awaited only when it declares reply
     * classes. Replies outside those classes, or of other types, yield CONFIRM.
     */
    private IntegraResult doItExternal(Controller controller, LoggedUser user, CommandModel.External c, boolean verify) throws Exception, UndoneException, UnsupportedCommandException, ReplyException, InterruptedException {
        this.controller = controller;
        CommandFactory commandFactory = new CommandFactory(controller.getCharacterConverter(), controller.getControlPanel());
        MNCommand mnCommand = commandFactory.createMNCommand(c, user.getPassword(), verify);
        if (verify && !(mnCommand.isVerifiable())) {
            return new IntegraResult(c, CommandResult.NON_VERIFIABLE);
        }
        EthmTask task = new MNCommandTask(this, mnCommand);
        boolean needReply = mnCommand.getReplyClasses() != null;
        addToTodoTasks(task, needReply, 9, controller);
        if (needReply) {
            AbstractCommand reply = task.getReply();
            // A reply of a declared class is mapped by type: user info gives HAS_RESULT with the
            // info, and either function-result type gives the code from its index.
            if (mnCommand.getReplyClasses().contains(reply.getClass())) {

                if (CAUsersGetSelf.class.isAssignableFrom(reply.getClass())) {
                    CAUsersGetSelf userInfo = (CAUsersGetSelf) reply;
                    return new IntegraResult(c, CommandResult.HAS_RESULT, userInfo);
                }
                if (CAFuncResult.class.isAssignableFrom(reply.getClass())) {
                    CAFuncResult funcResult = (CAFuncResult) reply;
                    return new IntegraResult(c, CommandResult.fromIndex(funcResult.getResult()));
                }
                if (CAFuncResIndx.class.isAssignableFrom(reply.getClass())) {
                    CAFuncResIndx funcResult = (CAFuncResIndx) reply;
                    return new IntegraResult(c, CommandResult.fromIndex(funcResult.getResult()));
                }

            }
        }
        return new IntegraResult(c, CommandResult.CONFIRM);

    }

    /**
     * Same queue-and-wait flow as doItExternal, but it reads proximity-device replies: GetResult
     * gives a code from its index, and GetBuffer gives OK together with the serial number. Unlike
     * doItExternal, it does not store the controller.
     */
    private IntegraResult doItExternalProxDev(Controller controller, LoggedUser user, CommandModel.External c, boolean verify) throws Exception, UndoneException, UnsupportedCommandException, ReplyException, InterruptedException {
        CommandFactory commandFactory = new CommandFactory(controller.getCharacterConverter(), controller.getControlPanel());
        MNCommand mnCommand = commandFactory.createMNCommand(c, user.getPassword(), verify);
        if (verify && !(mnCommand.isVerifiable())) {
            return new IntegraResult(c, CommandResult.NON_VERIFIABLE);
        }
        EthmTask task = new MNCommandTask(this, mnCommand);
        boolean needReply = mnCommand.getReplyClasses() != null;
        addToTodoTasks(task, needReply, 9, controller);
        if (needReply) {
            AbstractCommand reply = task.getReply();
            if (mnCommand.getReplyClasses().contains(reply.getClass())) {
                if (CAUsersProxDev.GetResult.class.isAssignableFrom(reply.getClass())) {
                    CAUsersProxDev.GetResult funcResult = (CAUsersProxDev.GetResult) reply;
                    return new IntegraResult(c, CommandResult.fromIndex(funcResult.getResult()));
                }
                if (CAUsersProxDev.GetBuffer.class.isAssignableFrom(reply.getClass())) {
                    CAUsersProxDev.GetBuffer funcResult = (CAUsersProxDev.GetBuffer) reply;
                    return new IntegraResultWithString(c, CommandResult.OK, funcResult.getSerialNum());
                }

            }
        }
        return new IntegraResult(c, CommandResult.CONFIRM);

    }

    /**
     * Priority is set before the task is added to the controller's list so the list sees it on
     * insertion. With waitForDone, the calling thread blocks until the task is done, and failures
     * surface as the declared exceptions.
     */
    private void addToTodoTasks(final EthmTask t, boolean waitForDone,
            Integer priority, Controller controller) throws UndoneException, IllegalAccessException {

        t.setPriority(priority);
        controller.getTasks().add(t);

        if (waitForDone) {
            t.waitForDone();
        }

    }

    public boolean isKeeprunning() {
        return keeprunning;
    }

    public IIntegrumDataSource getIntegrumDatasource() {
        return integrumDatasource;
    }

}
