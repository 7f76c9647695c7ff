/*
 * Serves the control-panel cache from the database instead of from the panel. The read methods
 * rebuild each ControlPanel section (users, partitions, zones, outputs, expanders, objects) by
 * walking the panel's slot numbers and matching database rows by integra index, then attach the
 * CRC values loaded by ensureCrcs. The write methods hand a section to the data source and, for
 * partitions, zones and outputs, then queue a state update through a freshly created data source's
 * state queue. Events go to the database as IntegraEventDTO with the panel address bytes rotated,
 * and readLastEvent reverses that rotation. Connection status lives in one shared IntegraStateDTO
 * that is changed in place and pushed by applyIntegraState; most failures are logged and turned
 * into controller.fireAbort with CACHE_MANAGER_FAILURE.
 */
package pl.bralelix.integrum.server.integra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.bralelix.integra.CacheManager;
import pl.bralelix.integra.StopReason;
import pl.bralelix.integra.command.CAEventText;
import pl.bralelix.integra.command.UsersPermissions;
import pl.bralelix.integra.model.CAEvent;
import pl.bralelix.integra.model.CommunicationModuleModel;
import pl.bralelix.integra.model.CommunicationModuleType;
import pl.bralelix.integra.model.ControlPanel;
import pl.bralelix.integra.model.CrcField;
import pl.bralelix.integra.model.ExpanderModel;
import pl.bralelix.integra.model.Integra;
import pl.bralelix.integra.model.OutputModel;
import pl.bralelix.integra.model.PartitionModel;
import pl.bralelix.integra.model.PartitionObjectModel;
import pl.bralelix.integra.model.UserModel;
import pl.bralelix.integra.model.ZoneModel;
import pl.bralelix.integra.model.ZoneType;
import pl.bralelix.integra.util.Binary;
import pl.bralelix.integrum.datasource.EventTextCache;
import pl.bralelix.integrum.datasource.IIntegrumDataSource;
import pl.bralelix.integrum.datasource.IntegraData;
import pl.bralelix.integrum.datasource.IntegraStateCache;
import pl.bralelix.integrum.datasource.IntegrumDataSourceFactory;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraCrcDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraEthmStateDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraEventDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraEvntDescrDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraExpanderDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraObjectDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraOutputDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraPartitionDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraStateDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraUserDTO;
import pl.bralelix.integrum.ejbclient.dto.remote.IntegraZoneDTO;
import pl.bralelix.integrum.exceptions.CriticalDataSourceException;
import pl.bralelix.integrum.exceptions.DataSourceException;
import pl.bralelix.integrum.server.IntegrumConst;

/**
 * Binds one panel (integraData) to one data source and one controller; the controller receives
 * abort requests and the id of the last stored event.
 */
public class IntegrumDbCacheManager extends CacheManager {
    private final static Logger LOGGER = Logger.getLogger(IntegrumDbCacheManager.class.getName());

    private final IIntegrumDataSource dataSource;
    private final IntegraData integraData;
    /**
     * State DTO taken from IntegraStateCache for this panel id; every updateIntegraState* method
     * changes fields on this object and then pushes it with applyIntegraState.
     */
    private final IntegraStateDTO integraState;
    private final IntegrumDbController controller;
    private final EventTextCache eventText;
    /**
     * Only stored by saveTimeout and returned by getTimeout; nothing else in this class reads it.
     */
    private int extraTimeout;
	/**
	 * CRC rows for this panel, loaded by ensureCrcs; stays null if that load failed, and every
	 * read method takes its section CRC from this list.
	 */
	private List<IntegraCrcDTO> integraCrcs;

    public IntegrumDbCacheManager(IIntegrumDataSource dataSource, IntegrumDbController controller, ControlPanel controlPanel, IntegraData integraData) throws DataSourceException, CriticalDataSourceException {
        super(controlPanel);
        this.dataSource = dataSource;
        this.eventText = EventTextCache.getEventTextCache();
        this.integraData = integraData;
        this.controller = controller;
        // The state object comes from a cache keyed by panel id, so other holders of the same
        // cache entry share it with this manager.
        this.integraState = IntegraStateCache.get(dataSource).getIntegraState(integraData.getId());
        // Loads CRCs once at construction; later calls with force=false leave the list untouched.
        ensureCrcs(false);
    }

    @Override
    public void writeUsers(ControlPanel.Users users) throws IOException {
    	try {
	        // The write is skipped when every CRC in the map is zero, or when the map is empty,
	        // because isAnyNonZeroCrc then returns false.
	        if (isAnyNonZeroCrc(users.getCRC()))
	        	dataSource.writeUsers(integraData.getId(), controlPanel.getType(), users, controller);
    	} catch (Throwable ex) {
            // Any Throwable, unchecked ones included, is logged and turned into an abort request;
            // the IOException in the signature is never thrown from here.
            Logger.getLogger(IntegrumDbCacheManager.class.getName()).log(Level.SEVERE, null, ex);
        	controller.fireAbort(StopReason.CACHE_MANAGER_FAILURE, ex.getLocalizedMessage());
    	}
    }

