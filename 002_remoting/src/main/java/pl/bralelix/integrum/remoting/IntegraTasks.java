/*
 * Serializable Task implementation that keeps the given set of IntegraTask items by reference and
 * returns that same set from GetInfo.
 */
package pl.bralelix.integrum.remoting;

import java.io.Serializable;
import java.util.Set;

import pl.bralelix.integrum.remoting.client.params.Command;

public class IntegraTasks<T extends IntegraTask<? extends Command>>  implements Serializable, Task<T>{
    
    Set<T> tasks;
    
    public IntegraTasks(Set<T> tasks)
    {
        this.tasks = tasks;
    }
    
    public Set<T> GetInfo()
    {
        return tasks;
    }
    
}
