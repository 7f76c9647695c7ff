// Stand-in for the maker's panel library: one panel connection (module, task queue, panel model, refresher).
package pl.bralelix.integra;

import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.bralelix.integra.model.CommunicationModuleModel;
import pl.bralelix.integra.model.ControlPanel;
import pl.bralelix.integra.refresher.ISystemRefresher;
import pl.bralelix.integra.tasks.ToDoTasks;

public abstract class Controller implements IController {

    protected final Logger logger = Logger.getLogger(getClass().getName());
    protected final ControlPanel controlPanel = new ControlPanel();
    protected final ToDoTasks tasks;
    protected ISystemRefresher systemRefresher;
    private final CommunicationModuleModel communicationModule;
    private final String name;
    private volatile EthmThread ethmThread;
    private volatile boolean stopped;

    /** @param unused the caller passes false; the stand-in has no use for it */
    public Controller(ToDoTasks tasks, CommunicationModuleModel communicationModule, String name, boolean unused) {
        this.tasks = tasks;
        this.communicationModule = communicationModule;
        this.name = name;
        controlPanel.setName(name);
    }

    /** Where the panel's sections are kept between connections. */
    public abstract CacheManager getCacheManager();

    @Override
    public String getName() {
        return name;
    }

    public CommunicationModuleModel getCommunicationModule() {
        return communicationModule;
    }

    @Override
    public ControlPanel getControlPanel() {
        return controlPanel;
    }

    public ISystemRefresher getSystemRefresher() {
        return systemRefresher;
    }

    /** The panel's character set (texts travel as Java strings on this wire). */
    public Charset getCharacterConverter() {
        return communicationModule.getCharset();
    }

    @Override
    public ToDoTasks getTasks() {
        return tasks;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void stop() {
        stop(StopReason.OK, null);
    }

    /** Closes the task queue, stops the refresher and closes the connection. */
    @Override
    public void stop(StopReason cause, String message) {
        stopped = true;
        logger.log(Level.INFO, "[{0}] stop: {1} {2}", new Object[]{name, cause, message == null ? "" : message});
        tasks.close();
        ISystemRefresher r = systemRefresher;
        if (r != null) {
            r.stop();
        }
        EthmThread t = ethmThread;
        if (t != null) {
            t.disconnect();
        }
    }

    void setEthmThread(EthmThread ethmThread) {
        this.ethmThread = ethmThread;
    }
}
