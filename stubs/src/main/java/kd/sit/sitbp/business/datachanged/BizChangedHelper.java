// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.datachanged;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Unsaved changes of a page: the confirm asking whether to leave them, and the set of changed
 * fields of a row (the fields the page marks as changed).
 */
public final class BizChangedHelper {

    /** What {@link #operateBizChangedSet} does with the given fields. */
    public enum OperateEnum {
        /** Adds the fields to the row's changed set. */
        ADD,
        /** Removes the fields from it. */
        REMOVE,
        /** Keeps only the fields in it. */
        RETAIN,
        /** Empties it. */
        CLEAR
    }

    private static final Map<DynamicObject, Set<String>> CHANGED = Collections.synchronizedMap(
            new WeakHashMap<DynamicObject, Set<String>>());

    private BizChangedHelper() {
    }

    /**
     * Asks the user (Yes / No) whether to go on and lose the changes described. The answer comes
     * back to the plug-in's confirmCallBack under the callback id, with the custom value.
     */
    public static void showConfirm(AbstractFormPlugin plugin, String changeDesc, String callBackId, String customValue) {
        String message = (changeDesc == null || changeDesc.isEmpty() ? "" : changeDesc + "\n")
                + "检测到您有更改内容，是否不保存直接继续？";
        plugin.getView().showConfirm(message, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener(callBackId, plugin), null, customValue);
    }

    /** Changes the row's set of changed fields. */
    public static void operateBizChangedSet(DynamicObject row, Collection<String> fields, OperateEnum operate) {
        if (row == null) {
            return;
        }
        synchronized (CHANGED) {
            Set<String> set = CHANGED.get(row);
            if (set == null) {
                set = new HashSet<>();
                CHANGED.put(row, set);
            }
            Collection<String> given = fields == null ? Collections.<String>emptySet() : fields;
            switch (operate) {
                case ADD:
                    set.addAll(given);
                    break;
                case REMOVE:
                    set.removeAll(given);
                    break;
                case RETAIN:
                    set.retainAll(given);
                    break;
                default:
                    set.clear();
                    break;
            }
        }
    }
}
