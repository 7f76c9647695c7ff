/*
 * Checks that the invalidator thread marks as disconnected only the panel whose last download time
 * is more than a minute old. A fake data source answers by method name: getIntegraStateByIdIntegra
 * returns one of two prepared states, and updateIntegraStateDisconnected records the state it is
 * given. Two panels are registered and the thread is started. The test then waits up to about five
 * seconds and interrupts the thread. The recorded list must hold panel 1 alone, with online status
 * and status code both 0.
 */
package pl.bralelix.integrum.server.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import pl.bralelix.integrum.datasource.FakeDataSource;
import pl.bralelix.integrum.datasource.IIntegrumDataSource;
import pl.bralelix.integrum.datasource.IntegraData;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraStateDTO;
import pl.bralelix.integrum.server.IntegraConnectionParams;

/** S8: a panel shown online with no data for over a minute is marked disconnected. */
class IntegraInvalidatorTest {

    @Test
    void marksOnlyStalePanelsDisconnected() throws Exception {
        long now = System.currentTimeMillis();
        // Panel 1 last sent data 61 s ago, just past the one-minute limit. Panel 2 sent data 30 s
        // ago, well within it.
        Map<Integer, IntegraStateDTO> states = Map.of(
                1, state(1, now - TimeUnit.SECONDS.toMillis(61)),
                2, state(2, now - TimeUnit.SECONDS.toMillis(30)));
        // The invalidator thread adds to this list while the test thread reads it, so it needs a
        // thread-safe list.
        List<IntegraStateDTO> disconnected = new CopyOnWriteArrayList<>();
        IIntegrumDataSource dataSource = FakeDataSource.answering(Map.of(
                "getIntegraStateByIdIntegra", args -> states.get((Integer) args[0]),
                "updateIntegraStateDisconnected", args -> {
                    disconnected.add((IntegraStateDTO) args[0]);
                    return null;
                }));
        IntegraInvalidator invalidator = new IntegraInvalidator(dataSource);
        invalidator.add(params(1));
        invalidator.add(params(2));

        invalidator.start();
        try {
            // Polls at most 50 times, 100 ms apart (5 s in all), and stops as soon as one state
            // has been recorded.
            for (int i = 0; i < 50 && disconnected.isEmpty(); i++) {
                Thread.sleep(100);
            }
            // The extra 200 ms gives the thread a chance to mark panel 2 or to mark panel 1 again.
            // Either would make the size check below fail.
            Thread.sleep(200);
        } finally {
            invalidator.interrupt();
        }

        // Exactly one marking: panel 2, at 30 s, must be left alone.
        assertEquals(1, disconnected.size());
        assertEquals(1, disconnected.get(0).getIdIntegra());
        assertEquals(0, disconnected.get(0).isOnlineStatus());
        assertEquals(0, disconnected.get(0).getStatusCode());
    }

    private static IntegraStateDTO state(int id, long lastData) {
        IntegraStateDTO state = new IntegraStateDTO(id);
        state.setOnlineStatus((short) 1);
        state.setStatusCode((short) 4);
        state.setDloadTime(new Date(lastData));
        return state;
    }

    private static IntegraConnectionParams params(int id) {
        IntegraData panel = new IntegraData();
        panel.setId(id);
        // Only the id matters to this test; the host, port and key are fixed values.
        return new IntegraConnectionParams(null, new IntegraConnectionParams.IntegraParams(id, "localhost", 1, "key", null, null), panel);
    }
}
