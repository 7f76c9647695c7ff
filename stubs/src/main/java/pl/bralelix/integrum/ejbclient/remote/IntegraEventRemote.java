// Stand-in for the app server's client API: the event bean.
package pl.bralelix.integrum.ejbclient.remote;

import java.util.Collection;

import pl.bralelix.essential.core.exception.CriticalRemoteEJBException;
import pl.bralelix.essential.core.exception.RemoteEJBException;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraEventDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.SessionDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.TransactionAtomDTO;

public interface IntegraEventRemote {

    /** The newest panel event (one with an address) of the panel, or null. */
    IntegraEventDTO findNewestByIdIntegra(int idIntegra) throws RemoteEJBException, CriticalRemoteEJBException;

    /** The newest event of any kind of the panel, or null. */
    IntegraEventDTO getLastByIdIntegra(int idIntegra) throws RemoteEJBException, CriticalRemoteEJBException;

    void executeTransaction(Collection<TransactionAtomDTO> atoms, SessionDTO session)
            throws RemoteEJBException, CriticalRemoteEJBException;
}
