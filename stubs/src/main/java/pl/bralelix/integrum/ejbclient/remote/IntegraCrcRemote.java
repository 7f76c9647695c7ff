// Stand-in for the app server's client API: the section CRC bean.
package pl.bralelix.integrum.ejbclient.remote;

import java.util.List;

import pl.bralelix.essential.core.exception.CriticalRemoteEJBException;
import pl.bralelix.essential.core.exception.RemoteEJBException;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraCrcDTO;

public interface IntegraCrcRemote {

    List<IntegraCrcDTO> getIntegraCrcByIdIntegra(int idIntegra) throws RemoteEJBException, CriticalRemoteEJBException;
}
