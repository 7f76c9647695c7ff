/*
 * Caches one IntegraStateDTO per control panel in front of a data source, loading it on a miss and
 * dropping entries on request. The singleton must first be built through get(dataSource). get()
 * with no argument passes null, which throws IllegalArgumentException if no instance exists yet,
 * and later calls ignore their argument.
 */
package pl.bralelix.integrum.datasource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pl.bralelix.integrum.ejbclient.dto.remote.IntegraStateDTO;
import pl.bralelix.integrum.exceptions.CriticalDataSourceException;
import pl.bralelix.integrum.exceptions.DataSourceException;

public class IntegraStateCache {
    
    /**
     * The outer key is CACHE_IDX_INTEGRA plus the panel id, so panel 42 maps to 1000042. The inner
     * map holds items by short index, and index 0 holds the state.
     */
    private final Map<Long, Map<Short, Object>> integraStateCache = new ConcurrentHashMap<>();
    private static final long CACHE_IDX_INTEGRA = 1000000L;
    private final IIntegrumDataSource dataSource;
    
    private IntegraStateCache(IIntegrumDataSource dataSource) {
        if (null == dataSource) {
            throw new IllegalArgumentException("dataSource");
        }
        this.dataSource = dataSource;
    }
    
    private static IntegraStateCache integraStateCacheSingleton;
    
    public static IntegraStateCache get() {
        return IntegraStateCache.get(null);
    }
    
    public static synchronized IntegraStateCache get(IIntegrumDataSource dataSource) {
        if (null == IntegraStateCache.integraStateCacheSingleton) {
            IntegraStateCache.integraStateCacheSingleton = new IntegraStateCache(dataSource);
        }
        
        return IntegraStateCache.integraStateCacheSingleton;
    }
    
    public void invalidateStateCache(int integraId) {
        synchronized (integraStateCache) {
            // After removal, the next getIntegraState call reloads the state from the data source.
            if (integraStateCache.containsKey(CACHE_IDX_INTEGRA + integraId)) {
                integraStateCache.remove(CACHE_IDX_INTEGRA + integraId);
            }
        }
    }

    public IntegraStateDTO getIntegraState(int integraId) throws DataSourceException, CriticalDataSourceException {
        IntegraStateDTO integraState = null;
        long integraCacheKey = CACHE_IDX_INTEGRA + integraId;
        short itemIdx = 0;
        
        // The panel's items are read once, so an invalidation in between cannot leave a null here.
        Map<Short, Object> items = integraStateCache.get(integraCacheKey);
        if (items != null && items.containsKey(itemIdx)) {
            integraState = (IntegraStateDTO)(items.get(itemIdx));
        } else {
            try {
                integraState = dataSource.getIntegraStateByIdIntegra(integraId);
                if (integraState != null) {
                    // Only non-null results are stored, so a panel the data source does not know
                    // is queried again on every call.
                    integraStateCache.computeIfAbsent(integraCacheKey, k -> new ConcurrentHashMap<Short, Object>()).put(itemIdx, integraState);
                }
            } catch (DataSourceException ex) {
                throw new DataSourceException(ex);
            } catch (CriticalDataSourceException ex) {
                throw new CriticalDataSourceException(ex);
            }
        }
        
        if (integraState == null) {
            // The fallback is a fresh DTO built from the id alone and is not cached.
            integraState = new IntegraStateDTO(integraId);
        }
        return integraState;
    }
    
}
