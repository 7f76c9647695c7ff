// Stand-in for the app server's client API: the network module state bean.
package pl.bralelix.integrum.ejbclient.remote;

import pl.bralelix.essential.core.exception.CriticalRemoteEJBException;
import pl.bralelix.essential.core.exception.RemoteEJBException;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraEthmStateDTO;

public interface IntegraEthmStateRemote {

    void updateOrCreate(IntegraEthmStateDTO state) throws RemoteEJBException, CriticalRemoteEJBException;
}
