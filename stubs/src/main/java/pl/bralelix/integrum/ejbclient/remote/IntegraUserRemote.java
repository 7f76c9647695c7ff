// Stand-in for the app server's client API: the panel user bean.
package pl.bralelix.integrum.ejbclient.remote;

import java.util.Collection;
import java.util.List;

import pl.bralelix.essential.core.exception.CriticalRemoteEJBException;
import pl.bralelix.essential.core.exception.RemoteEJBException;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraUserDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.SessionDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.TransactionAtomDTO;

public interface IntegraUserRemote {

    List<IntegraUserDTO> getIntegraUserList(int idIntegra) throws RemoteEJBException, CriticalRemoteEJBException;

    List<IntegraUserDTO> getAllIntegraUserList(int idIntegra) throws RemoteEJBException, CriticalRemoteEJBException;

    void executeTransaction(Collection<TransactionAtomDTO> atoms, SessionDTO session)
            throws RemoteEJBException, CriticalRemoteEJBException;
}
