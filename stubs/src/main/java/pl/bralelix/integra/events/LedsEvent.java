// Stand-in for the maker's panel library: the panel's LEDs changed.
package pl.bralelix.integra.events;

import java.util.EventObject;

public class LedsEvent extends EventObject {

    public LedsEvent(Object source) {
        super(source);
    }
}
