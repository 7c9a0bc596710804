// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * The data model of an open form: the form's data entity (a DynamicObject of the form's main entity
 * type) and its entry rows, with change tracking. Field writes through {@link #setValue} raise the
 * form plug-ins' propertyChanged events unless the model is between {@link #beginInit()} and
 * {@link #endInit()}.
 */
public interface IDataModel {

    /** The form's data entity. */
    DynamicObject getDataEntity();

    /** The form's data entity; {@code includeEntries} asks for the entry rows to be loaded too. */
    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();

    Object getValue(String key);

    /** Value of an entry field in row {@code rowIndex} of its entry. */
    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    /** Sets an entry field in row {@code rowIndex} of its entry. */
    void setValue(String key, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    /** Appends one row to an entry and returns its index. */
    int createNewEntryRow(String entryKey);

    /** Inserts {@code rowData} as a row at {@code rowIndex} of an entry and returns the index. */
    int createNewEntryRow(String entryKey, int rowIndex, DynamicObject rowData);

    /** Appends {@code rowCount} empty rows; returns their indexes. */
    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    /** Appends the setter's rows with its field values; returns their indexes. */
    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);

    void deleteEntryRow(String entryKey, int rowIndex);

    void deleteEntryRows(String entryKey, int[] rowIndexes);

    /** Removes all rows of an entry. */
    void deleteEntryData(String entryKey);

    /** Writes the entry rows back to the model's cached state after direct edits of the collection. */
    void updateEntryCache(DynamicObjectCollection entryRows);

    /** Writes the model's state back to its page cache. */
    void updateCache();

    boolean isDataLoaded();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    /** A text describing the unsaved changes (used in "save changes?" confirms). */
    String getChangeDesc();

    /** Suppresses change events until {@link #endInit()}. */
    void beginInit();

    void endInit();

    /** A model service (e.g. the base data service used for F7 lookups). */
    <T> T getService(Class<T> serviceType);
}
