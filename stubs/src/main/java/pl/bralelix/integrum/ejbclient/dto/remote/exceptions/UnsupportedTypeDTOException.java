// Stand-in for the app server's client API: a transaction atom carries a DTO the server can't store.
// Unchecked: the server declares it where it can't be caught or declared further up.
package pl.bralelix.integrum.ejbclient.dto.remote.exceptions;

public class UnsupportedTypeDTOException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnsupportedTypeDTOException(String message) {
        super(message);
    }
}
