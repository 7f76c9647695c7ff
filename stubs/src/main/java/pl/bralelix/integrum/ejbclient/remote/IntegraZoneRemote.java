// Stand-in for the app server's client API: the zone bean.
package pl.bralelix.integrum.ejbclient.remote;

import java.util.Collection;
import java.util.List;

import pl.bralelix.essential.core.exception.CriticalRemoteEJBException;
import pl.bralelix.essential.core.exception.RemoteEJBException;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraZoneDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.SessionDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.TransactionAtomDTO;

public interface IntegraZoneRemote {

    List<IntegraZoneDTO> getIntegraZoneByIdIntegra(int idIntegra) throws RemoteEJBException, CriticalRemoteEJBException;

    List<IntegraZoneDTO> getAllIntegraZoneByIdIntegra(int idIntegra) throws RemoteEJBException, CriticalRemoteEJBException;

    void executeTransaction(Collection<TransactionAtomDTO> atoms, SessionDTO session)
            throws RemoteEJBException, CriticalRemoteEJBException;
}
