/*
 * Holds the shared names used by social insurance file code: entity numbers, field and card entry
 * keys, page and cache parameter keys, toolbar and button keys, and business status codes. As an
 * interface extending SITEntityConstants, every field is implicitly public static final, and a
 * reference through this type also reaches the inherited constants. Status codes overlap: "D" is
 * both STATUS_NOT_VALIDATE and STATUS_LOSEEFFECT, so the field a code is read from decides its
 * meaning. DATA_LIMIT_SHOW_PROCESS is a String and must be parsed before any numeric comparison.
 */
package kd.sit.hcsi.common.constants;

import kd.sit.sitbp.common.constants.SITEntityConstants;

/**
 * MANAGEREGION_CHN is a boxed Long outside the -128..127 cache, so comparing it with == against
 * another Long tests identity; compare with equals or unbox it first.
 */
public interface SinsurFileConstants extends SITEntityConstants {

    /**
     * 人员基础表
     */
    String HRPI_PERSON = "hrpi_person";
    /**
     * 任职记录
     */
    String HRPI_EMPLOYEE = "hrpi_employee";
    /**
     * 社保档案
     */
    String HCSI_SINSURFILE = "hcsi_sinsurfile";
    /**
     * 参保人员
     */
    String HCSI_SINSURPERSON = "hcsi_sinsurperson";
    /**
     * 档案异动状态
     */
    String HCSI_FILECHANGESTATUS = "hcsi_filechangestatus";

    /**
     * 社保批量维护
     */
    String HCSI_SINSURFILE_SUMMARY = "HCSI_SINSURFILE_SUMMARY";
    /**
     * 引入开始处理单据
     */
    String HCSI_FILE_IMPORTSTART = "hcsi_file_importstart";
    /**
     * 引入处理中间单据
     */
    String HCSI_SINSURFILE_IMP = "hcsi_sinsurfile_imp";

    /**
     * 任职雇佣关系基础信息表
     */
    String HSAS_EMPENTREL = "hrpi_empentrel";
    /**
     * 社保档案基础信息表
     */
    String HCSI_FILEBASE = "hcsi_filebase";

    /**
     * 行政组织基础信息表
     */
    String BOS_ORG = "bos_org";
    /**
     * 基础根档案
     */
    String HBSS_EMPGROUP = "hbss_empgroup";

    // CARDENTRYKEY

    /**
     * 人员基本信息
     */
    String KEY_PERSON = "person";
    /**
     * 人员任职信息
     */
    String KEY_EMPLOYEE = "employee";
    /**
     * 人员雇佣信息
     */
    String KEY_EMPLOYEEHR = "employeehr";
    /**
     * 管理地区
     */
    String KEY_MANAGEREGION = "manageregion";
    /**
     * 中国基础数据ID
     */
    Long MANAGEREGION_CHN = 1000001L;
    /**
     * 人员雇佣归属档案
     */
    String KEY_EMPGROUP = "empgroup";
    /**
     * 社保主体
     */
    String KEY_WELFAREPAYER = "welfarepayer";

    /**
     * 理论社保主体
     */
    String KEY_WELFAREPAYERTHEORY = "welfarepayertheory";

    /**
     * 社保登记地
     */
    String KEY_PLACEOFWELFARE = "placeofwelfare";

    /**
     * 是否托管员工
     */
    String KEY_ISESCROWSTAFF = "isescrowstaff";

    /**
     * 人员国籍
     */
    String KEY_COUNTRY = "country";

    /**
     * 保险状态
     */
    String KEY_SINSURSTATUS = "sinsurstatus";

    /**
     * 异动原因
     */
    String KEY_COMMENT = "comment";

    /**
     * 开户网点
     */
    String KEY_REGISTERTYPE = "registertype";

    /**
     * 参保人员类别
     */
    String KEY_CATEGORY = "category";

    /**
     * 社保账户
     */
    String KEY_SINSURACCOUNT = "sinsuraccount";

    /**
     * 公积金账户
     */
    String KEY_HOUSINGFUNDAC = "housingfundac";

    /**
     * 理论社保主体 & 法律社保主体
     */
    String KEY_BSEDP = "bsedp";

    /**
     * 税务辖区
     */
    String TAXREGIONID = "taxregionid";

    /**
     * 参保地配置id
     */
    String CFGID = "cfgid";

