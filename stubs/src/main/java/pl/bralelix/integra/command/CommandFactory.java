// Stand-in for the maker's panel library: turns a CommandModel command and the user's code into an MNCommand.
package pl.bralelix.integra.command;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import pl.bralelix.integra.model.CommandModel;
import pl.bralelix.integra.model.ControlPanel;

/** Kinds and params as in EthmExchange's CMD. */
public class CommandFactory {

    private static final Set<Class<? extends AbstractCommand>> FUNC_RESULT = Set.of(CAFuncResult.class);
    private static final Set<Class<? extends AbstractCommand>> CARD_RESULT = Set.of(CAUsersProxDev.GetResult.class);
    private static final Set<Class<? extends AbstractCommand>> CARD_BUFFER
            = Set.of(CAUsersProxDev.GetBuffer.class, CAUsersProxDev.GetResult.class);

    /**
     * Texts go over the wire as Java strings, so the character converter and the panel are not
     * needed to build a command.
     */
    public CommandFactory(Charset characterConverter, ControlPanel controlPanel) {
    }

    /** @param verify whether the panel is only to check the command (never possible here) */
    public MNCommand createMNCommand(CommandModel.External command, String userCode, boolean verify)
            throws UnsupportedCommandException {
        Map<String, Object> p = new HashMap<>();
        if (command instanceof CommandModel.Partitions.Arm) {
            p.put("list", new HashMap<>(((CommandModel.Partitions.Arm) command).getList()));
            return new MNCommand("partitions", p, userCode, FUNC_RESULT);
        }
        if (command instanceof CommandModel.Zone.ZonesCommand) {
            p.put("zones", new HashSet<>(((CommandModel.Zone.ZonesCommand) command).getZones()));
            String kind = command instanceof CommandModel.Zone.Bypass ? "bypass"
                    : command instanceof CommandModel.Zone.Unbypass ? "unbypass" : "isolate";
            return new MNCommand(kind, p, userCode, FUNC_RESULT);
        }
        if (command instanceof CommandModel.Outputs.Switch) {
            p.put("outputs", new HashSet<>(((CommandModel.Outputs.Switch) command).getOutputs()));
            return new MNCommand("switch", p, userCode, FUNC_RESULT);
        }
        if (command instanceof CommandModel.OpenLock) {
            CommandModel.OpenLock c = (CommandModel.OpenLock) command;
            p.put("outputs", new HashSet<>(c.getIndexes()));
            p.put("expanders", new HashSet<>(c.getExpanders()));
            return new MNCommand("openLock", p, userCode, FUNC_RESULT);
        }
        if (command instanceof CommandModel.MemoryTroubleReset) {
            return new MNCommand("troubleReset", p, userCode, FUNC_RESULT);
        }
        if (command instanceof CommandModel.User) {
            CommandModel.User u = (CommandModel.User) command;
            p.put("idx", u.getIdx());
            p.put("name", u.getName());
            p.put("code", u.getUserPassword());
            p.put("permissions", UsersPermissions.getPermissionsLong(u.getPermissionsSet()));
            p.put("partitions", new ArrayList<>(u.getListPartitions()));
            p.put("object", u.getObject());
            p.put("type", u.getType());
            p.put("time", u.getTime());
            p.put("timeCnt", u.getTime_cnt());
            return new MNCommand(command instanceof CommandModel.User.Create ? "userCreate" : "userChange",
                    p, userCode, FUNC_RESULT);
        }
        if (command instanceof CommandModel.User.Delete) {
            p.put("idx", ((CommandModel.User.Delete) command).getIdx());
            return new MNCommand("userDelete", p, userCode, FUNC_RESULT);
        }
        if (command instanceof CommandModel.CardDallasRead.CardDallasSet) {
            CommandModel.CardDallasRead.CardDallasSet c = (CommandModel.CardDallasRead.CardDallasSet) command;
            p.put("idx", c.getIdx());
            p.put("card", c.getNumber());
            return new MNCommand("cardSet", p, userCode, CARD_RESULT);
        }
        if (command instanceof CommandModel.CardDallasRead.ReadNewCard) {
            p.put("reader", ((CommandModel.CardDallasRead) command).getExpanderOrUserIdx());
            return new MNCommand("cardRead", p, userCode, CARD_BUFFER);
        }
        if (command instanceof CommandModel.CardDallasRead.ClearBuffer) {
            p.put("reader", ((CommandModel.CardDallasRead) command).getExpanderOrUserIdx());
            return new MNCommand("cardClear", p, userCode, CARD_RESULT);
        }
        throw new UnsupportedCommandException("Not carried by the panel wire: " + command.getClass().getSimpleName());
    }
}
