// Stand-in for the maker's panel library: a user's own data as a reply (the wire gives none of these).
package pl.bralelix.integra.command;

public class CAUsersGetSelf extends AbstractCommand {
}
