// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.history;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.Ids;
import kd.bos.orm.store.OrmEngine;

/**
 * Helpers of the HR history model (time-versioned basedata): a business object has one current
 * row ("iscurrentversion" = 1) and history version rows ("iscurrentversion" = 0) that share its
 * "boid"; "datastatus" tells a version's state.
 */
public final class BaseDataHisHelper {

    private BaseDataHisHelper() {
    }

    /** A filter on the current rows. */
    public static QFilter getHisCurrFilter() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    /** Limits the filter to current rows. */
    public static QFilter addHisCurrFilter(QFilter filter) {
        return filter.and(getHisCurrFilter());
    }

    /** Limits the filter to history version rows. */
    public static QFilter addHisVerFilter(QFilter filter) {
        return filter.and(new QFilter("iscurrentversion", "=", "0"));
    }

    /** Every property of the entity, as a select list "a,b,entryentity,...". */
    public static String getSelectProperties(String entityNumber) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            names.add(property.getName());
        }
        return String.join(",", names);
    }

    /** Whether the view was opened as the history page of a record (custom param "ishispage" = true). */
    public static boolean isHisPage(IFormView view) {
        return Boolean.TRUE.equals(view.getFormShowParameter().getCustomParam("ishispage"));
    }

    /** Whether the list was opened as the list of a record's history versions (custom param "hisinfolist"). */
    public static boolean isHisList(IFormView view) {
        return "hisinfolist".equals(view.getFormShowParameter().getCustomParam("hisinfolist"));
    }

    /**
     * Removes the filter an HR list applies by default, the one on the version state
     * ("datastatus"), so the plug-in can set its own.
     */
    public static void removeDefaultHRQFilter(IFormView view, List<QFilter> filters) {
        if (filters != null) {
            filters.removeIf(filter -> filter != null && "datastatus".equals(filter.getProperty()));
        }
    }

    /**
     * Saves the rows as time versions of their business objects: a row without a business object ("boid" 0)
     * starts its own (boid = its id); "iscurrentversion" = isCurrent; a current row without a version state
     * becomes in effect ("datastatus" 1).
     */
    public static void saveTimeVersion(DynamicObject[] dataEntities, boolean isCurrent) {
        for (DynamicObject o : dataEntities) {
            if (OrmEngine.toId(o.getPkValue()) == 0) {
                o.setPkValue(Ids.next());
            }
            if (OrmEngine.toId(o.get("boid")) == 0) {
                o.set("boid", o.getPkValue());
            }
            o.set("iscurrentversion", isCurrent);
            String ds = o.getString("datastatus");
            if (isCurrent && (ds == null || ds.trim().isEmpty())) {
                o.set("datastatus", "1");
            }
        }
        OrmEngine.get().save(dataEntities);
    }
}
