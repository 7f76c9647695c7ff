// Stand-in for the maker's panel library: the state of one partition changed (or a whole state read ended).
package pl.bralelix.integra.events;

import java.util.EventObject;

import pl.bralelix.integra.model.PartitionModel;

public class PartitionStateChangeEvent extends EventObject {

    private final PartitionModel partition;

    public PartitionStateChangeEvent(Object source, PartitionModel partition) {
        super(source);
        this.partition = partition;
    }

    /** The partition whose state changed; null when the event marks a whole state read. */
    public PartitionModel getPartition() {
        return partition;
    }
}
