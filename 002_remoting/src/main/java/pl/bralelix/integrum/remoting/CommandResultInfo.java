/*
 * Pairs a CommandResult with an optional text, and both can be changed through setters; the static
 * helpers wrap a single instance in a new HashSet, the shape in which Commander.executeTask
 * returns results.
 */
package pl.bralelix.integrum.remoting;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CommandResultInfo implements Serializable {

    private CommandResult result;
    private String info;

    public CommandResult getResult() {
        return result;
    }
    
    public void setResult(CommandResult result){
    	this.result = result;
    }

    public CommandResultInfo(CommandResult result) {
       // Info stays null when only a result is given.
       this(result, null);
    }
    
    public CommandResultInfo(CommandResult result, String info) {
        this.result = result;
        this.info = info;
    }

    
    public static Set<CommandResultInfo> createAppUnknown() {
    	return createFromSingleResult(CommandResult.APPUNKNOWN, null);
    }

    public static Set<CommandResultInfo> createAppOk() {
    	return createFromSingleResult(CommandResult.APPOK, null);
    }
    
    /**
     * Returns a fresh mutable HashSet of exactly one entry; createAppOk and createAppUnknown call
     * it with null info.
     */
    public static Set<CommandResultInfo> createFromSingleResult(CommandResult result, String info){
    	return new HashSet<CommandResultInfo>(Arrays.asList(new CommandResultInfo(result, info)));
    }


	public String getInfo() {
		return info;
	}


	public void setInfo(String info) {
		this.info = info;
	}
}
