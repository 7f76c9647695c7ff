// Stand-in for the app server's client API: a transaction atom carries a DTO the server can't store.
package pl.bralelix.integrum.ejbclient.dto.remote.exceptions;

import pl.bralelix.essential.core.exception.RemoteEJBException;

public class UnsupportedTypeDTOException extends RemoteEJBException {

    private static final long serialVersionUID = 1L;

    public UnsupportedTypeDTOException(String message) {
        super(message);
    }
}
