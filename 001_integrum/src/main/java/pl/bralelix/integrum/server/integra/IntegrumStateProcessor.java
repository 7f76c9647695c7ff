/*
 * Turns a control panel's zone, output and partition models into state DTOs tagged with the
 * integra id and passes them to the data source's updateStates. Single-object methods wrap one DTO
 * in a one-element set. Batch methods skip disabled entries and numbers above the given count,
 * then send everything in one call. Every path ends in sendAllToAppServer, which takes the DTO
 * type from one element for the whole batch. When the panel reports no data, outputs and
 * partitions are still sent with a null state, while zones are left out entirely.
 */
package pl.bralelix.integrum.server.integra;

import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.bralelix.integra.model.ControlPanel;
import pl.bralelix.integra.model.OutputModel;
import pl.bralelix.integra.model.PartitionModel;
import pl.bralelix.integra.model.ZoneModel;
import pl.bralelix.integrum.datasource.IIntegrumDataSource;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraOutputStateDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraPartitionStateDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraZoneStateDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.StateObject;
import pl.bralelix.integrum.ejbclient.dto.remote.exceptions.UnsupportedTypeDTOException;
import pl.bralelix.integrum.exceptions.CriticalDataSourceException;
import pl.bralelix.integrum.exceptions.DataSourceException;

public class IntegrumStateProcessor {

    private final static Logger LOGGER = Logger.getLogger(IntegrumStateProcessor.class.getName());

    IIntegrumDataSource dataSource;

