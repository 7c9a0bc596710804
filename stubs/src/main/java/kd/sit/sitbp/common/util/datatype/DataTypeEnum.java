// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.util.datatype;

/** The Java value type of a column or field; an export writes cells by it (see ExcelHelper). */
public enum DataTypeEnum {
    STRING,
    INTEGER,
    LONG,
    BIGDECIMAL,
    DATE,
    BOOLEAN
}
