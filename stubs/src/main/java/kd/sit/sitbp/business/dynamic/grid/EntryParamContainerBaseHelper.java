// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.dynamic.grid;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.Features;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.control.EntryAp;
import kd.sit.sitbp.business.dynamic.ContainerFactory;

/** Builds grids at run time from column descriptions. */
public final class EntryParamContainerBaseHelper {

    private EntryParamContainerBaseHelper() {
    }

    /** Features with copy and export both set to the given value. */
    public static Features createInitFeature(boolean enabled) {
        Features features = new Features();
        features.setCopyable(enabled);
        features.setExportable(enabled);
        return features;
    }

    /** An empty grid layout of that key. */
    public static EntryAp createEntryAp(String key) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(key);
        return entryAp;
    }

    /**
     * Adds one property per column to the entity (or entry) type, replacing none: a column whose
     * key the type already has is skipped.
     */
    public static void registProp(List<EntryParamContainer> containers, EntityType type) {
        if (containers == null) {
            return;
        }
        for (EntryParamContainer container : containers) {
            if (container != null && type.getProperty(container.getKey()) == null) {
                type.addProperty(container.createProp());
            }
        }
    }

    /** Adds the columns' field layouts to the grid layout and gives it back. */
    public static EntryAp createControlAp(EntryAp entryAp, List<EntryParamContainer> containers) {
        if (containers == null) {
            return entryAp;
        }
        for (EntryParamContainer container : containers) {
            if (container == null) {
                continue;
            }
            Map<String, Object> column = new LinkedHashMap<String, Object>();
            column.put("key", container.getKey());
            column.put("caption", container.getName());
            column.put("type", container instanceof ContainerFactory.BaseDataFieldParamContainer ? "basedata"
                    : container instanceof DecimalFieldParamContainer ? "decimal" : "text");
            column.put("visible", container.getVisible());
            column.put("lock", container.getLock());
            if (container instanceof ContainerFactory.BaseDataFieldParamContainer) {
                column.put("baseEntityId", ((ContainerFactory.BaseDataFieldParamContainer) container).getBaseEntityId());
            }
            entryAp.getColumns().add(column);
        }
        return entryAp;
    }

    /** Sends the grid built at run time to the view in place of the entry of that key. */
    public static void updateEntryGrid(IFormView view, EntryGrid grid, String entryKey) {
        if (grid == null) {
            return;
        }
        grid.setKey(entryKey);
        grid.setEntryKey(entryKey);
        view.createControlIndex(Collections.<Control>singletonList(grid));
    }
}
