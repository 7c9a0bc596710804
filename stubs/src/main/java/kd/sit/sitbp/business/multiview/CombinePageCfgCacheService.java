// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.multiview;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The multi-view page configurations (a file page combining several views), cached by
 * configuration id. A configuration is a map holding "PageJson" (the page layout as JSON).
 */
public final class CombinePageCfgCacheService {

    private static final CombinePageCfgCacheService INSTANCE = new CombinePageCfgCacheService();

    private final Map<Long, Map<String, Object>> configs = new ConcurrentHashMap<>();

    private CombinePageCfgCacheService() {
    }

    public static CombinePageCfgCacheService getInstance() {
        return INSTANCE;
    }

    /** The configuration of that id (a copy), or null when none is cached. */
    public Map<String, Object> getCfg(Long cfgId) {
        Map<String, Object> cfg = cfgId == null ? null : configs.get(cfgId);
        return cfg == null ? null : new HashMap<>(cfg);
    }

    /** Caches a configuration. */
    public void putCfg(Long cfgId, Map<String, Object> cfg) {
        configs.put(cfgId, new HashMap<>(cfg));
    }

    public void removeCfg(Long cfgId) {
        configs.remove(cfgId);
    }
}