    /**
     * 员工id
     */
    String EMPLOYEE_ID = "employeeId";

    /**
     * 社保档案id
     */
    String SINSUR_FILE_ID = "sinsur_file_id";

    /**
     * 社保档案vid
     */
    String SINSUR_FILE_VID = "sinsur_file_vid";
    /**
     * 标准的表单插件路径
     */
    String SIT_HCSI_FORM_PLUGIN = "sit-hcsi-formplugin";
    String SIT_HCSI_BUSINESS = "sit-hcsi-business";
    String APP_SITBS = "sitbs";
    /**
     * 关闭按钮回调ID
     */
    String CALLBACKID_CONTINUE_CLOSE = "continue_close";

    String IS_CONTINUE_CLOSE = "afterconfirm";
    String CALLBACK_ADD_NEW = "addnew";
    /**
     * 跳转表单控制数据量
     */
    String DATA_LIMIT_SHOW_PROCESS = "1000";

    // id
    String PROP_ID = ".id";
    //name
    String PROP_NAME = ".name";

    String PARAM_IDS = "ids";

    /**
     * Separator for composite keys: joining "sinsur" and "42" with it gives "sinsur_42". Many keys
     * here already contain "_", so splitting a joined key on it can yield more parts than were
     * joined.
     */
    String KEY_SPLIT = "_";

    //工具栏
    String ADVTOOLBAR = "advtoolbar";
    /**
     * 相关单据IDS
     */
    String RELATEFILEIDS = "relateFileIds";
    /**
     * PAGEKEY
     */
    String PAGEKEY = "pageKey";

    /**
     * 页码
     */
    String PAGENUMBER = "pageNumber";
    /**
     * 目标关键字
     */
    String TARGETKEYS = "targetKeys";

    /**
     * targetFlex
     */
    String TARGETFLEX = "targetFlex";

    /**
     * 分录
     */
    String ENTRYENTITY = "entryentity";

    /**
     * 表单id
     */
    String FORMID = "formid";
    /**
     * 缓存保险所属国家
     */
    String BELONGCOUNTRYID = "belongcountryid";
    /*
    返回结果信息
     */
    String RESULTMSG = "resultMsg";
    /**
     * pageid
     */
    String PARENTPAGEID = "parentpageid";

    /**
     * Toolbar item keys, each made of "advbar_" followed by the operation word, so these three
     * differ only in that suffix.
     */
    String ADVBAR_SAVE = "advbar_save";
    String ADVBAR_MODIFY = "advbar_modify";
    String ADVBAR_CANCEL = "advbar_cancel";

    /**
     * After-audit variants of the three toolbar keys above; each equals "advbar_" plus the
     * matching BTN_* value below, for example "advbar_" + BTN_SAVEAFTERAUDIT gives
     * ADVBAR_SAVEAFTERAUDIT.
     */
    String ADVBAR_SAVEAFTERAUDIT = "advbar_saveafteraudit";
    String ADVBAR_MODIFYAFTERAUDIT = "advbar_modifyafteraudit";
    String ADVBAR_CANCELAFTERAUDIT = "advbar_cancelafteraudit";

    /**
     * Button keys without the "advbar_" prefix, so stripping that prefix from an
     * ADVBAR_*AFTERAUDIT key gives one of these.
     */
    String BTN_SAVEAFTERAUDIT = "saveafteraudit";
    String BTN_MODIFYAFTERAUDIT = "modifyafteraudit";
    String BTN_CANCELAFTERAUDIT = "cancelafteraudit";

    /**
     * 保险状态：封存/托管
     */
    String STATUS_UNUSING = "A";
    /**
     * 业务状态：已生效
     */
    String STATUS_VALIDATE = "C";
    /**
     * 业务状态：未生效
     */
    String STATUS_NOT_VALIDATE = "D";
    /**
     * 业务状态：已失效
     */
    String STATUS_ABANDONED = "E";

    /**
     * 人员基础信息失效
     */
    String STATUS_LOSEEFFECT = "D";

    /**
     * 社保档案导入 缓存中userid的key
     */
    String SINSURBASE_IMPORT_USER_CACHE_KEY = "sinsurbase_import_userid";

    /**
     * 社保档案导入 缓存中导入错误日志文件的路径
     */
    String SINSURBASE_IMPORT_ERROR_FILE_PATH_CACHE_KEY = "importErrorFilePath";
}
