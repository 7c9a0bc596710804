// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.service.ServiceFactory;

/**
 * Base of the form data models: the form's data entity (a DynamicObject of the form's main entity type) with its
 * entry rows. Field writes through {@link #setValue} raise beforePropertyChanged / propertyChanged at the
 * {@link ChangeHandler} (the view passes them to its plug-ins) unless the model is between beginInit and endInit.
 * An entry field (a field of an entry's row type) is addressed by its key and a row index.
 */
public abstract class AbstractFormDataModel implements IDataModel {

    /** Receives the field changes of the model (the view forwards them to its plug-ins). */
    public interface ChangeHandler {
        void beforePropertyChanged(PropertyChangedArgs e);

        void propertyChanged(PropertyChangedArgs e);
    }

    private int initDepth;
    private MainEntityType entityType;
    private DynamicObject dataEntity;
    private boolean dataChanged;
    private final Set<String> changedFields = new LinkedHashSet<String>();
    private final Map<String, Integer> currentRows = new HashMap<String, Integer>();
    private ChangeHandler changeHandler;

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

    public void setChangeHandler(ChangeHandler changeHandler) {
        this.changeHandler = changeHandler;
    }

    /** Puts a data entity (new or loaded) into the model; the change flag is cleared. */
    public void setDataEntity(MainEntityType entityType, DynamicObject dataEntity) {
        this.entityType = entityType;
        this.dataEntity = dataEntity;
        this.dataChanged = false;
        this.changedFields.clear();
        this.currentRows.clear();
    }

    /** A new data entity of the type, with the default values of its properties. */
    public void createNewData(MainEntityType type) {
        setDataEntity(type, type == null ? null : new DynamicObject(type));
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    /** The changed fields since the data was put in, in change order. */
    public Set<String> getChangedFields() {
        return changedFields;
    }

    // ---- fields ----

    /** The entry (key) whose row type holds the field, or null for a head field. */
    public String findEntryOf(String fieldKey) {
        if (entityType == null || entityType.getProperty(fieldKey) != null) {
            return null;
        }
        return findEntry(entityType, fieldKey);
    }

    private static String findEntry(DynamicObjectType type, String fieldKey) {
        for (Object p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getItemType();
                if (item != null && item.getProperty(fieldKey) != null) {
                    return ((EntryProp) p).getName();
                }
                String deeper = item == null ? null : findEntry(item, fieldKey);
                if (deeper != null) {
                    return deeper;
                }
            }
        }
        return null;
    }

    @Override
    public Object getValue(String key) {
        String entry = findEntryOf(key);
        if (entry != null) {
            return getValue(key, getEntryCurrentRowIndex(entry));
        }
        return dataEntity == null ? null : dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        String entry = findEntryOf(key);
        if (entry == null) {
            return getValue(key);
        }
        DynamicObject row = getEntryRowEntity(entry, rowIndex);
        return row == null ? null : row.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = findEntryOf(key);
        if (entry != null) {
            setValue(key, value, getEntryCurrentRowIndex(entry));
            return;
        }
        write(dataEntity, key, value, 0);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = findEntryOf(key);
        if (entry == null) {
            setValue(key, value);
            return;
        }
        DynamicObject row = getEntryRowEntity(entry, rowIndex);
        if (row == null) {
            throw new IndexOutOfBoundsException("entry " + entry + " has no row " + rowIndex);
        }
        write(row, key, value, rowIndex);
    }

    private void write(DynamicObject owner, String key, Object value, int rowIndex) {
        Object old = owner.get(key);
        owner.set(key, mulBasedataRows(owner, key, dateText(owner, key, value)));
        Object now = owner.get(key);
        if (Objects.equals(comparable(old), comparable(now))) {
            return;
        }
        dataChanged = true;
        changedFields.add(key);
        if (changeHandler != null && !isInitializing()) {
            IDataEntityProperty property = owner.getDataEntityType().getProperty(key);
            PropertyChangedArgs args = new PropertyChangedArgs(property,
                    new ChangeData[] {new ChangeData(rowIndex, owner, old, now)});
            changeHandler.beforePropertyChanged(args);
            changeHandler.propertyChanged(args);
        }
    }

