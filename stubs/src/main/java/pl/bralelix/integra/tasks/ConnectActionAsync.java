// Stand-in for the maker's panel library: the first action on a connection, reading what the panel and its module are (INFO).
package pl.bralelix.integra.tasks;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.bralelix.integra.Controller;
import pl.bralelix.integra.EthmExchange;
import pl.bralelix.integra.StopReason;
import pl.bralelix.integra.command.AbstractCommand;
import pl.bralelix.integra.command.CAInfo;
import pl.bralelix.integra.model.CommunicationModuleModel;
import pl.bralelix.integra.model.CommunicationModuleType;
import pl.bralelix.integra.model.Integra;
import pl.bralelix.integra.model.ethm.EthmVersion;
import pl.bralelix.integra.util.Values;

/**
 * run() asks INFO, then onDone(reply) fills the panel and the module (subclasses call
 * super.onDone first) and onSuccess() follows. When the panel gives no usable answer the
 * controller is stopped.
 */
public abstract class ConnectActionAsync {

    private static final Logger LOGGER = Logger.getLogger(ConnectActionAsync.class.getName());

    protected final Controller controller;

    public ConnectActionAsync(Controller controller) {
        this.controller = controller;
    }

    public void run() {
        try {
            EthmExchange.Reply r = AbstractTask.EthmTask.exchange(controller.getTasks(), new EthmExchange.Request("INFO"), 8);
            Map<?, ?> m = (Map<?, ?>) r.value;
            CAInfo info = new CAInfo(Integra.valueOf(Values.toStr(m.get("type"))),
                    Values.toInt(m.get("version"), 0),
                    Values.toStr(m.get("versionDate")),
                    CommunicationModuleType.valueOf(Values.toStr(m.get("moduleType"))),
                    EthmVersion.fromNumber(Values.toInt(m.get("moduleVersion"), 0)),
                    (byte[]) m.get("mac"),
                    (byte[]) m.get("license"));
            onDone(info);
            onSuccess();
        } catch (UndoneException e) {
            // a lost connection reports itself (EthmThread); a timeout or bad answer stops here
            LOGGER.log(Level.SEVERE, "[{0}] panel info not read: {1}", new Object[]{controller.getName(), e.getMessage()});
            if (e.getCause() instanceof TimeoutException || e.getCause() instanceof ReplyException) {
                controller.stop(StopReason.OTHER_ERROR, e.getCause().getMessage());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[" + controller.getName() + "] reading the panel info failed", e);
            if (!controller.isStopped()) {
                controller.stop(StopReason.OTHER_ERROR, e.toString());
            }
        }
    }

    /** Fills the panel (type, version, date) and the module (info, MAC, licence: "versionDate", "mac", "license"). */
    protected void onDone(AbstractCommand reply) throws Exception {
        CAInfo info = (CAInfo) reply;
        controller.getControlPanel().setInfo(info.getType(), info.getVersion(), info.getVersionDate());
        CommunicationModuleModel module = controller.getCommunicationModule();
        module.setInfo(new CommunicationModuleModel.Info(info.getModuleType(), info.getModuleVersion()));
        module.setMac(info.getMac());
        if (info.getLicense() != null) {
            module.setLicense(info.getLicense());
        }
    }

    protected abstract void onSuccess();
}
