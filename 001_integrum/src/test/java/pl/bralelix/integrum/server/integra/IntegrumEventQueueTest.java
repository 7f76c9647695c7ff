/*
 * Checks how IntegrumEventQueue flushes: a batch of 30 goes out at once, a single event goes out
 * after about three seconds, a failed write is retried with the same batch, and interrupting the
 * thread writes what is pending. The fake data source records a copy of each writeEvents batch and
 * answers from a queue of results. Events are added before start, so each timing is measured from
 * the moment the thread starts.
 */
package pl.bralelix.integrum.server.integra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pl.bralelix.integrum.datasource.FakeDataSource;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraEventDTO;

/** S6: the event queue is flushed by size or after 3 s. */
class IntegrumEventQueueTest {

    /** Events of each writeEvents call, copied because the queue clears its batch afterwards. */
    private final List<List<IntegraEventDTO>> writes = new CopyOnWriteArrayList<>();
    /** Answers of the next writeEvents calls; true once they run out. */
    private final Queue<Boolean> answers = new ConcurrentLinkedQueue<>();
    private IntegrumEventQueue queue;
    private long started;

    @BeforeEach
    void setUp() {
        // The cast is unchecked: the fake passes the raw first argument, taken here as the
        // collection of events being written.
        queue = new IntegrumEventQueue(FakeDataSource.answering(Map.of("writeEvents", args -> {
            writes.add(new ArrayList<>((Collection<IntegraEventDTO>) args[0]));
            Boolean answer = answers.poll();
            // An empty answers queue gives true, so a test queues only the failures it wants.
            return answer == null || answer;
        })));
    }

    @AfterEach
    void tearDown() throws InterruptedException {
        // Stops the queue thread after each test. The join is capped at five seconds, so a stuck
        // queue does not hang the run.
        queue.interrupt();
        queue.join(5000);
    }

    @Test
    void fullBatchIsWrittenAtOnceAndRaisesTheTrigger() throws InterruptedException {
        List<IntegraEventDTO> events = events(30);
        start(events);

        awaitWrites(1, 1500);
        // The batches are compared as sets, so the order in which the queue writes the events does
        // not matter.
        assertEquals(new HashSet<>(events), new HashSet<>(writes.get(0)));
        // After a full batch of 30 is written, the trigger size must read 33.
        assertEquals(33, queue.getTriggerSize());
    }

    @Test
    void singleEventIsWrittenAfterThreeSeconds() throws InterruptedException {
        List<IntegraEventDTO> events = events(1);
        start(events);

        awaitWrites(1, 5000);
        // Leaves 100 ms of slack under the three-second delay for timer and scheduling
        // granularity.
        assertTrue(elapsedMillis() >= 2900, "written after " + elapsedMillis() + " ms");
        assertEquals(events, writes.get(0));
    }

    @Test
    void failedWriteKeepsTheBatchForTheNextRound() throws InterruptedException {
        // Only the first write fails. The retry gets true because the queue is then empty.
        answers.add(false);
        List<IntegraEventDTO> events = events(30);
        start(events);

        // Two writes with the same events show that the failed batch was kept and written again
        // within 8 s.
        awaitWrites(2, 8000);
        assertEquals(new HashSet<>(events), new HashSet<>(writes.get(0)));
        assertEquals(new HashSet<>(events), new HashSet<>(writes.get(1)));
    }

    @Test
    void interruptWritesWhatIsPending() throws InterruptedException {
        List<IntegraEventDTO> events = events(1);
        start(events);
        // Interrupting before the event leaves the queue would give the thread nothing pending.
        // Polling until the size is zero ensures the event has been taken into the batch.
        while (queue.getQueueSize() > 0) { // wait until the event is taken into the batch
            Thread.sleep(5);
        }

        queue.interrupt();
        queue.join(1000);

        assertFalse(queue.isAlive());
        // Under 2.5 s shows that the write came from the interrupt rather than from the 3 s timer.
        assertTrue(elapsedMillis() < 2500, "written by the interrupt, not by the timer");
        // Exactly one write, holding the one event.
        assertEquals(List.of(events), writes);
    }

    private void start(List<IntegraEventDTO> events) {
        events.forEach(queue::add);
        started = System.nanoTime();
        queue.start();
    }

    private long elapsedMillis() {
        return (System.nanoTime() - started) / 1_000_000;
    }

    private void awaitWrites(int count, long timeoutMillis) throws InterruptedException {
        // Polls every 5 ms against a limit counted from start, not from this call, so the limits
        // in the tests are totals from start.
        while (writes.size() < count && elapsedMillis() < timeoutMillis) {
            Thread.sleep(5);
        }
        assertTrue(writes.size() >= count,
                "expected " + count + " writes within " + timeoutMillis + " ms, got " + writes.size());
    }

    private static List<IntegraEventDTO> events(int count) {
        List<IntegraEventDTO> events = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            IntegraEventDTO e = new IntegraEventDTO();
            e.setIdIntegra(1);
            e.setEventcode(i);
            events.add(e);
        }
        return events;
    }
}
