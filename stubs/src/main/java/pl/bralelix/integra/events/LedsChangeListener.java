// Stand-in for the maker's panel library: listener of LED changes.
package pl.bralelix.integra.events;

import java.util.EventListener;

public interface LedsChangeListener extends EventListener {

    void ledsChange(LedsEvent evt);
}
