/*
 * Command for one expander or user index, carrying an optional string parameter and a string
 * result filled by setValue.
 */
package pl.bralelix.integrum.remoting.client.params;

import java.util.Arrays;
import java.util.HashSet;

public class CommandReturningString<T> extends CommandWithIdx<Integer> {
    private String returnValue;
    private final String param;

    public CommandReturningString(CommandType command, ExecutingUser user, Integer expanderOruserIdx) {
        // Leaves param null.
        this(command, user, expanderOruserIdx, null);
    }

    public CommandReturningString(CommandType command, ExecutingUser user, Integer expanderOruserIdx, String param) {
        // Wraps the index in a one-element HashSet; a null index gives a set containing null.
        super(command, user, new HashSet<Integer>(Arrays.asList(expanderOruserIdx)));
        this.param = param;
    }
    
    public String getValue() {
        return returnValue;
    }
    public void setValue(String value) {
        this.returnValue = value;
    }
    
    public String getParam() {
        return this.param;
    }
}
