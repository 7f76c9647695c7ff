// Stand-in for the maker's panel library: the panel's answer could not be understood.
package pl.bralelix.integra.tasks;

public class ReplyException extends Exception {

    public ReplyException(String message, Throwable cause) {
        super(message, cause);
    }
}
