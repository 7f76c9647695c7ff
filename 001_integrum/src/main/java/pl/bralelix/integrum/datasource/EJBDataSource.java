/*
 * Keeps the alarm-panel database in step with panel data by calling remote EJB session beans
 * through JNDI. create() builds one shared instance whose constructor sets up the EJB client and
 * looks up every remote bean once, and the methods then use those proxies. The write methods read
 * the stored rows for a panel and compare them with the panel's numbered slots. Each slot becomes
 * an insert, update or delete atom, a CRC atom is added, and the whole set goes to the server as
 * one transaction. Remote failures become DataSourceException or CriticalDataSourceException,
 * though some readers log the failure and return null instead. Some readers can also retry for a
 * while when the application server is not ready yet.
 */
package pl.bralelix.integrum.datasource;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.jboss.ejb.client.ContextSelector;
import org.jboss.ejb.client.EJBClientConfiguration;
import org.jboss.ejb.client.EJBClientContext;
import org.jboss.ejb.client.PropertiesBasedEJBClientConfiguration;
import org.jboss.ejb.client.remoting.ConfigBasedEJBClientContextSelector;

import pl.bralelix.essential.core.exception.CriticalRemoteEJBException;
import pl.bralelix.essential.core.exception.RemoteEJBException;
import pl.bralelix.integra.CacheManager;
import pl.bralelix.integra.command.UsersPermissions;
import pl.bralelix.integra.model.ControlPanel;
import pl.bralelix.integra.model.CrcField;
import pl.bralelix.integra.model.ExpanderModel;
import pl.bralelix.integra.model.Integra;
import pl.bralelix.integra.model.OutputModel;
import pl.bralelix.integra.model.PartitionModel;
import pl.bralelix.integra.model.PartitionObjectModel;
import pl.bralelix.integra.model.Trouble;
import pl.bralelix.integra.model.UserModel;
import pl.bralelix.integra.model.ZoneModel;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraCrcDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraEthmStateDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraEventDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraEvntDescrDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraExpanderDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraObjectDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraOutputDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraPartitionDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraRemoteDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraStateDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraUserDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraZoneDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.SessionDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.StateObject;
import pl.bralelix.integrum.ejbclient.dto.remote.TransactionAtomDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.exceptions.NoResultRemoteEJBException;
import pl.bralelix.integrum.ejbclient.dto.remote.exceptions.UnsupportedTypeDTOException;
import pl.bralelix.integrum.ejbclient.remote.IntegraCrcRemote;
import pl.bralelix.integrum.ejbclient.remote.IntegraEthmStateRemote;
import pl.bralelix.integrum.ejbclient.remote.IntegraEventRemote;
import pl.bralelix.integrum.ejbclient.remote.IntegraEvntDescrRemote;
import pl.bralelix.integrum.ejbclient.remote.IntegraObjectRemote;
import pl.bralelix.integrum.ejbclient.remote.IntegraPartitionRemote;
import pl.bralelix.integrum.ejbclient.remote.IntegraRemote;
import pl.bralelix.integrum.ejbclient.remote.IntegraStateRemote;
import pl.bralelix.integrum.ejbclient.remote.IntegraTroubleDTO;
import pl.bralelix.integrum.ejbclient.remote.IntegraUserRemote;
import pl.bralelix.integrum.ejbclient.remote.IntegraZoneRemote;
import pl.bralelix.integrum.exceptions.CriticalDataSourceException;
import pl.bralelix.integrum.exceptions.DataSourceException;
import pl.bralelix.integrum.server.integra.IUserMap;

/**
 * EJBDataSource class is responsible updating data in Database via
 * EJB communication.
 * 
 */
public class EJBDataSource implements IIntegrumDataSource,Closeable {
  /**
   * Shared logger; the methods that call Logger.getLogger with this class name get this same
   * instance, because the static field keeps it alive.
   */
  private final static Logger LOGGER = Logger.getLogger(EJBDataSource.class.getName());  
 
  /**
   * Kept so the InitialContext is built from the same settings that were used to configure the EJB
   * client selector.
   */
  private final Properties jndiProperties;
  
  /**
   * Base JNDI context that the constructor resolves once; every bean name below is looked up
   * relative to it, not from the root context.
   */
  private static final String INTEGRUM_LOOKUP = "ejb:integrum-ee/integrum-ejb//";

  /**
   * Each lookup name is the bean name, then "!", then the fully qualified remote interface name,
   * so renaming an interface also changes the name looked up.
   */
  private static final String INTEGRA_REMOTE_LOOKUP = "IntegraRemoteEJB!" + IntegraRemote.class.getName();

  private static final String INTEGRA_STATE_REMOTE_LOOKUP = "IntegraStateEJB!" + IntegraStateRemote.class.getName();

  private static final String INTEGRA_CRC_REMOTE_LOOKUP = "IntegraCrcEJB!" + IntegraCrcRemote.class.getName();

  private static final String INTEGRA_EVENT_REMOTE_LOOKUP = "IntegraEventEJB!" + IntegraEventRemote.class.getName();

  private static final String INTEGRA_EVENT_DESCR_REMOTE_LOOKUP = "EventEJB!" + IntegraEvntDescrRemote.class.getName();

  private static final String INTEGRA_USER_REMOTE_LOOKUP = "IntegraUserEJB!" + IntegraUserRemote.class.getName();

  private static final String INTEGRA_OBJECT_REMOTE_LOOKUP = "IntegraObjectEJB!" + IntegraObjectRemote.class.getName();

  private static final String INTEGRA_PARTITION_REMOTE_LOOKUP = "IntegraPartitionEJB!"
          + IntegraPartitionRemote.class.getName();

  private static final String INTEGRA_ZONE_REMOTE_LOOKUP = "IntegraZoneEJB!" + IntegraZoneRemote.class.getName();

  private static final String INTEGRA_ETHM_STATE_REMOTE_LOOKUP = "IntegraEthmStateEJB!"
          + IntegraEthmStateRemote.class.getName();

  /**
   * Both contexts stay open for the life of the instance and are released only by close(), which
   * closes the inner one first.
   */
  private final Context initialcontext;
  private final Context integrumcontext;

  /**
   * Proxies for the remote beans, each assigned once in the constructor; only this one is final,
   * but none of them is reassigned anywhere in this class.
   */
  private final IntegraStateRemote istateRemote;

  IntegraRemote iRemote;

  IntegraCrcRemote icrcRemote;

  IntegraUserRemote iusrRemote;

  IntegraObjectRemote iobjRemote;

  IntegraPartitionRemote ipartRemote;

  IntegraZoneRemote izoneRemote;

  IntegraEthmStateRemote iethmRemote;

  IntegraEventRemote ievtRemote;

  IntegraEvntDescrRemote ievntDscrRemote;

  /**
   * Instance handed out by create(); it stays set after close(), so later create() calls return
   * the same, possibly closed, object.
   */
  static EJBDataSource ds;

