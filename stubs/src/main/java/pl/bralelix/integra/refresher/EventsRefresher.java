// Stand-in for the maker's panel library: requests to read the panel's events (served by the SystemRefresher's thread).
package pl.bralelix.integra.refresher;

import java.util.concurrent.atomic.AtomicBoolean;

public class EventsRefresher {

    private final AtomicBoolean requested = new AtomicBoolean();

    /** Asks for the events newer than the newest known. */
    public void giveMeNewestEvents() {
        requested.set(true);
    }

    /**
     * The wire (EthmExchange EVENTS) reads only forward from an index, so this asks for the
     * events newer than the newest known as well.
     */
    public void giveMeMoreEvents(int count) {
        requested.set(true);
    }

    boolean takeRequest() {
        return requested.getAndSet(false);
    }
}