    @Override
    public void setPreviousEvent(IntegraEventDTO previousEvent) {
        // Passes through to the controller, which writeEvent and writeEventAssociated also update
        // after each stored event.
        this.controller.setPreviousEvent(previousEvent);
    }
    
	/**
	 * Counts the non-zero values in the stream; for example {ADMINS=0, USERS_1=17} gives 1, so the
	 * result is true.
	 */
	private boolean isAnyNonZeroCrc(HashMap<CrcField, Integer> crcs) {
		return crcs.values().stream().filter(crc -> (crc != 0)).count() > 0;
	}
	
	/**
	 * Fetches only when nothing is loaded yet or force is set. On failure the old list (null on
	 * first load) stays and an abort is fired instead of rethrowing.
	 */
	private void ensureCrcs(boolean force) throws DataSourceException, CriticalDataSourceException {
		if (integraCrcs == null || force) {
			try{
				integraCrcs = this.dataSource.getIntegraCrc(this.integraData.getId());
			} catch (Throwable ex){
	            Logger.getLogger(IntegrumDbCacheManager.class.getName()).log(Level.SEVERE, null, ex);
	        	controller.fireAbort(StopReason.CACHE_MANAGER_FAILURE, ex.getLocalizedMessage());
			}
		}
	}

    @Override
    public ControlPanel.Users readUsers() throws IOException {
        ControlPanel.Users u = new ControlPanel.Users(controlPanel.getType());
        try {
            final Integra integra = controlPanel.getType();
            List<IntegraUserDTO> usersDb = dataSource.getIntegraUserList(integraData.getId());

            // Admin slots start after index 240. The bound is 239 + adminsCount, so with 8 admins
            // i runs 240..246 and user indices 241..247 are filled.
            for (int i = 240; i < 240 + (1) + integra.getAdminsCount() - 1; ++i) {
				UserModel um = applyDbUserToModel(findUser(usersDb, i + 1), i + 1);
                u.set(um);
            }
            // Regular users fill indices 1..usersCount. A slot with no matching database row still
            // gets an empty UserModel so the section has no gaps.
            for (int i = 0; i < integra.getUsersCount(); ++i) {
            	UserModel um = applyDbUserToModel(findUser(usersDb, i + 1), i + 1);
            	u.set(um);
            }
            
	        // Each CRC field is looked up by enum ordinal; a field missing from the list yields 0.
	        List<IntegraCrcDTO> crcs = this.integraCrcs;
	        u.setCRC(CrcField.ADMINS, findCrcValue(crcs, CrcField.ADMINS));
	        u.setCRC(CrcField.USERS_1, findCrcValue(crcs, CrcField.USERS_1));
	        u.setCRC(CrcField.USERS_31, findCrcValue(crcs, CrcField.USERS_31));
	        u.setCRC(CrcField.USERS_61, findCrcValue(crcs, CrcField.USERS_61));
	        u.setCRC(CrcField.USERS_91, findCrcValue(crcs, CrcField.USERS_91));
	        u.setCRC(CrcField.USERS_121, findCrcValue(crcs, CrcField.USERS_121));
	        u.setCRC(CrcField.USERS_151, findCrcValue(crcs, CrcField.USERS_151));
	        u.setCRC(CrcField.USERS_181, findCrcValue(crcs, CrcField.USERS_181));
	        u.setCRC(CrcField.USERS_211, findCrcValue(crcs, CrcField.USERS_211));
    	} catch (Throwable ex) {
            Logger.getLogger(IntegrumDbCacheManager.class.getName()).log(Level.SEVERE, null, ex);
        	controller.fireAbort(StopReason.CACHE_MANAGER_FAILURE, ex.getLocalizedMessage());
    	}
        return u;
    }

	/**
	 * Returns the first row whose integra index equals idx, or null, which applyDbUserToModel
	 * turns into an empty model.
	 */
	IntegraUserDTO findUser(List<IntegraUserDTO> usersDb, int idx) {
		return usersDb.stream().filter(x -> (x.getIntegraIdx() == idx)).findFirst().orElse(null);
	}

    /**
     * The stored typ column is compared with CrcField.ordinal(), so the declaration order of
     * CrcField constants must match the typ values in the database.
     */
    private IntegraCrcDTO findCrc(List<IntegraCrcDTO> crcs, CrcField crcField) {
        for (IntegraCrcDTO c: crcs)
            if (c.getTyp() == crcField.ordinal())
                return c;
        return null;
    }

    /**
     * The stored CRC is narrowed to int; an absent row gives 0, which readExpanders treats as "no
     * expanders stored".
     */
    private int findCrcValue(List<IntegraCrcDTO> crcs, CrcField crcField) {
        IntegraCrcDTO c = findCrc(crcs, crcField);
        if (c != null)
            return (int) c.getCrc();
        return 0;
    }

	/**
	 * Turns a bit mask into 1-based numbers. For example 5 (binary 101) gives [1, 3]; null gives
	 * an empty list; only bits 0..31 are tested.
	 */
	private ArrayList<Integer> getListFromBits(Long idx) {
		ArrayList<Integer> list = new ArrayList<>();
		if (idx != null) {
			for (int i = 0; i <= 31; ++i) {
				boolean bit = (idx & (1 << i)) != 0;
				if (bit)
					list.add(i + 1);
			}
		}
		return list;
	}

