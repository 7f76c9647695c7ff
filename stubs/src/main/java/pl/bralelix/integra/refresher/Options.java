// Stand-in for the maker's panel library: what a SystemRefresher reads and how often.
package pl.bralelix.integra.refresher;

/** All off unless set; troubles re-read every 5 minutes unless set. */
public class Options {

    boolean refreshUsers;
    boolean refreshPartitions;
    boolean refreshZones;
    boolean refreshOutputs;
    boolean refreshExpanders;
    boolean refreshTroubles;
    boolean refreshTimer;
    boolean refreshEvents;
    boolean refreshEventsOnInitialLoading;
    volatile boolean refreshCyclicData;
    long periodTroublesRefresh = 5 * 60 * 1000;

    public Options setRefreshUsers(boolean refreshUsers) {
        this.refreshUsers = refreshUsers;
        return this;
    }

    /** The wire always gives users in full; no effect. */
    public Options setRefreshUsersFullInfo(boolean refreshUsersFullInfo) {
        return this;
    }

    /** Partitions together with their objects. */
    public Options setRefreshPartitions(boolean refreshPartitions) {
        this.refreshPartitions = refreshPartitions;
        return this;
    }

    public Options setRefreshZones(boolean refreshZones) {
        this.refreshZones = refreshZones;
        return this;
    }

    public Options setRefreshOutputs(boolean refreshOutputs) {
        this.refreshOutputs = refreshOutputs;
        return this;
    }

    public Options setRefreshExpanders(boolean refreshExpanders) {
        this.refreshExpanders = refreshExpanders;
        return this;
    }

    public Options setRefreshTroubles(boolean refreshTroubles) {
        this.refreshTroubles = refreshTroubles;
        return this;
    }

    /** Timers are not on the wire: when on, the cache manager's copy is taken. */
    public Options setRefreshTimer(boolean refreshTimer) {
        this.refreshTimer = refreshTimer;
        return this;
    }

    /** Macros are not on the wire; no effect. */
    public Options setRefreshMacros(boolean refreshMacros) {
        return this;
    }

    /** New events are read (when asked for and when the panel reports newer ones). */
    public Options setRefreshEvents(boolean refreshEvents) {
        this.refreshEvents = refreshEvents;
        return this;
    }

    /** Events are read already during the first reading of the sections. */
    public Options setRefreshEventsOnInitialLoading(boolean refreshEventsOnInitialLoading) {
        this.refreshEventsOnInitialLoading = refreshEventsOnInitialLoading;
        return this;
    }

    /** The sections' CRCs are looked at again periodically, and changed sections re-read. */
    public Options setRefreshCyclicData(boolean refreshCyclicData) {
        this.refreshCyclicData = refreshCyclicData;
        return this;
    }

    /** In ms. */
    public Options setPeriodTroublesRefresh(long periodTroublesRefresh) {
        this.periodTroublesRefresh = periodTroublesRefresh;
        return this;
    }
}
