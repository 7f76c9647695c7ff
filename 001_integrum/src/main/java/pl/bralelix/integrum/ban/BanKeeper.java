package pl.bralelix.integrum.ban;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Class that host list of addresses that has been banned 
 */
public class BanKeeper {
    private static final Logger logger = Logger.getLogger(BanKeeper.class.getName());
    
    /**
     * An address counts as banned for as long as it is a key here; the value holds its count and
     * timestamps.
     */
    private final ConcurrentHashMap<InetAddress, BanState> bans;
    private final BanBadSessions badSessions;
    

    public BanKeeper(){
        this.bans = new ConcurrentHashMap<InetAddress, BanState>();
        // The keeper owns its BanBadSessions and passes itself in, so that reaching the attempt
        // limit calls back into pushBan.
        this.badSessions = new BanBadSessions(this);
    }
    
     /* 
    * Method just pass InetAddress to BanBadSession method pushBadSession.
    * @param address, InetAddress 
    */
    public boolean pushBadConnectionAttempt(InetAddress address){
        // True only when this attempt pushed the address over the limit and caused a ban.
        boolean b = this.badSessions.pushBadSession(address);
        logger.log(Level.FINE, "Connection attempt from InetAddress {0} was illegal", address);
        return b;
    }
    
    
    /**
    * Method that is used by other classes to ban client
    * @param address The InetAddress to be banned
    */ 
    public void pushBan(InetAddress address){
       
        BanState b = null;
        // An existing ban is reused, so banning a banned address keeps its count and only
        // refreshes its time.
        Enumeration<InetAddress> e = this.bans.keys();
        while (e.hasMoreElements()) {
            InetAddress element = e.nextElement();
            if (element.equals(address)) {
                b = this.bans.get(element);
                break;
            }
        }
        
        // A new ban starts at BAD_CONNECTION_COUNT and the current time.
        if(null==b){
            b = new BanState();
            this.bans.put(address, b);
        }

        logicCompute(address, b);
        logger.log(Level.INFO, "InetAddress {0} was banned for {1} seconds", new Object[]{address, b.getTimeToReleaseBaninSeconds()});
    }
    
    
    /**
    * Method that is used by other classes to remove client from banned list
    * @param address The InetAddress to be removed from banned list
    * @return true if banned list has been successfully pop, otherwise return false
    */ 
    public boolean popBan(InetAddress address){
        Enumeration<InetAddress> e = this.bans.keys();
        while (e.hasMoreElements()){
           InetAddress inetAddress= e.nextElement();
           if(inetAddress.equals(address)){
               this.bans.remove(address);
               logger.log(Level.FINE, "InetAddress {0} was removed from banned list", address);
               return true;
           }
        }
        return false;
    }
    
    /**
    * Method that is used to flush lists
    */ 
    public void flushBans(){
        // Sizes are read before clearing so the log reports how many entries were dropped.
        int bansSize = this.bans.size();
        this.bans.clear();
        int badSessionsSize = this.badSessions.getBadConnectedSessions().size();
        this.badSessions.getBadConnectedSessions().clear();
        
        
        logger.log(Level.INFO, "Bans ({0} amount) list and BadConnectionSessions ({1} amount) has been flushed", new Object[]{bansSize, badSessionsSize});
    }
    
    /**
    * Method check if client is in banned list.
    * @param address The InetAddress used to get state
    * @return True if InetAddress  is present on the list  
    */ 
    public boolean isBanned(InetAddress address){
        // Presence alone counts; an expired ban still reports true until popBanIfAddressIsAllowed
        // or popBan removes it.
        Enumeration<InetAddress> e = this.bans.keys();
        while (e.hasMoreElements()) {
            InetAddress element = e.nextElement();
            if (element.equals(address)) {
                return true;
            }
        }
        return false;
    }
    
    /**
    * Method check if client ban can be removed (pop) and removes it if the ban period has passed.
    * @param address  
    */       
    public void popBanIfAddressIsAllowed(InetAddress address){
        // Addresses that are not banned are left untouched.
        BanState banState = this.getBanStateFromBansList(address);

        if(null != banState){
            // A ban that has not expired is refreshed here, so each check while banned restarts
            // its period.
            this.logicCompute(address, banState);
        }
    }
        
     /**
    * Method check if client is in banned list.
    * @param address The InetAddress used to get state
    * @return BanState object for InetAddress provided
    * NULL if InetAddress is not banned into bansList  
    */ 
    private BanState getBanStateFromBansList(InetAddress address){
        return this.bans.get(address);
    }
    
    
    private void logicCompute(InetAddress address, BanState b){
        synchronized(this.bans){
            if(b.isForgotten()){
                this.popBan(address);
            }
            else
            {
                // A count of 3 or less only refreshes the time. Counts of 4 and 5 go up by one per
                // call, which also refreshes the time. Counts of 6 and more only refresh the time.
                if(b.getBadConnectionCount() > b.BAD_CONNECTION_COUNT)
                {
                    
                    if(b.getBadConnectionCount() < b.BAD_CONNECTION_COUNT*2) 
                    {
                        b.increaseBadConnectionCount();
                    }
                    else
                    {
                        b.updateBanTime();
                    }
                }
                else
                {
                    b.updateBanTime();
                }
                // replace only writes if the key is still present, so a ban removed meanwhile
                // stays removed.
                this.bans.replace(address, b);
                
                logger.log(Level.INFO, "InetAddress {0} has prolongated ban time period for {1} seconds", new Object[]{address, b.getTimeToReleaseBaninSeconds()});
            }
        }
    }
}