	/**
	 * Builds a fully populated model only when a database row exists; enabled is forced to true
	 * for every stored user.
	 */
	private UserModel applyDbUserToModel(IntegraUserDTO udb, int idx) {
		if (udb != null) {
			UserModel um = new UserModel(idx, udb.getName(), udb.getControlNumber());
			um.setType(udb.getType());
			um.setEnabled(true);
			um.setObject(udb.getObjectIdx());
			um.setDallas(udb.getDallas());
			um.setCardNumber(udb.getCard());
			um.setDays(udb.getCnt());
			um.setSchema(udb.getSchema());
			um.setPartitions(getListFromBits(udb.getPartitionIdx()));
			// Packs the four authority-level entries little-endian: entry 0 is the lowest byte.
			// For example entries 0x01, 0x02, 0x00, 0x00 give 0x0201.
			long permissions = 0L;
			permissions |= udb.getAuthorityLevel().get(0) & 0xFF;
			permissions |= (udb.getAuthorityLevel().get(1) & 0xFF) << 8;
			permissions |= (udb.getAuthorityLevel().get(2) & 0xFF) << 16;
			permissions |= (udb.getAuthorityLevel().get(3) & 0xFF) << 24;
			um.setPermissionsSet(UsersPermissions.fromValues(permissions));
			return um;
		}
		// No row means an empty slot model that carries only its index.
		return new UserModel(idx);
	}

    /**
     * State updates go through a state queue obtained from IntegrumDataSourceFactory, not through
     * the dataSource field, for this and the other update*State methods.
     */
    void updateIntegraPartitionsState(ControlPanel.Partitions p) throws DataSourceException, CriticalDataSourceException {
        try {
            IntegrumDataSourceFactory.create()
                    .getStateQueue()
                    .updateIntegraPartitionsState(integraData.getId(), controlPanel.getType().getPartitionsCount(), p);
		} catch (Throwable ex) {
            Logger.getLogger(IntegrumDbCacheManager.class.getName()).log(Level.SEVERE, null, ex);
        	controller.fireAbort(StopReason.CACHE_MANAGER_FAILURE, ex.getLocalizedMessage());
		}
    }

	void updateIntegraPartitionState(PartitionModel pm) throws DataSourceException, CriticalDataSourceException {
		try {
			IntegrumDataSourceFactory.create()
			        .getStateQueue()
			        .updateIntegraPartitionState(integraData.getId(), pm);
		} catch (Throwable ex) {
            Logger.getLogger(IntegrumDbCacheManager.class.getName()).log(Level.SEVERE, null, ex);
        	controller.fireAbort(StopReason.CACHE_MANAGER_FAILURE, ex.getLocalizedMessage());
		}
	}

	void updateIntegraOutputsState(ControlPanel.Outputs o) throws DataSourceException, CriticalDataSourceException {
		try {
			IntegrumDataSourceFactory.create()
			        .getStateQueue()
			        .updateIntegraOutputsState(integraData.getId(), controlPanel.getType().getOutputsCount(), o);
		} catch (Throwable ex) {
            Logger.getLogger(IntegrumDbCacheManager.class.getName()).log(Level.SEVERE, null, ex);
        	controller.fireAbort(StopReason.CACHE_MANAGER_FAILURE, ex.getLocalizedMessage());
		}
	}

	void updateIntegraOutputState(OutputModel om) throws DataSourceException, CriticalDataSourceException {
		try {
			IntegrumDataSourceFactory.create()
			        .getStateQueue()
			        .updateIntegraOutputState(integraData.getId(), om);
		} catch (Throwable ex) {
            Logger.getLogger(IntegrumDbCacheManager.class.getName()).log(Level.SEVERE, null, ex);
        	controller.fireAbort(StopReason.CACHE_MANAGER_FAILURE, ex.getLocalizedMessage());
		}
	}

	@Override
    public void writePartitions(ControlPanel.Partitions partitions, ControlPanel.Objects objects) throws IOException {
    	try {
			dataSource.writePartitions(integraData.getId(), controlPanel.getType().getObjectsCount(), controlPanel.getType().getPartitionsCount(), objects, partitions);
			// The state queued here comes from the panel's current partitions, not from the
			// partitions argument that was just written.
			updateIntegraPartitionsState(controlPanel.getPartitions());
		} catch (Throwable ex) {
            Logger.getLogger(IntegrumDbCacheManager.class.getName()).log(Level.SEVERE, null, ex);
        	controller.fireAbort(StopReason.CACHE_MANAGER_FAILURE, ex.getLocalizedMessage());
		}
    }

