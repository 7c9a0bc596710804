/*
 * Holds one import row's state as it passes through an import: its start and end row indices, its
 * parsed JSON data, an operation string, and two slots for a file object and a person object.
 * Three keyed maps hold single entity objects, lists of entity objects and any other stored
 * values. Each map is created empty per instance, so the put and get helpers work without setup
 * unless a setter replaces a map with null.
 */
package kd.sit.hcsi.business.file;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入行实体
 */
public class ImportRowEntity {
    private int rowIndex;
    private JSONObject data;
    /**
     * Single entity objects by key, read and written through putEntityDyobj and getEntityDyobj;
     * setDyobjs replaces the whole map.
     */
    private Map<String, DynamicObject> dyobjs = new HashMap<>();
    /**
     * Lists of entity objects by key; putEntityDyObjList replaces any list already stored under
     * the same key.
     */
    private Map<String, List<DynamicObject>> dyobjListMap = new HashMap<>();
    private int endRowIndex;
    /**
     * Free-form values by key for data a row must carry between steps.
     */
    private Map<String, Object> storeMap = new HashMap<>();
    private String operation;
    // 数据实体
    private DynamicObject fileDy = null;
    private DynamicObject personDy = null;

    public ImportRowEntity() {

    }

    /**
     * Both indices are stored as given; nothing checks that endRowIndex is not below rowIndex.
     */
    public ImportRowEntity(int rowIndex, int endRowIndex, JSONObject data) {
        this.rowIndex = rowIndex;
        this.endRowIndex = endRowIndex;
        this.data = data;
    }

    public DynamicObject getFileDy() {
        return fileDy;
    }

    public void setFileDy(DynamicObject fileDy) {
        this.fileDy = fileDy;
    }

    public DynamicObject getPersonDy() {
        return personDy;
    }

    public void setPersonDy(DynamicObject personDy) {
        this.personDy = personDy;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getEndRowIndex() {
        return endRowIndex;
    }

    public void setEndRowIndex(int endRowIndex) {
        this.endRowIndex = endRowIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public Map<String, DynamicObject> getDyobjs() {
        return dyobjs;
    }

    public void setDyobjs(Map<String, DynamicObject> dyobjs) {
        this.dyobjs = dyobjs;
    }

    /**
     * A row counts as empty only when no JSON data was set, so a row holding an empty JSONObject
     * is not empty.
     */
    public boolean isEmpty() {

        boolean empty = true;
        if (null != this.data) {
            empty = false;
        }
        return empty;
    }

    public void putEntityDyobj(String key, DynamicObject val) {
        dyobjs.put(key, val);
    }

    public DynamicObject getEntityDyobj(String key) {
        // Returns null for a key that was never put.
        return dyobjs.get(key);
    }

    public Map<String, List<DynamicObject>> getDyobjListMap() {
        return dyobjListMap;
    }

    public void setDyobjListMap(Map<String, List<DynamicObject>> dyobjListMap) {
        this.dyobjListMap = dyobjListMap;
    }

    public void putEntityDyObjList(String key, List<DynamicObject> dyObjList) {
        dyobjListMap.put(key, dyObjList);
    }

    public List<DynamicObject> getEntityDyobjList(String key) {
        return dyobjListMap.get(key);
    }

    /**
     * The map is returned typed as Object, so callers must cast to read it; getStoreMapValue reads
     * one entry without a cast.
     */
    public Object getStoreMap() {
        return storeMap;
    }

    public void setStoreMap(Map<String, Object> storeMap) {
        this.storeMap = storeMap;
    }

    public void putStoreMap(String key, Object value) {
        this.storeMap.put(key, value);
    }

    public Object getStoreMapValue(String key) {
        return this.storeMap.get(key);
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