    /**
     * The model converts a value to its field's type: a date field takes a "yyyy-MM-dd[ HH:mm:ss]" text, a text
     * field keeps any other value as its text.
     */
    private static Object dateText(DynamicObject owner, String key, Object value) {
        IDataEntityProperty property = owner.getDataEntityType().getProperty(key);
        if (value != null && !(value instanceof String) && property instanceof kd.bos.entity.property.TextProp) {
            return String.valueOf(value);
        }
        if (!(value instanceof String) || !(property instanceof kd.bos.entity.property.DateProp)) {
            return value;
        }
        String s = ((String) value).trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new java.text.SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(key + ": not a date: " + s, e);
        }
    }

    /** A multi base data field takes the picked records' ids (array or collection) as well as the records. */
    private static Object mulBasedataRows(DynamicObject owner, String key, Object value) {
        IDataEntityProperty p = owner.getDataEntityType().getProperty(key);
        if (!(p instanceof kd.bos.entity.property.MulBasedataProp) || value == null
                || !(value instanceof Object[] || value instanceof java.util.Collection)) {
            return value;
        }
        java.util.Collection<?> given = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
                : (java.util.Collection<?>) value;
        String entity = ((kd.bos.entity.property.MulBasedataProp) p).getBaseEntityId();
        java.util.List<Object> rows = new java.util.ArrayList<Object>();
        for (Object o : given) {
            if (o instanceof DynamicObject) {
                rows.add(o);
            } else if (o != null) {
                DynamicObject[] found = kd.bos.servicehelper.BusinessDataServiceHelper.load(new Object[] {o},
                        kd.bos.orm.store.MetadataRegistry.get().getType(entity));
                if (found != null && found.length > 0) {
                    rows.add(found[0]);
                }
            }
        }
        return rows;
    }

    private static Object comparable(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) v).stripTrailingZeros();
        }
        return v;
    }

    // ---- entries ----

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        if (dataEntity == null) {
            return null;
        }
        if (entityType.getProperty(entryKey) != null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        // a sub-entry: the rows under the current row of its parent entry
        for (Object p : entityType.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(entryKey) != null) {
                String parent = ((EntryProp) p).getName();
                DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
                return parentRow == null ? null : parentRow.getDynamicObjectCollection(entryKey);
            }
        }
        throw new IllegalArgumentException(entityType.getName() + " has no entry " + entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null || rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row == null ? 0 : row;
    }

    /** Sets the focused row of an entry (the user clicked it). */
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        renumber(rows);
        dataChanged = true;
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int createNewEntryRow(String entryKey, int rowIndex, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = rowIndex < 0 || rowIndex > rows.size() ? rows.size() : rowIndex;
        rows.add(at, rowData != null ? rowData : new DynamicObject(rows.getDynamicObjectType()));
        renumber(rows);
        dataChanged = true;
        currentRows.put(entryKey, at);
        return at;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            indexes[i] = createNewEntryRow(entryKey);
        }
        return indexes;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] indexes = new int[setter.getCount()];
        beginInit();
        try {
            for (int i = 0; i < setter.getCount(); i++) {
                indexes[i] = createNewEntryRow(entryKey);
                DynamicObject row = getEntryRowEntity(entryKey, indexes[i]);
                for (String field : setter.getFields()) {
                    Object v = setter.getValue(field, i);
                    if (v != null) {
                        row.set(field, v);
                    }
                }
            }
        } finally {
            endInit();
        }
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rowIndex >= 0 && rowIndex < rows.size()) {
            rows.remove(rowIndex);
            renumber(rows);
            dataChanged = true;
        }
    }

    /** The model keeps an entry's "seq" numbered 1..n in row order when rows are added, inserted or removed. */
    public static void renumber(DynamicObjectCollection rows) {
        if (rows == null || rows.getDynamicObjectType() == null || rows.getDynamicObjectType().getProperty("seq") == null) {
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rows != null && !rows.isEmpty()) {
            rows.clear();
            dataChanged = true;
        }
        currentRows.remove(entryKey);
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection entryRows) {
        // the model holds the rows themselves: nothing to copy back
    }

    @Override
    public void updateCache() {
        // the model lives as long as its view: nothing to write back
    }

    @Override
    public boolean isDataLoaded() {
        return dataEntity != null;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
        if (!changed) {
            changedFields.clear();
        }
    }

    @Override
    public String getChangeDesc() {
        List<String> names = new ArrayList<String>();
        for (String key : changedFields) {
            IDataEntityProperty p = entityType == null ? null : entityType.findProperty(key);
            names.add(p != null && p.getDisplayName() != null ? p.getDisplayName().toString() : key);
        }
        return String.join(", ", names);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> serviceType) {
        return ServiceFactory.getService(serviceType);
    }
}
