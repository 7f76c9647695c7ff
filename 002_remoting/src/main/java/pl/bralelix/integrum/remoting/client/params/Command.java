/*
 * Serializable pair of a command type and the user issuing it, both fixed at construction; neither
 * argument is checked for null.
 */
package pl.bralelix.integrum.remoting.client.params;

import java.io.Serializable;

public class Command implements Serializable {

    private final CommandType command;
    private final ExecutingUser user;

    public Command(CommandType command, ExecutingUser user) {
        this.command = command;
        this.user = user;
    }

    public ExecutingUser getUser() {
        return user;
    }

    public CommandType getCommand() {
        return command;
    }
}
