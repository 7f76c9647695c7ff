// Stand-in for the maker's panel library: a result code for an indexed item (the wire gives none of these).
package pl.bralelix.integra.command;

public class CAFuncResIndx extends AbstractCommand {

    private final int result;

    public CAFuncResIndx(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
