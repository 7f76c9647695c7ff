// Stand-in: in-memory app server reached by plain JNDI. Named by java.naming.factory.initial in
// jndi.properties; its context answers "ejb:integrum-ee/integrum-ejb//" with a context that
// answers each "<Bean>!<interface>" lookup with the store.
package standin.appserver;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import pl.bralelix.integrum.ejbclient.remote.IntegraCrcRemote;
import pl.bralelix.integrum.ejbclient.remote.IntegraEthmStateRemote;
import pl.bralelix.integrum.ejbclient.remote.IntegraEventRemote;
import pl.bralelix.integrum.ejbclient.remote.IntegraEvntDescrRemote;
import pl.bralelix.integrum.ejbclient.remote.IntegraObjectRemote;
import pl.bralelix.integrum.ejbclient.remote.IntegraPartitionRemote;
import pl.bralelix.integrum.ejbclient.remote.IntegraRemote;
import pl.bralelix.integrum.ejbclient.remote.IntegraStateRemote;
import pl.bralelix.integrum.ejbclient.remote.IntegraUserRemote;
import pl.bralelix.integrum.ejbclient.remote.IntegraZoneRemote;

public class AppServerContextFactory implements InitialContextFactory {

    /** Application and module, with an empty distinct name. */
    static final String MODULE = "ejb:integrum-ee/integrum-ejb//";

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        AppServerStore store = AppServerStore.get(environment);
        // Each of the ten bean names resolves to the same in-process store object, with no remote
        // call, whereas a lookup on a real app server gives a separate remote proxy for each bean
        // and interface.
        Map<String, Object> beans = new HashMap<>();
        beans.put("IntegraRemoteEJB!" + IntegraRemote.class.getName(), store);
        beans.put("IntegraStateEJB!" + IntegraStateRemote.class.getName(), store);
        beans.put("IntegraCrcEJB!" + IntegraCrcRemote.class.getName(), store);
        beans.put("IntegraEventEJB!" + IntegraEventRemote.class.getName(), store);
        beans.put("EventEJB!" + IntegraEvntDescrRemote.class.getName(), store);
        beans.put("IntegraUserEJB!" + IntegraUserRemote.class.getName(), store);
        beans.put("IntegraObjectEJB!" + IntegraObjectRemote.class.getName(), store);
        beans.put("IntegraPartitionEJB!" + IntegraPartitionRemote.class.getName(), store);
        beans.put("IntegraZoneEJB!" + IntegraZoneRemote.class.getName(), store);
        beans.put("IntegraEthmStateEJB!" + IntegraEthmStateRemote.class.getName(), store);
        return new StandInContext(environment, Map.of(MODULE, new StandInContext(environment, beans)));
    }
}