    public IntegrumStateProcessor(IIntegrumDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Nothing is sent for a null or empty collection. The type of an arbitrary element is used for
     * the whole batch, so all elements must share one type. Data-source errors are logged and
     * rethrown.
     */
    private void sendAllToAppServer(Collection<StateObject> states) throws DataSourceException, CriticalDataSourceException {
        try {
            if (states == null || states.isEmpty()) {
                return;
            }
            String type = states.stream().findFirst().get().getType();
            dataSource.updateStates(type, states);
        } catch (DataSourceException | CriticalDataSourceException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            throw ex;
        }
    }

    /**
     * Single updates go through the same batch path as a one-element set.
     */
    private void sendToAppServer(StateObject e) throws DataSourceException, CriticalDataSourceException {
        Collection<StateObject> states = new HashSet<>();
        states.add(e);
        sendAllToAppServer(states);
    }

    /**
     * A null DTO means the zone is disabled or has no data yet, so nothing is sent.
     */
    public void updateIntegraZoneState(int integraId, ZoneModel zm) throws UnsupportedTypeDTOException, CriticalDataSourceException, DataSourceException {

        StateObject zs = createZoneStateDTOAtom(zm, integraId);

        if (null != zs) {
            sendToAppServer(zs);
        }
    }

    /**
     * Returns null for a disabled zone or when the state is not yet available; otherwise the DTO
     * is always marked active.
     */
    private StateObject createZoneStateDTOAtom(ZoneModel zm, int integraId) throws UnsupportedTypeDTOException, DataSourceException, CriticalDataSourceException {
        if (zm.isEnabled()) {

            Integer state = null;
            try {
                state = zm.getState();
            } catch (ControlPanel.NoDataException e) {
                return null;
            }

            IntegraZoneStateDTO zs = new IntegraZoneStateDTO();
            zs.setIdx(zm.getNumber());
            zs.setIdIntegra(integraId);
            zs.setActive((short) 1);
            zs.setState(state);
            LOGGER.log(Level.FINEST, "New zone state: {0}/{1}: {2}", new Object[]{integraId, zs.getIdx(), state});
            return zs;

        }
        return null;
    }

    /**
     * Unlike the zone batch, this method wraps every failure, including those from the send, with
     * the last integra id and output number it handled.
     */
    void updateIntegraOutputsState(int integraId, int allOutputsCount, ControlPanel.Outputs outputs) throws DataSourceException, CriticalDataSourceException {
        Collection<StateObject> states = new HashSet<>();
        int debugStateId = 0, debugStateOmNumber = 0;
        try {
            for (OutputModel om : outputs.values()) {
                if (!om.isEnabled() || om.getNumber() > allOutputsCount) {
                    continue;
                }
                Integer state = null;
                try {
                    if (om.isOn()) {
                        state = 1;
                    } else {
                        state = 0;
                    }
                } catch (ControlPanel.NoDataException e) {
                }
                // Records the item being converted so the wrapped error can name it; both values
                // stay 0 if the failure happens before the first accepted output.
                debugStateId = integraId;
                debugStateOmNumber = om.getNumber();
                IntegraOutputStateDTO ps = new IntegraOutputStateDTO();
                ps.setIdIntegra(integraId);
                ps.setIdx(om.getNumber());
                ps.setActive((short) 1);
                ps.setState(state);
                LOGGER.log(Level.FINEST, "*New output state: {0}/{1}: {2}", new Object[]{integraId, ps.getIdx(), state});
                states.add(ps);
            }
            sendAllToAppServer(states);
        } catch (Throwable ex) {
            // Any failure, including runtime errors and data-source errors from the send itself,
            // surfaces as CriticalDataSourceException.
            throw new CriticalDataSourceException(new Exception(String.format("Integra: %s om: %s", debugStateId, debugStateOmNumber), ex));
        }

    }

    /**
     * No enabled or count check here; the output is sent even when its state is unknown (null).
     */
    public void updateIntegraOutputState(int integraId, OutputModel om) throws DataSourceException, CriticalDataSourceException {

        Integer state = null;
        try {
            if (om.isOn()) {
                state = 1;
            } else {
                state = 0;
            }
        } catch (ControlPanel.NoDataException e) {
        }

        IntegraOutputStateDTO ps = new IntegraOutputStateDTO();
        ps.setIdIntegra(integraId);
        ps.setIdx(om.getNumber());
        LOGGER.log(Level.FINEST, "New output state: {0}/{1}: {2}", new Object[]{integraId, ps.getIdx(), state});
        ps.setActive((short) 1);
        ps.setState(state);
        sendToAppServer(ps);
    }

    /**
     * Partition counterpart of updateIntegraOutputsState: it uses the same filtering, sends a null
     * state when there is no data, and wraps any Throwable with the last partition number.
     */
    public void updateIntegraPartitionsState(int integraId, int allPartitionsCount, ControlPanel.Partitions partitions) throws DataSourceException, CriticalDataSourceException {
        Collection<StateObject> states = new HashSet<>();
        int debugStateId = 0, debugStatePmNumber = 0;
        try {

            for (PartitionModel pm : partitions.values()) {
                if (!pm.isEnabled() || pm.getNumber() > allPartitionsCount) {
                    continue;
                }
                Integer state = null;
                try {
                    state = pm.getState();
                } catch (ControlPanel.NoDataException e) {
                }
                // Identifies the partition being processed in the wrapped exception message.
                debugStateId = integraId;
                debugStatePmNumber = pm.getNumber();
                IntegraPartitionStateDTO ps = new IntegraPartitionStateDTO();
                ps.setIdIntegra(integraId);
                ps.setIdx(pm.getNumber());
                ps.setActive((short) 1);
                ps.setState(state);
                LOGGER.log(Level.FINEST, "*New partition state: {0}/{1}: {2}", new Object[]{integraId, ps.getIdx(), state});
                states.add(ps);
            }
            sendAllToAppServer(states);
        } catch (Throwable ex) {
            throw new CriticalDataSourceException(new Exception(String.format("Integra: %s pm: %s", debugStateId, debugStatePmNumber), ex));
        }
    }

    /**
     * Also skips zones whose partition is disabled. Zones without data are dropped, and
     * data-source exceptions pass through unwrapped.
     */
    public void updateIntegraZonesState(int integraId, int zonesCount, ControlPanel.Zones zones, ControlPanel.Partitions partitions) throws DataSourceException, CriticalDataSourceException {

        Collection<StateObject> states = new HashSet<>();
        for (ZoneModel zm : zones.values()) {
            if (!zm.isEnabled() || zm.getNumber() > zonesCount
                    || !(partitions.getByNumber(zm.getPartition())).isEnabled()) {
                continue;
            }

            StateObject zs = createZoneStateDTOAtom(zm, integraId);

            if (null != zs) {
                states.add(zs);
            }
        }

        // If every zone was filtered out, the empty set causes no call to the data source.
        sendAllToAppServer(states);
    }

    /**
     * Sends the partition whatever its enabled flag, with a null state when the panel has no data.
     */
    public void updateIntegraPartitionState(int integraId, PartitionModel pm) throws DataSourceException, CriticalDataSourceException {
        Integer state = null;
        try {
            state = pm.getState();
        } catch (ControlPanel.NoDataException e) {
        }
        IntegraPartitionStateDTO ps = new IntegraPartitionStateDTO();
        ps.setIdIntegra(integraId);
        ps.setIdx(pm.getNumber());
        ps.setActive((short) 1);
        ps.setState(state);
        LOGGER.log(Level.FINEST, "New partition state: {0}/{1}: {2}", new Object[]{integraId, ps.getIdx(), state});
        sendToAppServer(ps);
    }

}
