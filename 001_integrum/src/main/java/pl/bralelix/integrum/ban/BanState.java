/*
 * Tracks, for one address, a count of bad connection attempts and when it was last seen, so
 * callers can tell when a record has expired. Each constructor and mutator stamps both timestamps
 * with the current time, and expiry and remaining time are measured from sinceTimeEpochSeen
 * against BAN_PERIOD.
 */
package pl.bralelix.integrum.ban;

/**
 *
 * Class holding the bad connection count and timing of a single address
 */
public class BanState {
    
    public enum OperationType {
        OPERATION_BAN, 
        OPERATION_UNBAN
    }
    
    public final int BAD_CONNECTION_COUNT = 3;
    public final int BAN_PERIOD = 900000; /* number of miliseconds */ 
    private int badConnectionCount ;
    private Long lastTimeEpochUpdate;
    private Long sinceTimeEpochSeen;

    public BanState() {

        this.badConnectionCount = this.BAD_CONNECTION_COUNT;
        this.lastTimeEpochUpdate = System.currentTimeMillis();
        this.sinceTimeEpochSeen = this.lastTimeEpochUpdate;
    }

    public BanState(OperationType opType) {

        // Only OPERATION_UNBAN starts the count at 1. OPERATION_BAN, null and any other value
        // start it at BAD_CONNECTION_COUNT, which is 3.
        if (OperationType.OPERATION_UNBAN == opType) {
            this.badConnectionCount = 1;
        } else {
            if (OperationType.OPERATION_BAN == opType) {
                this.badConnectionCount = this.BAD_CONNECTION_COUNT;
            } else {
                this.badConnectionCount = this.BAD_CONNECTION_COUNT;
            }
        }
        this.lastTimeEpochUpdate = System.currentTimeMillis();
        this.sinceTimeEpochSeen = this.lastTimeEpochUpdate;
    }
    
    public void increaseBadConnectionCount(){
        this.badConnectionCount += 1;
        this.lastTimeEpochUpdate = System.currentTimeMillis();
        this.sinceTimeEpochSeen = this.lastTimeEpochUpdate;
    }
    
    public void updateBanTime(){
        this.lastTimeEpochUpdate = System.currentTimeMillis();
        this.sinceTimeEpochSeen = this.lastTimeEpochUpdate;
    }
    
    public int getBadConnectionCount(){
         return this.badConnectionCount;
    }
    
    public int getTimeToReleaseBaninSeconds(){
        // Gives the milliseconds left in the period, truncated to whole seconds: a record seen
        // 300000 ms ago gives (900000 - 300000) / 1000 = 600. Once the period has passed, the
        // result goes negative.
        return (int)((BAN_PERIOD-(System.currentTimeMillis()-this.sinceTimeEpochSeen))/1000);
        
    }
    
    public boolean isForgotten(){
        Long epoch = System.currentTimeMillis();
        // The test is strictly greater, so a record seen exactly 900000 ms ago is kept and one
        // seen 900001 ms ago is forgotten.
        if((epoch-this.sinceTimeEpochSeen) > BAN_PERIOD){
            return true;
        }
            return false;
    }
}
