/*
 * Client-side facade that turns arm, disarm, alarm, bypass, output, lock, card and user operations
 * into IntegraTask sets and sends them over RMI to the remote commander. Each public operation
 * prints a progress line, and most reject a null ExecutingUser through checkUser before building
 * their tasks with IntegrumTasksBuilder and passing them to doIntegraTask. doIntegraTask installs
 * a temporary Policy, runs doTask inside doPrivileged and then restores the old policy. doTask
 * looks up the commander in the registry named in integrum.properties, calls executeTask and
 * reduces the returned set to one TaskReturnInfo. Failures during the remote call are logged and
 * returned as UNSUCCESSFUL rather than thrown.
 */
package pl.bralelix.integrum.remoting.client;

import static pl.bralelix.integrum.remoting.client.TaskReturnInfo.TaskReturnStatus.SUCCESSFUL;
import static pl.bralelix.integrum.remoting.client.TaskReturnInfo.TaskReturnStatus.UNSUCCESSFUL;
import static pl.bralelix.integrum.remoting.client.params.CommandType.Arm;
import static pl.bralelix.integrum.remoting.client.params.CommandType.CardAdd;
import static pl.bralelix.integrum.remoting.client.params.CommandType.CardDelete;
import static pl.bralelix.integrum.remoting.client.params.CommandType.CardPrepareReadNew;
import static pl.bralelix.integrum.remoting.client.params.CommandType.CardReadNew;
import static pl.bralelix.integrum.remoting.client.params.CommandType.ClearAlarm;
import static pl.bralelix.integrum.remoting.client.params.CommandType.ClearTrouble;
import static pl.bralelix.integrum.remoting.client.params.CommandType.Disarm;
import static pl.bralelix.integrum.remoting.client.params.CommandType.OpenExpanderLock;
import static pl.bralelix.integrum.remoting.client.params.CommandType.OpenOutputLock;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.security.AccessController;
import java.security.Permission;
import java.security.Policy;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.bralelix.integrum.remoting.CommandResult;
import pl.bralelix.integrum.remoting.CommandResultInfo;
import pl.bralelix.integrum.remoting.Commander;
import pl.bralelix.integrum.remoting.IntegraTask;
import pl.bralelix.integrum.remoting.IntegraTasks;
import pl.bralelix.integrum.remoting.client.params.Command;
import pl.bralelix.integrum.remoting.client.params.CommandType;
import pl.bralelix.integrum.remoting.client.params.CommandWithUsers;
import pl.bralelix.integrum.remoting.client.params.ExecutingUser;

public class ClientTaskManager {

    /**
     * Name under which the commander is bound in the RMI registry; the lookup fails with
     * NotBoundException if nothing is bound under it.
     */
    private static final String INTEGRA_COMMANDER = "IntegraCommander";

    /**
     * Performs one remote round trip and maps its answer. Its checked exceptions are not handled
     * here; they surface through doPrivileged in doIntegraTask, which wraps them in
     * PrivilegedActionException.
     */
    private static TaskReturnInfo doTask(IntegraTasks<? extends IntegraTask<? extends Command>> task) throws PrivilegedActionException, RemoteException, NotBoundException {
        Commander commander = prepareCommander();
            Set<CommandResultInfo> status = commander.executeTask(task);
            // A null or empty answer counts as a failure, with info "No result returned" and a
            // null result string.
            if ((status!=null) && (status.size()!=0)) {
                // Every returned entry is printed.
                for (CommandResultInfo s : status)
                {
                    System.out.printf ("%s | %s\n", s.getResult(), s.getInfo());
                }
            	// Only the first entry the iterator yields decides the outcome; when several
            	// entries come back, which one that is depends on the returned set's iteration
            	// order.
            	CommandResultInfo resInfo = status.iterator().next();
                CommandResult res = resInfo.getResult();
                // APPOK, OK and HAS_RESULT count as success; every other code, including
                // APPWARNING, is UNSUCCESSFUL. In both cases the entry's info text is passed on,
                // and the constant's name, e.g. "HAS_RESULT", becomes the result string.
                switch (res) {
                    case APPOK:
                    case OK:
                    case HAS_RESULT:
                        return new TaskReturnInfo(SUCCESSFUL, resInfo.getInfo(), res.toString());
                    default:
                        return new TaskReturnInfo(UNSUCCESSFUL, resInfo.getInfo(), res.toString());
                }
            } else {
                return new TaskReturnInfo(UNSUCCESSFUL, "No result returned");
            }
    }


