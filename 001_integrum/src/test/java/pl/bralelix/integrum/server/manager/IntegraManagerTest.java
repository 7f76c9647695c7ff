package pl.bralelix.integrum.server.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import pl.bralelix.integrum.ban.BanKeeper;
import pl.bralelix.integrum.datasource.FakeDataSource;
import pl.bralelix.integrum.datasource.IntegraData;
import pl.bralelix.integrum.remoting.CommandResult;
import pl.bralelix.integrum.remoting.CommandResultInfo;
import pl.bralelix.integrum.remoting.IntegraTasks;
import pl.bralelix.integrum.remoting.client.IntegrumTasksBuilder;
import pl.bralelix.integrum.remoting.client.params.CommandType;
import pl.bralelix.integrum.remoting.client.params.ExecutingUser;
import pl.bralelix.integrum.server.IntegraConnectionParams;

/** S9: IntegraCommander.executeTask refusals and server commands, without the manager thread. */
class IntegraManagerTest {

    private final IntegraManager manager = new IntegraManager(FakeDataSource.answering(Map.of()), new BanKeeper());

    @Test
    void commandsForPanelsNotManagedOrNotConnectedAreRefused() throws RemoteException {
        assertResult(CommandResult.APPERROR, "Centrala nie jest zarządzana przez ten serwer",
                execute(CommandType.Arm, 5, 1));

        IntegraData panel = new IntegraData();
        panel.setId(6);
        panel.setName("Test panel");
        manager.add(new IntegraConnectionParams(null,
                new IntegraConnectionParams.IntegraParams(6, "127.0.0.1", 7094, "key", null, null), panel));
        assertResult(CommandResult.APPERROR, "Centrala nie jest połączona", execute(CommandType.Arm, 6, 1));
    }

    @Test
    void serverCommandsOnPanelZero() throws RemoteException {
        assertEquals(CommandResult.APPUNKNOWN, single(execute(CommandType.RestartConnection, 0, 99)).getResult());
        assertEquals(CommandResult.HAS_RESULT, single(execute(CommandType.RestartConnection, 0, -2)).getResult());
    }

    private Set<CommandResultInfo> execute(CommandType command, int integraId, int idx) throws RemoteException {
        return manager.executeTask(new IntegraTasks<>(new IntegrumTasksBuilder()
                .addTaskIdx(command, new ExecutingUser(1, "admin", "1234"), integraId, Set.of(idx)).build()));
    }

    private static void assertResult(CommandResult result, String info, Set<CommandResultInfo> answer) {
        CommandResultInfo only = single(answer);
        assertEquals(result, only.getResult());
        assertEquals(info, only.getInfo());
    }

    private static CommandResultInfo single(Set<CommandResultInfo> answer) {
        assertEquals(1, answer.size());
        return answer.iterator().next();
    }
}
