// Stand-in for the app server's client API: the panel bean (panels, outputs, expanders, troubles,
// licence check).
package pl.bralelix.integrum.ejbclient.remote;

import java.util.List;

import pl.bralelix.essential.core.exception.CriticalRemoteEJBException;
import pl.bralelix.essential.core.exception.RemoteEJBException;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraExpanderDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraOutputDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraRemoteDTO;

public interface IntegraRemote {

    /** The panel row, or null when there is none. */
    IntegraRemoteDTO getIntegraById(int id) throws RemoteEJBException, CriticalRemoteEJBException;

    /** The panel whose module has this device id (MAC, 16 upper-case hex chars), or null. */
    IntegraRemoteDTO findByDeviceId(String deviceId) throws RemoteEJBException, CriticalRemoteEJBException;

    List<IntegraOutputDTO> getOutputsByIntegraId(int idIntegra) throws RemoteEJBException, CriticalRemoteEJBException;

    List<IntegraExpanderDTO> getExpandersByIntegraId(int idIntegra) throws RemoteEJBException, CriticalRemoteEJBException;

    List<IntegraTroubleDTO> getTroubles(int idIntegra) throws RemoteEJBException, CriticalRemoteEJBException;

    boolean verifyLicense(byte[] license) throws RemoteEJBException, CriticalRemoteEJBException;

    /** Drops the server's caches. */
    void evictAll();
}