    /**
     * While the call runs, a temporary global policy grants every permission to classes from this
     * class's loader. All other domains are passed on to the previous policy, or denied if there
     * was none. The previous policy is restored in finally on every path. Calls run one at a time,
     * so no call takes another call's temporary policy for the previous one.
     */
    public static synchronized TaskReturnInfo doIntegraTask(final IntegraTasks<? extends IntegraTask<? extends Command>> task) throws PrivilegedActionException {
        // Captured before setPolicy so the anonymous policy can delegate to it; reading it after
        // the switch would return the temporary policy itself.
        final Policy oldPolicy = Policy.getPolicy();
        final ClassLoader ownLoader = ClientTaskManager.class.getClassLoader();
        Policy.setPolicy( new Policy() {
            @Override
            public boolean implies( ProtectionDomain domain, Permission permission ) {
                // The loaders are compared by reference, so the same classes loaded through a
                // different class loader do not get the blanket grant; a null domain also falls
                // through to the old policy.
                if (domain != null && domain.getClassLoader() == ownLoader) {
                    return true;
                }
                return oldPolicy != null && oldPolicy.implies(domain, permission);
            }
        });
        try {
            // doPrivileged runs doTask with this class's own permissions, so callers higher on the
            // stack that lack network, file or environment permissions do not cause an
            // AccessControlException. Checked exceptions from doTask come back wrapped in
            // PrivilegedActionException.
            return AccessController.doPrivileged(new PrivilegedExceptionAction<TaskReturnInfo>() {
                @Override
                public TaskReturnInfo run() throws Exception {
                    return ClientTaskManager.doTask(task);
                }
            });
        } catch (PrivilegedActionException ex) {
            // The wrapped checked exception, e.g. a RemoteException or a NotBoundException from
            // the lookup, is logged at SEVERE, and its message is preferred for the returned info.
            Logger.getLogger(ClientTaskManager.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            return new TaskReturnInfo(UNSUCCESSFUL, "Error while task is processed: " + (null != ex.getException() ? ex.getException().getMessage() : ex.getMessage()));
        } catch (Exception ex) {
            // Unchecked exceptions pass through doPrivileged unwrapped and land here, for example
            // a NumberFormatException from a non-numeric rmi.port or a RuntimeException from
            // PropertiesUtil.
            Logger.getLogger(ClientTaskManager.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            return new TaskReturnInfo(UNSUCCESSFUL, "Error while task is processed: " + ex.getMessage());
        } finally {
            // Restoring here covers the success path, both catch paths and any Error, so the
            // temporary all-permission policy does not outlive the call.
            Policy.setPolicy(oldPolicy);
        }
    }


    /**
     * Reads rmi.host and rmi.port from integrum.properties in the settings directory, falling back
     * to localhost and 1099 when the file or a key is missing, then looks up the commander stub.
     */
    private static Commander prepareCommander() throws RemoteException, NotBoundException {

        Properties rmiProps = PropertiesUtil.getProperties("integrum.properties");
        Registry registry = LocateRegistry.getRegistry(rmiProps.getProperty("rmi.host", "localhost"), Integer.parseInt(rmiProps.getProperty("rmi.port", "1099")));
        return (Commander) registry.lookup(INTEGRA_COMMANDER);
    }

    /**
     * Builds one IntegraTask per id in integraIdSet, each with a plain Command, and sends them all
     * in one remote call; an empty set still makes the call, with no tasks.
     */
    private static TaskReturnInfo doIntegraTaskEmpty(CommandType cmd, ExecutingUser user, Set<Integer> integraIdSet) throws PrivilegedActionException{
    	TaskReturnInfo ret = checkUser(user);
    	return null != ret ? ret : doIntegraTask(new IntegraTasks<>(new IntegrumTasksBuilder().addTaskEmpty(cmd, user, integraIdSet).build()));
    }

	/**
	 * Sends a single task for integraId whose command carries the whole index set.
	 */
	private static TaskReturnInfo doIntegraTaskIdx(CommandType cmd, ExecutingUser user, Integer integraId, Set<Integer> integraIdxSet) throws PrivilegedActionException {
		TaskReturnInfo ret = checkUser(user);
		return null != ret ? ret : doIntegraTask(new IntegraTasks<>(new IntegrumTasksBuilder().addTaskIdx(cmd, user, integraId, integraIdxSet).build()));
	}

	/**
	 * Sends a single task for integraId with readerIdx and a null parameter; the text the server
	 * returns arrives in TaskReturnInfo.getInfo.
	 */
	private static TaskReturnInfo doIntegraTaskReturningString(CommandType cmd, ExecutingUser user, Integer integraId, Integer readerIdx) throws PrivilegedActionException {
		TaskReturnInfo ret = checkUser(user);
		return null != ret ? ret : doIntegraTask(new IntegraTasks<>(new IntegrumTasksBuilder().addTaskReturningString(cmd, user, integraId, readerIdx).build()));
	}

	/**
	 * Returns null to mean the user may proceed, and a ready UNSUCCESSFUL answer when user is
	 * null, so the helpers that call it never reach the remote call without a user.
	 */
	private static TaskReturnInfo checkUser(ExecutingUser user) {
		return null == user ? new TaskReturnInfo(UNSUCCESSFUL, "Error while task is operation not permitted") : null;
	}

	private static TaskReturnInfo doIntegraTaskWithParam(CommandType cmd, ExecutingUser user, Integer integraId, Integer readerIdx, String cardNumber) throws PrivilegedActionException {
		TaskReturnInfo ret = checkUser(user);
		return null != ret ? ret : doIntegraTask(new IntegraTasks<>(new IntegrumTasksBuilder().addTaskWithParam(cmd, user, integraId, readerIdx, cardNumber).build()));
	}

	public static TaskReturnInfo arm(ExecutingUser user, Set<Integer> integraIdSet) throws PrivilegedActionException {
		// integraIdSet must not be null: toArray is called here before any check, so a null set
		// throws NullPointerException instead of returning UNSUCCESSFUL.
		System.out.format("Arming... %s\n", Arrays.toString(integraIdSet.toArray()));
		return doIntegraTaskEmpty(Arm, user, integraIdSet);
	}

	public static TaskReturnInfo disarm(ExecutingUser user, Set<Integer> integraIdSet) throws PrivilegedActionException {
		System.out.format("Disarming... %s\n", Arrays.toString(integraIdSet.toArray()));
		return doIntegraTaskEmpty(Disarm, user, integraIdSet);
	}

	public static TaskReturnInfo clearAlarm(ExecutingUser user, Set<Integer> integraIdSet) throws PrivilegedActionException{
		System.out.format("Clear alarm... %s\n", Arrays.toString(integraIdSet.toArray()));
		return doIntegraTaskEmpty(ClearAlarm, user, integraIdSet);
	}

	public static TaskReturnInfo clearTrouble(ExecutingUser user, Set<Integer> integraIdSet) throws PrivilegedActionException {
		System.out.format("Clear trouble... %s\n", Arrays.toString(integraIdSet.toArray()));
		return doIntegraTaskEmpty(ClearTrouble, user, integraIdSet);
	}

	/**
	 * The reader index is sent as the command's index and no parameter is sent; cardRead uses the
	 * same path with CardReadNew.
	 */
	public static TaskReturnInfo cardPrepareRead(ExecutingUser user, Integer integraId, Integer readerIdx) throws PrivilegedActionException {
		System.out.format("Prepraring card read... %d\n", integraId);
		return doIntegraTaskReturningString(CardPrepareReadNew, user, integraId, readerIdx);
	}

	public static TaskReturnInfo cardRead(ExecutingUser user, Integer integraId, Integer readerIdx) throws PrivilegedActionException {
		System.out.format("Read card... %d\n", integraId);
		return doIntegraTaskReturningString(CardReadNew, user, integraId, readerIdx);
	}

	/**
	 * userIdx fills the builder's expanderOruserIdx slot, and cardNumber becomes the command
	 * parameter.
	 */
	public static TaskReturnInfo cardAdd(ExecutingUser user, Integer integraId, Integer userIdx, String cardNumber) throws PrivilegedActionException {
		System.out.format("Add card... %d\n", integraId);
		return doIntegraTaskWithParam(CardAdd, user, integraId, userIdx, cardNumber);
	}

	public static TaskReturnInfo cardDelete(ExecutingUser user, Integer integraId, Integer userIdx) throws PrivilegedActionException {
		System.out.format("Remove card... %d\n", integraId);
		// The single userIdx is wrapped in a one-element set so it fits the index-set command
		// shape.
		return doIntegraTaskIdx(CardDelete, user, integraId, new HashSet<>(Arrays.asList(userIdx)));
	}

	public static TaskReturnInfo switchOutput(ExecutingUser user, Integer integraId, Set<Integer> integraOutputIdxSet) throws PrivilegedActionException {
		System.out.format("Switch output... %d\n", integraId);
		return doIntegraTaskIdx(CommandType.SwitchOutput, user, integraId, integraOutputIdxSet);
	}

	/**
	 * Uses the same Disarm type as disarm, but targets chosen partition indexes on one integraId
	 * instead of whole integras taken from a set of ids.
	 */
	public static TaskReturnInfo disarmPartition(ExecutingUser user, Integer integraId, Set<Integer> integraPartIdxSet) throws PrivilegedActionException {
		System.out.format("Disarming partition... %d\n", integraId);
		return doIntegraTaskIdx(CommandType.Disarm, user, integraId, integraPartIdxSet);
	}

	public static TaskReturnInfo armPartition(ExecutingUser user, Integer integraId, Set<Integer> integraPartIdxSet) throws PrivilegedActionException {
		System.out.format("Arming partition... %d\n", integraId);
		return doIntegraTaskIdx(CommandType.Arm, user, integraId, integraPartIdxSet);
	}

	public static TaskReturnInfo clearAlarmPartition(ExecutingUser user, Integer integraId, Set<Integer> integraPartIdxSet) throws PrivilegedActionException {
		System.out.format("Clear alarm partition... %d\n", integraId);
		return doIntegraTaskIdx(CommandType.ClearAlarm, user, integraId, integraPartIdxSet);
	}

	public static TaskReturnInfo bypassZone(ExecutingUser user, Integer integraId, Set<Integer> integraZoneIdxSet) throws PrivilegedActionException {
		System.out.format("Bypass zone... %d\n", integraId);
		return doIntegraTaskIdx(CommandType.Bypass, user, integraId, integraZoneIdxSet);
	}

	public static TaskReturnInfo bypassZoneTemporary(ExecutingUser user, Integer integraId, Set<Integer> integraZoneIdxSet) throws PrivilegedActionException {
		System.out.format("Bypass zone temporary... %d\n", integraId);
		return doIntegraTaskIdx(CommandType.BypassTemporary, user, integraId, integraZoneIdxSet);
	}

	public static TaskReturnInfo unbypassZone(ExecutingUser user, Integer integraId, Set<Integer> integraZoneIdxSet) throws PrivilegedActionException {
		System.out.format("Unbypass zone... %d\n", integraId);
		return doIntegraTaskIdx(CommandType.Unbypass, user, integraId, integraZoneIdxSet);
	}

	public static TaskReturnInfo openExpanderLocks(ExecutingUser user, Integer integraId, Set<Integer> integraIdxSet) throws PrivilegedActionException {
		System.out.format("Open expander locks... %d\n", integraId);
		return doIntegraTaskIdx(OpenExpanderLock, user, integraId, integraIdxSet);
	}

	public static TaskReturnInfo openOutputLocks(ExecutingUser user, Integer integraId, Set<Integer> integraIdxSet) throws PrivilegedActionException {
		System.out.format("Open output locks... %d\n", integraId);
		return doIntegraTaskIdx(OpenOutputLock, user, integraId, integraIdxSet);
	}


    /**
     * operation is sent as the only index of a ManageIntegra command.
     */
    public static TaskReturnInfo manage(ExecutingUser user, Integer integraId, Integer operation) throws PrivilegedActionException {
    	System.out.format("Manage... %d\n", integraId);
       return doIntegraTaskIdx(CommandType.ManageIntegra, user, integraId, new HashSet<>(Arrays.asList(operation)));
    }

	/**
	 * Unlike the other operations, this takes prebuilt tasks and does no null-user check. Every
	 * user of every command is validated first, so a null operation throws
	 * UnsupportedOperationException before anything is sent or the policy is touched.
	 */
	public static TaskReturnInfo manageUsers(Set<IntegraTask<CommandWithUsers>>integraTasks) throws PrivilegedActionException {
		System.out.println("Manage users...");
		for (IntegraTask<CommandWithUsers> t : integraTasks){
			System.out.print(t.getIntegraId()+" ");
			for (CommandWithUsers cmdu : t.getParams()){
				for (User u : cmdu.getUsers()){
					if (null == u.getOperation()) {
						throw new UnsupportedOperationException("Null operation for userIdx: " + u.getIdx());
					}
				}
			}
		}
        return doIntegraTask(new IntegraTasks<IntegraTask <CommandWithUsers>>(integraTasks));
	}

}
