// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.multiview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The multi-view page configurations (a file page combining several views), cached by
 * configuration id. A configuration is a map holding "PageJson" (the page layout as JSON): read from the
 * configuration's sitbs_pagecfg row, {"toppage": [the views in tab order], "siderentry": [the side pages]}, each
 * entry row a map of its fields.
 */
public final class CombinePageCfgCacheService {

    private static final CombinePageCfgCacheService INSTANCE = new CombinePageCfgCacheService();

    private final Map<Long, Map<String, Object>> configs = new ConcurrentHashMap<>();

    private CombinePageCfgCacheService() {
    }

    public static CombinePageCfgCacheService getInstance() {
        return INSTANCE;
    }

    /** The configuration of that id (a copy), or null when there is none. */
    public Map<String, Object> getCfg(Long cfgId) {
        Map<String, Object> cfg = cfgId == null ? null : configs.computeIfAbsent(cfgId, CombinePageCfgCacheService::read);
        return cfg == null ? null : new HashMap<>(cfg);
    }

    private static Map<String, Object> read(Long cfgId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("sitbs_pagecfg", "id,toppage,siderentry",
                new QFilter[] {new QFilter("id", "=", cfgId)});
        if (rows.length == 0) {
            return null;
        }
        Map<String, Object> page = new LinkedHashMap<>();
        for (String entry : new String[] {"toppage", "siderentry"}) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (DynamicObject row : rows[0].getDynamicObjectCollection(entry)) {
                Map<String, Object> item = new LinkedHashMap<>();
                for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                    if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                        item.put(p.getName(), row.get(p.getName()));
                    }
                }
                list.add(item);
            }
            page.put(entry, list);
        }
        Map<String, Object> cfg = new HashMap<>();
        cfg.put("PageJson", JSON.toJSONString(page));
        return cfg;
    }
}
