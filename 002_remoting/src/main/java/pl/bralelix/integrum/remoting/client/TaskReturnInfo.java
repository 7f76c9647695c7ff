/*
 * Immutable outcome of one client operation: a status, a human-readable info text and a result
 * string, which ClientTaskManager fills with the CommandResult name. The shorter constructors
 * leave the missing fields null. ClientTaskManager produces only SUCCESSFUL and UNSUCCESSFUL.
 */
package pl.bralelix.integrum.remoting.client;

public class TaskReturnInfo {
    private final TaskReturnStatus status;
    private final String info;
    private final String result;

    public enum TaskReturnStatus {
        /**
         * Each status carries a fixed numeric value from 1 to 4, read through getValue.
         */
        SUCCESSFUL(1), UNSUCCESSFUL(2), NOTCONNECTED(3), SERVERERROR(4);

        private final int value;

        TaskReturnStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public TaskReturnInfo(TaskReturnStatus status) {
        this(status, null, null);
    }

    public TaskReturnInfo(TaskReturnStatus status, String info) {
       this(status, info, null);
    }

    public TaskReturnInfo(TaskReturnStatus status, String info, String result) {
        this.status = status;
        this.info = info;
        this.result = result;
    }

    public TaskReturnStatus getStatus() {
        return status;
    }

    public String getInfo() {
        return info;
    }

	public String getResult() {
		return result;
	}
}
