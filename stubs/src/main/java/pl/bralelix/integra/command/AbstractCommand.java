// Stand-in for the maker's panel library: base of the panel's replies.
package pl.bralelix.integra.command;

public abstract class AbstractCommand {
}
