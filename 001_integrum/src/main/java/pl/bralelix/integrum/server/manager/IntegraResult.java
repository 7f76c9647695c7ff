/*
 * Holds the outcome of one command: a CommandResult, an optional AbstractCommand with returned
 * data, and the command model that invoked it.
 */
package pl.bralelix.integrum.server.manager;

import pl.bralelix.integra.command.AbstractCommand;
import pl.bralelix.integra.model.CommandModel;
import pl.bralelix.integrum.remoting.CommandResult;

class IntegraResult {
    private  CommandModel.External invoker;
    private CommandResult result;
    private AbstractCommand resultData;

    /**
     * For commands that return no data; resultData starts as null and can be filled in later
     * through setResultData.
     */
    public IntegraResult(CommandModel.External invoker, CommandResult result) {
        this(invoker, result, null);
    }

    public IntegraResult(CommandModel.External invoker, CommandResult result, AbstractCommand resultData) {
        this.invoker = invoker;
        this.result = result;
        this.resultData = resultData;
    }

    public CommandResult getResult() {
        return result;
    }

    public void setResult(CommandResult result) {
        this.result = result;
    }

    public AbstractCommand getResultData() {
        return resultData;
    }

    public void setResultData(AbstractCommand resultData) {
        this.resultData = resultData;
    }

}
