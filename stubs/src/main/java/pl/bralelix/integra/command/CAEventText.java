// Stand-in for the maker's panel library: the text of an event code (short or long).
package pl.bralelix.integra.command;

public class CAEventText {

    private final int code;
    private final boolean longText;
    private final int type;
    private final int typeLong;
    private final String text;

    public CAEventText(int code, boolean longText, int type, int typeLong, String text) {
        this.code = code;
        this.longText = longText;
        this.type = type;
        this.typeLong = typeLong;
        this.text = text;
    }

    public int getCode() {
        return code;
    }

    public boolean isLongText() {
        return longText;
    }

    public int getType() {
        return type;
    }

    public int getTypeLong() {
        return typeLong;
    }

    public String getText() {
        return text;
    }
}
