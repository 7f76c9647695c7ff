// Stand-in for the maker's panel library: one output, its type and whether it is on.
package pl.bralelix.integra.model;

public class OutputModel extends AbstractModel {

    private int type;
    private volatile Boolean on;

    public OutputModel(int number) {
        super(number, null);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isOn() throws ControlPanel.NoDataException {
        Boolean o = on;
        if (o == null) {
            throw new ControlPanel.NoDataException();
        }
        return o;
    }

    /** @return true when the state differs from the one known before */
    public boolean setOn(boolean on) {
        Boolean old = this.on;
        this.on = on;
        return old == null || old != on;
    }
}
