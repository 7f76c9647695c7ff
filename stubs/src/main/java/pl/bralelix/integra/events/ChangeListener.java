// Stand-in for the maker's panel library: listener of plain change notifications.
package pl.bralelix.integra.events;

import java.util.EventListener;

public interface ChangeListener extends EventListener {

    void stateChanged(ChangeEvent e);
}
