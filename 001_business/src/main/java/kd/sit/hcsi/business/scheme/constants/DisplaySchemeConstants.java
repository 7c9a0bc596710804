package kd.sit.hcsi.business.scheme.constants;

/**
 * @Description 列表展示方案 常量
 */
public class DisplaySchemeConstants {

    /**
     * 字段类型：个人信息
     */
    public static final String FIELD_TYPE_PERSON = "1";

    /**
     * 字段类型：参保档案
     */
    public static final String FIELD_TYPE_FILE = "2";

    /**
     * 字段类型：险种信息
     */
    public static final String FIELD_TYPE_INSURANCEITEM = "3";

    /**
     * 字段类型：合计项
     */
    public static final String FIELD_TYPE_SUMITEM = "4";

    /**
     * 字段类型：报盘状态
     */
    public static final String FIELD_TYPE_STATUS = "5";

    /**
     * 个人信息字段前缀
     */
    public static final String PERSON_FIELD_PREFIX = "1";

    /**
     * 参保档案字段前缀
     */
    public static final String FIEL_FIELD_PREFIX = "2";

    /**
     * 报盘状态字段前缀
     */
    public static final String STATUS_FIELD_PREFIX = "3";

}
