/*
 * Result codes exchanged with the remote commander, each constant holding the integer code it
 * stands for; index() gives the code and fromIndex turns a code back into its constant. The codes
 * are sparse (0 to 8, 113 to 115, 119, 129 to 131, 209, 254, 255, and 3840 to 3844 without 3841),
 * so they bear no relation to ordinal().
 */
package pl.bralelix.integrum.remoting;

import java.io.Serializable;

public enum CommandResult implements Serializable {
    
    OK(0),
    NO_PASSWORD(1),
    NO_PASSWORD_KSG(209),
    NO_ACCESS(2),
    NO_USER1(3),
    USER_EXISTS(4),
    BAD_PASSWORD(5),
    BAD_PHONEPASSWORD(6),
    BAD_CREATORRIGHTSLOWERTHANCREATED(7),
    OTHER_ERROR(8),
    REVIEW_REASONS(113),//Przejrzyj listę powodów powstrzymania uzbrojenia (Disarm waiting alert reason list)
    REASONS_CONFIRM(114),//Potwierdź powody natychmiastowe (Confirm immediate reasons)
    TIMEOUT(115),
    ERROR_CRC(129),
    BAD_PARAM(130),
    NO_READ_ACCESS(131),  // [Rights::ReadAccess - brak uprawnien do odczytu]
    
    
    CONFIRM(255),
    NON_VERIFIABLE(254),
    HAS_RESULT(119),    
    
    APPOK(3840),
    APPERROR(3842),
    APPWARNING(3843),
    APPUNKNOWN(3844);
    
    
    
    /**
     * Code carried by each constant; for example TIMEOUT has ordinal 12 but index 115, so code
     * conversions must go through index() and fromIndex, never ordinal().
     */
    private final int index;

    private CommandResult(int index) {
        this.index = index;
    }

    public int index() {
        return index;
    }
    
    public static CommandResult fromIndex(int index) {

    	// Each constant needs its own case here; a constant added above without a case makes
    	// fromIndex throw for its own code.
    	switch (index) {
	        
              case 0:    return OK;
	          case 1:    return NO_PASSWORD;
	          case 209:    return NO_PASSWORD_KSG;
	          case 2:    return NO_ACCESS;
	          case 3:    return NO_USER1;
	          case 4:    return USER_EXISTS;
	          case 5:    return BAD_PASSWORD;
	          case 6:    return BAD_PHONEPASSWORD;
	          case 7:    return BAD_CREATORRIGHTSLOWERTHANCREATED;
	          case 8:    return OTHER_ERROR;
	          case 113:    return REVIEW_REASONS;
	          case 114:    return REASONS_CONFIRM;
	          case 115:    return TIMEOUT;
	          case 129:    return ERROR_CRC;
	          case 130:    return BAD_PARAM;
	          case 131:    return NO_READ_ACCESS;
	          case 255:    return CONFIRM;
	          case 254:    return NON_VERIFIABLE;
              case 119:    return HAS_RESULT;
	          
	          case 3840:    return APPOK;
	          case 3842:    return APPERROR;
	          case 3843:    return APPWARNING;
	          case 3844:    return APPUNKNOWN;
	          
	          // Codes with no constant, such as 3841, end here with an unchecked RuntimeException
	          // reading "Unknown index:3841".
	          default:
	        	  throw new RuntimeException("Unknown index:"+index);
    	}
    }    
}
