/*
 * Holds the shared string keys, format patterns and column-name sets used by the adjust-data code.
 * These cover entity and property names for insurance files, tasks, periods, companies, insurance
 * items and their value fields, keys for marking an import and its result, cache key patterns, and
 * the fixed, base and frozen column names of the data view. The private constructor prevents
 * instances, so every member is read statically.
 */
package kd.sit.hcsi.business.caladjust.constants;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * @Description 调整数据常量
 */
public class AdjustDataConstants{
    // 构造方法私有
    private AdjustDataConstants(){
    }


    // ************************************************ 实体字段相关 *******************************************************/
    // 社保档案
    public static final String SOC_INSURANCE_FILE = "sinsurfile";
    /**
     * Each dotted .id form names the id of the referenced object in a property path, next to the
     * plain field name it extends.
     */
    public static final String SOC_INSURANCE_FILE_ID = "sinsurfile.id";
    public static final String SOC_INSURANCE_FILE_V = "sinsurfilev";
    public static final String SOC_INSURANCE_FILE_VID = "sinsurfilev.id";
    // 申报工单
    public static final String SOC_INSURANCE_TASK = "sinsurtask";
    public static final String EMP_NAME = "namedb";//姓名
    public static final String EMP_NUMBER_DB = "empnumberdb";//工号
    public static final String ITEM_INFO_MAP = "itemInfoMap";
    /**
     * Arrays.asList returns a fixed-size list, so add or remove on it throws
     * UnsupportedOperationException.
     */
    public static final List<String> ADJUST_DATA_SRC = Arrays.asList("C","R");// 待调整数据来源
    public static final String IS_IMPORTING_ADJUST_DATA = "isImportAdjustData";// 是否为导入调整数据
    public static final String IMPORT_TASK_RUN_BACK = "importTaskRunBack";// 导入任务执行结果
    /**
     * An int limit that callers compare with the memo's character count.
     */
    public static final int MEMO_MAX_LENGTH = 200 ;// 备注字段最大长度
    /**
     * KEY_MEMO and MEMO both hold memo, and CAL_PERSON_AMOUNT_VALUE and AMOUNT_VALUE both hold
     * amountvalue, so editing one constant of a pair leaves the other unchanged.
     */
    public static final String KEY_MEMO = "memo";// 备注字段key


    // 申报工单
    public static final String SOC_INSURANCE_TASK_ID = "sinsurtask.id";
    // 员工信息
    public static final String EMPLOYEE = "employee";// 员工
    public static final String EMP_NUMBER = "empnumber";// 员工工号
    // 备注
    public static final String MEMO = "memo";// 备注
    // 社保期间
    public static final String SOC_INSURANCE_PERIOD = "sinsurperiod";// 社保期间、核算期间
    public static final String SOC_INSURANCE_PERIOD_ID = "sinsurperiod.id";// 社保期间ID、核算期间ID
    // 参保公司
    public static final String INSURED_COMPANY = "welfarepayer";// 参保公司
    public static final String INSURED_COMPANY_ID = "welfarepayer.id";// 参保公司ID
    // 险种
    public static final String INSURANCE_ITEM = "insuranceitem";//险种
    public static final String INSURANCE_ITEM_ID = "insuranceitem.id";//险种id
    // 社保标准
    public static final String INSURANCE_STANDARD = "sinsurstdv";//社保标准
    public static final String INSURANCE_STANDARD_VID = "sinsurstdv.id";//社保标准VersionID
    // 险种【分录】
    public static final String INSURANCE_ITEM_OLD_VALUE = "oldvalue";// 险种 原值
    public static final String INSURANCE_ITEM_NEW_VALUE = "newvalue";// 险种 新值
    public static final String INSURANCE_ITEM_NAME = "insuranceitem.name";// 险种 名称
    public static final String CAL_PERSON_AMOUNT_VALUE = "amountvalue";// 计算值
    public static final String CAL_PERSON_MUN_VALUE = "numvalue";// 数量
    public static final String DYNAMIC_COLUMN = "dynamic_column";// 动态列前缀
    public static final String FIELD_TYPE = "fieldType";// 字段类型
    public static final String FIELD_ACCURACY = "accuracy";// 字段精度

    public static final String INSURANCE_FILE_ENTITY_ID = "2K22E9PIVX=P";//社保参保人员档案
    public static final String INSURED_COMPANY_ENTITY_ID = "2AN0YETBHEYQ";//社保核算公司
    public static final String INSURED_PERIOD_ENTITY_ID = "2AN9J579NS6B";//社保期间
    public static final String ADJUST_DATA_CACHE_KEY = "adjust_data_cache_key";// 调整数据缓存
    public static final String ROUND_TYPE = "roundtype";// 四舍五入方式
    public static final String ROUND_TYPE_STD = "_1";// 标准
    public static final String ROUND_TYPE_ITEM = "_2";// 险种
    /**
     * A String.format pattern with a single %s argument, unlike the patterns below, which take a
     * number and then a string.
     */
    public static final String VIEW_ADJUST_DATA_CACHE_KEY = "viewadjustdata_%s";
    /**
     * The %d slot needs an integral argument, or String.format throws
     * IllegalFormatConversionException. Example: 7 and abc give curSearchText_7_abc.
     */
    public static final String VIEW_ADJUST_DATA_SEARCH_CACHE_KEY = "curSearchText_%d_%s";
    // 查询看数据得到的数据总数量的缓存key
    public static final String VIEW_ADJUST_DATA_COUNT_CACHE_KEY = "viewadjustdatacount_%d_%s";

    public static final String VIEW_ADJUST_DATA_ITEM_CACHE_KEY = "adjustdataitem_%d_%s";// 缓存险种

    public static final String VIEW_ADJUST_DATA_FILEID_CACHE_KEY = "adjustdatafileid_%d_%s";// 看数据查询档案缓存key

    public static final String OPERATOR = "operator";// 操作者
    public static final String OPERATOR_ID = "operator.id";// 操作者ID
    public static final String OPERATE_TIME = "operatetime";// 操作时间
    public static final String IS_NULL = "isnull";// 是否为空值
    public static final String AMOUNT_VALUE = "amountvalue";// 调整后值



    /**
     * Several statuses are packed into one comma-separated string, so callers must split it to
     * test a single status.
     */
    public static final String LOCK_STRING = "new,edit,view,submit,audit";// 申报页面状态
    // 看数据界面
    public static final String PAGEFROM_ADJUSTPAGE = "adjustPage";// 调整页面

    // 看数据界面 指定列
    public static final Set<String> FIXED_COLUMN_SET =
            new LinkedHashSet<>(Arrays.asList("hcsi_sinsurfile", "hrpi_employee", "name", "empnumber", "sitbs_sinsurstd", "memo"));
    /**
     * LinkedHashSet keeps insertion order, so iteration follows the listed order; both entries of
     * this set also appear in the fixed column set above.
     */
    public static final Set<String> FIXED_BASE_FILE_SET =
            new LinkedHashSet<>(Arrays.asList("hcsi_sinsurfile", "sitbs_sinsurstd"));

    /**
     * name and empnumber also appear in the fixed column set, while number appears only here.
     */
    public static final Set<String> FREEZE_COLUMN_SET =
            new LinkedHashSet<>(Arrays.asList("number", "name", "empnumber"));


}
