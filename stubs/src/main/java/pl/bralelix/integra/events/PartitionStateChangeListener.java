// Stand-in for the maker's panel library: listener of partition state changes.
package pl.bralelix.integra.events;

import java.util.EventListener;

public interface PartitionStateChangeListener extends EventListener {

    void stateChanged(PartitionStateChangeEvent evt);
}
