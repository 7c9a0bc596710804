// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.enums;

/**
 * How a value is shown (cell format, import hint). The code is the id of the matching data type
 * as text, since the module compares it with an item's "datatype.id" written as text.
 */
public enum SITShowType {

    NUM(String.valueOf(SitDataTypeEnum.NUMBER.getId())),
    AMOUNT(String.valueOf(SitDataTypeEnum.AMOUNT.getId())),
    TEXT(String.valueOf(SitDataTypeEnum.TEXT.getId())),
    DATE(String.valueOf(SitDataTypeEnum.DATE.getId()));

    private final String code;

    SITShowType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
