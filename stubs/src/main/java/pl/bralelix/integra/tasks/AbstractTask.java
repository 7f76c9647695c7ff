// Stand-in for the maker's panel library: tasks for the connection's queue (one request, one reply each).
package pl.bralelix.integra.tasks;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import pl.bralelix.integra.EthmExchange;
import pl.bralelix.integra.TcpEthm;
import pl.bralelix.integra.command.AbstractCommand;
import pl.bralelix.integra.command.MNCommand;

public abstract class AbstractTask {

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final long sequence = SEQUENCE.incrementAndGet();
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile int priority = 5;
    private volatile UndoneException failure;

    /** Higher runs sooner; 5 unless set. */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    long getSequence() {
        return sequence;
    }

    /** Returns once the reply came; throws when the task could not be done. */
    public void waitForDone() throws UndoneException {
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new UndoneException("interrupted while waiting for the panel", e);
        }
        if (failure != null) {
            throw failure;
        }
    }

    protected void finish() {
        done.countDown();
    }

    protected void fail(UndoneException e) {
        if (done.getCount() > 0) {
            failure = e;
            done.countDown();
        }
    }

    /** Ends the task undone. */
    public void cancel(String why) {
        fail(new UndoneException(why));
    }

    /** A task that sends one request to the panel and keeps its reply. */
    public static class EthmTask extends AbstractTask {

        private final EthmExchange.Request request;
        private volatile EthmExchange.Reply wireReply;
        private volatile AbstractCommand reply;

        /** @param source who queues the task (not kept) */
        public EthmTask(TaskSource source, EthmExchange.Request request) {
            this.request = request;
        }

        /** Queues the request and waits for the panel's reply. */
        public static EthmExchange.Reply exchange(ToDoTasks tasks, EthmExchange.Request request, int priority)
                throws UndoneException {
            EthmTask task = new EthmTask(null, request);
            task.setPriority(priority);
            tasks.add(task);
            task.waitForDone();
            return task.getWireReply();
        }

        public EthmExchange.Reply getWireReply() {
            return wireReply;
        }

        /** The reply as a command, for tasks that give one (MNCommandTask); else null. */
        public AbstractCommand getReply() {
            return reply;
        }

        protected AbstractCommand createReply(EthmExchange.Reply r) {
            return null;
        }

        /**
         * Runs the exchange. A timeout ends the task undone (cause TimeoutException) and keeps
         * the connection; any other I/O failure ends it undone and is thrown on.
         */
        public void runOn(TcpEthm tcp) throws IOException {
            try {
                EthmExchange.Reply r = tcp.exchange(request);
                wireReply = r;
                reply = createReply(r);
                finish();
            } catch (SocketTimeoutException e) {
                fail(new UndoneException(request.op + ": no answer",
                        new TimeoutException(request.op + ": the panel did not answer in time")));
            } catch (RuntimeException e) {
                fail(new UndoneException(request.op + ": bad answer", new ReplyException(e.toString(), e)));
            } catch (IOException e) {
                fail(new UndoneException(request.op + ": connection lost", e));
                throw e;
            }
        }
    }

    /** Sends a user's command; the reply is the class the command expects. */
    public static class MNCommandTask extends EthmTask {

        private final MNCommand command;

        public MNCommandTask(TaskSource source, MNCommand command) {
            super(source, command.toRequest());
            this.command = command;
        }

        @Override
        protected AbstractCommand createReply(EthmExchange.Reply r) {
            return command.createReply(r);
        }
    }
}
