// Stand-in for the app server's client API: a remote bean failure that leaves the server unusable
// (checked, not a RemoteEJBException).
package pl.bralelix.essential.core.exception;

public class CriticalRemoteEJBException extends Exception {

    private static final long serialVersionUID = 1L;

    public CriticalRemoteEJBException(String message) {
        super(message);
    }

    public CriticalRemoteEJBException(String message, Throwable cause) {
        super(message, cause);
    }
}
