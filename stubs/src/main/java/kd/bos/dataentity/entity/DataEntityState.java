// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * State of a data entity beside its values: whether it came from the database, and the paging of its
 * entries (page size, total row count, start row) as a paged entry grid sets it.
 */
public class DataEntityState {

    private boolean fromDatabase;
    private final Map<String, Integer> entryPageSize = new HashMap<String, Integer>();
    private final Map<String, Integer> entryRowCount = new HashMap<String, Integer>();
    private final Map<String, Integer> entryStartRowIndex = new HashMap<String, Integer>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setEntryPageSize(String entryKey, int size) {
        entryPageSize.put(entryKey, size);
    }

    public void setEntryRowCount(String entryKey, int count) {
        entryRowCount.put(entryKey, count);
    }

    public void setEntryStartRowIndex(String entryKey, int index) {
        entryStartRowIndex.put(entryKey, index);
    }
}
