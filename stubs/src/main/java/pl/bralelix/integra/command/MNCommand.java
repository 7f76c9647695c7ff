// Stand-in for the maker's panel library: one user command ready to go to the panel (EthmExchange CMD).
package pl.bralelix.integra.command;

import java.util.Map;
import java.util.Set;

import pl.bralelix.integra.EthmExchange;

public class MNCommand {

    private final String kind;
    private final Map<String, Object> params;
    private final String userCode;
    private final Set<Class<? extends AbstractCommand>> replyClasses;

    MNCommand(String kind, Map<String, Object> params, String userCode, Set<Class<? extends AbstractCommand>> replyClasses) {
        this.kind = kind;
        this.params = params;
        this.userCode = userCode;
        this.replyClasses = replyClasses;
    }

    /** Whether the panel can check the command without doing it: never over this wire. */
    public boolean isVerifiable() {
        return false;
    }

    /** The classes the reply may have. */
    public Set<Class<? extends AbstractCommand>> getReplyClasses() {
        return replyClasses;
    }

    public EthmExchange.Request toRequest() {
        return new EthmExchange.Request("CMD", kind, params, userCode);
    }

    /** Turns the panel's reply into the reply class the command expects. */
    public AbstractCommand createReply(EthmExchange.Reply reply) {
        switch (kind) {
            case "cardSet":
            case "cardClear":
                return new CAUsersProxDev.GetResult(reply.status);
            case "cardRead":
                if (reply.status == 0 && reply.value != null) {
                    return new CAUsersProxDev.GetBuffer(reply.value.toString());
                }
                return new CAUsersProxDev.GetResult(reply.status);
            default:
                return new CAFuncResult(reply.status);
        }
    }
}
