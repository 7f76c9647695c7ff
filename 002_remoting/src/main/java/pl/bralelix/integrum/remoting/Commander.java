/*
 * RMI remote interface: a client passes a Task of IntegraTask items and receives a set of
 * CommandResultInfo entries, with remote failures arriving as RemoteException.
 */
package pl.bralelix.integrum.remoting;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Set;

import pl.bralelix.integrum.remoting.client.params.Command;

public interface Commander extends Remote{
    
         <T extends IntegraTask<? extends Command>>Set<CommandResultInfo> executeTask(Task<T> task) throws RemoteException;
    
}
