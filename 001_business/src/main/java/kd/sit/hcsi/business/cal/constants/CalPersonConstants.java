/*
 * Shared string constants: a form-parameter key for insured standard ids and the id and name paths
 * of a multi-select base data field.
 */
package kd.sit.hcsi.business.cal.constants;

public class CalPersonConstants {

    /**
     * 入口参数中跟参保标准相关的key
     */
    public static final String FORM_SHOW_PARAMETER_STANDARD_KEY = "insuredStandardVIds";
    public static final String MUL_BASE_DATA_ID = "fbasedataid.id";
    public static final String MUL_BASE_DATA_NAME = "fbasedataid.name";

    private CalPersonConstants() {
        // 工具类，防止被实例化
    }
}