  /**
   * Any NamingException from the lookups escapes unchanged, so a half-built instance is never
   * stored; create() wraps the exception.
   */
  private EJBDataSource(Properties properties) throws NamingException {
    jndiProperties = properties;
    // The same properties feed both the EJB client configuration and the InitialContext, so
    // connection settings only need to be given once.
    EJBClientConfiguration ejbClientConfiguration = new PropertiesBasedEJBClientConfiguration(properties);

    ContextSelector<EJBClientContext> ejbClientContextSelector
            = new ConfigBasedEJBClientContextSelector(ejbClientConfiguration);
    // setSelector is static and affects the whole process; it must run before the lookups below so
    // that the ejb: names are resolved with this configuration.
    EJBClientContext.setSelector(ejbClientContextSelector);

    initialcontext = new InitialContext(jndiProperties);
    // The later lookups assume this returns a Context; a different object type would throw
    // ClassCastException, not NamingException.
    integrumcontext = (Context) initialcontext.lookup(INTEGRUM_LOOKUP);

    iRemote = (IntegraRemote) integrumcontext.lookup(INTEGRA_REMOTE_LOOKUP);

    istateRemote = (IntegraStateRemote) integrumcontext.lookup(INTEGRA_STATE_REMOTE_LOOKUP);

    icrcRemote = (IntegraCrcRemote) integrumcontext.lookup(INTEGRA_CRC_REMOTE_LOOKUP);

    iusrRemote = (IntegraUserRemote) integrumcontext.lookup(INTEGRA_USER_REMOTE_LOOKUP);

    iobjRemote = (IntegraObjectRemote) integrumcontext.lookup(INTEGRA_OBJECT_REMOTE_LOOKUP);

    ipartRemote = (IntegraPartitionRemote) integrumcontext.lookup(INTEGRA_PARTITION_REMOTE_LOOKUP);

    izoneRemote = (IntegraZoneRemote) integrumcontext.lookup(INTEGRA_ZONE_REMOTE_LOOKUP);

    iethmRemote = (IntegraEthmStateRemote) integrumcontext.lookup(INTEGRA_ETHM_STATE_REMOTE_LOOKUP);

    ievtRemote = (IntegraEventRemote) integrumcontext.lookup(INTEGRA_EVENT_REMOTE_LOOKUP);

    ievntDscrRemote = (IntegraEvntDescrRemote) integrumcontext.lookup(INTEGRA_EVENT_DESCR_REMOTE_LOOKUP);

  }

  /**
   * Builds the instance on the first call only; any later call ignores its argument and returns
   * the first instance. A lookup failure is rethrown as CriticalDataSourceException and leaves ds
   * null, so the next call tries again.
   */
  public static EJBDataSource create(Properties jndi) throws CriticalDataSourceException {
    if (ds == null) {
      try {
        ds = new EJBDataSource(jndi);
      }
      catch (NamingException ex) {
        throw new CriticalDataSourceException(ex);
      }
    }
    return ds;
  }

  @Override
  public void allOffline() throws DataSourceException, CriticalDataSourceException {
    int done = 0;
    while (done >= 0) {
      try {
        istateRemote.allOffline();
        // A negative counter is the only normal way out of the loop.
        done = -1;
      }
      catch (RemoteEJBException ex) {
        throw new DataSourceException(ex);
      }
      catch (CriticalRemoteEJBException | IllegalStateException ex) {
        // done++ * 1000 / 500 is done * 2, so the test passes once done is 151 before the
        // increment: failures 1 to 151 sleep 500 ms each, about 75 s in all, and failure 152
        // throws.
        if (done++ * 1000 / 500 > 300) {
          try {
            // log only the property names, the values may hold credentials
            Logger.getLogger(EJBDataSource.class.getName()).log(Level.SEVERE,
                    initialcontext.getEnvironment().keySet().toString(), ex);
          }
          catch (NamingException ex1) {
            // If the environment cannot be read, the original remote failure (ex) is still the
            // cause, so the root error is not lost behind the naming error.
            throw new CriticalDataSourceException(ex);
          }
          throw new CriticalDataSourceException(ex);
        }
        Logger.getLogger(EJBDataSource.class.getName()).log(Level.SEVERE,
                String.format("Application Server not ready - waiting - Error: %s", ex.getMessage()));
        try {
          // Fixed pause between attempts; with the limit above this bounds the total wait.
          Thread.sleep(500L);
        }
        catch (InterruptedException ex1) {

          Logger.getLogger(EJBDataSource.class.getName()).log(Level.SEVERE,
                  String.format("Application Server not ready - waiting interrupted - Error: %s", ex.getMessage()));
          // An interrupt during the wait stops retrying and reports a non-critical
          // DataSourceException that carries the InterruptedException.
          throw new DataSourceException(ex1);
        }
      }
    }
  }

  @Override
  @Deprecated
  public void updateIntegraStateDisconnected(IntegraStateDTO integraState)
          throws DataSourceException, CriticalDataSourceException {
    // Online status 0 is written into the caller's DTO before it is applied, and the update is
    // always sent with notification on.
    integraState.setOnlineStatus((short) 0);
    applyIntegraState(integraState, true);
  }

  @Override
  public void applyIntegraState(IntegraStateDTO integraState, boolean doNotify)
          throws DataSourceException, CriticalDataSourceException {
    try {
      // doNotify is passed to the server as given; this method only translates the two remote
      // exception types.
      istateRemote.updateOrCreate(integraState, doNotify);
    }
    catch (RemoteEJBException ex) {
      throw new DataSourceException(ex);
    }
    catch (CriticalRemoteEJBException ex) {
      throw new CriticalDataSourceException(ex);
    }
  }

  /**
   * Converts the remote panel DTO into IntegraData. It returns null both when the panel is missing
   * and when the panel has no linked ETHM record, so callers cannot tell these two cases apart.
   */
  private IntegraData IntegraDTO2Data(IntegraRemoteDTO in) {
    if (null == in) {
      return null; // not found!
    }
    IntegraData i = new IntegraData();
    i.setId(in.getId());
    i.setName(in.getName());
    // The code page is always windows-1250 here, whatever the DTO holds.
    i.setCodePage(Charset.forName("windows-1250"));
    i.setDloadid(in.getDloadid());
    i.setGuardid(in.getGuardid());
    i.setServiceCode(in.getServiceCode());
    i.setIsOnline(in.isIntegraState());
    i.setAutoActivated(in.isAutoActivated());

    // The ETHM getter is called again for each field; every one of these values comes from the
    // same linked record.
    if (in.getIntegraEthmId() != null) {
      i.setEthmAddress(in.getIntegraEthmId().getAddress());
      i.setEthmDloadKey(in.getIntegraEthmId().getDloadKey());
      i.setEthmGuardKey(in.getIntegraEthmId().getGuardKey());
      i.setEthmHierarchyIdx(in.getIntegraEthmId().getHierarchyIdx());
      i.setEthmId(in.getIntegraEthmId().getId());
      i.setEthmName(in.getIntegraEthmId().getName());
      i.setEthmPort(in.getIntegraEthmId().getGuardPort());
      i.setEthmLicense(in.getIntegraEthmId().getLicense());
      i.setEthmLicenseMac(in.getIntegraEthmId().getLicenseMac());
    }
    else {
      // A panel without an ETHM record is treated as not found.
      return null;
    }
    return i;
  }

  @Override
  public List<Integer> getIntegraStateAutoReconnect() {
    try {
      List<Integer> lst = new ArrayList<>();

      // The argument 0 is passed to the remote query as it is.
      for (IntegraStateDTO is : istateRemote.getIntegraStateAutoReconnect(0)) {
        if (!is.isVersionNotsupported()) {
          lst.add(is.getIdIntegra());
        }
        else {
          // version not supported - skip this panel
          LOGGER.log(Level.SEVERE, "Version not supported: {0}", is.getIdIntegra());
        }

      }
      return lst;
    }
    catch (RemoteEJBException | CriticalRemoteEJBException ex) {
      LOGGER.log(Level.SEVERE, null, ex);
    }
    return null;
  }

