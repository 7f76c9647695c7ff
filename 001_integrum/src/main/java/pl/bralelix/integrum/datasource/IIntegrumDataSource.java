package pl.bralelix.integrum.datasource;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import pl.bralelix.integra.CacheManager;
import pl.bralelix.integra.model.ControlPanel;
import pl.bralelix.integra.model.Integra;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraCrcDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraEthmStateDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraEventDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraEvntDescrDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraExpanderDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraObjectDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraOutputDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraPartitionDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraStateDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraUserDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraZoneDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.StateObject;
import pl.bralelix.integrum.exceptions.CriticalDataSourceException;
import pl.bralelix.integrum.exceptions.DataSourceException;
import pl.bralelix.integrum.server.integra.IUserMap;

/**
 * Interface of the class that gives an access to iaoWebapp data source.
 */
public interface IIntegrumDataSource {

    /**
     * Sets all account objects ethm status to offline
     */
    void allOffline() throws DataSourceException, CriticalDataSourceException;

    /**
     * Declares no checked exceptions, so callers need no error handling for it.
     */
    void evictAll();

    /**
     * Returns descriptions in the form EventTextCache.initializeData takes; it declares no checked
     * exceptions.
     */
    List<IntegraEvntDescrDTO> initializeEventTextCache();

    /**
     * Gets an event text for the provided parameters.
     *
     * @param serviceCode the control panel service code
     * @param code the event text code
     * @param longText the long text flag
     * @return the IntegraEvntDescrDTO object that stores the searched data
     */
    IntegraEvntDescrDTO getEventText(String serviceCode, int code, boolean longText)
            throws DataSourceException;

    /**
     * Looks the panel up by its numeric id; findIntegraByDeviceId below takes a device id as a
     * String.
     */
    IntegraData getIntegra(int integraId, boolean forceReload);

    /**
     * The device id is a String here, while getPartitions and the other collection getters take it
     * as an int.
     */
    IntegraData findIntegraByDeviceId(String deviceId);

    /**
     * Gets list of control panels that should be started automatically.
     *
     * @return list of control panels ids to connect automatically
     */
    List<Integer> getIntegraStateAutoReconnect();

    /**
     * Reads by object id; readLastPanelEvent below reads by panel id.
     */
    IntegraEventDTO readLastEvent(int objectId, boolean useCache)
            throws DataSourceException, CriticalDataSourceException;

    IntegraEventDTO readLastPanelEvent(int integraId, boolean useCache)
            throws DataSourceException, CriticalDataSourceException;

    /**
     * Gets a list of all objects from the control panel.
     *
     * @param integraId the {@code Integra#id} of the control panel
     * @return list of objects
     */
    Collection<IntegraObjectDTO> getObjects(int integraId)
            throws DataSourceException, CriticalDataSourceException;

    /**
     * Gets a collection of partitions from a control panel
     *
     * @param deviceId the {@code Integra#deviceId} of the control panel
     * @return partitions collection
     */
    Collection<IntegraPartitionDTO> getPartitions(int deviceId)
            throws DataSourceException, CriticalDataSourceException;

    /**
     * Gets a collection of zones from a control panel
     *
     * @param deviceId the {@code Integra#deviceId} of the control panel
     * @return zones collection
     */
    Collection<IntegraZoneDTO> getZones(int deviceId)
            throws DataSourceException, CriticalDataSourceException;

    /**
     * Gets a collection of outputs from a control panel
     *
     * @param deviceId the {@code Integra#deviceId} of the control panel
     * @return outputs collection
     */
    Collection<IntegraOutputDTO> getOutputs(int deviceId)
            throws DataSourceException, CriticalDataSourceException;

    /**
     * Gets a collection of expanders from a control panel
     *
     * @param deviceId the {@code Integra#deviceId} of the control panel
     * @return expanders collection
     */
    Collection<IntegraExpanderDTO> getExpanders(int deviceId)
            throws DataSourceException, CriticalDataSourceException;

    /**
     * IntegraStateCache caches each non-null result under the panel id. When this returns null, it
     * substitutes a new IntegraStateDTO(id) and caches nothing.
     */
    IntegraStateDTO getIntegraStateByIdIntegra(int idIntegra)
            throws DataSourceException, CriticalDataSourceException;

    /**
     * Gets list of users of the control panel
     *
     * @return list of users
     */
    List<IntegraUserDTO> getIntegraUserList(int integraId)
            throws DataSourceException, CriticalDataSourceException;

    /**
     * Takes the same DTO type that EventTextCache converts into CAEventText.
     */
    void setEventText(IntegraEvntDescrDTO eventText)
            throws DataSourceException, CriticalDataSourceException;

