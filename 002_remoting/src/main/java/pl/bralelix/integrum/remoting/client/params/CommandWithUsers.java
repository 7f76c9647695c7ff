package pl.bralelix.integrum.remoting.client.params;

import java.util.Set;

import pl.bralelix.integrum.remoting.client.User;

/**
 * The ManageUsers command: each user carries its own operation.
 */
public class CommandWithUsers extends Command {

    private final Set<User> users;

    public CommandWithUsers(ExecutingUser user, Set<User> users) {
        super(CommandType.ManageUsers, user);
        this.users = users;
    }

    public Set<User> getUsers() {
        return users;
    }
}
