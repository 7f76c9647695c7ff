// Stand-in for the maker's panel library: one zone and its state.
package pl.bralelix.integra.model;

public class ZoneModel extends AbstractModel {

    private int partition;
    private volatile Integer state;

    /** The type is not kept: the wire carries none and nobody asks for it. */
    public ZoneModel(ZoneType type, int number, String name) {
        super(number, name);
    }

    public int getPartition() {
        return partition;
    }

    public void setPartition(int partition) {
        this.partition = partition;
    }

    public Integer getState() throws ControlPanel.NoDataException {
        Integer s = state;
        if (s == null) {
            throw new ControlPanel.NoDataException();
        }
        return s;
    }

    /** @return true when the state differs from the one known before */
    public boolean setState(int state) {
        Integer old = this.state;
        this.state = state;
        return old == null || old != state;
    }
}
