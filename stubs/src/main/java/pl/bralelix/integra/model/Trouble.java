// Stand-in for the maker's panel library: one trouble the panel reports, ordered by index then text.
package pl.bralelix.integra.model;

import java.util.Comparator;

public class Trouble implements Comparable<Trouble> {

    private static final Comparator<Trouble> ORDER = Comparator.comparingInt(Trouble::getIndex)
            .thenComparing(Trouble::getText, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(Trouble::isMemory);

    private int index;
    private String text;
    private boolean memory;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** True for a trouble that is over but still kept in the trouble memory. */
    public boolean isMemory() {
        return memory;
    }

    public void setMemory(boolean memory) {
        this.memory = memory;
    }

    @Override
    public int compareTo(Trouble o) {
        return ORDER.compare(this, o);
    }
}
