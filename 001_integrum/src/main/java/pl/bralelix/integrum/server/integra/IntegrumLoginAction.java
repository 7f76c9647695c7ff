/*
 * Handles a controller's asynchronous login result. On success it logs the user's partitions and
 * permissions as compact number ranges, then stops the controller with NO_ACCESS unless the user
 * is of kind 0 or 1 or holds ADMIN. On failure it stops the controller with LOGIN_FAILURE and the
 * returned error text.
 */
package pl.bralelix.integrum.server.integra;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.bralelix.integra.IController;
import pl.bralelix.integra.StopReason;
import pl.bralelix.integra.command.CAFuncResult;
import pl.bralelix.integra.command.UsersPermissions;
import pl.bralelix.integra.model.UserModel;
import pl.bralelix.integra.tasks.LoginActionAsync;

public class IntegrumLoginAction extends LoginActionAsync {

    public IntegrumLoginAction(IController controller, String password) {
        super(controller, password);
    }

    /**
     * Renders bits 0–31 as 1-based numbers, joining consecutive runs with "-" and separating
     * groups with ";". Example: 0b1011 gives "1", then "-2;" and "4;", which trims to "1-2;4". A
     * run such as 0b111 gives "1-3", because the "-" is written only when a run starts. Null
     * yields "".
     */
    private String getSetsFromBits(Long idx) {
        StringBuilder sb = new StringBuilder();
        int prevPrev = -1;
        int prev = -1;
        for (int i = 0; i <= 31; i++) {
            boolean bit, next;
            if (idx == null) {
                break;
            }
            bit = (idx & (1L << i)) != 0;
            next = ((idx & (1L << (i + 1))) != 0);
            if (bit) {
                int curr = i + 1;
                if (i == prev) {
                    if (prevPrev != i - 1) {
                        sb.append("-");
                    }
                    if (!next) {
                        sb.append(curr).append(";");
                    }
                } else {
                    sb.append(curr);
                    if (!next) {
                        sb.append(";");
                    }
                }
                prevPrev = prev;
                prev = curr;
            }
        }
        String ret = sb.toString();
        // Drops the trailing ";" left after the last group.
        return ((ret != null && ret.length() > 0 && ((ret.length() - 1) == ret.lastIndexOf(";")))) ? ret.substring(0, ret.length() - 1) : ret;
    }

    @Override
    protected void onSuccess(UserModel.LoggedUser loggedUser) {
        int userKind = loggedUser.getKind();
        long partitions = 0L;
        // Partition n sets bit n-1, so partition 3 gives 0b100. The int shift is masked to 16
        // bits, so partitions above 16 do not appear in the logged set.
        for (int partidx : (List<Integer>) (List) loggedUser.getPartitions()) {
            partitions |= (1 << (partidx - 1)) & 0xFFFF;
        }
        Logger.getGlobal().log(Level.FINE, "[{0}] Zalogowano: {1} {2}: {3} : {4}", new Object[]{controller.getName(), loggedUser.getNumber(), loggedUser.getName(),
            getSetsFromBits(partitions), getSetsFromBits(UsersPermissions.getPermissionsLong(loggedUser.getPermissionsSet()))});
        // Any kind other than 0 or 1 needs the ADMIN permission to keep the session.
        if (userKind != 0 && userKind != 1
                && !loggedUser.getPermissionsSet().contains(UsersPermissions.ADMIN)) {
            controller.stop(StopReason.NO_ACCESS, "Wymagany użytkownik typu Administrator lub Serwis");
        }
    }

    @Override
    protected void onFail(CAFuncResult c) {
        controller.stop(StopReason.LOGIN_FAILURE, c.getErrorMessage());
    }
}
