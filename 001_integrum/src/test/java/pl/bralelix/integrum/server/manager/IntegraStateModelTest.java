/*
 * Drives the per-panel state model directly. The tests cover how setRunning transitions change the
 * failure count and the isFailed and isRunning flags, when an unlicensed connection times out,
 * which repeated connection events are skipped, and how start() backs off for a failed panel.
 * JUnit builds a new test instance per method, so each test gets a fresh model for panel 7. That
 * model runs on its own single-thread executor, which is shut down after the test. To avoid
 * waiting an hour, the private field timeStarted is moved back by reflection.
 */
package pl.bralelix.integrum.server.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import pl.bralelix.integrum.datasource.IntegraData;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraEventDTO;
import pl.bralelix.integrum.server.IntegraConnectionParams;

/** The per-panel state model behind S2 (reconnects, connection events) and S7 (licence cut-off). */
class IntegraStateModelTest {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final IntegraStateModel model = new IntegraStateModel(executor, new IntegraConnectionParams(null,
            new IntegraConnectionParams.IntegraParams(7, "127.0.0.1", 7094, "key", null, null), panel()));

    @AfterEach
    void tearDown() {
        // shutdownNow stops anything the model left on the executor, so no work leaks into the
        // next test.
        executor.shutdownNow();
    }

    @Test
    void transitionsCountFailures() {
        model.setRunning(IntegraState.FAILED);
        assertState(IntegraState.FAILED, 1, true, false);
        // A stop that follows a failure counts as a second failure. The count is now 2, yet
        // isFailed turns false.
        model.setRunning(IntegraState.STOPPED);
        assertState(IntegraState.STOPPED, 2, false, false);
        model.setRunning(IntegraState.STARTING);
        assertState(IntegraState.STARTING, 2, false, true);
        // Only reaching RUNNING resets the count to 0; STARTING kept it at 2.
        model.setRunning(IntegraState.RUNNING);
        assertState(IntegraState.RUNNING, 0, false, true);
        model.setRunning(IntegraState.STOPPED);
        // LICENSED counts as running with no failures, even straight after a stop.
        model.setRunning(IntegraState.LICENSED);
        assertState(IntegraState.LICENSED, 0, false, true);

        model.setRunning(IntegraState.STOPPED);
        // A user abort leaves the state ABORTING with isFailed true. The STOPPED that follows does
        // not replace it.
        model.setAbortViaUserInterface();
        assertState(IntegraState.ABORTING, 0, true, false);
        model.setRunning(IntegraState.STOPPED);
        assertState(IntegraState.ABORTING, 0, true, false);
    }

    @Test
    void unlicensedConnectionTimesOutAfterOneHour() throws ReflectiveOperationException {
        long now = System.currentTimeMillis();
        // With null the model uses its own deadline, and before any start there is none. An
        // explicit deadline argument is compared with the current time.
        assertFalse(model.isTimeout(null), "never started, no deadline");
        assertTrue(model.isTimeout(now - 1000), "explicit deadline in the past");

        model.setRunning(IntegraState.RUNNING);
        // Entering RUNNING sets timeStarted, which is where the unlicensed hour is counted from.
        assertFalse(model.isTimeout(null), "connected just now, unlicensed");

        // Move the start back instead of waiting the hour.
        Field timeStarted = IntegraStateModel.class.getDeclaredField("timeStarted");
        timeStarted.setAccessible(true);
        // 61 minutes back puts the start one minute past the one-hour limit.
        timeStarted.set(model, now - 61 * 60 * 1000L);
        assertTrue(model.isTimeout(null), "unlicensed for over an hour");

        model.setRunning(IntegraState.LICENSED);
        assertFalse(model.isTimeout(null), "a licence lifts the cut-off");
    }

    @Test
    void repeatedConnectionEventsAreSkipped() {
        // Class 130 carries the model's connection codes. A second event with the same code and
        // object name is skipped, while a different object name gets through.
        assertFalse(model.checkToSkipThisEvent(event(130, IntegraState.STOPPED_EVENTCODE, "A")));
        assertTrue(model.checkToSkipThisEvent(event(130, IntegraState.STOPPED_EVENTCODE, "A")));
        assertFalse(model.checkToSkipThisEvent(event(130, IntegraState.STOPPED_EVENTCODE, "B")));
        // A STARTING event right after a STOPPED one is skipped, even with a new object name.
        assertTrue(model.checkToSkipThisEvent(event(130, IntegraState.STARTING_EVENTCODE, "C")), "a start right after a stop");

        // Class 1, code 50, is an ordinary panel event: identical repeats are not filtered.
        assertFalse(model.checkToSkipThisEvent(event(1, 50, "A")));
        assertFalse(model.checkToSkipThisEvent(event(1, 50, "A")), "panel events are never skipped");
    }

    @Test
    void automaticStartBacksOffBeforeGivingUpOnAFailedPanel() {
        // Worked back-off: the wait is 2 to the power of (failures + 1) seconds, so one failure
        // gives 4 s. The assertion below accepts 4000 to 7999 ms.
        model.setRunning(IntegraState.FAILED); // one failure: 2^(1+1) = 4 s

        long started = System.nanoTime();
        // start() blocks the calling thread for the whole back-off before deciding, which is why
        // elapsed wall time is measured around it.
        model.start();
        long elapsed = (System.nanoTime() - started) / 1_000_000;

        assertTrue(elapsed >= 4000 && elapsed < 8000, "waited " + elapsed + " ms");
        assertEquals(IntegraState.FAILED, model.getState(), "a failed panel is not restarted automatically");
    }

    /**
     * All four observable parts are checked together. Each message names the state, so a failure
     * shows which transition broke.
     */
    private void assertState(IntegraState state, int failures, boolean failed, boolean running) {
        assertEquals(state, model.getState());
        assertEquals(failures, model.getFailureCount(), "failures in " + state);
        assertEquals(failed, model.isFailed(), "isFailed in " + state);
        assertEquals(running, model.isRunning(), "isRunning in " + state);
    }

    private static IntegraData panel() {
        IntegraData data = new IntegraData();
        data.setId(7);
        data.setName("Test panel");
        data.setIsOnline(false);
        return data;
    }

    private static IntegraEventDTO event(int eventClass, int code, String objectName) {
        IntegraEventDTO e = new IntegraEventDTO();
        e.setClass1(eventClass);
        e.setEventcode(code);
        e.setObjectName(objectName);
        return e;
    }
}
