/*
 * Serializable holder that binds an integraId to a set of commands for it. The single-command
 * constructor wraps the command in a new HashSet, the set constructor keeps the caller's set
 * itself, and the no-argument constructor leaves params null until setParams is called.
 */
package pl.bralelix.integrum.remoting;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import pl.bralelix.integrum.remoting.client.params.Command;

public class IntegraTask<T extends Command> implements Serializable
{
    private int integraId;
    
    private Set<T> params;

    public IntegraTask() {
    }

    public IntegraTask(int integraId, T param) {
        this.integraId = integraId;
        this.params = new HashSet<T>(Arrays.asList(param));
    }

    public IntegraTask(int integraId, Set<T> params) {
        this.integraId = integraId;
        this.params = params;
    }



    public int getIntegraId() {
        return integraId;
    }

    public void setIntegraId(int IntegraId) {
        this.integraId = IntegraId;
    }

    public Set<T> getParams() {
        return params;
    }

    public void setParams(Set<T> params) {
        this.params = params;
    }
}
