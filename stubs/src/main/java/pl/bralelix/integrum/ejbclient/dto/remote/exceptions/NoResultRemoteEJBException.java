// Stand-in for the app server's client API: a query found no row.
package pl.bralelix.integrum.ejbclient.dto.remote.exceptions;

import pl.bralelix.essential.core.exception.RemoteEJBException;

public class NoResultRemoteEJBException extends RemoteEJBException {

    private static final long serialVersionUID = 1L;

    public NoResultRemoteEJBException(String message) {
        super(message);
    }
}
