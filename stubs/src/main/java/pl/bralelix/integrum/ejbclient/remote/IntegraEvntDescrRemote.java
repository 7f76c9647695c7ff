// Stand-in for the app server's client API: the event text bean.
package pl.bralelix.integrum.ejbclient.remote;

import java.util.List;

import pl.bralelix.essential.core.exception.CriticalRemoteEJBException;
import pl.bralelix.essential.core.exception.RemoteEJBException;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraEvntDescrDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.exceptions.NoResultRemoteEJBException;

public interface IntegraEvntDescrRemote {

    List<IntegraEvntDescrDTO> getIntegraEvntDescrList();

    IntegraEvntDescrDTO getIntegraEvntDescrByLangLongDescCode(String lang, boolean longDesc, int code)
            throws NoResultRemoteEJBException, RemoteEJBException, CriticalRemoteEJBException;

    void create(IntegraEvntDescrDTO descr) throws RemoteEJBException, CriticalRemoteEJBException;
}