    /**
     * Updates state of control panel's objects
     *
     * @param panelGuardId the {@code ControlPanel#guardId}
     * @param values
     * @throws DataSourceException
     * @throws CriticalDataSourceException
     */
    void updateStates(String panelGuardId, Collection<StateObject> values)
            throws DataSourceException, CriticalDataSourceException;

    /**
     * Writes control panel events to database
     *
     * @param events list of events
     * @return true on success; otherwise false
     * @throws DataSourceException
     * @throws CriticalDataSourceException
     */
    boolean writeEvents(Collection<IntegraEventDTO> events)
            throws DataSourceException, CriticalDataSourceException;

    /**
     * Updating the partitions that were received from control panel with the
     * data currently stored in DB.
     *
     * @param integraId the control panel ID
     * @param nosProjectId
     * @param deviceId
     * @param objects the control panel's objects read from panel
     * @param partitions the control panel's partitions read from panel
     * @throws DataSourceException
     * @throws CriticalDataSourceException
     */
    void writePartitions(int integraId, int nosProjectId, int deviceId,
            ControlPanel.Objects objects, ControlPanel.Partitions partitions)
            throws DataSourceException, CriticalDataSourceException;

    /**
     * Updates users collection in DB with the newly read from control panel.
     *
     * @param integraId the control panel ID
     * @param controlPanel
     * @param users
     * @param integraUsers
     * @throws IOException
     * @throws DataSourceException
     * @throws CriticalDataSourceException
     */
    void writeUsers(int integraId, Integra controlPanel, ControlPanel.Users users,
            IUserMap integraUsers)
            throws IOException, DataSourceException, CriticalDataSourceException;

    /**
     * Updates zones collection in DB with the newly read from control panel.
     *
     * @param integraId the control panel ID
     * @param objectId
     * @param zones
     * @throws IOException
     * @throws DataSourceException
     * @throws CriticalDataSourceException
     */
    void writeZones(int integraId, int objectId, ControlPanel.Zones zones)
            throws IOException, DataSourceException, CriticalDataSourceException;

    /**
     * Updates outputs collection in DB with the newly read from control panel.
     *
     * @param integraId the control panel ID
     * @param objectId
     * @param outputs
     * @throws IOException
     * @throws DataSourceException
     * @throws CriticalDataSourceException
     */
    void writeOutputs(int integraId, int objectId, ControlPanel.Outputs outputs)
            throws IOException, DataSourceException, CriticalDataSourceException;

    /**
     * Updates expanders collection in DB with the newly read from control
     * panel.
     *
     * @param integraId the control panel ID
     * @param bussesDevicesIds
     * @param expanders
     * @throws IOException
     * @throws DataSourceException
     * @throws CriticalDataSourceException
     */
    void writeExpanders(int integraId, int[][] bussesDevicesIds, ControlPanel.Expanders expanders)
            throws IOException, DataSourceException, CriticalDataSourceException;

    List<IntegraCrcDTO> getIntegraCrc(int integraId)
            throws DataSourceException, CriticalDataSourceException;

    /**
     * IntegraData has only the implicit no-argument constructor and is filled through setters.
     */
    IntegraData createIntegraData();

    void updateIntegraStateDisconnected(IntegraStateDTO state)
            throws DataSourceException, CriticalDataSourceException;

    void applyIntegraState(IntegraStateDTO integrumState, boolean updateDb)
            throws DataSourceException, CriticalDataSourceException;

    IntegraPartitionDTO getPartition(int key)
            throws DataSourceException, CriticalDataSourceException;

    void updateIntegraEthmStateInfo(int integraId, IntegraEthmStateDTO ethmState)
            throws CriticalDataSourceException, DataSourceException;

    /**
     * Searches the collection passed in rather than the data source, and declares no checked
     * exceptions.
     */
    IntegraObjectDTO findObject(Collection<IntegraObjectDTO> objects, int objectId);

    /**
     * Searches the collection passed in rather than the data source, and declares no checked
     * exceptions.
     */
    IntegraOutputDTO findOutput(Collection<IntegraOutputDTO> outputs, int outputId);

    /**
     * Searches the collection passed in rather than the data source, and declares no checked
     * exceptions.
     */
    IntegraExpanderDTO findExpander(Collection<IntegraExpanderDTO> expanders, int expanderId);

    /**
     * The caller supplies the CacheManager; getTroubles below reads troubles by panel id.
     */
    void writeTroubles(int integraId, ControlPanel.Troubles troubles, CacheManager caches)
            throws DataSourceException, CriticalDataSourceException;

    ControlPanel.Troubles getTroubles(int integraId)
            throws DataSourceException, CriticalDataSourceException;

    /**
     * Takes raw license bytes, the same type IntegraData holds in ethmLicense.
     */
    boolean verifyLicense(byte[] data)
            throws DataSourceException, CriticalDataSourceException;

}
