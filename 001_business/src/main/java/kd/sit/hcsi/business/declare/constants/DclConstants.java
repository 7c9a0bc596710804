/*
 * Groups string keys used by the declaration code: entity field paths, parameter names, label keys
 * ending in _val, the rule key, and two codes that tell which view a record is generated for.
 */
package kd.sit.hcsi.business.declare.constants;

public class DclConstants {
    public static final String EMPLOYEE_PERSON_NAME = "employee.person.name";
    public static final String PERIOD = "period";
    public static final String PERIOD_TYPE = "periodtype";
    public static final String INSURED_COMPANY = "insuredcompany";
    public static final String SINSUR_DC_RECORDID = "sinsurdclrecordId";
    public final static String LB_DCL_RECORD_NAME_VAL = "dcl_record_name_val";
    public final static String LB_INSURED_COMPANY_NAME_VAL = "insured_company_name_val";
    public final static String LB_SINSUR_PERIOD_VAL = "sinsur_period_val";
    public final static String LB_MODIFY_TYPE_VAL = "modify_type_val";
    public static final String INSUR_TYPE_PROP = "insurtypeprop";
    /* 社保类型名称 */
    public static final String INSUR_TYPE_NAME = "insurtype.name";

    public static final String DCL_RECORD_ID = "dclRecordId";

    /* dcl_record_view */
    public static final String GENERATE_RECORD_FOR_DCL_RECORD_VIEW = "1";
    /* dcl_person_view */
    public static final String GENERATE_RECORD_FOR_DCL_PERSON_VIEW = "2";

    public static final String KEY_DCL_RULE = "sinsurdclrule";

    /**
     * The private constructor stops instantiation, so the class serves only as a holder of static
     * constants.
     */
    private DclConstants() {}
}
