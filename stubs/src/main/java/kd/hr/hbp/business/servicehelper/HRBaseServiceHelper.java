// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.Cond;
import kd.bos.orm.store.MetadataRegistry;
import kd.bos.orm.store.OrmEngine;

/**
 * Reads and writes the data of one entity (its number is the helper's entity name) through the ORM.
 * "Original" queries give flat rows keyed by the selected (possibly dotted) field names; the other queries give
 * whole objects (all fields, whatever the select list names).
 */
public class HRBaseServiceHelper {

    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** A helper for this entity. */
    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /** The number of rows matching the filters. */
    public int count(String entityNumber, QFilter[] filters) {
        return OrmEngine.get().count(entityNumber, Cond.from(filters));
    }

    /** Deletes the entities of these pks. */
    public void delete(Object[] pkIds) {
        OrmEngine.get().delete(entityName, Arrays.asList(pkIds));
    }

    /** Deletes the entities matching the filters. */
    public void deleteByFilter(QFilter[] filters) {
        OrmEngine.get().delete(entityName, ids(OrmEngine.get().load(entityName, Cond.from(filters), null, 0, 0)));
    }

    /** A new entity of this helper's entity, with its defaults. */
    public DynamicObject generateEmptyDynamicObject() {
        return generateEmptyDynamicObject(entityName);
    }

    /** A new entity of another entity, with its defaults. */
    public DynamicObject generateEmptyDynamicObject(String entityNumber) {
        return new DynamicObject(MetadataRegistry.get().getType(entityNumber));
    }

    /** A new row of an entry of this helper's entity. */
    public DynamicObject generateEmptyEntryDynamicObject(String entryKey) {
        IDataEntityProperty p = MetadataRegistry.get().getType(entityName).getProperties().get(entryKey);
        if (!(p instanceof EntryProp)) {
            throw new IllegalArgumentException(entityName + " has no entry " + entryKey);
        }
        return new DynamicObject(((EntryProp) p).getItemType());
    }

    /** Whether an entity matches the filters. */
    public boolean isExists(QFilter[] filters) {
        return OrmEngine.get().load(entityName, Cond.from(filters), null, 0, 1).length > 0;
    }

    /** The first full entity matching the filter, or null. */
    public DynamicObject loadDynamicObject(QFilter filter) {
        return first(OrmEngine.get().load(entityName, Cond.from(filter), null, 0, 1));
    }

    /** The first full entity matching the filters, or null. */
    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return first(OrmEngine.get().load(entityName, Cond.from(filters), null, 0, 1));
    }

    /** The full entities matching the filters. */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return OrmEngine.get().load(entityName, Cond.from(filters), null, 0, 0);
    }

    /** The full entity of this pk, or null. */
    public DynamicObject loadSingle(Object pkId) {
        return OrmEngine.get().loadOne(entityName, pkId);
    }

    /** The entities matching the filters, with all fields. */
    public DynamicObject[] query(QFilter[] filters) {
        return OrmEngine.get().load(entityName, Cond.from(filters), null, 0, 0);
    }

    /** The entities matching the filters, with the selected fields. */
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return OrmEngine.get().load(entityName, Cond.from(filters), null, 0, 0);
    }

    /** The entities matching the filters, with the selected fields, ordered. */
    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return OrmEngine.get().load(entityName, Cond.from(filters), orderBy, 0, 0);
    }

    /** The entity of this pk with all fields, or null. */
    public DynamicObject queryOne(Object pkId) {
        return OrmEngine.get().loadOne(entityName, pkId);
    }

    /** The first entity matching the filters, with all fields, or null. */
    public DynamicObject queryOne(QFilter[] filters) {
        return first(OrmEngine.get().load(entityName, Cond.from(filters), null, 0, 1));
    }

    /** The entity of this pk with the selected fields, or null. */
    public DynamicObject queryOne(String selectProperties, Object pkId) {
        return OrmEngine.get().loadOne(entityName, pkId);
    }

    /** The first entity matching the filter, with the selected fields, or null. */
    public DynamicObject queryOne(String selectProperties, QFilter filter) {
        return first(OrmEngine.get().load(entityName, Cond.from(filter), null, 0, 1));
    }

    /** The first entity matching the filters, with the selected fields, or null. */
    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        return first(OrmEngine.get().load(entityName, Cond.from(filters), null, 0, 1));
    }

    /** Flat rows (keyed by the selected dotted names) matching the filters. */
    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return queryOriginalCollection(selectProperties, filters, null).toArray(new DynamicObject[0]);
    }

    /** Flat rows matching the filters, ordered. */
    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectProperties, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** Flat rows matching the filters. */
    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters) {
        return queryOriginalCollection(selectProperties, filters, null);
    }

    /** Flat rows matching the filters, ordered. */
    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters, String orderBy) {
        return OrmEngine.toCollection(entityName, OrmEngine.get().query(entityName, selectProperties, Cond.from(filters), orderBy, 0, 0), selectProperties);
    }

    /** The flat row of this pk, or null. */
    public DynamicObject queryOriginalOne(String selectProperties, Object pkId) {
        DynamicObjectCollection rows = OrmEngine.toCollection(entityName, OrmEngine.get().query(entityName, selectProperties,
                Cond.leaf("id", "=", pkId), null, 0, 1), selectProperties);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first flat row matching the filters, or null. */
    public DynamicObject queryOriginalOne(String selectProperties, QFilter[] filters) {
        DynamicObjectCollection rows = OrmEngine.toCollection(entityName, OrmEngine.get().query(entityName, selectProperties,
                Cond.from(filters), null, 0, 1), selectProperties);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Saves (inserts or updates) the entities; returns them with their pks set. */
    public Object[] save(DynamicObject[] dataEntities) {
        return OrmEngine.get().save(dataEntities);
    }

    /** Saves (inserts or updates) the entities; returns them with their pks set. */
    public Object[] save(DynamicObjectCollection dataEntities) {
        return OrmEngine.get().save(dataEntities.toArray(new DynamicObject[0]));
    }

    /** Saves one entity; returns its pk. */
    public Object saveOne(DynamicObject dataEntity) {
        OrmEngine.get().save(new DynamicObject[] {dataEntity});
        return dataEntity.getPkValue();
    }

    /** Updates existing entities. */
    public void update(DynamicObject[] dataEntities) {
        OrmEngine.get().save(dataEntities);
    }

    /** Updates one existing entity. */
    public void updateOne(DynamicObject dataEntity) {
        OrmEngine.get().save(new DynamicObject[] {dataEntity});
    }

    private static DynamicObject first(DynamicObject[] objs) {
        return objs.length == 0 ? null : objs[0];
    }

    private static List<Object> ids(DynamicObject[] objs) {
        List<Object> ids = new ArrayList<Object>();
        for (DynamicObject o : objs) {
            ids.add(o.getPkValue());
        }
        return ids;
    }
}
