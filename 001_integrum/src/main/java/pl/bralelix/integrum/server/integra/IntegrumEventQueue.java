/*
 * Runs as a background thread that gathers the events passed to add() and writes them in batches
 * to the data source. The run loop drains the queue into a set. It waits on the queue's monitor,
 * woken by add() or after 3 s, until the batch reaches triggerSize or enough seconds have passed
 * since the last successful write. triggerSize adapts: it grows after a size-based flush and
 * shrinks toward the real batch size after a time-based one. A failed write keeps the batch for
 * the next round. Data-source exceptions trigger an exponential back-off, and an interrupt ends
 * the loop after one last write attempt.
 */
package pl.bralelix.integrum.server.integra;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.bralelix.integrum.datasource.IIntegrumDataSource;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraEventDTO;
import pl.bralelix.integrum.exceptions.CriticalDataSourceException;
import pl.bralelix.integrum.exceptions.DataSourceException;
import pl.bralelix.integrum.server.IntegrumConst;

public class IntegrumEventQueue extends Thread {

    private final static Logger LOGGER = Logger.getLogger(IntegrumEventQueue.class.getName());

    private final ConcurrentLinkedQueue<IntegraEventDTO> queue;
    /**
     * Set only by the run thread, on interrupt; once true, add() drops new events and the loop
     * exits.
     */
    private boolean stop;
    IIntegrumDataSource dataSource;

    public int failureCount = 0;
    public final int failureMaxCount = 7; // 256 s default

    public IntegrumEventQueue(IIntegrumDataSource dataSource) {
        this.queue = new ConcurrentLinkedQueue<>();
        this.dataSource = dataSource;
        stop = false;
    }

    public void add(IntegraEventDTO e) {
        // Events offered after the loop has stopped are silently discarded.
        if (!stop) {
            queue.add(e);
            // notifyAll needs the queue's monitor; it wakes the 3 s wait in run() so a new event
            // is picked up at once.
            synchronized (queue) {
                queue.notifyAll();
            }
        }
    }

    public Integer getQueueSize() {
        return (queue == null) ? null : queue.size();
    }

    public Integer getTriggerSize() {
        return triggerSize;
    }

    /**
     * Adaptive batch threshold, reset to the minimum each time run() starts.
     */
    private int triggerSize = IntegrumConst.EV_CACHE_WRITE_MINIMUM_QUEUE_SIZE;

    @Override
    public void run() {
        setName(IntegrumEventQueue.class.getSimpleName());
        IntegraEventDTO evt;
        Calendar start = Calendar.getInstance();
        Collection<IntegraEventDTO> events = new HashSet<>();
        triggerSize = IntegrumConst.EV_CACHE_WRITE_MINIMUM_QUEUE_SIZE;

        while (!stop) {

            try {
                try {
                    // wait for goal
                    int diffinseconds = (int) (new Date().getTime() - start.getTime().getTime()) / (1000);
                    int batchSize;
                    // Keep collecting while nothing is batched, or while the batch is under
                    // triggerSize and the write delay has not elapsed.
                    do {
                        evt = queue.poll();
                        if (evt != null) {
                            events.add(evt);
                        } else {
                            synchronized (queue) {
                                queue.wait(3000);
                            }
                            diffinseconds = (int) (new Date().getTime() - start.getTime().getTime()) / (1000);
                        }
                        batchSize = events.size();
                    } while (events.isEmpty()
                            || (batchSize < triggerSize && diffinseconds < IntegrumConst.EV_CACHE_WRITE_DELAY_SECONDS)
                    );

                    // Time-based flush: if triggerSize exceeds the batch times the increment
                    // factor, move it halfway toward the batch size (at least 1, never below the
                    // minimum). For example, trigger 100 and batch 10 give sizediff 45 and a new
                    // trigger of 55.
                    if (diffinseconds >= IntegrumConst.EV_CACHE_WRITE_DELAY_SECONDS) {
                        LOGGER.log(Level.FINE, "Event queue time based flush ({3} s): {0}/{1} still waits: {2}", new Integer[]{batchSize, triggerSize, queue.size(), diffinseconds});
                        if (triggerSize > IntegrumConst.EV_CACHE_WRITE_MINIMUM_QUEUE_SIZE) {
                            if (triggerSize > batchSize * IntegrumConst.EV_CACHE_BATCH_INC_FACTOR) {
                                int sizediff = triggerSize - batchSize;
                                sizediff = Math.max(sizediff/2, 1);
                                triggerSize = triggerSize - sizediff;
                                if (triggerSize < IntegrumConst.EV_CACHE_WRITE_MINIMUM_QUEUE_SIZE) {
                                    triggerSize = IntegrumConst.EV_CACHE_WRITE_MINIMUM_QUEUE_SIZE;
                                }
                            }
                        }
                    }

                    // Size-based flush raises the threshold by the increment factor, rounded; both
                    // adjustments can apply in the same round.
                    if (batchSize >= triggerSize) {
                        LOGGER.log(Level.FINE, "Event queue size based flush: {0}/{1} still waits: {2}", new Integer[]{batchSize, triggerSize, queue.size()});
                        triggerSize = (int) Math.round(triggerSize * IntegrumConst.EV_CACHE_BATCH_INC_FACTOR);
                    }

                    // On success the batch, failure count and timer are reset. On false the batch
                    // is kept and retried after 2 s, together with newly polled events.
                    if (dataSource.writeEvents(events)) {
                        // dane wysłane, resetujemy timer
                        events.clear();
                        failureCount = 0;
                        start = Calendar.getInstance();
                    } else {
                        // wysyłka nie udana
                        sleep(2000);
                    }

                } catch (InterruptedException ex) {
                    stop = true;
                    if (events.size() > 0) {
                        dataSource.writeEvents(events);
                        events.clear();
                    }
                }
            } catch (DataSourceException | CriticalDataSourceException ex) {
                // The batch is not cleared, so the same events are written again after the
                // back-off.
                LOGGER.log(Level.SEVERE, null, ex);
                failureCount++;
                try {
                    // 2 << n is 2^(n+1) seconds: failure 1 waits 4 s, failure 3 waits 16 s, and
                    // from failure 7 on the wait stays 256 s.
                    sleep(1000*(2<< Math.min(failureCount, failureMaxCount)));
                }  catch (InterruptedException ex1) {
                    stop = true;
                }
           }

        }
    }

}