  @Override
  public void evictAll() {
    // Calls the remote cache eviction directly, with no exception translation.
    iRemote.evictAll();
  }

  @Override
  public IntegraData getIntegra(int id, boolean waitForServer) {

    int done = 0;
    while (done >= 0) {
      try {
        // A successful call can still return null, for an unknown panel or one without an ETHM
        // record.
        return IntegraDTO2Data(iRemote.getIntegraById(id));
      }
      catch (RemoteEJBException | CriticalRemoteEJBException ex) {
        LOGGER.log(Level.SEVERE, String.format("Integra ID: %d Error: %s", id, ex.getMessage()), ex);
        return null;
      }
      catch (RuntimeException ex) {
        // When waitForServer is false the || short-circuits, so done is not incremented and the
        // first runtime failure returns null.
        if ((!waitForServer) || (done++ * 1000 / 500 > 300)) {
          LOGGER.log(Level.SEVERE, String.format("Integra ID: %d Error: %s", id, ex.getMessage()), ex);
          return null;
        }
        Logger.getLogger(EJBDataSource.class.getName()).log(Level.SEVERE,
                String.format("Application Server not ready - waiting Error: %s", ex.getMessage()));
        try {
          Thread.sleep(500L);
        }
        catch (InterruptedException ex1) {

          LOGGER.log(Level.SEVERE, String.format(
                  "Application Server not ready - waiting interrupted - Error: %s", ex.getMessage()));
          return null;
        }
      }
    }
    return null;
  }

  @Override
  public void writeUsers(int integraId, Integra integra, ControlPanel.Users users, IUserMap newUserMap) throws IOException, DataSourceException, CriticalDataSourceException {
    try {

      // Stored users and objects are read once, before the loops, and appendUser works only on
      // these snapshots.
      List<IntegraUserDTO> usersDb = iusrRemote.getAllIntegraUserList(integraId);
      Collection<IntegraObjectDTO> objectsDb = iobjRemote.getObjectByIntegraId(integraId);
      // prepare users in database
      Collection<TransactionAtomDTO> trans = new HashSet<>();

      // For admin slots the loop runs from 240 to 239 + adminsCount and the slot number is i + 1.
      // With adminsCount 3 it visits slots 241, 242 and 243.
      for (int i = 240; (i < 240 + 1 + integra.getAdminsCount() - 1); i++) {
        UserModel um = users.find(i + 1); // 240 starting index with .find
        if (um != null) {
          trans.add(appendUser(usersDb, i + 1, um, integraId, objectsDb, newUserMap));
        }
      }

      // Ordinary users use slots 1 to usersCount, so they never overlap the admin slots above 240.
      for (int i = 0; (i < integra.getUsersCount()); i++) {
        UserModel um = users.find(i + 1);
        if (um != null) {
          trans.add(appendUser(usersDb, i + 1, um, integraId, objectsDb, newUserMap));
        }
      }
      trans.remove(null); // a disabled slot with no row gives no atom
      //update CRC for all userfields

      List<IntegraCrcDTO> crcsdb = icrcRemote.getIntegraCrcByIdIntegra(integraId);
      // The CRC values come from the panel users object. Each stored CRC row below is found by the
      // ordinal of its field, then set and sent as a modify atom.
      HashMap<CrcField, Integer> crc = users.getCRC();
      IntegraCrcDTO icrc;

      // findCrc returns null when the panel has no row for the field, so these rows must already
      // exist before users are written.
      icrc = findCrc(crcsdb, CrcField.ADMINS);
      icrc.setCrc(crc.get(CrcField.ADMINS));
      trans.add(new TransactionAtomDTO('m', icrc));

      icrc = findCrc(crcsdb, CrcField.USERS_1);
      icrc.setCrc(crc.get(CrcField.USERS_1));
      trans.add(new TransactionAtomDTO('m', icrc));
      icrc = findCrc(crcsdb, CrcField.USERS_31);
      icrc.setCrc(crc.get(CrcField.USERS_31));
      trans.add(new TransactionAtomDTO('m', icrc));
      icrc = findCrc(crcsdb, CrcField.USERS_61);
      icrc.setCrc(crc.get(CrcField.USERS_61));
      trans.add(new TransactionAtomDTO('m', icrc));
      icrc = findCrc(crcsdb, CrcField.USERS_91);
      icrc.setCrc(crc.get(CrcField.USERS_91));
      trans.add(new TransactionAtomDTO('m', icrc));
      icrc = findCrc(crcsdb, CrcField.USERS_121);
      icrc.setCrc(crc.get(CrcField.USERS_121));
      trans.add(new TransactionAtomDTO('m', icrc));
      icrc = findCrc(crcsdb, CrcField.USERS_151);
      icrc.setCrc(crc.get(CrcField.USERS_151));
      trans.add(new TransactionAtomDTO('m', icrc));
      icrc = findCrc(crcsdb, CrcField.USERS_181);
      icrc.setCrc(crc.get(CrcField.USERS_181));
      trans.add(new TransactionAtomDTO('m', icrc));
      icrc = findCrc(crcsdb, CrcField.USERS_211);
      icrc.setCrc(crc.get(CrcField.USERS_211));
      trans.add(new TransactionAtomDTO('m', icrc));

      if (!trans.isEmpty()) {
        // Session 0 is passed for every transaction in this class; the set always holds at least
        // the CRC atoms at this point.
        iusrRemote.executeTransaction(trans, new SessionDTO(0));
      }

    }
    catch (RemoteEJBException ex) {
      LOGGER.log(Level.SEVERE, null, ex);
      throw new DataSourceException(ex);
    }
    catch (CriticalRemoteEJBException ex) {
      LOGGER.log(Level.SEVERE, null, ex);
      throw new CriticalDataSourceException(ex);
    }
  }

