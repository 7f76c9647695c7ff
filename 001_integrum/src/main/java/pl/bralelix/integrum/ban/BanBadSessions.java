package pl.bralelix.integrum.ban;

import java.net.InetAddress;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * Class that keep list of bad connection attempts for InetAddress key
 */
public class BanBadSessions{
    private final ConcurrentHashMap<InetAddress, BanState> badConnectedSessions;
    final private BanKeeper banKeeper;
    
    /**
     * Compared with a strict greater-than, so a ban needs a count above 3, not equal to it.
     */
    public final int MAX_BAD_ATTEMPTS = 3;

    /**
     *
     * @param bankeeper instance of BanKeeper 
     */
    public BanBadSessions(BanKeeper bankeeper){
        this.banKeeper = bankeeper;
        this.badConnectedSessions = new ConcurrentHashMap <InetAddress, BanState>();
    }

    
    /* 
    * returns badConnectedSessions list
    */
   public ConcurrentHashMap<InetAddress, BanState> getBadConnectedSessions(){
        return this.badConnectedSessions;
    }

    
    /**
    * Usefull method to push bad connection attempt to badConnectedSessionss list
    * @param address The InetAddress used to get state
    * @return True if limit was reached and banKeeper banned this Address request.
     * Otherwise return false.
    */ 
    public boolean pushBadSession(InetAddress address) {
        BanState banState;

        // The first attempt from an address only records it with a count of 1 and never bans.
        if (!this.badConnectedSessions.containsKey(address)) {
            banState = new BanState(BanState.OperationType.OPERATION_UNBAN); /* This will make BadConnectionCount == 1 */
            this.badConnectedSessions.put(address, banState);
            return false;
        }

        // Later attempts reuse the stored state, so the increment in logicCompute changes the
        // object held in the map.
        banState = this.getBanStateFromBadConnectionsList(address);
        return logicCompute(address, banState);
    }
    
    /**
    * Method pop session from badConnectedSessions list.
    * @param address 
    */
    public void popBadSession(InetAddress address){
        this.badConnectedSessions.remove(address);
    }
    
    /**
    * Method gets the state of the client from the bad connections list.
    * @param address The InetAddress used to get state
    * @return BanState object for InetAddress provided
    * NULL if InetAddress is not present in the bad connections list
    */ 
    public BanState getBanStateFromBadConnectionsList(InetAddress address){
        return this.badConnectedSessions.get(address);
        
    }
    
    private boolean logicCompute(InetAddress address, BanState banState){
        // Locks the map so the count check and the removal or update that follows run as one step
        // for every caller of logicCompute.
        synchronized(this.badConnectedSessions){
            // An entry whose last attempt is older than the ban period is dropped before it counts.
            if(banState.isForgotten()){
                this.popBadSession(address);
                return false;
            }
            banState.increaseBadConnectionCount();
            // Passing the limit hands the address to the keeper and drops its entry, so a later
            // bad attempt starts over at 1.
            if(banState.getBadConnectionCount() > this.MAX_BAD_ATTEMPTS){
                banKeeper.pushBan(address);
                this.popBadSession(address);
                return true;
            } 
            this.badConnectedSessions.replace(address, banState);
            return false;
        }
    }
}
