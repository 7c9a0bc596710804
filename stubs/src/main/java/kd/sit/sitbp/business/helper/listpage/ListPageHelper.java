// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.helper.listpage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.sit.sitbp.common.util.datatype.DataTypeEnum;

/**
 * The columns of an entity's list: a row number column ("fseq") followed by the metadata's
 * "listColumns" when it has them, else one column per field of the entity, in metadata order (a basedata field shows its referenced name, "&lt;key&gt;.name");
 * entries and multi-basedata fields have no column. Every user sees every column.
 */
public final class ListPageHelper {

    private ListPageHelper() {
    }

    public static List<ColumnEntity> getColumnEntitiesOf(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<ColumnEntity> columns = new ArrayList<>();
        ColumnEntity seq = new ColumnEntity();
        seq.setListFieldKey("fseq");
        seq.setListFieldName("序号");
        seq.setDataType(DataTypeEnum.INTEGER);
        seq.setDisplayFormatString("0");
        columns.add(seq);
        kd.bos.orm.store.EntityMeta meta = kd.bos.orm.store.MetadataRegistry.get().find(entityNumber);
        com.alibaba.fastjson.JSONArray listColumns = meta == null || meta.json == null ? null
                : meta.json.getJSONArray("listColumns");
        if (listColumns != null) {
            // the list layout of the metadata ("listColumns"): its keys, in that order
            for (Object key : listColumns) {
                String k = String.valueOf(key);
                IDataEntityProperty property = type.getProperty(k.indexOf('.') > 0 ? k.substring(0, k.indexOf('.')) : k);
                ColumnEntity column = new ColumnEntity();
                String caption = property == null || property.getDisplayName() == null ? null
                        : property.getDisplayName().getLocaleValue();
                column.setListFieldName(caption == null || caption.isEmpty() ? k : caption);
                column.setListFieldKey(k);
                column.setDataType(DataTypeEnum.STRING);
                if (k.indexOf('.') < 0 && property instanceof DateProp) {
                    column.setDataType(DataTypeEnum.DATE);
                    column.setDisplayFormatString("yyyy-MM-dd");
                } else if (k.indexOf('.') < 0 && property instanceof DecimalProp) {
                    column.setDataType(DataTypeEnum.BIGDECIMAL);
                } else if (k.indexOf('.') < 0 && (property instanceof ComboProp || property instanceof BooleanProp)) {
                    column.setComboListColumn(Boolean.TRUE);
                }
                columns.add(column);
            }
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (listColumns != null || !(property instanceof FieldProp) && !(property instanceof BasedataProp)
                    || property instanceof EntryProp || property instanceof MulBasedataProp) {
                continue;
            }
            ColumnEntity column = new ColumnEntity();
            String caption = property.getDisplayName() == null ? null : property.getDisplayName().getLocaleValue();
            column.setListFieldName(caption == null || caption.isEmpty() ? property.getName() : caption);
            column.setListFieldKey(property.getName());
            if (property instanceof BasedataProp) {
                column.setListFieldKey(property.getName() + ".name");
                column.setDataType(DataTypeEnum.STRING);
            } else if (property instanceof DateProp) {
                column.setDataType(DataTypeEnum.DATE);
                column.setDisplayFormatString("yyyy-MM-dd");
            } else if (property instanceof DecimalProp) {
                column.setDataType(DataTypeEnum.BIGDECIMAL);
            } else if (property instanceof LongProp) {
                column.setDataType(DataTypeEnum.LONG);
            } else if (property instanceof BooleanProp) {
                column.setDataType(DataTypeEnum.STRING);
                column.setComboListColumn(Boolean.TRUE);
            } else if (property instanceof ComboProp) {
                column.setDataType(DataTypeEnum.STRING);
                column.setComboListColumn(Boolean.TRUE);
            } else {
                column.setDataType(DataTypeEnum.STRING);
            }
            columns.add(column);
        }
        for (int i = 0; i < columns.size(); i++) {
            columns.get(i).setSeq(i);
        }
        return columns;
    }

    /**
     * Whether each list column is visible to the current user (by list field key): all are.
     *
     * @param onlyVisible whether to return only the visible columns (all are)
     */
    public static Map<String, Boolean> getUserListColumnsVisibleMap(String entityNumber, boolean onlyVisible) {
        Map<String, Boolean> visible = new LinkedHashMap<>();
        for (ColumnEntity column : getColumnEntitiesOf(entityNumber)) {
            visible.put(column.getListFieldKey(), Boolean.TRUE);
        }
        return visible;
    }
}