  /**
   * Turns one user slot into a single atom by comparing the stored row with the panel model. A
   * missing row with an enabled model gives an insert, a row with a disabled model gives a delete,
   * and a row with an enabled model gives a modify. It returns null when there is no row and the
   * slot is disabled.
   */
  private TransactionAtomDTO appendUser(List<IntegraUserDTO> usersDb, int userIdx, UserModel um, int integraId, Collection<IntegraObjectDTO> objectsDb,
          IUserMap newUserMap)
          throws UnsupportedTypeDTOException, CriticalRemoteEJBException, RemoteEJBException {

    // Looks up the stored row by slot number (integraIdx), not by database id.
    IntegraUserDTO udb = findUser(usersDb, userIdx);

    if ((udb == null) && (um.isEnabled())) {
      // new user - INSERT

      LOGGER.log(Level.FINER, String.format("Integra ID: %d insert %d name: %s card %s ", integraId, userIdx, um.getName(), um.getCardNumber()));
      udb = new IntegraUserDTO();
      // The slot number is narrowed to short; slots up to 240 plus the admin count fit easily.
      udb.setIntegraIdx((short) (userIdx));

      udb.setIdIntegra(integraId);
      udb.setName(um.getName());
      udb.setType((short) um.getType());

      udb.setControlNumber(um.getSerial());
      udb.setObjectIdx(um.getObject());
      udb.setDallas(um.getDallas());
      udb.setCard(um.getCardNumber());

      udb.setCnt(um.getDays());
      udb.setSchema(um.getSchema());

      // take user ID and code from the new user map, if the user is mapped there
      IUserMap.MappingData userMapping = newUserMap.removeNewUserMap(um.getName());
      if (userMapping != null) {
        LOGGER.log(Level.FINER, String.format("Integra ID: %d insert %d name: %s card %s mapping %d", integraId, userIdx, um.getName(), um.getCardNumber(), userMapping.getUserId()));
        udb.setIdUser(userMapping.getUserId());
        udb.setCode(userMapping.getCode());
      }
      else {
        LOGGER.log(Level.FINER, String.format("Integra ID: %d insert %d name: %s card %s mapping removed", integraId, userIdx, um.getName(), um.getCardNumber()));
        udb.setIdUser(null);
        udb.setCode(null);
      }

      // When the user's object number has no stored object, idObject is left unset and only a
      // warning is logged, so the insert still goes ahead.
      IntegraObjectDTO obj = findObject(objectsDb, um.getObject());
      if (obj != null) {
        udb.setIdObject(obj.getId());
      }
      else {
        LOGGER.log(Level.WARNING, String.format("Integra ID: %d Object: %d not found in DB", integraId, um.getObject()));
      }

      // Permissions are converted to the list of numeric values that is stored as the authority
      // level.
      List<Integer> perm = UsersPermissions.getPermissionsValue(um.getPermissionsSet());
      udb.setAuthorityLevel(perm);

      long partitions = 0;
      // Partition n sets bit n - 1, so partitions 1 and 3 give 0b101 = 5. The shift is done on a
      // long, as on update, so partitions above 16 are kept.
      for (int partidx : um.getPartitions()) { // partition numbers start from 1
        partitions |= 1L << (partidx - 1);
      }
      udb.setPartitionIdx(partitions);

      // A new row is inserted as a 'p' atom; the update branch below uses 'm'.
      return new TransactionAtomDTO('p', udb);
    }
    else if ((udb != null) && (!um.isEnabled())) {
      // delete user from available ones. 
      LOGGER.log(Level.FINER, String.format("Integra ID: %d delete %d name: %s", integraId, userIdx, udb.getName()));
      // set invalid user code
      udb.setCode(null);
      udb.setIdUser(null);
      // Deletes use the constructor that takes the DTO and its id; code and user id are cleared on
      // the DTO before it is sent.
      return new TransactionAtomDTO(udb, udb.getId());
    }
    else if ((udb != null) && (um.isEnabled())) {
      // update user data
      LOGGER.log(Level.FINER, String.format("Integra ID: %d update %d name: %s card %s ", integraId, userIdx, um.getName(), um.getCardNumber()));

      // These fields are always copied from the panel, whether or not the mapping below changes.
      udb.setIdIntegra(integraId);
      udb.setType((short) um.getType());
      udb.setDallas(um.getDallas());
      udb.setCard(um.getCardNumber());
      udb.setCnt(um.getDays());
      udb.setSchema(um.getSchema());

      // The user id and code are only re-mapped when both the serial and the name differ from the
      // stored row. If only the name changes, the old mapping is kept. For example, a stored
      // serial 5 named "A" against panel serial 6 named "B" is re-mapped.
      if ((udb.getControlNumber() != um.getSerial()) && (!udb.getName().equals(um.getName())))// serial and name changed
      {
        // take user ID and code from the new user map, if the user is mapped there
        IUserMap.MappingData userMapping = newUserMap.removeNewUserMap(um.getName());
        if (userMapping != null) {
          LOGGER.log(Level.FINER, String.format("Integra ID: %d update %d name: %s card %s mapping %d", integraId, userIdx, um.getName(), um.getCardNumber(), userMapping.getUserId()));
          udb.setIdUser(userMapping.getUserId());
          udb.setCode(userMapping.getCode());
        }
        else {
          LOGGER.log(Level.FINER, String.format("Integra ID: %d update %d name: %s card %s  mapping removed", integraId, userIdx, um.getName(), um.getCardNumber()));
          udb.setIdUser(null);
        }

        udb.setObjectIdx(um.getObject());
        IntegraObjectDTO o = findObject(objectsDb, um.getObject());
        udb.setIdObject((null == o) ? null : o.getId());
      }

      // Name and control number are overwritten only after the comparison above, so that the test
      // still sees the stored values.
      udb.setName(um.getName());
      udb.setControlNumber(um.getSerial());

      List<Integer> perm = UsersPermissions.getPermissionsValue(um.getPermissionsSet());
      udb.setAuthorityLevel(perm);

      long partitions = 0;
      // Same mapping as on insert: partition 3 sets bit 2, value 4. The shift is done on a long,
      // so partition 32 sets bit 31 alone.
      for (int partidx : um.getPartitions()) { // partition numbers start from 1
        partitions |= 1L << (partidx - 1);
      }
      udb.setPartitionIdx(partitions);

      return new TransactionAtomDTO('m', udb);
    }
    // No stored row and a disabled slot means there is nothing to write; writeUsers removes this
    // null from its set.
    return null;
  }

  @Override
  public List<IntegraEvntDescrDTO> initializeEventTextCache() {
    // Returns the full list of event descriptions from the server; remote failures pass through
    // untranslated.
    return ievntDscrRemote.getIntegraEvntDescrList();
  }

  @Override
  public IntegraEvntDescrDTO getEventText(String lang, int code, boolean longText) throws DataSourceException {
    IntegraEvntDescrDTO x = null;
    try {
      x = ievntDscrRemote.getIntegraEvntDescrByLangLongDescCode(lang, longText, code);
    }
    catch (NoResultRemoteEJBException ex) {
      // no description - return null
    }
    catch (RemoteEJBException | CriticalRemoteEJBException ex) {
      LOGGER.log(Level.SEVERE, null, ex);
      throw new DataSourceException(ex);
    }
    return x;
  }

  @Override
  public IntegraEventDTO readLastPanelEvent(int integraId, boolean waitForServer) throws DataSourceException, CriticalDataSourceException {
    int done = 0;
    while (done >= 0) {
      try {
        return ievtRemote.findNewestByIdIntegra(integraId);
      }
      catch (RemoteEJBException | CriticalRemoteEJBException ex) {
        LOGGER.log(Level.SEVERE, String.format("Integra ID: %d Error: %s", integraId, ex.getMessage()), ex);
        return null;
      }
      catch (RuntimeException ex) {
        if ((!waitForServer) || (done++ * 1000 / 500 > 300)) {
          LOGGER.log(Level.SEVERE, String.format("Integra ID: %d Error: %s", integraId, ex.getMessage()), ex);
          return null;
        }
        Logger.getLogger(EJBDataSource.class.getName()).log(Level.SEVERE,
                String.format("Application Server not ready - waiting Error: %s", ex.getMessage()));
        try {
          Thread.sleep(500L);
        }
        catch (InterruptedException ex1) {

          LOGGER.log(Level.SEVERE, String.format(
                  "Application Server not ready - waiting interrupted - Error: %s", ex.getMessage()));
          return null;
        }
      }
    }
    return null;
  }

