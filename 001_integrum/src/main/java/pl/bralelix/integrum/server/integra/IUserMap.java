package pl.bralelix.integrum.server.integra;

/**
 * Users created remotely, waiting to be read back from the panel: by the name given on the panel,
 * the application's user id and code, so the user row written for the new slot can be linked.
 */
public interface IUserMap {

    void putNewUserMap(String integraName, int userId, String code);

    /**
     * Removes and returns the mapping of the name, or null when there is none.
     */
    MappingData removeNewUserMap(String integraName);

    class MappingData {

        private final int userId;
        private final String code;

        public MappingData(int userId, String code) {
            this.userId = userId;
            this.code = code;
        }

        public int getUserId() {
            return userId;
        }

        public String getCode() {
            return code;
        }
    }
}