    @Override
    public ControlPanel.Partitions readPartitions() throws IOException {
        ControlPanel.Partitions p = new ControlPanel.Partitions(controlPanel.getType());
        try {
            Collection<IntegraPartitionDTO> partDb = dataSource.getPartitions(integraData.getId());
            // Walks every partition slot of the panel type, so the result always has
            // partitionsCount entries whether or not rows exist.
            for (int i = 0; i < controlPanel.getType().getPartitionsCount(); ++i) {
                PartitionModel pm = new PartitionModel(i + 1);
                IntegraPartitionDTO pdb = findPartition(partDb, i + 1);
                if (pdb != null) {
                    pm.setName(pdb.getName());
                    pm.setEnabled(true);
                    // Stores the index zero-based; a row with integra index 3 sets partition 2.
                    pm.setPartition(pdb.getIntegraIdx() - 1);
                } else {
                    pm.setEnabled(false);
                }
                p.set(pm);
            }
            p.setCRC(findCrcValue(this.integraCrcs, CrcField.PARTITIONS));
    	} catch (Throwable ex) {
            Logger.getLogger(IntegrumDbCacheManager.class.getName()).log(Level.SEVERE, null, ex);
        	controller.fireAbort(StopReason.CACHE_MANAGER_FAILURE, ex.getLocalizedMessage());
    	}
        return p;
    }

    IntegraPartitionDTO findPartition(Collection<IntegraPartitionDTO> partDb, int idx) {
        for (IntegraPartitionDTO x : partDb) {
            if (x.getIntegraIdx() == idx) {
                return x;
            }
        }
        return null;
    }

