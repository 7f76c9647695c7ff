/*
 * Fixed tuning values for event and state cache writes and status refresh: delays in seconds or
 * milliseconds as named, minimum queue sizes, and batch growth factors as multipliers.
 */
package pl.bralelix.integrum.server;

public class IntegrumConst {

    public static final int EV_CACHE_WRITE_DELAY_SECONDS = 3;
    public static final int EV_CACHE_WRITE_MINIMUM_QUEUE_SIZE = 30;
    public static final int STATE_CACHE_WRITE_DELAY_MILLISECONDS = 500;
    public static final int STATE_CACHE_WRITE_MINIMUM_QUEUE_SIZE = 100;
    public static final int STATUS_UPDATE_INTERVAL_MILISEC = 3000;
    public static final double STATE_CACHE_BATCH_INC_FACTOR = 1.2; //20%
    public static final double EV_CACHE_BATCH_INC_FACTOR = 1.1; //10%

}
