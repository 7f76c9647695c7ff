// Stand-in for the maker's panel library: one expander or keypad, numbered by its bus address.
package pl.bralelix.integra.model;

public class ExpanderModel extends AbstractModel {

    private int type;

    public ExpanderModel(int address) {
        super(address, null);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
