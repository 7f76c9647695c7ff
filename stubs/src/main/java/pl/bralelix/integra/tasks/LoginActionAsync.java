// Stand-in for the maker's panel library: logs in to the panel with a user code (LOGIN).
package pl.bralelix.integra.tasks;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.bralelix.integra.EthmExchange;
import pl.bralelix.integra.IController;
import pl.bralelix.integra.command.CAFuncResult;
import pl.bralelix.integra.command.UsersPermissions;
import pl.bralelix.integra.model.UserModel;
import pl.bralelix.integra.util.Values;

/**
 * run() sends LOGIN and calls onSuccess with the user the panel knows by the code, or onFail
 * with the panel's result code. When the panel could not be asked (connection lost, timeout)
 * neither is called.
 */
public abstract class LoginActionAsync {

    private static final Logger LOGGER = Logger.getLogger(LoginActionAsync.class.getName());

    protected final IController controller;
    private final String code;

    public LoginActionAsync(IController controller, String code) {
        this.controller = controller;
        this.code = code;
    }

    public void run() {
        EthmExchange.Reply r;
        try {
            r = AbstractTask.EthmTask.exchange(controller.getTasks(), new EthmExchange.Request("LOGIN", code), 8);
        } catch (UndoneException e) {
            LOGGER.log(Level.WARNING, "[{0}] login not done: {1}", new Object[]{controller.getName(), e.getMessage()});
            return;
        }
        if (r.status != 0 || !(r.value instanceof Map)) {
            onFail(new CAFuncResult(r.status));
            return;
        }
        Map<?, ?> m = (Map<?, ?>) r.value;
        UserModel user = new UserModel(Values.toInt(m.get("number"), 0), Values.toStr(m.get("name")), 0);
        user.setEnabled(true);
        user.setPartitions(Values.toIntList(m.get("partitions")));
        user.setPermissionsSet(UsersPermissions.fromValues(Values.toLong(m.get("permissions"), 0)));
        UserModel.LoggedUser logged = UserModel.LoggedUser.createLoggedUser(user, code);
        logged.setKind(Values.toInt(m.get("kind"), -1));
        onSuccess(logged);
    }

    protected abstract void onSuccess(UserModel.LoggedUser loggedUser);

    protected abstract void onFail(CAFuncResult result);
}
