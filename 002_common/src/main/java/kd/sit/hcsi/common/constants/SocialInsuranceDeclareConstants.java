/*
 * Names the keys, operation keys and status codes used for social insurance declarations. Nested
 * interfaces group the fields of declare records and declared persons, and the codes of declare
 * and lock status.
 */
package kd.sit.hcsi.common.constants;

/**
 * Fields of an interface and its nested interfaces are implicitly public static final, and nested
 * interfaces are implicitly static, so DeclareStatusConstants.DECLARED is reachable without any
 * instance.
 */
public interface SocialInsuranceDeclareConstants {
    /** 存在社保福利类型 */
    String KEY_HASWELFARETYPE = "haswelfaretype";
    /** 存在社保福利类型--不存在 */
    String HASWELFARETYPE_NOT = "0";
    /** 存在社保福利类型--存在 */
    String HASWELFARETYPE_HAS = "1";
    String KEY_WELFARETYPEMUL = "welfaretypemul";
    String KEY_NEWENTRY = "newentry";
    String KEY_DELETEENTRY = "deleteentry";
    String KEY_DCLBUSINESSNAME = "dclbusinessname";
    String KEY_MODIFYTYPE = "modifytype";
    String KEY_COUNTRY ="country";
    String KEY_FBASEDATAID = "fbasedataid";
    String KEY_DCLDISPLAYSCM = "dcldisplayscm";

    String KEY_HCSI_DCLDISPLAYSCM = "hcsi_dcldisplayscm";
    String KEY_ENTRYENTITY = "entryentity";
    String KEY_SIT_HCSI_FORMPLUGIN = "sit-hcsi-formplugin";
    String KEY_SIT_HCSI_OPPLUGIN =  "sit-hcsi-opplugin";
    String KEY_DONOTHING_CLEARWELFARETYPEMUL = "donothing_clearwelfaretypemul";
    String KEY_DONOTHING_CLEARDCLBUSINESSNAME = "donothing_cleardclbusinessname";
    String KEY_DONOTHING_EXPORT_PERSON = "donothing_export_person";
    String KEY_SEQ = "seq";

    String DONOTHING_LOCK = "donothing_lock";
    String DONOTHING_UNLOCK = "donothing_unlock";
    String DONOTHING_GENDCRECORD_OP = "donothing_gendcrecord";

    String DONOTHING_MARK_DECLARE_OP = "donothing_mark_declare";
    /** 取消申报 */
    String DONOTHING_UNDECLARE_OP = "donothing_undeclare";
    /** 更新人员 */
    String DONOTHING_UPDATE_PERSON_OP = "donothing_update_person";


    /**
     * KEY_DCLSTATUS has the same value "dclstatus" here and in DeclarePersonConstants.
     */
    interface DeclareRecordConstants {
        /** 加锁状态 */
        String KEY_LOCKSTATUS = "lockstatus";
        /** 申报状态 */
        String KEY_DCLSTATUS = "dclstatus";

    }

    /**
     * KEY_FILENUMBER is a dotted path that reaches the number of the linked file through
     * sinsurfilev, not a plain field of the person.
     */
    interface DeclarePersonConstants {
        /** 申报状态 */
        String KEY_DCLSTATUS = "dclstatus";
        /** 关联档案编号*/
        String KEY_FILENUMBER = "sinsurfilev.number";
        /** 关联申报记录*/
        String KEY_DCLRECORD = "dclrecord";
    }

    interface DeclareStatusConstants {
        /** 已申报 */
        String DECLARED = "A";
        /** 部分申报 */
        String PART_DECLARED = "B";
        /** 未申报 */
        String UNDECLARED = "C";
        /** 忽略 */
        String OBSOLETE = "D";
        String EMPTY = "E";

    }

    /**
     * Lock codes are the strings "0" and "1", while declare status uses letters.
     */
    interface LockStatusConstants {
        /** 未锁定 */
        String UNLOCK = "0";
        /** 已锁定 */
        String LOCKED = "1";
    }

}
