// Stand-in for the app server's client API: a failure reported by a remote bean (checked).
package pl.bralelix.essential.core.exception;

public class RemoteEJBException extends Exception {

    private static final long serialVersionUID = 1L;

    public RemoteEJBException(String message) {
        super(message);
    }

    public RemoteEJBException(String message, Throwable cause) {
        super(message, cause);
    }
}
