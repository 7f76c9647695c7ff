// Stand-in for the maker's panel library: one partition and its state.
package pl.bralelix.integra.model;

public class PartitionModel extends AbstractModel {

    private int partition;
    private int object;
    private volatile Integer state;

    public PartitionModel(int number) {
        super(number, null);
    }

    public void setPartition(int partition) {
        this.partition = partition;
    }

    public int getObject() {
        return object;
    }

    public void setObject(int object) {
        this.object = object;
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
