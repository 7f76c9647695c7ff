// Stand-in for the maker's panel library: what every numbered panel item (user, partition, zone...) has.
package pl.bralelix.integra.model;

public abstract class AbstractModel {

    private final int number;
    private String name;
    private boolean enabled;

    protected AbstractModel(int number, String name) {
        this.number = number;
        this.name = name;
    }

    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
