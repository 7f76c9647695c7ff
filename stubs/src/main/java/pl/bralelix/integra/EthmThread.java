// Stand-in for the maker's panel library: the thread that holds one connection to a module and runs its task queue.
package pl.bralelix.integra;

import java.io.IOException;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.bralelix.integra.model.CommunicationModuleModel;
import pl.bralelix.integra.tasks.AbstractTask;
import pl.bralelix.integra.tasks.ToDoTasks;

/**
 * Connects (or takes the socket the module opened), says HELLO with the guard key and reports
 * CONNECTED, INCORRECT_KEY, BUSY or ERROR; then runs the queued tasks one at a time. When the
 * connection ends or fails after CONNECTED it reports FINISHED (ERROR before). Stopping the
 * controller or interrupting the thread ends it without a report.
 */
public class EthmThread extends Thread {

    public enum State {
        CONNECTING(0), CONNECTED(1), FINISHED(2), BUSY(-5), INCORRECT_KEY(-6), ERROR(-7);

        private final int value;

        State(int value) {
            this.value = value;
        }

        /** The status code kept for the panel. */
        public int getValue() {
            return value;
        }
    }

    public static class InfoState {

        private final State state;
        private final String message;
        private final Exception exception;

        public InfoState(State state, String message, Exception exception) {
            this.state = state;
            this.message = message;
            this.exception = exception;
        }

        public State getState() {
            return state;
        }

        public String getMessage() {
            return message;
        }

        public Exception getException() {
            return exception;
        }
    }

    public interface InfoStateListener extends EventListener {

        void stateChanged(InfoState infoState);
    }

    /** How long the queue is waited on before the thread looks whether it is to end, in ms. */
    private static final long TAKE_WAIT = 500;

    private final Controller controller;
    private final TcpEthm tcp;
    private final List<InfoStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile InfoState infoState = new InfoState(State.CONNECTING, null, null);
    private volatile boolean disconnecting;

    public EthmThread(Controller controller, TcpEthm tcp) {
        this.controller = controller;
        this.tcp = tcp;
        controller.setEthmThread(this);
    }

    public void addStateListener(InfoStateListener listener) {
        listeners.add(listener);
    }

    public InfoState getInfoState() {
        return infoState;
    }

    /** When the module has licence bytes, fires its "license" property change with them. */
    public void checkLicense() {
        CommunicationModuleModel module = controller.getCommunicationModule();
        if (module.isEncodedLicense()) {
            module.setLicense(module.getEncodedLicense());
        }
    }

    /** Ends the connection without a report. */
    void disconnect() {
        disconnecting = true;
        tcp.close();
    }

    @Override
    public void run() {
        CommunicationModuleModel module = controller.getCommunicationModule();
        ToDoTasks tasks = controller.getTasks();
        boolean connected = false;
        try {
            tcp.open(module);
            EthmExchange.Reply hello = tcp.exchange(new EthmExchange.Request("HELLO", module.getGuardKey()));
            switch (hello.status) {
                case 0:
                    connected = true;
                    report(State.CONNECTED, null, null);
                    break;
                case -6:
                    report(State.INCORRECT_KEY, "The module refused the guard key", null);
                    return;
                case -5:
                    report(State.BUSY, "The module serves another connection", null);
                    return;
                default:
                    report(State.ERROR, "The module answered HELLO with " + hello.status, null);
                    return;
            }
            while (!disconnecting && !isInterrupted()) {
                AbstractTask.EthmTask task = tasks.take(TAKE_WAIT);
                if (task != null) {
                    task.runOn(tcp);
                }
            }
        } catch (InterruptedException e) {
            // asked to end
        } catch (IOException e) {
            if (!disconnecting && !isInterrupted()) {
                report(connected ? State.FINISHED : State.ERROR, e.toString(), e);
            }
        } finally {
            tcp.close();
            tasks.close();
        }
    }

    private void report(State state, String message, Exception exception) {
        InfoState s = new InfoState(state, message, exception);
        infoState = s;
        for (InfoStateListener l : listeners) {
            l.stateChanged(s);
        }
    }
}
