// Stand-in for the maker's panel library: the state of one zone changed.
package pl.bralelix.integra.events;

import java.util.EventObject;

import pl.bralelix.integra.model.ZoneModel;

public class ZoneStateChangeEvent extends EventObject {

    private final ZoneModel zone;

    public ZoneStateChangeEvent(Object source, ZoneModel zone) {
        super(source);
        this.zone = zone;
    }

    /** The zone whose state changed. */
    public ZoneModel getZone() {
        return zone;
    }
}
