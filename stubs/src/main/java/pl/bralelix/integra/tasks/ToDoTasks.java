// Stand-in for the maker's panel library: the queue of tasks one connection runs, one at a time.
package pl.bralelix.integra.tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Higher priority first, then in the order added. Closed at first; a task added while closed, or
 * still waiting when the queue is closed, ends undone.
 */
public class ToDoTasks {

    private final String name;
    private final PriorityBlockingQueue<AbstractTask.EthmTask> queue = new PriorityBlockingQueue<>(16,
            Comparator.comparingInt((AbstractTask.EthmTask t) -> -t.getPriority()).thenComparingLong(AbstractTask::getSequence));
    private boolean open;

    public ToDoTasks(String name) {
        this.name = name;
    }

    public synchronized void add(AbstractTask.EthmTask task) {
        if (open) {
            queue.add(task);
        } else {
            task.cancel("[" + name + "] task queue closed");
        }
    }

    public synchronized void open() {
        open = true;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    /** Closes the queue; the tasks still waiting end undone. */
    public void close() {
        List<AbstractTask.EthmTask> left = new ArrayList<>();
        synchronized (this) {
            open = false;
            queue.drainTo(left);
        }
        for (AbstractTask.EthmTask t : left) {
            t.cancel("[" + name + "] task queue closed");
        }
    }

    /** The next task, or null when none came within the time. */
    public AbstractTask.EthmTask take(long millis) throws InterruptedException {
        return queue.poll(millis, TimeUnit.MILLISECONDS);
    }
}
