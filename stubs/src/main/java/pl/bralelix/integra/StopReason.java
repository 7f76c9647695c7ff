// Stand-in for the maker's panel library: why a connection to a panel was stopped.
package pl.bralelix.integra;

public enum StopReason {
    OK, INTERRUPTED, OTHER_ERROR, CACHE_MANAGER_FAILURE, LOGIN_FAILURE, NO_ACCESS,
    CONNECTION_INCORRECT_KEY, CONNECTION_BUSY, CONNECTION_ERROR;

    /** The reason that goes with the way a connection attempt ended. */
    public static StopReason fromEthmThreadState(EthmThread.State state) {
        switch (state) {
            case INCORRECT_KEY:
                return CONNECTION_INCORRECT_KEY;
            case BUSY:
                return CONNECTION_BUSY;
            case ERROR:
                return CONNECTION_ERROR;
            default:
                return OK;
        }
    }
}
