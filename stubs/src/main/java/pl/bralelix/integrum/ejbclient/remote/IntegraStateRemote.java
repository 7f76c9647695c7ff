// Stand-in for the app server's client API: the panel state bean.
package pl.bralelix.integrum.ejbclient.remote;

import java.util.Collection;
import java.util.List;

import pl.bralelix.essential.core.exception.CriticalRemoteEJBException;
import pl.bralelix.essential.core.exception.RemoteEJBException;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraStateDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.SessionDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.StateObject;
import pl.bralelix.integrum.ejbclient.dto.remote.exceptions.NoResultRemoteEJBException;

public interface IntegraStateRemote {

    /** Marks every panel offline. */
    void allOffline() throws RemoteEJBException, CriticalRemoteEJBException;

    /** The states of the panels set to reconnect. */
    List<IntegraStateDTO> getIntegraStateAutoReconnect(int idServer) throws RemoteEJBException, CriticalRemoteEJBException;

    IntegraStateDTO getIntegraStateByIdIntegra(int idIntegra)
            throws NoResultRemoteEJBException, RemoteEJBException, CriticalRemoteEJBException;

    void updateOrCreate(IntegraStateDTO state, boolean notify) throws RemoteEJBException, CriticalRemoteEJBException;

    /** Zone, partition or output states, by panel id and index. */
    void updateStates(String type, Collection<StateObject> states, SessionDTO session)
            throws RemoteEJBException, CriticalRemoteEJBException;
}