  @Override
  public IntegraEventDTO readLastEvent(int integraId, boolean waitForServer) throws DataSourceException, CriticalDataSourceException {

    int done = 0;
    while (done >= 0) {
      try {
        return ievtRemote.getLastByIdIntegra(integraId);
      }
      catch (RemoteEJBException | CriticalRemoteEJBException ex) {
        LOGGER.log(Level.SEVERE, String.format("Integra ID: %d Error: %s", integraId, ex.getMessage()), ex);
        return null;
      }
      catch (RuntimeException ex) {
        if ((!waitForServer) || (done++ * 1000 / 500 > 300)) {
          LOGGER.log(Level.SEVERE, String.format("Integra ID: %d Error: %s", integraId, ex.getMessage()), ex);
          return null;
        }
        Logger.getLogger(EJBDataSource.class.getName()).log(Level.SEVERE,
                String.format("Application Server not ready - waiting Error: %s", ex.getMessage()));
        try {
          Thread.sleep(500L);
        }
        catch (InterruptedException ex1) {

          LOGGER.log(Level.SEVERE, String.format(
                  "Application Server not ready - waiting interrupted - Error: %s", ex.getMessage()));
          return null;
        }
      }
    }
    return null;
  }

  @Override
  public void setEventText(IntegraEvntDescrDTO dscr) throws DataSourceException, CriticalDataSourceException {
    try {
      ievntDscrRemote.create(dscr);
    }
    catch (RemoteEJBException ex) {
      LOGGER.log(Level.SEVERE, null, ex);
      throw new DataSourceException(ex);
    }
    catch (CriticalRemoteEJBException ex) {
      LOGGER.log(Level.SEVERE, null, ex);
      throw new CriticalDataSourceException(ex);
    }
  }

  @Override
  public boolean writeEvents(Collection<IntegraEventDTO> evnts) throws DataSourceException, CriticalDataSourceException {

    boolean rv = true;

    // events are always inserted
    Collection<TransactionAtomDTO> trans = new HashSet<>();

    for (IntegraEventDTO evnt : evnts) {
      trans.add(new TransactionAtomDTO('p', evnt));
    }

    try {
      if (!trans.isEmpty()) {
        ievtRemote.executeTransaction(trans, new SessionDTO(0));
      }
    }
    catch (RemoteEJBException ex) {
      // A remote failure whose message is exactly "PAUSED" is thrown to the caller as
      // DataSourceException. Any other non-critical failure is only logged and reported by
      // returning false.
      if ("PAUSED".equals(ex.getMessage())) {
        throw new DataSourceException(ex);
      }
      else {
        LOGGER.log(Level.SEVERE, null, ex);
        rv = false;
      }
    }
    catch (CriticalRemoteEJBException | RuntimeException ex) {

      LOGGER.log(Level.SEVERE, null, ex);
      // Runtime failures are treated as critical here, unlike in the retrying readers, which wait
      // and retry them.
      throw new CriticalDataSourceException(ex);
    }
    return rv;
  }

  @Override
  public List<IntegraCrcDTO> getIntegraCrc(int integraId) throws DataSourceException, CriticalDataSourceException {
    try {
      return icrcRemote.getIntegraCrcByIdIntegra(integraId);
    }
    catch (RemoteEJBException ex) {
      throw new DataSourceException(ex);
    }
    catch (CriticalRemoteEJBException ex) {

      throw new CriticalDataSourceException(ex);
    }
  }

  @Override
  public List<IntegraUserDTO> getIntegraUserList(int integraId) throws DataSourceException, CriticalDataSourceException {
    try {
      return iusrRemote.getIntegraUserList(integraId);
    }
    catch (RemoteEJBException ex) {
      LOGGER.log(Level.SEVERE, null, ex);
      throw new DataSourceException(ex);
    }
    catch (CriticalRemoteEJBException ex) {
      LOGGER.log(Level.SEVERE, null, ex);
      throw new CriticalDataSourceException(ex);
    }
  }

  IntegraUserDTO findUser(List<IntegraUserDTO> usersDb, int idx) {
    // Returns the first stored user with the given slot number, or null.
    return usersDb.stream().filter(x -> x.getIntegraIdx() == idx).findFirst().orElse(null);
  }

  /**
   * CRC rows are told apart by the numeric type, which must equal the CrcField ordinal; reordering
   * the CrcField constants would change which row matches. Returns null when no row matches.
   */
  private IntegraCrcDTO findCrc(List<IntegraCrcDTO> crcs, CrcField crcField) {
    for (IntegraCrcDTO c : crcs) {
      if (c.getTyp() == crcField.ordinal()) {
        return c;
      }
    }
    return null;
  }

  @Override
  public IntegraData createIntegraData() {
    // Returns a new empty IntegraData, not linked to any remote data.
    return new IntegraData();
  }

  @Override
  public IntegraObjectDTO findObject(Collection<IntegraObjectDTO> objColl, int idx) {
    for (IntegraObjectDTO x : objColl) {
      if (x.getIntegraIdx() == idx) {
        return x;
      }
    }
    return null;
  }

