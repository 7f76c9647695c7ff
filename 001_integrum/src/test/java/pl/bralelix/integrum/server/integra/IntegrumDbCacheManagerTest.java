/*
 * Checks that IntegrumDbCacheManager.readLastEvent turns the last stored IntegraEventDTO back into
 * the panel's CAEvent, both for a restore and for a plain event. The data source is a fake that
 * answers only three calls, and the stored field lets each case change the event that
 * readLastPanelEvent returns.
 */
package pl.bralelix.integrum.server.integra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import pl.bralelix.integra.model.CAEvent;
import pl.bralelix.integra.model.ControlPanel;
import pl.bralelix.integrum.datasource.FakeDataSource;
import pl.bralelix.integrum.datasource.IntegraData;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraEventDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraStateDTO;

/** S6: the panel resumes its event reading from the last stored event, so the stored form must map back. */
class IntegrumDbCacheManagerTest {

    private IntegraEventDTO stored;

    @Test
    void lastStoredEventMapsBackToThePanelsEvent() throws Exception {
        IntegraData panel = new IntegraData();
        panel.setId(7);
        panel.setName("Test panel");
        // The readLastPanelEvent answer reads the field when it is called, not when the map is
        // built, so setting stored before each readLastEvent changes what the fake returns.
        IntegrumDbCacheManager cache = new IntegrumDbCacheManager(FakeDataSource.answering(Map.of(
                "getIntegraStateByIdIntegra", args -> new IntegraStateDTO((Integer) args[0]),
                "getIntegraCrc", args -> List.of(),
                "readLastPanelEvent", args -> stored)), null, new ControlPanel(), panel);

        // Restore flag 1 with code 1074: 1024 is taken off, giving code 50 and isRestore true. The
        // stored address 0x561234 must come back as index 0x123456.
        stored = storedEvent(0x561234, 1074, (short) 1);
        CAEvent restore = cache.readLastEvent();
        assertEquals(0x123456, restore.getIndex());
        assertEquals(50, restore.getCode());
        assertTrue(restore.isRestore());

        // The same code with restore 0 stays 1074, so the 1024 is removed only for restores.
        stored = storedEvent(0x561234, 1074, (short) 0);
        CAEvent plain = cache.readLastEvent();
        assertEquals(1074, plain.getCode());
        assertFalse(plain.isRestore());
    }

    private static IntegraEventDTO storedEvent(int address, int code, short restore) {
        IntegraEventDTO e = new IntegraEventDTO();
        e.setIdIntegra(7);
        e.setDate(new Date());
        e.setClass1(1);
        e.setAddress(address);
        e.setEventcode(code);
        e.setRestore(restore);
        return e;
    }
}
