// Stand-in for the maker's panel library: listener of zone state changes.
package pl.bralelix.integra.events;

import java.util.EventListener;

public interface ZoneStateChangeListener extends EventListener {

    void stateChanged(ZoneStateChangeEvent evt);
}
