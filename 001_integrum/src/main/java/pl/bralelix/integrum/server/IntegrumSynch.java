/*
 * Starts the synchronisation server. It parses command-line options, opens the data source, and
 * builds a shared BanKeeper and IntegraManager. If enabled, it exports the manager over RMI, then
 * loads event texts and starts a TCP accept thread that passes each allowed connection to a
 * Handshake. Integras are queued from the -i ids, or from the data source's auto-reconnect list
 * when no ids are given. The manager is started and polled until it stops. The static appParams,
 * im and banKeeper are shared by main, the listener thread and the shutdown hook, so they must be
 * set before the listener starts.
 */
package pl.bralelix.integrum.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.bralelix.integrum.ban.BanKeeper;
import pl.bralelix.integrum.datasource.EventTextCache;
import pl.bralelix.integrum.datasource.IIntegrumDataSource;
import pl.bralelix.integrum.datasource.IntegraData;
import pl.bralelix.integrum.datasource.IntegrumDataSourceFactory;
import pl.bralelix.integrum.exceptions.CriticalDataSourceException;
import pl.bralelix.integrum.server.manager.IntegraManager;

/**
 * Main application entry point
 */
public class IntegrumSynch {

    /**
     * Main application thread.
     */
    final static Thread mainThread = Thread.currentThread();
    /**
     * Parameters parsed from application arguments
     */
    static ApplicationParams appParams;

    /**
     * Manager of Integra connections
     */
    static IntegraManager im;

    /**
     * Responsible for keeping hacker bans
     */
    static BanKeeper banKeeper;

