// Stand-in for the maker's panel library: the panel's display, where connection messages are shown.
package pl.bralelix.integra.model;

public class Display {

    private volatile String extraMessageA;
    private volatile String extraMessageB;

    public void setExtraMessageA(String extraMessageA) {
        this.extraMessageA = extraMessageA;
    }

    public void setExtraMessageB(String extraMessageB) {
        this.extraMessageB = extraMessageB;
    }
}
