/*
 * Lists the lifecycle states of an Integra connection and maps each one to an integer and to an
 * event code, which is 65000 plus that integer.
 */
package pl.bralelix.integrum.server.manager;

public enum IntegraState {

    STOPPED,
    STARTING,
    RUNNING,
    LICENSED,
    FAILED,
    ABORTED,
    ABORTING,
    LICENSED2,
    BANNED;
    /**
     * Enum constants exist before these static fields run, so the lookups work: STARTING gives
     * 65000 + 1 = 65001 and STOPPED gives 65002.
     */
    public static final int STARTING_EVENTCODE = stateToEventCode(IntegraState.STARTING);
    public static final int STOPPED_EVENTCODE = stateToEventCode(IntegraState.STOPPED);

    public static int toInt(IntegraState state) {
        // STARTING has no case here, so it falls through to the final return of 1.
        switch(state) {
            case RUNNING:
                return 0;
            case STOPPED:
                return 2;
            case LICENSED:
                return -1;
            case LICENSED2:
                return -2;
            case ABORTING:
                return 3;
            case ABORTED:
                return 4;
            case FAILED:
                return 5;
            case BANNED:
                return 6;

        }
        //starting or unknown...
        return 1;
    }

    /**
     *
     * @param state
     * @return int event code
     */
    public static int stateToEventCode(IntegraState state) {
        return 65000 + IntegraState.toInt(state);
    }

    /**
     * Returns 1 for RUNNING; 0 for STOPPED, LICENSED2, ABORTED, FAILED and BANNED; and null for
     * STARTING, LICENSED and ABORTING.
     */
    public static Short isRestore(IntegraState state) {
        switch (state) {
            case RUNNING:
                return (short) 1;
            case STOPPED:
            case LICENSED2:
            case ABORTED:
            case FAILED:
            case BANNED:
                return (short) 0;
        }
        return null;
    }
}
