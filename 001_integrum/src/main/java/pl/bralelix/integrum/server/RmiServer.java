package pl.bralelix.integrum.server;

import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.bralelix.integrum.remoting.Commander;
import pl.bralelix.integrum.server.manager.IntegraManager;

/**
 * Publishes the manager over RMI as "IntegraCommander" and removes it again.
 */
public class RmiServer {

    /**
     * Remembers last successful RMI
     */
    private Integer openedPort;

    /**
     * The manager exported and the registry created by initializeRMI, released again by
     * finalizeRMI or when initializeRMI fails
     */
    private IntegraManager exportedManager;
    private Registry createdRegistry;

    /**
     * Opens RMI interface
     *
     * @param integraManager object that should be opened for rpc
     * @param port to bind
     * @return true if have successfully exported the object and created the RMI registry
     */
    public boolean initializeRMI(IntegraManager integraManager, int port) {
        try {
            String name = "IntegraCommander";
            openedPort = port;
            // The object is exported on the same port the registry is created on.
            Commander stub = (Commander) UnicastRemoteObject.exportObject(integraManager, openedPort);
            exportedManager = integraManager;
            // Fails with RemoteException if the port cannot be used for a registry, for example
            // when it is already taken.
            createdRegistry = LocateRegistry.createRegistry(openedPort);
            createdRegistry.rebind(name, stub);
            return true;
        } catch (NumberFormatException | RemoteException ex) {
            // Cleared so finalizeRMI does not try to unbind from a registry that was never
            // created.
            openedPort = null;
            System.err.println("IntegraCommander exception:");
            Logger.getLogger(IntegraManager.class.getName()).log(Level.SEVERE, null, ex);
            unexport();
            return false;
        }
    }

    /**
     * Closes RMI configuration if was able
     */
    public void finalizeRMI() {
        String name = "IntegraCommander";
        try {
            if (null != openedPort) {
                // Looks up the registry on the local host at the port remembered from
                // initializeRMI.
                Registry registry = LocateRegistry.getRegistry(openedPort);
                registry.unbind(name);
            }
        } catch (RemoteException | NotBoundException ex) {
            Logger.getLogger(IntegraManager.class.getName()).log(Level.SEVERE, null, ex);

        }
        unexport();
        // Printed even when unbinding failed or nothing was bound.
        System.out.println("IntegraCommander unbound");
    }

    private void unexport() {
        try {
            if (null != exportedManager) {
                UnicastRemoteObject.unexportObject(exportedManager, true);
                exportedManager = null;
            }
            if (null != createdRegistry) {
                UnicastRemoteObject.unexportObject(createdRegistry, true);
                createdRegistry = null;
            }
        } catch (NoSuchObjectException ex) {
            Logger.getLogger(IntegraManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
