// Stand-in for the maker's panel library: a task could not be done (queue closed, timeout, connection lost).
package pl.bralelix.integra.tasks;

public class UndoneException extends Exception {

    public UndoneException(String message) {
        super(message);
    }

    public UndoneException(String message, Throwable cause) {
        super(message, cause);
    }
}
