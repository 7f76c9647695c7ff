/*
 * Keeps at most one CAEvent in its own field. Each add replaces it, get ignores the index, remove
 * clears it whatever the argument, and size and isEmpty report 0 or 1 from that field. Inherited
 * ArrayList storage is not touched by these overrides.
 */
package pl.bralelix.integrum.server.integra;

import java.util.ArrayList;

import pl.bralelix.integra.model.CAEvent;

public class IntegrumFakeEventsListImpl extends ArrayList<CAEvent> {

    private CAEvent event = null;

    @Override
    public CAEvent get(int index) {
        return event;
    }

    @Override
    public boolean isEmpty() {
        return null == event;
    }

    @Override
    public boolean add(CAEvent event) {
        this.event = event;
        return true;
    }

    @Override
    public void add(int index, CAEvent element) {
        // Both branches store the element; the index has no effect.
        if (index == 0) {
            this.event = element;
        } else {
            this.event = element;
        }
    }

    @Override
    public int size() {
        return (null == event)?0:1;
    }

    @Override
    public boolean remove(Object object) {
        event = null;
        return true;
    }

}
