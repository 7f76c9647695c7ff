// Stand-in for the maker's panel library: listener of output state changes.
package pl.bralelix.integra.events;

import java.util.EventListener;

public interface OutputStateChangeListener extends EventListener {

    void stateChanged(OutputStateChangeEvent evt);
}
