// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * Base of the form data models. The init nesting ({@link #beginInit()}/{@link #endInit()}) is real;
 * everything that reads or writes the data entity waits for the model over DynamicObject (issue 5).
 */
public abstract class AbstractFormDataModel implements IDataModel {

    private static final String VIEW_SIDE = "stand-in: issue 5 (view side)";

    private int initDepth;

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    /** True between beginInit and the matching endInit: change events are not raised. */
    public boolean isInitializing() {
        return initDepth > 0;
    }

    @Override
    public DynamicObject getDataEntity() {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public MainEntityType getDataEntityType() {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public Object getValue(String key) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void setValue(String key, Object value) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public int createNewEntryRow(String entryKey, int rowIndex, DynamicObject rowData) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection entryRows) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void updateCache() {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public boolean isDataLoaded() {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public boolean getDataChanged() {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void setDataChanged(boolean changed) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public String getChangeDesc() {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public <T> T getService(Class<T> serviceType) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }
}
