// Stand-in for the maker's panel library: a command the panel (or the wire) cannot carry.
package pl.bralelix.integra.command;

public class UnsupportedCommandException extends Exception {

    public UnsupportedCommandException(String message) {
        super(message);
    }
}
