// Stand-in: in-memory app server behind EJBDataSource. One store, created once per JVM from the
// seed file, implements every remote bean interface; every change it applies is logged at INFO.
package standin.appserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ConfigurationException;
import javax.naming.NamingException;

import pl.bralelix.essential.core.exception.RemoteEJBException;
import pl.bralelix.integra.model.CrcField;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraCrcDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraEthmDTO;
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

/**
 * Rows go in and out as copies (as over a real remote call), so a caller changing a DTO changes
 * nothing here until it sends it back. Every method is synchronized on the store.
 */
public final class AppServerStore implements IntegraRemote, IntegraStateRemote, IntegraCrcRemote,
        IntegraEventRemote, IntegraEvntDescrRemote, IntegraUserRemote, IntegraObjectRemote,
        IntegraPartitionRemote, IntegraZoneRemote, IntegraEthmStateRemote {

    private static final Logger LOGGER = Logger.getLogger(AppServerStore.class.getName());

    /** The setting (in jndi.properties) that names the seed file. */
    public static final String SEED_SETTING = "integrum.seed";

    private static AppServerStore instance;

    /** The store of this JVM, loaded from the seed named in env on the first call. */
    static synchronized AppServerStore get(Map<?, ?> env) throws NamingException {
        if (instance == null) {
            Object seed = env.get(SEED_SETTING);
            if (seed == null || seed.toString().isBlank()) {
                throw new ConfigurationException(SEED_SETTING + " is not set in jndi.properties");
            }
            Path path = Paths.get(seed.toString().trim());
            if (!path.isAbsolute()) {
                String dir = System.getenv("INTEGRUM_PROPERTIES");
                path = Paths.get(dir == null || dir.isEmpty() ? "/etc/integrum" : dir).resolve(path);
            }
            Properties props = new Properties();
            try (Reader in = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                props.load(in);
            } catch (IOException ex) {
                ConfigurationException ce = new ConfigurationException("Can't read the seed " + path);
                ce.setRootCause(ex);
                throw ce;
            }
            try {
                instance = new AppServerStore(props);
            } catch (RuntimeException ex) {
                ConfigurationException ce = new ConfigurationException("Bad seed " + path + ": " + ex);
                ce.setRootCause(ex);
                throw ce;
            }
            LOGGER.log(Level.INFO, "App server stand-in loaded {0}", path);
        }
        return instance;
    }

    /** The rows of one DTO type, by row id. */
    private static final class Table<T extends Serializable> {
        final Map<Integer, T> rows = new TreeMap<>();
        final Function<T, Integer> id;
        final BiConsumer<T, Integer> setId;
        final Function<T, Integer> panel;
        int nextId = 1;

        Table(Function<T, Integer> id, BiConsumer<T, Integer> setId, Function<T, Integer> panel) {
            this.id = id;
            this.setId = setId;
            this.panel = panel;
        }

        List<T> ofPanel(int idIntegra) {
            List<T> out = new ArrayList<>();
            for (T row : rows.values()) {
                if (Integer.valueOf(idIntegra).equals(panel.apply(row))) {
                    out.add(copy(row));
                }
            }
            return out;
        }

        /** Applies one atom; the DTO is already known to be of this table's type. */
        void apply(char operation, Serializable dto, Integer atomId) throws RemoteEJBException {
            @SuppressWarnings("unchecked")
            T row = (T) dto;
            switch (operation) {
                case 'p':
                    insert(row);
                    break;
                case 'm':
                    Integer rowId = id.apply(row);
                    if (rowId == null || !rows.containsKey(rowId)) {
                        insert(row); // as a merge of a row the server doesn't have
                    } else {
                        rows.put(rowId, copy(row));
                        LOGGER.log(Level.INFO, "UPDATE {0}", row);
                    }
                    break;
                case TransactionAtomDTO.DELETE:
                    T removed = atomId == null ? null : rows.remove(atomId);
                    LOGGER.log(Level.INFO, "DELETE {0}", removed != null ? removed : row);
                    break;
                default:
                    throw new RemoteEJBException("Unknown operation '" + operation + "'");
            }
        }

        void insert(T row) {
            int rowId = nextId++;
            setId.accept(row, rowId); // the caller's DTO gets its id too
            rows.put(rowId, copy(row));
            LOGGER.log(Level.INFO, "INSERT {0}", row);
        }
    }

    private final Map<Integer, IntegraRemoteDTO> panels = new TreeMap<>();
    private final Map<Integer, IntegraStateDTO> states = new TreeMap<>();
    /** Zone, partition and output states by "TYPE/idIntegra/idx". */
    private final Map<String, StateObject> liveStates = new TreeMap<>();
    private final Map<Integer, IntegraEthmStateDTO> ethmStates = new TreeMap<>();
    private final Map<Class<?>, Table<?>> tables = new HashMap<>();
    private final Table<IntegraCrcDTO> crcs = table(IntegraCrcDTO.class,
            IntegraCrcDTO::getId, IntegraCrcDTO::setId, IntegraCrcDTO::getIdIntegra);
    private final Table<IntegraUserDTO> users = table(IntegraUserDTO.class,
            IntegraUserDTO::getId, IntegraUserDTO::setId, IntegraUserDTO::getIdIntegra);
    private final Table<IntegraObjectDTO> objects = table(IntegraObjectDTO.class,
            IntegraObjectDTO::getId, IntegraObjectDTO::setId, IntegraObjectDTO::getIntegraId);
    private final Table<IntegraPartitionDTO> partitions = table(IntegraPartitionDTO.class,
            IntegraPartitionDTO::getId, IntegraPartitionDTO::setId, IntegraPartitionDTO::getIdIntegra);
    private final Table<IntegraZoneDTO> zones = table(IntegraZoneDTO.class,
            IntegraZoneDTO::getId, IntegraZoneDTO::setId, IntegraZoneDTO::getIdIntegra);
    private final Table<IntegraOutputDTO> outputs = table(IntegraOutputDTO.class,
            IntegraOutputDTO::getId, IntegraOutputDTO::setId, IntegraOutputDTO::getIntegraId);
    private final Table<IntegraExpanderDTO> expanders = table(IntegraExpanderDTO.class,
            IntegraExpanderDTO::getId, IntegraExpanderDTO::setId, IntegraExpanderDTO::getIntegraId);
    private final Table<IntegraTroubleDTO> troubles = table(IntegraTroubleDTO.class,
            IntegraTroubleDTO::getId, IntegraTroubleDTO::setId, IntegraTroubleDTO::getIdIntegra);
    private final Table<IntegraEventDTO> events = table(IntegraEventDTO.class,
            IntegraEventDTO::getId, IntegraEventDTO::setId, IntegraEventDTO::getIdIntegra);
    /** Event texts are global (not per panel). */
    private final Table<IntegraEvntDescrDTO> texts = table(IntegraEvntDescrDTO.class,
            IntegraEvntDescrDTO::getId, IntegraEvntDescrDTO::setId, d -> null);

    private <T extends Serializable> Table<T> table(Class<T> type, Function<T, Integer> id,
            BiConsumer<T, Integer> setId, Function<T, Integer> panel) {
        Table<T> t = new Table<>(id, setId, panel);
        tables.put(type, t);
        return t;
    }

    /**
     * Seed format: panels=1,2; per panel panel.N.name, .serviceCode, .autoActivated, .reconnect,
     * and its module panel.N.ethm.id, .address, .port, .guardKey, .deviceId, .license (base64,
     * optional); event texts as eventtext.LANG.CODE.short|long=type1|type2|text.
     */
    private AppServerStore(Properties seed) {
        for (String idText : seed.getProperty("panels", "").split(",")) {
            if (idText.isBlank()) {
                continue;
            }
            int id = Integer.parseInt(idText.trim());
            String p = "panel." + id + ".";
            IntegraEthmDTO ethm = new IntegraEthmDTO();
            ethm.setId(Integer.valueOf(required(seed, p + "ethm.id")));
            ethm.setAddress(required(seed, p + "ethm.address"));
            ethm.setGuardPort(Integer.valueOf(required(seed, p + "ethm.port")));
            ethm.setGuardKey(required(seed, p + "ethm.guardKey"));
            ethm.setDeviceId(required(seed, p + "ethm.deviceId").toUpperCase());
            String license = seed.getProperty(p + "ethm.license", "").trim();
            ethm.setLicense(license.isEmpty() ? null : Base64.getDecoder().decode(license));

            IntegraRemoteDTO panel = new IntegraRemoteDTO();
            panel.setId(id);
            panel.setName(required(seed, p + "name"));
            panel.setServiceCode(required(seed, p + "serviceCode"));
            panel.setAutoActivated(Boolean.parseBoolean(required(seed, p + "autoActivated")));
            panel.setAutoReconnect(Boolean.parseBoolean(required(seed, p + "reconnect")));
            panel.setIntegraEthmId(ethm);
            panels.put(id, panel);
            states.put(id, new IntegraStateDTO(id)); // offline
            for (int typ = 0; typ < CrcField.values().length; typ++) {
                IntegraCrcDTO crc = new IntegraCrcDTO();
                crc.setIdIntegra(id);
                crc.setTyp(typ);
                crc.setId(crcs.nextId++);
                crcs.rows.put(crc.getId(), crc);
            }
            LOGGER.log(Level.INFO, "PANEL {0}", panel);
        }
        for (String key : new TreeSet<>(seed.stringPropertyNames())) {
            if (!key.startsWith("eventtext.")) {
                continue;
            }
            String[] k = key.split("\\.");
            String[] v = seed.getProperty(key).split("\\|", 3);
            if (k.length != 4 || v.length != 3) {
                throw new IllegalArgumentException(key + ": expected eventtext.LANG.CODE.short|long=type1|type2|text");
            }
            IntegraEvntDescrDTO d = new IntegraEvntDescrDTO();
            d.setLang(k[1]);
            d.setCode(Integer.parseInt(k[2]));
            d.setLongDesc("long".equals(k[3]));
            d.setType1(Integer.parseInt(v[0].trim()));
            d.setType2(Integer.parseInt(v[1].trim()));
            d.setText(v[2]);
            d.setId(texts.nextId++);
            texts.rows.put(d.getId(), d);
        }
    }

    private static String required(Properties seed, String key) {
        String v = seed.getProperty(key);
        if (v == null) {
            throw new IllegalArgumentException("missing " + key);
        }
        return v.trim();
    }

    /** A deep copy, as a remote call would hand over. */
    @SuppressWarnings("unchecked")
    static <T extends Serializable> T copy(T o) {
        if (o == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(o);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (IOException | ClassNotFoundException ex) {
            throw new IllegalStateException("Can't copy " + o, ex);
        }
    }

    // ---- transactions (every bean that has executeTransaction) ----

    @Override
    public synchronized void executeTransaction(Collection<TransactionAtomDTO> atoms, SessionDTO session)
            throws RemoteEJBException {
        for (TransactionAtomDTO atom : atoms) {
            if (atom != null && (atom.getDto() == null || !tables.containsKey(atom.getDto().getClass()))) {
                throw new UnsupportedTypeDTOException("Unsupported DTO in " + atom);
            }
        }
        for (TransactionAtomDTO atom : atoms) {
            if (atom != null) { // the server may add a null atom for an empty user slot
                tables.get(atom.getDto().getClass()).apply(atom.getOperation(), atom.getDto(), atom.getId());
            }
        }
    }

    // ---- IntegraRemote ----

    @Override
    public synchronized IntegraRemoteDTO getIntegraById(int id) {
        return panelCopy(panels.get(id));
    }

    @Override
    public synchronized IntegraRemoteDTO findByDeviceId(String deviceId) {
        for (IntegraRemoteDTO panel : panels.values()) {
            if (panel.getIntegraEthmId() != null && deviceId != null
                    && deviceId.equalsIgnoreCase(panel.getIntegraEthmId().getDeviceId())) {
                return panelCopy(panel);
            }
        }
        return null;
    }

    /** The panel row with its online flag taken from its state row. */
    private IntegraRemoteDTO panelCopy(IntegraRemoteDTO panel) {
        if (panel == null) {
            return null;
        }
        IntegraRemoteDTO out = copy(panel);
        IntegraStateDTO state = states.get(panel.getId());
        out.setIntegraState(state != null && state.isOnlineStatus() > 0);
        return out;
    }

    @Override
    public synchronized List<IntegraOutputDTO> getOutputsByIntegraId(int idIntegra) {
        return outputs.ofPanel(idIntegra);
    }

    @Override
    public synchronized List<IntegraExpanderDTO> getExpandersByIntegraId(int idIntegra) {
        return expanders.ofPanel(idIntegra);
    }

    @Override
    public synchronized List<IntegraTroubleDTO> getTroubles(int idIntegra) {
        return troubles.ofPanel(idIntegra);
    }

    /** The licence server stand-in refuses every licence. */
    @Override
    public boolean verifyLicense(byte[] license) {
        LOGGER.log(Level.INFO, "LICENSE refused ({0} bytes)", license == null ? null : license.length);
        return false;
    }

    @Override
    public void evictAll() {
        LOGGER.info("EVICT ALL (nothing is cached)");
    }

    // ---- IntegraStateRemote ----

    @Override
    public synchronized void allOffline() {
        for (IntegraStateDTO state : states.values()) {
            state.setOnlineStatus((short) 0);
        }
        LOGGER.log(Level.INFO, "ALL OFFLINE {0}", states.values());
    }

    @Override
    public synchronized List<IntegraStateDTO> getIntegraStateAutoReconnect(int idServer) {
        List<IntegraStateDTO> out = new ArrayList<>();
        for (IntegraRemoteDTO panel : panels.values()) {
            if (panel.isAutoReconnect() && states.containsKey(panel.getId())) {
                out.add(copy(states.get(panel.getId())));
            }
        }
        return out;
    }

    @Override
    public synchronized IntegraStateDTO getIntegraStateByIdIntegra(int idIntegra) throws NoResultRemoteEJBException {
        IntegraStateDTO state = states.get(idIntegra);
        if (state == null) {
            throw new NoResultRemoteEJBException("No state of panel " + idIntegra);
        }
        return copy(state);
    }

    @Override
    public synchronized void updateOrCreate(IntegraStateDTO state, boolean notify) throws RemoteEJBException {
        if (state.getIdIntegra() == null) {
            throw new RemoteEJBException("State without a panel id: " + state);
        }
        states.put(state.getIdIntegra(), copy(state));
        LOGGER.log(Level.INFO, "STATE {0} notify={1}", new Object[]{state, notify});
    }

    @Override
    public synchronized void updateStates(String type, Collection<StateObject> changed, SessionDTO session) {
        for (StateObject s : changed) {
            liveStates.put(s.getType() + "/" + s.getIdIntegra() + "/" + s.getIdx(), copy(s));
            LOGGER.log(Level.INFO, "STATE {0}", s);
        }
    }

    // ---- IntegraCrcRemote ----

    @Override
    public synchronized List<IntegraCrcDTO> getIntegraCrcByIdIntegra(int idIntegra) {
        return crcs.ofPanel(idIntegra);
    }

    // ---- IntegraEventRemote ----

    /** Newest by date, then by row id; a null date counts as oldest. */
    private static final Comparator<IntegraEventDTO> NEWEST = Comparator
            .comparing(IntegraEventDTO::getDate, Comparator.nullsFirst(Comparator.<Date>naturalOrder()))
            .thenComparing(IntegraEventDTO::getId);

    @Override
    public synchronized IntegraEventDTO findNewestByIdIntegra(int idIntegra) {
        return events.ofPanel(idIntegra).stream()
                .filter(e -> e.getAddress() != null && e.getDate() != null)
                .max(NEWEST).orElse(null);
    }

    @Override
    public synchronized IntegraEventDTO getLastByIdIntegra(int idIntegra) {
        return events.ofPanel(idIntegra).stream().max(NEWEST).orElse(null);
    }

    // ---- IntegraEvntDescrRemote ----

    @Override
    public synchronized List<IntegraEvntDescrDTO> getIntegraEvntDescrList() {
        List<IntegraEvntDescrDTO> out = new ArrayList<>();
        for (IntegraEvntDescrDTO d : texts.rows.values()) {
            out.add(copy(d));
        }
        return out;
    }

    @Override
    public synchronized IntegraEvntDescrDTO getIntegraEvntDescrByLangLongDescCode(String lang, boolean longDesc, int code)
            throws NoResultRemoteEJBException {
        IntegraEvntDescrDTO d = findText(lang, longDesc, code);
        if (d == null) {
            throw new NoResultRemoteEJBException("No event text " + lang + "/" + code + (longDesc ? "/long" : "/short"));
        }
        return copy(d);
    }

    /** Creates the text, or replaces the one with the same language, code and long flag. */
    @Override
    public synchronized void create(IntegraEvntDescrDTO descr) {
        IntegraEvntDescrDTO old = findText(descr.getLang(), descr.isLongDesc(), descr.getCode());
        if (old == null) {
            texts.insert(descr);
        } else {
            IntegraEvntDescrDTO row = copy(descr);
            row.setId(old.getId());
            texts.rows.put(old.getId(), row);
            LOGGER.log(Level.INFO, "UPDATE {0}", row);
        }
    }

    private IntegraEvntDescrDTO findText(String lang, boolean longDesc, int code) {
        for (IntegraEvntDescrDTO d : texts.rows.values()) {
            if (d.getCode() == code && d.isLongDesc() == longDesc && d.getLang() != null && d.getLang().equals(lang)) {
                return d;
            }
        }
        return null;
    }

    // ---- users, objects, partitions, zones ----

    @Override
    public synchronized List<IntegraUserDTO> getIntegraUserList(int idIntegra) {
        return users.ofPanel(idIntegra);
    }

    @Override
    public synchronized List<IntegraUserDTO> getAllIntegraUserList(int idIntegra) {
        return users.ofPanel(idIntegra);
    }

    @Override
    public synchronized List<IntegraObjectDTO> getObjectByIntegraId(int idIntegra) {
        return objects.ofPanel(idIntegra);
    }

    @Override
    public synchronized List<IntegraPartitionDTO> getPartitionByIntegraId(int idIntegra) {
        return partitions.ofPanel(idIntegra);
    }

    @Override
    public synchronized List<IntegraPartitionDTO> getAllPartitionByIntegraId(int idIntegra) {
        return partitions.ofPanel(idIntegra);
    }

    @Override
    public synchronized IntegraPartitionDTO getPartitionById(int id) {
        return copy(partitions.rows.get(id));
    }

    @Override
    public synchronized List<IntegraZoneDTO> getIntegraZoneByIdIntegra(int idIntegra) {
        return zones.ofPanel(idIntegra);
    }

    @Override
    public synchronized List<IntegraZoneDTO> getAllIntegraZoneByIdIntegra(int idIntegra) {
        return zones.ofPanel(idIntegra);
    }

    // ---- IntegraEthmStateRemote ----

    @Override
    public synchronized void updateOrCreate(IntegraEthmStateDTO state) throws RemoteEJBException {
        if (state.getId() == null) {
            throw new RemoteEJBException("Module state without a module id: " + state);
        }
        ethmStates.put(state.getId(), copy(state));
        LOGGER.log(Level.INFO, "ETHM STATE {0}", state);
    }
}
