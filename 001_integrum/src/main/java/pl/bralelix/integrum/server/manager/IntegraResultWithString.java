/*
 * Carries a command result whose data is a string instead of an AbstractCommand; resultData is
 * passed as null and the string cannot change.
 */
package pl.bralelix.integrum.server.manager;

import pl.bralelix.integra.model.CommandModel;
import pl.bralelix.integrum.remoting.CommandResult;

class IntegraResultWithString extends IntegraResult {


    private final String resultSerial;

    public IntegraResultWithString(CommandModel.External invoker, CommandResult result, String data) {
        super(invoker, result, null);
        this.resultSerial = data;
    }

    public String getResultSerial() {
        return resultSerial;
    }
}
