/*
 * Serializable record of the user on whose behalf a command runs: index, name and code, all fixed
 * at construction.
 */
package pl.bralelix.integrum.remoting.client.params;

import java.io.Serializable;

public class ExecutingUser implements Serializable {
    
    private final Integer userIdx;
    private final String userName;
    private final String userCode;
    
    /**
     * Shared instance with all fields null; a deserialized copy is a distinct object, so ==
     * against NULL fails there.
     */
    public final static ExecutingUser NULL = new ExecutingUser(null, null, null);
    
    public ExecutingUser(Integer userIdx, String userName, String userCode) {
        this.userIdx = userIdx;
        this.userName = userName;
        this.userCode = userCode;
    }
    
    public Integer getUserIdx() {
        return userIdx;
    }
    
    public String getUserName() {
        return userName;
    }
    
    public String getUserCode() {
        return userCode;
    }
}