  @Override
  public void writePartitions(int integraId, int objectsCount, int partitionsCount, ControlPanel.Objects objects, ControlPanel.Partitions partitions) throws DataSourceException, CriticalDataSourceException {
    try {
      Collection<TransactionAtomDTO> trans = new HashSet<>();
      IntegraObjectDTO odb;
      Collection<IntegraObjectDTO> objectDb = iobjRemote.getObjectByIntegraId(integraId);
      // With no objects configured, a single object in slot 1 with a fixed name is inserted or
      // updated, so partitions still have an object to point at.
      if (objectsCount == 0) {
        odb = findObject(objectDb, 1); // first object may already be there
        if (odb == null) {
          odb = new IntegraObjectDTO();
          odb.setIntegraIdx((short) 1);
          odb.setIntegraId(integraId);
          odb.setName("Wszystko");
          trans.add(new TransactionAtomDTO('p', odb));
        }
        else {
          odb.setIntegraId(integraId);
          odb.setName("Wszystko");
          trans.add(new TransactionAtomDTO('m', odb));
        }
      }
      else {

        for (int i = 0; (i < objectsCount); i++) {

          // Slots are numbered from 1; getByNumber is assumed to return a PartitionObjectModel for
          // each slot up to objectsCount.
          PartitionObjectModel pom = (PartitionObjectModel) objects.getByNumber(i + 1);
          odb = findObject(objectDb, i + 1);
          if ((odb == null) && (pom.isEnabled())) {
            // new object - INSERT
            odb = new IntegraObjectDTO();
            odb.setIntegraIdx((short) (i + 1));
            odb.setIntegraId(integraId);
            odb.setName(pom.getName());
            trans.add(new TransactionAtomDTO('p', odb));
          }
          else if ((odb != null) && (!pom.isEnabled())) {
            trans.add(new TransactionAtomDTO(odb, odb.getId()));
          }
          else if ((odb != null) && (pom.isEnabled())) {
            odb.setIntegraId(integraId);
            odb.setName(pom.getName());
            trans.add(new TransactionAtomDTO('m', odb));
          }
        }
      }

      if (!trans.isEmpty()) {
        // Objects are committed on their own, through the partition bean, before any partition is
        // looked at.
        ipartRemote.executeTransaction(trans, new SessionDTO(0));
      }
      // Read again so that objects inserted above now carry their database ids for the idObject
      // lookups below.
      objectDb = iobjRemote.getObjectByIntegraId(integraId);

      // process partitions
      trans = new HashSet<>();
      IntegraPartitionDTO pdb;
      // Partitions are read with getAllPartitionByIntegraId; writeZones later uses
      // getPartitionByIntegraId.
      Collection<IntegraPartitionDTO> partitionDb = ipartRemote.getAllPartitionByIntegraId(integraId);
      for (int i = 0; (i < partitionsCount); i++) {

        PartitionModel pm = (PartitionModel) partitions.getByNumber(i + 1);
        pdb = findPartition(partitionDb, i + 1);
        if ((pdb == null) && (pm.isEnabled())) {
          // new partition - INSERT
          pdb = new IntegraPartitionDTO();
          pdb.setIntegraIdx((short) (i + 1));
          pdb.setIdIntegra(integraId);
          pdb.setName(pm.getName());
          // When the partition's object number has no stored object, idObject is not set on insert
          // and keeps its old value on update.
          IntegraObjectDTO obj = findObject(objectDb, pm.getObject());
          if (obj != null) {
            pdb.setIdObject(obj.getId());
          }
          trans.add(new TransactionAtomDTO('p', pdb));
        }
        else if ((pdb != null) && (!pm.isEnabled())) {
          // partition delete
          trans.add(new TransactionAtomDTO(pdb, pdb.getId()));
        }
        else if ((pdb != null) && (pm.isEnabled())) {
          pdb.setIdIntegra(integraId);
          pdb.setName(pm.getName());
          IntegraObjectDTO obj = findObject(objectDb, pm.getObject());
          if (obj != null) {
            pdb.setIdObject(obj.getId());
          }
          trans.add(new TransactionAtomDTO('m', pdb));
        }
      }
      //update CRC's
      List<IntegraCrcDTO> crcsdb = icrcRemote.getIntegraCrcByIdIntegra(integraId);
      // The PARTITIONS CRC row must exist, because findCrc would return null; it is added to the
      // same transaction as the partition changes.
      Integer crc = partitions.getCRC();
      IntegraCrcDTO icrc;
      icrc = findCrc(crcsdb, CrcField.PARTITIONS);
      icrc.setCrc(crc);
      trans.add(new TransactionAtomDTO('m', icrc));

      if (!trans.isEmpty()) {
        ipartRemote.executeTransaction(trans, new SessionDTO(0));
        // The state cache for this panel is dropped only after a committed transaction.
        IntegraStateCache.get().invalidateStateCache(integraId);
      }
    }
    catch (RemoteEJBException ex) {
      throw new DataSourceException(ex);
    }
    catch (CriticalRemoteEJBException ex) {
      throw new CriticalDataSourceException(ex);
    }
  }

  @Override
  public Collection<IntegraPartitionDTO> getPartitions(int integraId) throws DataSourceException, CriticalDataSourceException {
    try {
      return ipartRemote.getPartitionByIntegraId(integraId);
    }
    catch (RemoteEJBException ex) {
      throw new DataSourceException(ex);
    }
    catch (CriticalRemoteEJBException ex) {
      throw new CriticalDataSourceException(ex);
    }

  }

  /**
   * Linear search by partition slot number; returns the first match or null.
   */
  IntegraPartitionDTO findPartition(Collection<IntegraPartitionDTO> partDb, int idx) {
    for (IntegraPartitionDTO x : partDb) {
      if (x.getIntegraIdx() == idx) {
        return x;
      }
    }
    return null;
  }

  @Override
  public IntegraStateDTO getIntegraStateByIdIntegra(int integraId) throws DataSourceException, CriticalDataSourceException {

    try {
      return istateRemote.getIntegraStateByIdIntegra(integraId);
    }
    catch (NoResultRemoteEJBException dex) {
      return new IntegraStateDTO(integraId);
    }
    catch (RemoteEJBException ex) {
      throw new DataSourceException(ex);
    }
    catch (CriticalRemoteEJBException ex) {
      throw new CriticalDataSourceException(ex);
    }
  }

  @Override
  public void updateStates(String type, Collection<StateObject> states) throws DataSourceException, CriticalDataSourceException {

    try {

      if (!states.isEmpty()) {
        istateRemote.updateStates(type, states, new SessionDTO(0));
      }
    }
    catch (RemoteEJBException ex) {
      throw new DataSourceException(ex);
    }
    catch (CriticalRemoteEJBException ex) {
      throw new CriticalDataSourceException(ex);
    }
  }

  @Override
  public void writeZones(int integraId, int zonesCount, ControlPanel.Zones zones) throws IOException, DataSourceException, CriticalDataSourceException {
    try {
      Collection<IntegraZoneDTO> zoneDb = izoneRemote.getAllIntegraZoneByIdIntegra(integraId);
      Collection<TransactionAtomDTO> trans = new HashSet<>();
      IntegraZoneDTO zdb;
      for (int i = 0; (i < zonesCount); i++) {
        ZoneModel zm = (ZoneModel) zones.getByNumber(i + 1);
        zdb = findZones(zoneDb, i + 1);
        if ((zdb == null) && (zm.isEnabled())) {
          // new zone - INSERT
          IntegraPartitionDTO part = findPartition(ipartRemote.getPartitionByIntegraId(integraId), zm.getPartition());
          if (null != part) {
            zdb = new IntegraZoneDTO();
            zdb.setIdIntegra(integraId);
            zdb.setIntegraIdx((short) (i + 1));
            zdb.setIdPartition(part.getId());
            zdb.setName(zm.getName());
            trans.add(new TransactionAtomDTO('p', zdb));
          }
        }
        else if ((zdb != null) && (!zm.isEnabled())) {
          // zone delete
          trans.add(new TransactionAtomDTO(zdb, zdb.getId()));
        }
        else if ((zdb != null) && (zm.isEnabled())) {
          IntegraPartitionDTO part = findPartition(ipartRemote.getPartitionByIntegraId(integraId), zm.getPartition());
          // An existing zone whose partition cannot be found is deleted rather than left pointing
          // at a missing partition.
          if (null == part) {
            // partition not found - delete zone
            trans.add(new TransactionAtomDTO(zdb, zdb.getId()));
          }
          else {
            zdb.setIdIntegra(integraId);
            zdb.setIntegraIdx((short) (i + 1));
            zdb.setIdPartition(part.getId());
            zdb.setName(zm.getName());
            trans.add(new TransactionAtomDTO('m', zdb));
          }
        }
      }

      //update CRC's
      List<IntegraCrcDTO> crcsdb = icrcRemote.getIntegraCrcByIdIntegra(integraId);
      // The zone CRC row is set in the same transaction as the zone atoms.
      Integer crc = zones.getCRC();
      IntegraCrcDTO icrc;
      icrc = findCrc(crcsdb, CrcField.ZONES);
      icrc.setCrc(crc);
      trans.add(new TransactionAtomDTO('m', icrc));
      Collection<IntegraUserDTO> usersDb = iusrRemote.getIntegraUserList(integraId);

      if (!trans.isEmpty()) {
        izoneRemote.executeTransaction(trans, new SessionDTO(0));
        // As with partitions, the state cache is invalidated only after the commit.
        IntegraStateCache.get().invalidateStateCache(integraId);
      }
    }
    catch (RemoteEJBException ex) {
      throw new DataSourceException(ex);
    }
    catch (CriticalRemoteEJBException ex) {
      throw new CriticalDataSourceException(ex);
    }
  }

