// Stand-in for the maker's panel library: a plain change notification.
package pl.bralelix.integra.events;

import java.util.EventObject;

public class ChangeEvent extends EventObject {

    public ChangeEvent(Object source) {
        super(source);
    }
}
