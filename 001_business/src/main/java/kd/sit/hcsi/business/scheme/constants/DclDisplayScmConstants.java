package kd.sit.hcsi.business.scheme.constants;

/**
 * Description 申报 & 不匹配名单报表字段配置
 **/
public class DclDisplayScmConstants {

    /**
     * 申报 & 不匹配名单报表字段配置
     * 树节点id 个人信息
     */
    public static final String DCL_PERSON_DISPLAY_FIELD_TREE_NUMBER = "1010_S";

    /**
     * Private constructor blocks instantiation, since the class only holds constants.
     */
    private DclDisplayScmConstants() {
        //私有构造
    }

}