  @Override
  public IntegraPartitionDTO getPartition(int partitionId) throws DataSourceException, CriticalDataSourceException {
    try {
      return ipartRemote.getPartitionById(partitionId);
    }
    catch (RemoteEJBException ex) {
      throw new DataSourceException(ex);
    }
    catch (CriticalRemoteEJBException ex) {
      throw new CriticalDataSourceException(ex);
    }
  }

  @Override
  public Collection<IntegraZoneDTO> getZones(int integraId) throws DataSourceException, CriticalDataSourceException {
    try {
      return izoneRemote.getIntegraZoneByIdIntegra(integraId);
    }
    catch (RemoteEJBException ex) {
      throw new DataSourceException(ex);
    }
    catch (CriticalRemoteEJBException ex) {
      throw new CriticalDataSourceException(ex);
    }
  }

  IntegraZoneDTO findZones(Collection<IntegraZoneDTO> partDb, int idx) {
    for (IntegraZoneDTO x : partDb) {
      if (x.getIntegraIdx() == idx) {
        return x;
      }
    }
    return null;
  }

  @Override
  public Collection<IntegraObjectDTO> getObjects(int integraId) throws DataSourceException, CriticalDataSourceException {
    try {
      return iobjRemote.getObjectByIntegraId(integraId);
    }
    catch (RemoteEJBException ex) {
      throw new DataSourceException(ex);
    }
    catch (CriticalRemoteEJBException ex) {
      throw new CriticalDataSourceException(ex);
    }
  }

  @Override
  public void updateIntegraEthmStateInfo(int ethmId, IntegraEthmStateDTO ethm)
          throws CriticalDataSourceException, DataSourceException {
    try {
      iethmRemote.updateOrCreate(ethm);
    }
    catch (RemoteEJBException ex) {
      throw new DataSourceException(ex);
    }
    catch (CriticalRemoteEJBException ex) {
      throw new CriticalDataSourceException(ex);
    }
  }

  @Override
  public void close() throws IOException {
    if (integrumcontext != null) {
      try {
        integrumcontext.close();
      }
      catch (NamingException ex) {
        LOGGER.log(Level.SEVERE, null, ex);
        throw new IOException(new CriticalDataSourceException(ex));
      }
    }
    if (initialcontext != null) {
      try {
        initialcontext.close();
      }
      catch (NamingException ex) {
        LOGGER.log(Level.SEVERE, null, ex);
        throw new IOException(new CriticalDataSourceException(ex));
      }
    }
  }

  @Override
  public void writeTroubles(int integraId, ControlPanel.Troubles troubles, CacheManager eventsWriter) throws DataSourceException, CriticalDataSourceException {

    try {
      // troubles are written only when their CRC differs from the stored one
      long crc = troubles.getCRC();

      Collection<TransactionAtomDTO> trans = new HashSet<>();
      List<IntegraCrcDTO> crcsdb = icrcRemote.getIntegraCrcByIdIntegra(integraId);

      IntegraCrcDTO icrc = findCrc(crcsdb, CrcField.TROUBLES);
      boolean isCrcChanged;
      // No stored TROUBLES CRC yet: the row is created here, unlike in the other write methods,
      // which expect it to exist.
      if (null == icrc) {
        icrc = new IntegraCrcDTO();
        icrc.setIdIntegra(integraId);
        icrc.setTyp(CrcField.TROUBLES.ordinal());
        icrc.setCrc(crc);
        trans.add(new TransactionAtomDTO('p', icrc));
        isCrcChanged = true;
      }
      else {
        long oldCrc = icrc.getCrc();
        // An equal CRC leaves the set empty, so no remote transaction is sent at all.
        if (oldCrc == crc) {
          isCrcChanged = false;
        }
        else {
          icrc.setCrc(crc);
          trans.add(new TransactionAtomDTO('m', icrc));
          isCrcChanged = true;
        }
      }

      // Panel troubles are matched to stored ones by text. A stored trouble whose memory flag
      // differs is modified, an unmatched panel trouble is inserted, and a stored trouble that
      // nothing matches is deleted. Example: panel A(memory) and B against stored A(not memory)
      // and C gives modify A, insert B, delete C.
      if (isCrcChanged) {
        List<IntegraTroubleDTO> activeTrouble = new ArrayList<>();
        List<IntegraTroubleDTO> dbTroubles = iRemote.getTroubles(integraId);
        for (Trouble trouble : troubles.getTroubles()) {
          boolean updated = false;
          for (IntegraTroubleDTO dbTrouble : dbTroubles) {
            // Only the first stored row with the same text is used, because of the break below.
            if (dbTrouble.getTxt().equals(trouble.getText())) {
              // The index is refreshed only together with a change of the memory flag; an index
              // change alone writes nothing.
              if (dbTrouble.getIsMemory() != trouble.isMemory()) {
                dbTrouble.setIsMemory(trouble.isMemory());
                dbTrouble.setIdx(trouble.getIndex());
                trans.add(new TransactionAtomDTO('m', dbTrouble));
              }
              activeTrouble.add(dbTrouble);
              updated = true;
              break;
            }

          }
          // A new trouble row is inserted when no stored row has the same text.
          if (!updated) {
            IntegraTroubleDTO troubleDTO = new IntegraTroubleDTO();
            troubleDTO.setIdIntegra(integraId);
            troubleDTO.setIdx(trouble.getIndex());
            troubleDTO.setIsMemory(trouble.isMemory());
            troubleDTO.setTxt(trouble.getText());
            trans.add(new TransactionAtomDTO('p', troubleDTO));
          }
        }

        // activeTrouble holds the matched stored DTOs themselves, so this test finds exactly the
        // stored rows that were not matched.
        for (IntegraTroubleDTO dbTrouble : dbTroubles) {
          if (!activeTrouble.contains(dbTrouble)) {
            // remove troubles no longer reported by the panel
            trans.add(new TransactionAtomDTO(dbTrouble, dbTrouble.getId()));
          }
        }
      }

      if (!trans.isEmpty()) {
        ipartRemote.executeTransaction(trans, new SessionDTO(0));
      }
    }
    catch (RemoteEJBException ex) {
      throw new DataSourceException(ex);
    }
    catch (CriticalRemoteEJBException ex) {
      throw new CriticalDataSourceException(ex);
    }
  }

  @Override
  public ControlPanel.Troubles getTroubles(int integraId) throws DataSourceException, CriticalDataSourceException {

    try {
      List<IntegraTroubleDTO> dbTroubles = iRemote.getTroubles(integraId);
      List<IntegraCrcDTO> crcsdb = icrcRemote.getIntegraCrcByIdIntegra(integraId);
      IntegraCrcDTO icrc = findCrc(crcsdb, CrcField.TROUBLES);
      ControlPanel.Troubles troubles = new ControlPanel.Troubles();
      if (icrc != null) {
        troubles.setCRC((int) icrc.getCrc());
      }

      // The TreeSet orders troubles by Trouble's natural ordering; any two troubles that compare
      // equal keep only one entry.
      TreeSet<Trouble> troublesTree = new TreeSet<>();
      for (IntegraTroubleDTO dbTrouble : dbTroubles) {
        Trouble t = new Trouble();

        t.setIndex(dbTrouble.getIdx());
        t.setMemory(dbTrouble.getIsMemory());
        t.setText(dbTrouble.getTxt());
        troublesTree.add(t);
      }

      troubles.setTrouble(troublesTree);

      return troubles;
    }
    catch (RemoteEJBException ex) {
      throw new DataSourceException(ex);
    }
    catch (CriticalRemoteEJBException ex) {
      throw new CriticalDataSourceException(ex);
    }

  }

