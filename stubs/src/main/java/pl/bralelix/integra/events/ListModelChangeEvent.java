// Stand-in for the maker's panel library: a change of a list of model items (events list).
package pl.bralelix.integra.events;

import java.util.EventObject;

public class ListModelChangeEvent<T> extends EventObject {

    public ListModelChangeEvent(Object source) {
        super(source);
    }
}