    /**
     * Exit codes used across this class are 1 when the data source or RMI cannot start, 8 for a
     * bad argument, -4 when the listener thread fails, and 0 otherwise. Any System.exit call also
     * runs the shutdown hook registered below.
     */
    public static void main(String[] args) throws Exception {
        //Check default locale
        System.out.println(Locale.getDefault());
        //Process args
        appParams = new ApplicationParams();
        // Must run first, since redirectExternal and all later steps read the flags it fills in;
        // an unrecognised option ends the process here.
        ApplicationParams.ParseArgs(args, appParams);
        //Read properties
        final IntegrumProperties properties = IntegrumProperties.getInstance();
        IIntegrumDataSource integraDs;
        try {
            integraDs = IntegrumDataSourceFactory.create(properties.getEjbProperties()).getDataSource();
        } catch (CriticalDataSourceException ex) {
            Logger.getLogger(IntegrumSynch.class.getName()).log(Level.SEVERE, null, ex);
            System.exit(1);
            // System.exit does not return normally; the throw only lets the compiler treat
            // integraDs as definitely assigned after the catch.
            throw ex;
        }
        // banKeeper and im are created before the listener thread starts, because acceptSocket
        // reads both static fields.
        banKeeper = new BanKeeper();
        im = new IntegraManager(integraDs, banKeeper);
        //Evict
        if (appParams.doEvictCache) {
            // With -e every entry is marked offline before any connection is made, and the lookups
            // below then pass waitForServer as false.
            integraDs.allOffline();
        }
        //Finish cleanly when the process is terminated
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                // Asks the manager to finish, then polls every 500 ms until allStopped reports
                // true; an interrupt is logged and the polling continues.
                im.finish();
                while (!im.allStopped()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(IntegraManager.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
        try {
            //Start RMI (if enabled)
            RmiServer rmiServer = null;
            if (appParams.useRmi) {
                rmiServer = new RmiServer();
                // A failed RMI setup exits with 1, which still runs the shutdown hook.
                if (!rmiServer.initializeRMI(im, properties.getRMIPort())) {
                    System.exit(1);
                } else {
                    System.out.println("IntegraCommander bound at " + properties.getRMIPort().toString() + "/tcp");
                }
            }
            //Load event texts
            EventTextCache.initializeData(integraDs.initializeEventTextCache());

            //Start TCP/IP connection
            initializeListener(properties.getServerPort());

            //Process application arguments and start
            if (null != appParams.ids && appParams.ids.size() > 0) {
                // i is advanced inside the lookup call, so i - 1 is the index of the current id.
                // For example, ids [5, 0, 7] give three lookups; id 0 returns null and is skipped
                // silently, while a positive id with no data is logged.
                int i = 0;
                while (i < appParams.ids.size()) {
                    IntegraConnectionParams icp = appParams.getIntegraConnectionParamsByIdx(integraDs, i++, !appParams.doEvictCache);
                    if (icp == null) {
                        if (appParams.ids.get(i - 1) > 0) {
                            Logger.getLogger(IntegraManager.class.getName()).log(Level.SEVERE, "Error receiving: {0}", appParams.ids.get(i - 1));
                        }
                        continue;
                    }
                    //Single entry
                    if (!enqueueIntegra(icp, im)) {
                        Logger.getLogger(IntegraManager.class.getName()).log(Level.SEVERE, "Incomplete parameters: {0} {1}", new Object[]{icp.getIntegraDb().getName(), icp.getIntegraDb().getId()});
                    }
                }
            } else {
                //Consult database
                List<Integer> lst = integraDs.getIntegraStateAutoReconnect();
                // Each id here is queued with the same rules as the command-line path.
                for (Integer integraId : lst) {
                    IntegraConnectionParams icp = ApplicationParams.getIntegraConnectionParamsById(integraDs, integraId, !appParams.doEvictCache);
                    //First entry
                    if (!enqueueIntegra(icp, im)) {
                        // enqueueIntegra gives no reason for a false result, so the null cases are
                        // told apart here only to choose the log message.
                        if (null == icp || null == icp.getIntegraDb()) {
                            Logger.getLogger(IntegraManager.class.getName()).log(Level.SEVERE, "Incomplete parameters (null): {0}", integraId);
                        } else {
                            Logger.getLogger(IntegraManager.class.getName()).log(Level.SEVERE, "Incomplete parameters: {0} {1}", new Object[]{icp.getIntegraDb().getName(), integraId});
                        }
                    }
                }
            }//Start and keep
            //Start thread
            im.start();
            //Keep
            try {
                // Waits a fixed 10 seconds, then checks isKeeprunning once a second. The loop ends
                // when it returns false.
                Thread.sleep(10000);//sleep 10 s
                while (im.isKeeprunning()) {
                    Thread.sleep(1000);//sleep 1 s
                }
            } catch (InterruptedException ex) {
                Logger.getLogger(IntegraManager.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                try {
                    // Runs whether the wait ends normally or by interrupt. Errors are ignored so
                    // that the RMI cleanup and exit still happen.
                    integraDs.allOffline();
                } catch (Exception e) {
                    //Best effort while shutting down
                }
            }
            // rmiServer is non-null only when RMI was enabled and initializeRMI succeeded.
            if (null != rmiServer) {
                rmiServer.finalizeRMI();
            }
        } catch (CriticalDataSourceException | RuntimeException ex) {
            // These failures are logged and the flow falls through to exit code 0.
            Logger.getLogger(IntegraManager.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.exit(0);
    }

    /**
     * Tcp/ip listener
     *
     * @param port
     */
    private static void initializeListener(final int port) {
        // Any Throwable from the accept loop, including failure to bind the port, ends the whole
        // process with -4.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    acceptSocket(port);
                } catch (Throwable ex) {
                    Logger.getLogger(IntegrumSynch.class.getName()).log(Level.SEVERE, null, ex);
                    System.exit(-4);
                }
            }
        }, "INTEGRUM TCP Accept/" + port).start();
    }

    /**
     * Creates new socket listener, accepts connection
     *
     * @param serverPort port to listen on
     * @throws IOException
     */
    private static void acceptSocket(final int serverPort) throws IOException {
        // try-with-resources closes the server socket if the loop leaves by an exception.
        try (ServerSocket serverSocket = new ServerSocket(serverPort)) {
            Logger.getLogger(IntegraManager.class.getName()).log(Level.INFO, "Listening on port {0}", Integer.toString(serverPort));
            //Accept loop with protection & banhammer
            while (true) {
                Socket clientSocket = serverSocket.accept();
                if (null == clientSocket) {
                    continue;
                }
                //Configure thread
                try {
                    // popBanIfAddressIsAllowed is called before isBanned, so the check sees any
                    // change it made. A banned address is closed without a handshake.
                    banKeeper.popBanIfAddressIsAllowed(clientSocket.getInetAddress());
                    if (banKeeper.isBanned(clientSocket.getInetAddress())) {
                        Logger.getLogger(IntegraManager.class.getName()).log(Level.WARNING, "Banned InetAddress {0} connection attempt", new Object[]{clientSocket.getInetAddress()});
                        try {
                            clientSocket.close();
                        } catch (IOException ie) {
                        }
                        continue;
                    }
                    // Reads on the client socket then time out after 15 seconds with a
                    // SocketTimeoutException instead of blocking indefinitely.
                    clientSocket.setSoTimeout(15_000);
                    Logger.getLogger(IntegraManager.class.getName()).log(Level.FINE, "Connection accepted from {0}", clientSocket.getRemoteSocketAddress());
                    new Handshake(clientSocket, im, banKeeper).start();
                } catch (Throwable ex) {
                    // Any failure while setting up a connection is recorded as a bad attempt from
                    // that address before the socket is closed.
                    Logger.getLogger(IntegraManager.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
                    banKeeper.pushBadConnectionAttempt(clientSocket.getInetAddress());
                    try {
                        clientSocket.close();
                    } catch (IOException ex1) {
                    }
                }
            }
        }
    }

    /**
     * Adds Integra in a proper way into IntegraManager
     *
     * @param icp integra to enqueue
     * @param im manager to take integra
     * @return true if the integra was added to the manager
     */
    static boolean enqueueIntegra(IntegraConnectionParams icp, IntegraManager im) {
        // The result is true only when the integra was passed to im.add; every other case returns
        // false without touching the manager.
        if (null == icp || null == icp.getIntegraDb()) {
            return false;
        }
        // An integra needs either a ready socket or an ETHM port that is non-null and non-zero.
        // For example, a null socket with port 0 or a null port is rejected.
        if (null == icp.getSocket() &&
                !((null != icp.getIntegraDb().getEthmPort()) && icp.getIntegraDb().getEthmPort() != 0)) {
            return false;
        }

        // getEthm() is dereferenced without a null check. A license that is present is only logged
        // with the database name and does not affect the result.
        if (icp.getEthm().getEncodedLicense() != null) {
            Logger.getLogger(IntegrumSynch.class.getName()).log(
                    Level.SEVERE,
                    "Pobrano licencj\u0119 dla: {0}",
                    icp.getIntegraDb().getDbName()
            );
        }

        // A null or empty guard key rejects the entry even when address and port are usable.
        String guardKey = icp.getIntegraDb().getEthmGuardKey();
        if (null == guardKey || guardKey.isEmpty()) {
            return false;
        }
        im.add(icp);
        return true;
    }

    /**
     * Application parameter postprocessor to be able to patch it on the fly.
     * Stores ids and some flags associated with running program.
     */
    static class ApplicationParams {

        /**
         * Filled by -r as [from, to]. redirectExternal replaces each occurrence of from with to in
         * the ETHM address.
         */
        String[] redir;
        /**
         * Password to integrum
         */
        String pwd;
        /**
         * Start RMI?
         */
        Boolean useRmi = true;
        /**
         * Evict cache?
         */
        Boolean doEvictCache = false;
        /**
         * Filename for given set of integras to log data
         */
        String logFile;
        /**
         * Set of integrum ids, assigned to certain properties
         */
        List<Integer> ids = new ArrayList<>();

        public ApplicationParams() {
        }

        /**
         * Static, so it reads the global appParams rather than an instance. It does nothing before
         * arguments are parsed or when -r was not given.
         */
        public static void redirectExternal(IntegraData e) {
            if (null == appParams || null == appParams.redir) {
                return;
            }
            e.setEthmAddress(e.getEthmAddress().replace(appParams.redir[0], appParams.redir[1]));
        }

        /**
         * Retrieve connection params
         *
         * @param integrumDataSource data source to process from
         * @param idx which integra to retrieve
         * @param waitForServer whether the caller is able to wait for eventual
         * integrum server startup
         * @return
         * @throws CriticalDataSourceException
         */
        public IntegraConnectionParams getIntegraConnectionParamsByIdx(IIntegrumDataSource integrumDataSource, int idx, boolean waitForServer) throws CriticalDataSourceException {
            // idx is a position in ids, not an integra id.
            int id = ids.get(idx);
            return getIntegraConnectionParamsById(integrumDataSource, id, waitForServer);
        }

        /**
         * Spawns connection params instance for the most of time based on
         * database query
         *
         * @param id of database in which the properties will be retrieved
         * @param integrumDataSource data source to use in
         * @param waitForServer whether the caller is able to wait for eventual
         * integrum server startup
         * @return connection params
         */
        protected static IntegraConnectionParams getIntegraConnectionParamsById(IIntegrumDataSource integrumDataSource, int id, boolean waitForServer) {
            // Id 0 is treated as "no integra" and returns null without querying the data source.
            if (id == 0) {
                return null;
            }
            IntegraData integraData = integrumDataSource.getIntegra(id, waitForServer);
            if (integraData == null) {
                return null;
            }
            // The redirect is applied before IntegraParams is built, so the connection uses the
            // rewritten address.
            redirectExternal(integraData);
            IntegraConnectionParams.IntegraParams ip = new IntegraConnectionParams.IntegraParams(id, integraData.getEthmAddress(), integraData.getEthmPort(),
                    integraData.getEthmGuardKey(), integraData.getEthmLicense(), integraData.getEthmLicenseMac());
            return new IntegraConnectionParams(integrumDataSource, ip, integraData);
        }

        /**
         * Options -i, -h and -r consume the following argument, while -e and -s are flags.
         * Anything not starting with '-' or not recognised exits with 8.
         */
        private static void ParseArgs(String[] args, ApplicationParams params) throws Exception {
            for (int argidx = 0; argidx < args.length; argidx++) {
                if (!args[argidx].substring(0, 1).equals("-")) {
                    Logger.getLogger(IntegrumSynch.class.getName()).log(Level.SEVERE, "Nieznany argument wiersza polece\u0144: {0}", args[argidx]);
                    System.exit(8);
                }
                switch (args[argidx].substring(1)) {
                    case "i":
                        final String idxs = args[argidx + 1];
                        // "3,7" adds ids 3 and 7. A bad entry in a list throws
                        // NumberFormatException directly, while a single bad value is wrapped in
                        // an Exception carrying the text.
                        if (idxs.contains(",")) {
                            for (String idx : idxs.split(",")) {
                                params.ids.add(Integer.parseInt(idx));
                            }
                        } else {
                            try {
                                params.ids.add(Integer.parseInt(idxs));
                            } catch (NumberFormatException e) {
                                throw new Exception(idxs, e);
                            }
                        }
                        // Skips the value just consumed so it is not read as an option.
                        argidx++;
                        break;
                    case "h":
                        params.pwd = args[argidx + 1];
                        argidx++;
                        break;
                    case "e":
                        params.doEvictCache = true;
                        break;
                    case "s":
                        params.useRmi = true;
                        break;
                    case "r":
                        // The limit -1 keeps trailing empty parts, so "host:" yields ["host", ""]
                        // and the matched text is replaced with nothing.
                        params.redir = args[argidx + 1].split(":", -1);
                        argidx++;
                        break;
                    default:
                        Logger.getLogger(IntegrumSynch.class.getName()).log(Level.SEVERE, "Nieznany argument wiersza polece\u0144: {0}", args[argidx]);
                        System.exit(8);
                }
            }
        }
    }
}
