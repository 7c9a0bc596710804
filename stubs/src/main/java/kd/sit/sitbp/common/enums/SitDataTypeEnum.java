// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.enums;

import kd.sit.sitbp.common.util.datatype.DataTypeEnum;

/**
 * The data types of salary/insurance items: the id is the id of the data-type basedata row
 * (an item's "datatype.id"), the data type the value type it holds. Seeds give the data-type rows
 * these ids: 1010 number, 1020 amount, 1030 text, 1040 date, 1050 boolean.
 */
public enum SitDataTypeEnum {

    NUMBER(1010L, DataTypeEnum.BIGDECIMAL),
    AMOUNT(1020L, DataTypeEnum.BIGDECIMAL),
    TEXT(1030L, DataTypeEnum.STRING),
    DATE(1040L, DataTypeEnum.DATE),
    BOOLEAN(1050L, DataTypeEnum.BOOLEAN);

    private final long id;
    private final DataTypeEnum dataType;

    SitDataTypeEnum(long id, DataTypeEnum dataType) {
        this.id = id;
        this.dataType = dataType;
    }

    public long getId() {
        return id;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    /** The type of that data-type id, or null for an unknown (or null) id. */
    public static SitDataTypeEnum getEnumById(Long id) {
        if (id == null) {
            return null;
        }
        for (SitDataTypeEnum type : values()) {
            if (type.id == id.longValue()) {
                return type;
            }
        }
        return null;
    }
}
