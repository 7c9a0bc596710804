// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.store.EntityMeta;
import kd.bos.orm.store.MetadataRegistry;

/** Cache of the designed form/list metadata of the platform. */
public class FormMetadataCache {

    private FormMetadataCache() {
    }

    /**
     * The list metadata of a bill form, keyed by control type name, each value the control's metadata JSON: here
     * "BillList" (key billlistap) holding the "gridview" container with one ListColumn per column of the entity's
     * metadata "listColumns" (else number, name), captioned by the field's name. Null when the form has no metadata.
     */
    public static Map<String, Object> getListMeta(String billFormId) {
        EntityMeta meta = billFormId == null ? null : MetadataRegistry.get().find(billFormId);
        if (meta == null) {
            return null;
        }
        MainEntityType type = MetadataRegistry.get().getType(billFormId);
        JSONArray keys = meta.json == null ? null : meta.json.getJSONArray("listColumns");
        List<Object> columns = new ArrayList<Object>();
        for (Object key : keys != null ? keys : JSON.parseArray("[\"number\",\"name\"]")) {
            IDataEntityProperty p = type.findProperty(String.valueOf(key));
            Map<String, Object> column = new LinkedHashMap<String, Object>();
            column.put("type", "ListColumn");
            column.put("key", String.valueOf(key));
            column.put("listFieldKey", String.valueOf(key));
            column.put("caption", p != null && p.getDisplayName() != null ? p.getDisplayName().getLocaleValue()
                    : String.valueOf(key));
            columns.add(column);
        }
        Map<String, Object> grid = new LinkedHashMap<String, Object>();
        grid.put("type", "Container");
        grid.put("key", "gridview");
        grid.put("items", columns);
        Map<String, Object> list = new LinkedHashMap<String, Object>();
        list.put("type", "BillList");
        list.put("key", "billlistap");
        list.put("items", java.util.Collections.singletonList(grid));
        Map<String, Object> listMeta = new HashMap<String, Object>();
        listMeta.put("BillList", JSON.toJSONString(list));
        return listMeta;
    }
}