  @Override
  public Collection<IntegraOutputDTO> getOutputs(int integraId) throws DataSourceException, CriticalDataSourceException {
    try {
      return iRemote.getOutputsByIntegraId(integraId);
    }
    catch (RemoteEJBException ex) {
      throw new DataSourceException(ex);
    }
    catch (CriticalRemoteEJBException ex) {
      throw new CriticalDataSourceException(ex);
    }
  }

  @Override
  public Collection<IntegraExpanderDTO> getExpanders(int integraId) throws DataSourceException, CriticalDataSourceException {
    try {
      return iRemote.getExpandersByIntegraId(integraId);
    }
    catch (RemoteEJBException ex) {
      throw new DataSourceException(ex);
    }
    catch (CriticalRemoteEJBException ex) {
      throw new CriticalDataSourceException(ex);
    }
  }

  @Override
  public void writeOutputs(int integraId, int outputsCount, ControlPanel.Outputs outputs) throws IOException, DataSourceException, CriticalDataSourceException {

    // prepare outputs in database
    try {
      Collection<IntegraOutputDTO> outputsDb = iRemote.getOutputsByIntegraId(integraId);
      Collection<TransactionAtomDTO> trans = new HashSet<>();
      IntegraOutputDTO odb;

      for (int i = 0; (i < outputsCount); i++) {

        OutputModel om = (OutputModel) outputs.getByNumber(i + 1);
        // The stored row is found by i + 1, while the slot number written to it comes from
        // om.getNumber(); the two must agree, or the next run will not find the row.
        odb = findOutput(outputsDb, i + 1);
        if ((odb == null) && (om.isEnabled())) {
          // new output - INSERT
          odb = new IntegraOutputDTO();
          // set values from integra class to DTO            

          odb.setIntegraId(integraId);
          odb.setIntegraIdx((short) om.getNumber());
          odb.setType(om.getType());
          odb.setName(om.getName());

          trans.add(new TransactionAtomDTO('p', odb));
        }
        else if ((odb != null) && (!om.isEnabled())) {
          trans.add(new TransactionAtomDTO(odb, odb.getId()));
        }
        else if ((odb != null) && (om.isEnabled())) {

          odb.setIntegraId(integraId);
          odb.setIntegraIdx((short) om.getNumber());
          odb.setType(om.getType());
          odb.setName(om.getName());

          trans.add(new TransactionAtomDTO('m', odb));
        }
      }

      //update CRC's
      List<IntegraCrcDTO> crcsdb = icrcRemote.getIntegraCrcByIdIntegra(integraId);
      Integer crc = outputs.getCRC();
      IntegraCrcDTO icrc;
      icrc = findCrc(crcsdb, CrcField.OUTPUTS);
      icrc.setCrc(crc);
      trans.add(new TransactionAtomDTO('m', icrc));

      if (!trans.isEmpty()) {
        iobjRemote.executeTransaction(trans, new SessionDTO(0));
        IntegraStateCache.get().invalidateStateCache(integraId);
      }
    }
    catch (RemoteEJBException ex) {
      throw new DataSourceException(ex);
    }
    catch (CriticalRemoteEJBException ex) {
      throw new CriticalDataSourceException(ex);
    }
  }

  @Override
  public IntegraOutputDTO findOutput(Collection<IntegraOutputDTO> outputsDb, int idx) {
    for (IntegraOutputDTO x : outputsDb) {
      if (x.getIntegraIdx() == idx) {
        return x;
      }
    }
    return null;
  }

  @Override
  public IntegraExpanderDTO findExpander(Collection<IntegraExpanderDTO> outputsDb, int idx) {
    for (IntegraExpanderDTO x : outputsDb) {
      if (x.getIntegraIdx() == idx) {
        return x;
      }
    }
    return null;
  }

  @Override
  public void writeExpanders(int integraId,
          int[][] steps, ControlPanel.Expanders expanders) throws IOException, DataSourceException, CriticalDataSourceException {

    // prepare expanders in database
    try {
      Collection<IntegraExpanderDTO> expandersDb = iRemote.getExpandersByIntegraId(integraId);
      Collection<TransactionAtomDTO> trans = new HashSet<>();
      IntegraExpanderDTO edb;

      // each step holds the expanders count and the base address
      for (int[] step : steps) {
        // Each step is {count, base}, and the slots base to base + count - 1 are visited. For
        // example, {3, 10} checks expanders 10, 11 and 12.
        int count = step[0];
        for (int j = 0; j < count; j++) {
          int expBaseAddress = step[1];

          ExpanderModel em = (ExpanderModel) expanders.getByNumber(expBaseAddress + j);
          edb = findExpander(expandersDb, expBaseAddress + j);
          // getByNumber may return null for an expander; that is treated as disabled, so an
          // existing row is deleted and no new row is inserted.
          if ((edb == null) && (em != null && em.isEnabled())) {
            // new expander - INSERT
            edb = new IntegraExpanderDTO();
            // set values from integra class to DTO  
            edb.setIntegraId(integraId);
            edb.setIntegraIdx((short) em.getNumber());
            edb.setType(em.getType());
            edb.setName(em.getName());

            trans.add(new TransactionAtomDTO('p', edb));
          }
          else if ((edb != null) && (em == null || !em.isEnabled())) {
            trans.add(new TransactionAtomDTO(edb, edb.getId()));
          }
          else if ((edb != null) && (em != null && em.isEnabled())) {

            edb.setIntegraId(integraId);
            edb.setIntegraIdx((short) em.getNumber());
            edb.setType(em.getType());
            edb.setName(em.getName());

            trans.add(new TransactionAtomDTO('m', edb));
          }

        }
      }

      //update CRC's
      List<IntegraCrcDTO> crcsdb = icrcRemote.getIntegraCrcByIdIntegra(integraId);
      Integer crc = expanders.getCRC();
      IntegraCrcDTO icrc;
      icrc = findCrc(crcsdb, CrcField.EXPANDERS);
      icrc.setCrc(crc);
      trans.add(new TransactionAtomDTO('m', icrc));

      if (!trans.isEmpty()) {
        iusrRemote.executeTransaction(trans, new SessionDTO(0));
      }
    }
    catch (RemoteEJBException ex) {
      throw new DataSourceException(ex);
    }
    catch (CriticalRemoteEJBException ex) {
      throw new CriticalDataSourceException(ex);
    }
  }

  @Override
  public boolean verifyLicense(byte[] license) throws DataSourceException, CriticalDataSourceException {
    try {
      return (iRemote.verifyLicense(license));
    }
    catch (RemoteEJBException ex) {
      throw new DataSourceException(ex);
    }
    catch (CriticalRemoteEJBException ex) {
      throw new CriticalDataSourceException(ex);
    }
  }

  @Override
  public IntegraData findIntegraByDeviceId(String deviceId) {
    try {
      return (IntegraDTO2Data(iRemote.findByDeviceId(deviceId)));
    }
    catch (RemoteEJBException | CriticalRemoteEJBException ex) {
      // Remote failures are logged and return null, the same result as an unknown device.
      LOGGER.log(Level.SEVERE, null, ex);
      return null;
    }

  }
}