	/**
	 * Also passes the panel's partitions, presumably so zone state can be tied to them; a failure
	 * here is only logged, with no abort.
	 */
	void updateIntegraZonesState(ControlPanel.Zones z) throws DataSourceException, CriticalDataSourceException {
        try {
            IntegrumDataSourceFactory.create()
                    .getStateQueue()
                    .updateIntegraZonesState(integraData.getId(), controlPanel.getType().getZonesCount(), z, controlPanel.getPartitions());
        } catch (Throwable ex) {
            Logger.getLogger(IntegrumDbCacheManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

	@Override
    public void updateIntegraZoneState(ZoneModel zm) throws DataSourceException, CriticalDataSourceException {
        try {
            IntegrumDataSourceFactory.create()
                    .getStateQueue()
                    .updateIntegraZoneState(integraData.getId(), zm);
    	} catch (Throwable ex) {
            Logger.getLogger(IntegrumDbCacheManager.class.getName()).log(Level.SEVERE, null, ex);
        	controller.fireAbort(StopReason.CACHE_MANAGER_FAILURE, ex.getLocalizedMessage());
    	}
    }

	@Override
    public void writeZones(ControlPanel.Zones zones) throws IOException {
    	try {
			dataSource.writeZones(integraData.getId(), controlPanel.getType().getZonesCount(),zones);
			// As with partitions, the queued zone state is read from controlPanel, not from the
			// written argument.
			updateIntegraZonesState(controlPanel.getZones());
		} catch (Throwable ex) {
            Logger.getLogger(IntegrumDbCacheManager.class.getName()).log(Level.SEVERE, null, ex);
        	controller.fireAbort(StopReason.CACHE_MANAGER_FAILURE, ex.getLocalizedMessage());
		}
    }

    @Override
    public ControlPanel.Zones readZones() throws IOException {
        ControlPanel.Zones z = new ControlPanel.Zones(controlPanel.getType());
        try {
            Collection<IntegraZoneDTO> zoneDb = dataSource.getZones(integraData.getId());
            for (int i = 0; i < controlPanel.getType().getZonesCount(); ++i) {
                IntegraZoneDTO zdb = findZones(zoneDb, i + 1);
                // Every zone starts as ENTRY_EXIT with a fixed label key; only name, partition and
                // enabled are then taken from the database.
                ZoneModel zm = new ZoneModel(ZoneType.ENTRY_EXIT, i + 1, "LBL_Wejscie_numer");
                if (zdb != null) {
                    zm.setName(zdb.getName());
                    // Resolves the zone's database partition id to its panel index with one extra
                    // query per stored zone.
                    zm.setPartition(dataSource.getPartition(zdb.getIdPartition()).getIntegraIdx());
                    zm.setEnabled(true);
                } else {
                    zm.setEnabled(false);
                }                
                z.set(zm);
            }
            z.setCRC(findCrcValue(this.integraCrcs, CrcField.ZONES));
    	} catch (Throwable ex) {
            Logger.getLogger(IntegrumDbCacheManager.class.getName()).log(Level.SEVERE, null, ex);
        	controller.fireAbort(StopReason.CACHE_MANAGER_FAILURE, ex.getLocalizedMessage());
    	}
        return z;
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
	public void writeOutputs(ControlPanel.Outputs outputs) throws IOException {
    	try {
			dataSource.writeOutputs(integraData.getId(), controlPanel.getType().getOutputsCount(),outputs);
			updateIntegraOutputsState(controlPanel.getOutputs());
		} catch (Throwable ex) {
            Logger.getLogger(IntegrumDbCacheManager.class.getName()).log(Level.SEVERE, null, ex);
        	controller.fireAbort(StopReason.CACHE_MANAGER_FAILURE, ex.getLocalizedMessage());
		}
   }

	@Override
    public ControlPanel.Outputs readOutputs() throws IOException {
        ControlPanel.Outputs p = new ControlPanel.Outputs(controlPanel.getType());
        try {
            Collection<IntegraOutputDTO> partDb = dataSource.getOutputs(integraData.getId());
            for (int i = 0; i < controlPanel.getType().getOutputsCount(); ++i) {
                OutputModel pm = new OutputModel(i + 1);
                // Output lookup goes through the data source's helper, unlike partitions and
                // zones, which use the local find methods.
                IntegraOutputDTO pdb = dataSource.findOutput(partDb, i + 1);
                if (pdb != null) {
                    pm.setName(pdb.getName());
                    pm.setEnabled(true);
                    pm.setType(pdb.getType());
                } else {
                    pm.setEnabled(false);
                }
                p.set(pm);
            }
            p.setCRC(findCrcValue(this.integraCrcs, CrcField.OUTPUTS));
    	} catch (Throwable ex) {
            Logger.getLogger(IntegrumDbCacheManager.class.getName()).log(Level.SEVERE, null, ex);
        	controller.fireAbort(StopReason.CACHE_MANAGER_FAILURE, ex.getLocalizedMessage());
    	}
        return p;
    }

	@Override
	public void writeExpanders(ControlPanel.Expanders expanders) throws IOException {
    	try {
			// Each row is {count, first address}: expanders are numbered from 129 and keypads from
			// 193; readExpanders uses the same table.
			dataSource.writeExpanders(integraData.getId(), new int[][]{ { controlPanel.getType().getExpandersCount(), 129}, {controlPanel.getType().getKeypadsCount(), 193} }, expanders);
		} catch (Throwable ex) {
            Logger.getLogger(IntegrumDbCacheManager.class.getName()).log(Level.SEVERE, null, ex);
        	controller.fireAbort(StopReason.CACHE_MANAGER_FAILURE, ex.getLocalizedMessage());
		}
   }

	@Override
    public ControlPanel.Expanders readExpanders() throws IOException {
		ControlPanel.Expanders p = new ControlPanel.Expanders(controlPanel.getType());
		try {
			p.setCRC(findCrcValue(this.integraCrcs, CrcField.EXPANDERS));
			// A zero CRC is taken to mean nothing is stored, so the database is not queried and an
			// empty Expanders is returned.
			if(p.getCRC() != 0) {
				Collection<IntegraExpanderDTO> partDb = dataSource.getExpanders(integraData.getId());
	
				int[][] steps = {{ controlPanel.getType().getExpandersCount(), 129}, {controlPanel.getType().getKeypadsCount(), 193}};
				for (int[] step : steps) {
					int count = step[0];
					// With 2 expanders and 1 keypad this creates models at addresses 129, 130 and
					// 193.
					for (int j = 0; j < count; ++j) {
						int expBaseAddress = step[1];
						ExpanderModel pm = new ExpanderModel(expBaseAddress + j);
						IntegraExpanderDTO pdb = dataSource.findExpander(partDb, expBaseAddress + j);
						if (pdb != null) {
							pm.setName(pdb.getName());
							pm.setEnabled(true);
							pm.setType(pdb.getType());
						} else {
							pm.setEnabled(false);
						}
						p.set(pm);
					}
				}
			}
		} catch (Throwable ex) {
            Logger.getLogger(IntegrumDbCacheManager.class.getName()).log(Level.SEVERE, null, ex);
        	controller.fireAbort(StopReason.CACHE_MANAGER_FAILURE, ex.getLocalizedMessage());
		}
        return p;
    }

	/**
	 * Timers and user output groups are neither stored nor read here; the read methods return
	 * fresh empty objects.
	 */
	@Override
	public void writeTimers(ControlPanel.Timers t) throws IOException {
   }

	@Override
    public ControlPanel.Timers readTimers() throws IOException {
        return new ControlPanel.Timers(controlPanel.getType());
    }

    @Override
    public ControlPanel.OutputGroups readUserOutputsGroups(String userPassword) {
        return new ControlPanel.OutputGroups();
    }

	@Override
	public void writeUserOutputsGroups(ControlPanel.OutputGroups groups) throws IOException {
   }

	@Override
    public CAEventText getEventText(int code, boolean longtext) {
    	// The cache key combines code and text length, so the short and long text of one code are
    	// cached separately.
    	int hash = eventText.getEventHash(code, longtext);
    	CAEventText t = eventText.get(hash);
    	if(t != null)
    		return t;
        IntegraEvntDescrDTO x = null;
        try {
	        // Texts are always fetched in the "PL" language; only DataSourceException is caught
	        // here.
	        x = dataSource.getEventText("PL", code, longtext);
		} catch (DataSourceException ex) {
            Logger.getLogger(IntegrumDbCacheManager.class.getName()).log(Level.SEVERE, null, ex);
        	controller.fireAbort(StopReason.CACHE_MANAGER_FAILURE, ex.getLocalizedMessage());
		}
        // On a miss the database description is put into the cache and the value returned by put
        // is handed back; no row gives null and nothing is cached.
        return x == null ? null : eventText.put(hash, x);
    }
	
	@Override
    public void setEventText(CAEvent event, CAEventText text) {
		boolean longText = text.isLongText();
		IntegraEvntDescrDTO dscr = new IntegraEvntDescrDTO();
		dscr.setCode(text.getCode());
		dscr.setClass1(event.getEventClass());
		dscr.setLang("PL");
		dscr.setLongDesc(longText);
		dscr.setType1(text.getType());
		// An empty or null short text is stored as a single space; a long text is stored as given.
		if(longText || (text.getText() != null && !text.getText().isEmpty())){
			dscr.setText(text.getText());
		}else{
			dscr.setText(" ");
		}
		dscr.setType2(text.getTypeLong());
        try {
			dataSource.setEventText(dscr);
		} catch (Throwable ex) {
            Logger.getLogger(IntegrumDbCacheManager.class.getName()).log(Level.SEVERE, null, ex);
        	controller.fireAbort(StopReason.CACHE_MANAGER_FAILURE, ex.getLocalizedMessage());
		}
        // The cache entry is updated even if the database write failed, so later getEventText
        // calls return this text.
        synchronized (eventText) {
	        eventText.put(eventText.getEventHash(text.getCode(),longText), text);
        }
    }
	
	@Override
	public void writeEventAssociated(CAEvent evnt) {
		// Most stored fields come from the associated event; the outer event only contributes
		// bytes when the code is 50.
		CAEvent event = evnt.getAssociated();
        IntegraEventDTO evt = new IntegraEventDTO();
        evt.setIdIntegra(integraData.getId());
        evt.setDate(event.getTime());
        evt.setClass1(event.getEventClass());
        // Restore events are stored with 1024 added to the code, so code 50 as a restore becomes
        // 1074; readLastEvent subtracts it again.
        evt.setEventcode(event.getCode() + (event.isRestore()?1024:0));
        evt.setRestore((short)(event.isRestore()?1:0));
        evt.setMonitoringState((short) event.getMonitoring());
		if(event.getCode() == 50){
			byte[] b0 = event.getBytes();
			byte[] b1 = evnt.getBytes();
			evt.setPartitionName((b1[6] & 0xFF)+"."+(b1[7] & 0xFF)+"."+(b0[6] & 0xFF)+"."+(b0[7] & 0xFF));
		}
        evt.setPartitionNumber(event.getPartitionNumber());
        evt.setObjectNumber(event.getObjectNumber());
        evt.setSourceNumber(event.getSourceNumber());
        // The address cycle is the current year modulo 100, taken from the server clock and not
        // from the event.
        evt.setAddressCycle(Calendar.getInstance().get(Calendar.YEAR) % 100);
        int libaddr = event.getIndex();
        // Rotates the 24-bit panel index: its low byte moves to bits 16..23 and bits 8..23 move
        // down by one byte. For example 0x123456 becomes 0x561234.
        int addrseg = (libaddr & 0xFF) << 16;
        int corraddr = (libaddr & 0XFFFF00) >> 8;
        corraddr += addrseg;
        evt.setAddress(corraddr);
        evt.setUserCtrlNumber((short) event.getUserControlNumber());
		try {
			IntegrumDataSourceFactory.create().addEvent(evt);
	        // The controller's previous event is updated only after addEvent returns; a
	        // CriticalDataSourceException skips it and is only logged.
	        this.controller.setPreviousEvent(evt);
		} catch (CriticalDataSourceException ex) {
            Logger.getLogger(IntegrumDbCacheManager.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

    @Override
    public void writeEvent(CAEvent event) {
		try {
	        IntegraEventDTO evt = new IntegraEventDTO();
	        evt.setIdIntegra(integraData.getId());
	        evt.setAddressCycle(Calendar.getInstance().get(Calendar.YEAR) % 100);
	        // Without a time neither date nor address is set, so the stored row has no position in
	        // the panel log.
	        if(event.getTime() != null){
	            evt.setDate(event.getTime());
	            int libaddr = event.getIndex();
	            int addrseg = (libaddr & 0xFF) << 16;
	            int corraddr = (libaddr & 0XFFFF00) >> 8;
	            corraddr += addrseg;
	            evt.setAddress(corraddr);
	        }

	        evt.setClass1(event.getEventClass());
	        // Negative codes are stored unchanged; non-negative ones get +1024 when restoring, as
	        // in writeEventAssociated.
	        evt.setEventcode(event.getCode() < 0?event.getCode():event.getCode() + (event.isRestore()?1024:0));
	        evt.setMonitoringState((short) event.getMonitoring());
	        evt.setPartitionNumber(event.getPartitionNumber());
	        evt.setObjectNumber(event.getObjectNumber());
	        evt.setSourceNumber(event.getSourceNumber());
	        evt.setRestore((short)(event.isRestore()?1:0));
	        evt.setUserCtrlNumber((short) event.getUserControlNumber());

			// An event dated more than 6 hours after the server's current time is logged as SEVERE
			// with the DTO but is still stored.
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.add(Calendar.HOUR_OF_DAY, 6);
			try {
				if (evt.getDate() != null && cal.getTime().compareTo(evt.getDate()) < 0)
					LOGGER.log(Level.SEVERE, "{0}: {1}", new Object[]{cal.getTime().toString(), evt});
			} catch (Throwable ex) {
				LOGGER.log(Level.SEVERE, null, ex);
			}

			IntegrumDataSourceFactory.create().addEvent(evt);
	        this.controller.setPreviousEvent(evt);
		} catch (CriticalDataSourceException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
		}
    }

    @Override
    public ControlPanel.OutputGroups readUserOutputsGroups() {
        return new ControlPanel.OutputGroups();
    }

	@Override
    public int getTroubleFirstIndex() {
        // Returns -1 for the first trouble index.
        return -1;
    }

    /**
     * Nazwa integry.
     *
     * @return the name
     */
    public String getName() {
        return this.integraData.getDbName();
    }

    /**
     * @return the integraData
     */
    public IntegraData getIntegraData() {
        return integraData;
    }

    @Override
    public CAEvent readLastEvent() throws DataSourceException, CriticalDataSourceException {
        CAEvent evt = null;
        // Reads the newest stored event for this panel and rebuilds a CAEvent from it; data source
        // exceptions propagate to the caller.
        IntegraEventDTO addr = dataSource.readLastPanelEvent(integraData.getId(), true);
        if (addr != null) {        	
            // Undoes the rotation in writeEvent: 0x561234 gives segment 0x56 and 0x1234 << 8 =
            // 0x123400, summing to 0x123456.
            int correctaddr = addr.getAddress();
            int addrseg = (correctaddr & 0XFF0000) >> 16;
            int libaddr = (correctaddr & 0XFFFF) << 8;
            libaddr += addrseg;
            evt = new CAEvent(libaddr, -1);
            evt.setTime(new Date(addr.getDate().getTime()));
            evt.setEventClass(addr.getClass1());
            // A null restore flag counts as not restored, so the code is then returned without
            // subtracting 1024.
            evt.setRestore(addr.getRestore()!=null&&addr.getRestore()>0);
            evt.setCode(addr.getEventcode()-(addr.getRestore()!=null&&addr.getRestore()>0?1024:0));
            evt.setMonitoring(addr.getMonitoringState());
            evt.setPartitionNumber(addr.getPartitionNumber());
            evt.setObjectNumber(addr.getObjectNumber());
            evt.setSourceNumber(addr.getSourceNumber());
            evt.setUserControlNumber(addr.getUserCtrlNumber());
        }
        return evt;
    }

    @Override
    public void writeTroubles(ControlPanel.Troubles troubles) {
    	try {
			// Passes this manager to the data source along with the troubles.
			this.dataSource.writeTroubles(integraData.getId(),troubles, this);
		} catch (Throwable ex) {
            Logger.getLogger(IntegrumDbCacheManager.class.getName()).log(Level.SEVERE, null, ex);
        	controller.fireAbort(StopReason.CACHE_MANAGER_FAILURE, ex.getLocalizedMessage());
		}
    }

	@Override
    public ControlPanel.Troubles readTroubles() throws IOException {
    	try {
			return this.dataSource.getTroubles(integraData.getId());
		} catch (Throwable ex) {
            Logger.getLogger(IntegrumDbCacheManager.class.getName()).log(Level.SEVERE, null, ex);
        	controller.fireAbort(StopReason.CACHE_MANAGER_FAILURE, ex.getLocalizedMessage());
			// A failed read returns null rather than an empty Troubles object, so callers must
			// handle null.
			return null;
		}
    }

    /**
     * Notifies by default; the throttled time updates call the overload with notify false.
     */
    void applyIntegraState() throws DataSourceException, CriticalDataSourceException {
    	applyIntegraState(true);
    }

    void applyIntegraState(boolean notify) throws DataSourceException, CriticalDataSourceException {
    	dataSource.applyIntegraState(integraState, notify);
    }

    void updateIntegraStateDisconnected() throws DataSourceException, CriticalDataSourceException {
        // Online status 0 marks the panel as disconnected; the time updates set it back to 1.
        integraState.setOnlineStatus((short)0);
        applyIntegraState();
    }

    void updateIntegraStateInfo(short stateAlarm, short stateTrouble, short stateArm, short stateService,
			short stateGroupA, short stateGroupB, short status, int progress, int type, boolean isPlus,
			int version, String versiondate, boolean isSettingsNotFlashed) throws DataSourceException, CriticalDataSourceException {
        integraState.setStateAlarm(stateAlarm);
        integraState.setStateTrouble(stateTrouble);
        integraState.setStateArm(stateArm);
        integraState.setStateService(stateService);
        integraState.setProgress(progress);
        integraState.setStatusCode(status);
        // Version, type, plus flag and version date change only when a positive version is
        // reported, so a 0 keeps the last known firmware data.
        if (version > 0) {
            integraState.setPlus(isPlus);
            integraState.setType(type);
            integraState.setVersion(version);
            integraState.setVersionDate(versiondate);
            // Versions below 112 are flagged unsupported; for example 111 sets the flag and 112
            // clears it.
            integraState.setVersionNotsupported(version < 112);
        }
        integraState.setSettingsNotFlashed(isSettingsNotFlashed);
        applyIntegraState();
    }

    /**
     * Shared by both time-update methods, so a write by either one delays the other; it starts at
     * 0, so the first call passes once lastWritedTime exceeds the interval.
     */
    private long previousWritedTime = 0;

    void updateIntegraStateTime(long lastWritedTime) throws DataSourceException, CriticalDataSourceException {
        // Throttles database writes: a call within STATUS_UPDATE_INTERVAL_MILISEC of the last
        // accepted time is dropped entirely.
        if (lastWritedTime - previousWritedTime > IntegrumConst.STATUS_UPDATE_INTERVAL_MILISEC) {
            previousWritedTime = lastWritedTime;
            integraState.setDloadTime(new Date(lastWritedTime));
            integraState.setOnlineStatus((short)1);
            applyIntegraState(false);
        }
    }

    void updateIntegraStateTimeAndState(long lastWritedTime, int state) throws DataSourceException, CriticalDataSourceException  {
        // Same throttle as updateIntegraStateTime; a dropped call also discards the state code
        // passed with it.
        if (lastWritedTime - previousWritedTime > IntegrumConst.STATUS_UPDATE_INTERVAL_MILISEC) {
            previousWritedTime = lastWritedTime;
            integraState.setDloadTime(new Date(lastWritedTime));
            integraState.setStatusCode((short)state);
            integraState.setOnlineStatus((short)1);
            applyIntegraState(false);
        }
    }

	@Override
    public ControlPanel.Objects readObjects() throws IOException {
        ControlPanel.Objects p = new ControlPanel.Objects(controlPanel.getType());
        try {
            Collection<IntegraObjectDTO> partDb = dataSource.getObjects(integraData.getId());
            for (int i = 0; i < controlPanel.getType().getObjectsCount(); ++i) {
                PartitionObjectModel pm = new PartitionObjectModel(i + 1);
                IntegraObjectDTO pdb = dataSource.findObject(partDb, i + 1);
                if (pdb != null) {
                    pm.setName(pdb.getName());
                    pm.setEnabled(true);
                } else {
                    pm.setEnabled(false);
                }
                p.set(pm);
            }
            p.setCRC(findCrcValue(this.integraCrcs, CrcField.PARTITIONS));
    	} catch (Throwable ex) {
            Logger.getLogger(IntegrumDbCacheManager.class.getName()).log(Level.SEVERE, null, ex);
        	controller.fireAbort(StopReason.CACHE_MANAGER_FAILURE, ex.getLocalizedMessage());
    	}
        return p;
    }

	/**
	 * This no-argument overload always throws UnsupportedOperationException.
	 */
	void updateIntegraStateInfo() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Maps the module type to the stored number: ETHM_MODULE gives 0, INT_GSM_MODULE gives 1 and
	 * any other type falls back to 0.
	 */
	int getEthmTypeInt(CommunicationModuleType deviceType) {
		switch(deviceType){
		case ETHM_MODULE : return 0;
		case INT_GSM_MODULE : return 1;
		}
		return 0;
	}

	void updateIntegraEthmStateInfo(CommunicationModuleModel ethm) {
		// Version and type stay 0 unless the module, its info and its version are all present.
		int ver = 0;
		int type = 0;
		if(ethm != null && ethm.getInfo() != null && ethm.getVersion() != null){
			ver = ethm.getVersion().getNumber();
			type = getEthmTypeInt(ethm.getInfo().getType());
		}
		// The MAC is stored in the form produced by Binary.getBCD, or as null when the module or
		// its MAC is missing.
		IntegraEthmStateDTO dto = new IntegraEthmStateDTO(integraData.getEthmId(), ver, null, ethm == null || ethm.getMac()==null?null:Binary.getBCD(ethm.getMac()), type);
		try {
			// Only a module with a MAC, known info and version, and no encoded license yet gets
			// the license stored for this panel loaded into it.
			if (ethm != null && null != ethm.getMac() && !ethm.isEncodedLicense() && ethm.getInfo() != null && ethm.getVersion() != null) {
				// load the stored licence into the module and check it
				IntegraData lic4Integra = dataSource.getIntegra(integraData.getId(),false);
				ethm.setEncodedLicense(lic4Integra.getEthmLicense());
				// After loading the license the controller checks it and then turns off cyclic
				// data refresh.
				controller.ethmThread.checkLicense();
				controller.disableCyclicDataRefresh();
			}
			// The module state is written even when no license was loaded; any failure becomes an
			// abort.
			dataSource.updateIntegraEthmStateInfo(integraData.getEthmId(), dto);
		} catch (Throwable ex) {
            Logger.getLogger(IntegrumDbCacheManager.class.getName()).log(Level.SEVERE, null, ex);
        	controller.fireAbort(StopReason.CACHE_MANAGER_FAILURE, ex.getLocalizedMessage());
		}
	}

    public IntegraStateDTO getIntegraState() {
        return integraState;
    }

	@Override
	public boolean verifyLicense(byte[] verifyLicense) throws DataSourceException, CriticalDataSourceException {
		// The result comes straight from the data source; its exceptions are not caught here.
		boolean verifyResult = this.dataSource.verifyLicense(verifyLicense);
		return verifyResult;
	}

    /**
     * The value is kept only for getTimeout.
     */
    void saveTimeout(int extraTimeout) {
    	this.extraTimeout = extraTimeout;
    }

    int getTimeout() {
    	return extraTimeout;
    }

}
