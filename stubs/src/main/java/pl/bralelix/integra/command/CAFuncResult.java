// Stand-in for the maker's panel library: the panel's result code for a command (0 OK, 1 unknown code, 2 no access, 4 user exists, 8 other error...).
package pl.bralelix.integra.command;

public class CAFuncResult extends AbstractCommand {

    private final int result;

    public CAFuncResult(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }

    public String getErrorMessage() {
        switch (result) {
            case 0:
                return "OK";
            case 1:
                return "Unknown user code";
            case 2:
                return "No access";
            case 4:
                return "User exists";
            case 8:
                return "Other error";
            default:
                return "Panel result " + result;
        }
    }
}
