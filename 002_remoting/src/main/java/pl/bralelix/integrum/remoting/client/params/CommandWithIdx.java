package pl.bralelix.integrum.remoting.client.params;

import java.util.Set;

/**
 * A command on a set of indices: partitions, zones, outputs, expanders, a user or a reader, or the
 * operation code of ManageIntegra and of a server command.
 */
public class CommandWithIdx<T> extends Command {

    private final Set<T> idx;

    public CommandWithIdx(CommandType command, ExecutingUser user, Set<T> idx) {
        super(command, user);
        this.idx = idx;
    }

    public Set<T> getIdx() {
        return idx;
    }
}
