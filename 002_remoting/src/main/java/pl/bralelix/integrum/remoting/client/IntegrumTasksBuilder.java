/*
 * Collects IntegraTask objects in one HashSet; every add method appends to it and returns the
 * builder for chaining. build hands back that same set rather than a copy, so later adds still
 * change it. IntegraTask keeps Object's identity equality, so two identical calls yield two
 * separate tasks. buildTasks wraps the set in IntegraTasks for Commander.executeTask.
 */
package pl.bralelix.integrum.remoting.client;

import java.util.HashSet;
import java.util.Set;

import pl.bralelix.integrum.remoting.IntegraTask;
import pl.bralelix.integrum.remoting.IntegraTasks;
import pl.bralelix.integrum.remoting.client.params.Command;
import pl.bralelix.integrum.remoting.client.params.CommandReturningString;
import pl.bralelix.integrum.remoting.client.params.CommandType;
import pl.bralelix.integrum.remoting.client.params.CommandWithIdx;
import pl.bralelix.integrum.remoting.client.params.CommandWithUsers;
import pl.bralelix.integrum.remoting.client.params.ExecutingUser;

public class IntegrumTasksBuilder {

	Set<IntegraTask<? extends Command>> tasks = new HashSet<>();

	public IntegrumTasksBuilder addTaskEmpty(CommandType cmd, ExecutingUser user, Set<Integer> integraIdSet) {
		// Adds one task per id, each with its own Command; an empty id set adds nothing.
		for ( Integer i : integraIdSet){
			tasks.add(new IntegraTask<>(i, new Command(cmd, user)));
		}
		return this;
	}

	public IntegrumTasksBuilder addTaskIdx(CommandType cmd, ExecutingUser user, Integer integraId, Set<Integer> integraIdxSet) {
		tasks.add(new IntegraTask<Command>(integraId, new CommandWithIdx(cmd, user, integraIdxSet)));
		return this;
	}

	public IntegrumTasksBuilder addTaskReturningString(CommandType cmd, ExecutingUser user, Integer integraId, Integer readerIdx) {
		// Produces the same task shape as addTaskWithParam, with a null parameter.
		return addTaskWithParam(cmd, user, integraId, readerIdx, null);
	}

	public IntegrumTasksBuilder addTaskWithParam(CommandType cmd, ExecutingUser user, Integer integraId, Integer expanderOruserIdx, String param){
		tasks.add(new IntegraTask<Command>(integraId, new CommandReturningString(cmd, user, expanderOruserIdx, param)));
		return this;
	}

    public IntegrumTasksBuilder addTaskUsers(ExecutingUser user, Integer integraId, Set<User> userscmd) {
        // No CommandType is passed here; the command is built only from the executing user and the
        // user set.
        tasks.add(new IntegraTask<Command>(integraId,new CommandWithUsers(user, userscmd)));
        return this;
    }

	public Set<IntegraTask<? extends Command>> build(){
		return tasks;
	}
	
	public IntegraTasks<? extends IntegraTask<? extends Command>> buildTasks() {
		return new IntegraTasks<IntegraTask<? extends Command>>(tasks);
	}
}
