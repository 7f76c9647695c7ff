// Stand-in for the maker's panel library: replies of the card (proximity device) commands.
package pl.bralelix.integra.command;

public final class CAUsersProxDev {

    private CAUsersProxDev() {
    }

    /** The panel's result code of a card command. */
    public static class GetResult extends AbstractCommand {

        private final int result;

        public GetResult(int result) {
            this.result = result;
        }

        public int getResult() {
            return result;
        }
    }

    /** The number of the card last read. */
    public static class GetBuffer extends AbstractCommand {

        private final String serialNum;

        public GetBuffer(String serialNum) {
            this.serialNum = serialNum;
        }

        public String getSerialNum() {
            return serialNum;
        }
    }
}
