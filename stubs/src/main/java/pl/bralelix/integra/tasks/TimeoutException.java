// Stand-in for the maker's panel library: the panel did not answer in time.
package pl.bralelix.integra.tasks;

public class TimeoutException extends Exception {

    public TimeoutException(String message) {
        super(message);
    }
}
