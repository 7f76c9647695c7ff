// Stand-in for the maker's panel library: the state of one output changed.
package pl.bralelix.integra.events;

import java.util.EventObject;

import pl.bralelix.integra.model.OutputModel;

public class OutputStateChangeEvent extends EventObject {

    private final OutputModel output;

    public OutputStateChangeEvent(Object source, OutputModel output) {
        super(source);
        this.output = output;
    }

    /** The output whose state changed. */
    public OutputModel getOutput() {
        return output;
    }
}
