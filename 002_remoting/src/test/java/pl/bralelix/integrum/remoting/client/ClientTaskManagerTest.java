/*
 * Tests ClientTaskManager's static command calls over RMI. A null executing user fails with no
 * result, and a call with no server listening gives UNSUCCESSFUL. Two tests create a local
 * registry on the configured rmi.port and bind a scripted Commander as IntegraCommander. One
 * checks how each result code maps to SUCCESSFUL or UNSUCCESSFUL with its result and info text.
 * The other checks that overlapping calls leave the JVM's security Policy as it was. The last test
 * checks that manageUsers refuses a user without an operation. Registries and exported objects are
 * unexported in finally blocks, which frees the port for the next test.
 */
package pl.bralelix.integrum.remoting.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.Policy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import pl.bralelix.integrum.remoting.CommandResult;
import pl.bralelix.integrum.remoting.CommandResultInfo;
import pl.bralelix.integrum.remoting.Commander;
import pl.bralelix.integrum.remoting.IntegraTask;
import pl.bralelix.integrum.remoting.Task;
import pl.bralelix.integrum.remoting.client.TaskReturnInfo.TaskReturnStatus;
import pl.bralelix.integrum.remoting.client.params.Command;
import pl.bralelix.integrum.remoting.client.params.CommandWithUsers;
import pl.bralelix.integrum.remoting.client.params.ExecutingUser;

class ClientTaskManagerTest {

    private static final ExecutingUser USER = new ExecutingUser(1, "Jan Kowalski", "1111");

    /** Answers every call with the next of the given result sets, and keeps what it was sent. */
    static class AnsweringCommander implements Commander {

        /**
         * Answers are consumed in call order. A call made after the list is used up makes
         * remove(0) throw IndexOutOfBoundsException.
         */
        final List<Set<CommandResultInfo>> answers;
        /**
         * Keeps what each call sent, in call order, so tests can count calls and the indices each
         * carried.
         */
        final List<Set<?>> received = new ArrayList<>();

        AnsweringCommander(List<Set<CommandResultInfo>> answers) {
            // Copies the list because the fixed-size lists from Arrays.asList do not support
            // remove.
            this.answers = new ArrayList<>(answers);
        }

        @Override
        public <T extends IntegraTask<? extends Command>> Set<CommandResultInfo> executeTask(Task<T> task) {
            // GetInfo yields a set, so for example arm on {1, 2} records a set of size 2.
            received.add(task.GetInfo());
            return answers.remove(0);
        }
    }

    private static int rmiPort() {
        // The registry is created on this port, and the client's lookups must reach that same port
        // for these tests to pass.
        return Integer.parseInt(PropertiesUtil.getProperties("integrum.properties").getProperty("rmi.port"));
    }

    @Test
    void nullUserFailsBeforeAnyCall() throws Exception {
        TaskReturnInfo ret = ClientTaskManager.arm(null, new HashSet<>(Arrays.asList(1)));
        assertEquals(TaskReturnStatus.UNSUCCESSFUL, ret.getStatus());
        assertEquals("Error while task is operation not permitted", ret.getInfo());
        assertNull(ret.getResult());
    }

    @Test
    void unreachableServerIsUnsuccessful() throws Exception {
        // No registry is created in this test, so the call has nothing to reach. The info starts
        // with the fixed prefix.
        TaskReturnInfo ret = ClientTaskManager.disarmPartition(USER, 1, new HashSet<>(Arrays.asList(1)));
        assertEquals(TaskReturnStatus.UNSUCCESSFUL, ret.getStatus());
        assertTrue(ret.getInfo().startsWith("Error while task is processed: "), ret.getInfo());
    }

