// Stand-in for the app server's client API: the partition bean.
package pl.bralelix.integrum.ejbclient.remote;

import java.util.Collection;
import java.util.List;

import pl.bralelix.essential.core.exception.CriticalRemoteEJBException;
import pl.bralelix.essential.core.exception.RemoteEJBException;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraPartitionDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.SessionDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.TransactionAtomDTO;

public interface IntegraPartitionRemote {

    List<IntegraPartitionDTO> getPartitionByIntegraId(int idIntegra) throws RemoteEJBException, CriticalRemoteEJBException;

    List<IntegraPartitionDTO> getAllPartitionByIntegraId(int idIntegra) throws RemoteEJBException, CriticalRemoteEJBException;

    /** The partition row with this row id, or null. */
    IntegraPartitionDTO getPartitionById(int id) throws RemoteEJBException, CriticalRemoteEJBException;

    void executeTransaction(Collection<TransactionAtomDTO> atoms, SessionDTO session)
            throws RemoteEJBException, CriticalRemoteEJBException;
}