    @Test
    void resultCodesMapToSuccessOrFailure() throws Exception {
        // Five answers, one for each call below in order: app OK, panel OK, a result carrying a
        // card number, NO_ACCESS, and an empty set that stands for no result.
        AnsweringCommander commander = new AnsweringCommander(Arrays.asList(
                CommandResultInfo.createAppOk(),
                CommandResultInfo.createFromSingleResult(CommandResult.OK, null),
                CommandResultInfo.createFromSingleResult(CommandResult.HAS_RESULT, "0123456789"),
                CommandResultInfo.createFromSingleResult(CommandResult.NO_ACCESS, null),
                new HashSet<>()));
        // createRegistry fails if the port is still taken, for example by a registry an earlier
        // test did not unexport.
        Registry registry = LocateRegistry.createRegistry(rmiPort());
        try {
            // Port 0 lets the commander export on any free port; only the registry uses rmi.port.
            registry.rebind("IntegraCommander", UnicastRemoteObject.exportObject(commander, 0));
            TaskReturnInfo ok = ClientTaskManager.arm(USER, new HashSet<>(Arrays.asList(1, 2)));
            TaskReturnInfo panelOk = ClientTaskManager.bypassZone(USER, 1, new HashSet<>(Arrays.asList(3)));
            // For the HAS_RESULT answer, the carried value, here a card number, comes back through
            // getInfo rather than getResult.
            TaskReturnInfo card = ClientTaskManager.cardRead(USER, 1, 129);
            TaskReturnInfo refused = ClientTaskManager.switchOutput(USER, 1, new HashSet<>(Arrays.asList(2)));
            TaskReturnInfo none = ClientTaskManager.clearTrouble(USER, new HashSet<>(Arrays.asList(1)));

            assertEquals(TaskReturnStatus.SUCCESSFUL, ok.getStatus());
            // getResult holds the result code's name as text, such as "APPOK" here and "NO_ACCESS"
            // for the refused call.
            assertEquals("APPOK", ok.getResult());
            assertEquals(2, commander.received.get(0).size());
            assertEquals(TaskReturnStatus.SUCCESSFUL, panelOk.getStatus());
            assertEquals(TaskReturnStatus.SUCCESSFUL, card.getStatus());
            assertEquals("0123456789", card.getInfo());
            assertEquals(TaskReturnStatus.UNSUCCESSFUL, refused.getStatus());
            assertEquals("NO_ACCESS", refused.getResult());
            assertEquals(TaskReturnStatus.UNSUCCESSFUL, none.getStatus());
            assertEquals("No result returned", none.getInfo());
            // Five calls reached the commander, so each scripted answer was used exactly once.
            assertEquals(5, commander.received.size());
        } finally {
            // Forced unexport ends the exports even with calls in flight.
            UnicastRemoteObject.unexportObject(commander, true);
            UnicastRemoteObject.unexportObject(registry, true);
        }
    }

    @Test
    void overlappingCallsLeaveTheCallersPolicy() throws Exception {
        // Taken before any call so it can be compared, by identity, after both calls return.
        Policy callers = Policy.getPolicy();
        AnsweringCommander slow = new AnsweringCommander(Arrays.asList(CommandResultInfo.createAppOk(), CommandResultInfo.createAppOk())) {
            @Override
            public <T extends IntegraTask<? extends Command>> Set<CommandResultInfo> executeTask(Task<T> task) {
                try {
                    // The 600 ms delay, with the second call submitted 200 ms after the first,
                    // makes the two remote calls overlap by about 400 ms.
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.executeTask(task);
            }
        };
        Registry registry = LocateRegistry.createRegistry(rmiPort());
        try {
            registry.rebind("IntegraCommander", UnicastRemoteObject.exportObject(slow, 0));
            ExecutorService threads = Executors.newFixedThreadPool(2);
            Future<TaskReturnInfo> first = threads.submit(() -> ClientTaskManager.arm(USER, new HashSet<>(Arrays.asList(1))));
            Thread.sleep(200);
            Future<TaskReturnInfo> second = threads.submit(() -> ClientTaskManager.disarm(USER, new HashSet<>(Arrays.asList(1))));
            first.get();
            second.get();
            threads.shutdown();

            assertEquals(2, slow.received.size());
            // The very same Policy object must be in place once both overlapping calls are done.
            assertSame(callers, Policy.getPolicy());
        } finally {
            UnicastRemoteObject.unexportObject(slow, true);
            UnicastRemoteObject.unexportObject(registry, true);
        }
    }

    @Test
    void manageUsersRefusesUserWithoutOperation() {
        // Only the operation, the last argument, is null. The rest describes a plausible user:
        // four permission bytes with the lowest set, and partition 1.
        User user = new User((short) 5, "Anna", "5555", Arrays.asList((byte) 1, (byte) 0, (byte) 0, (byte) 0),
                Arrays.asList(1), 1, 0, 0, 0, 0, null);
        Set<IntegraTask<CommandWithUsers>> tasks = new HashSet<>(Arrays.asList(
                new IntegraTask<>(1, new CommandWithUsers(USER, new HashSet<>(Arrays.asList(user))))));
        // No registry runs here. The exception must come out of the call, not an UNSUCCESSFUL
        // result.
        assertThrows(UnsupportedOperationException.class, () -> ClientTaskManager.manageUsers(tasks));
    }
}
