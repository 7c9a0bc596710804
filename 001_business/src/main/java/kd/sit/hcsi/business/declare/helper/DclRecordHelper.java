/*
 * Static helpers for declaration records (hcsi_dclrecord), declaration persons (hcsi_dclperson)
 * and social insurance files (hcsi_sinsurfile). They query these entities, build permission
 * filters, check and take mutex locks around record operations, and prepare list columns and
 * forms. For batch updates, getFileBoIds collects file boids and splitDataAndWriteCache stores
 * them in the app cache in batches under UUID keys. writeFloatingProgress records the progress
 * state, and publishMsgByPublisher sends one message per batch id that splitDataAndWriteCache
 * returned. The class cannot be instantiated and keeps no mutable state.
 */
package kd.sit.hcsi.business.declare.helper;

import com.alibaba.fastjson.JSON;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.CheckBoxListColumn;
import kd.bos.list.ComboListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.metadata.HttpUtils;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.dto.DclPersonPropertyFieldDTO;
import kd.sit.hcsi.business.declare.dto.DclRecordDTO;
import kd.sit.hcsi.business.declare.mq.BatchDclRecordPublisher;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.model.Pair;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITListUtil;

import org.apache.commons.lang.StringUtils;

public class DclRecordHelper {
    private static final Log log = LogFactory.getLog(DclRecordHelper.class);

    /**
     * Shared service helpers, each bound to one entity number and reused by the query methods
     * below.
     */
    public static final HRBaseServiceHelper DCL_RECORD_HELPER = new HRBaseServiceHelper("hcsi_dclrecord");
    public static final HRBaseServiceHelper DCL_PERSON_HELPER = new HRBaseServiceHelper("hcsi_dclperson");
    public static final HRBaseServiceHelper SINSUR_FILE_HELPER = new HRBaseServiceHelper("hcsi_sinsurfile");

    /**
     * 单批次处理档案最大数量
     */
    public static final Integer TOTAL_BATCH_SIZE = 2000;

    /**
     * Private constructor, because every member is static.
     */
    private DclRecordHelper() {
    }

    /**
     * 参数条件查询，返回申报记录数据集合
     *
     * @param filter 查询条件
     * @return 返回申报记录数据集合
     */
    public static List<DynamicObject> queryDclRecordsByQFilter(QFilter filter) {
        // Loads full objects matching the filter. A null or empty result becomes an immutable
        // empty list; otherwise the list is a fixed-size view of the array, so callers cannot add
        // to it.
        DynamicObject[] recordDys = DCL_RECORD_HELPER.loadDynamicObjectArray(filter.toArray());
        if (recordDys != null && recordDys.length != 0) {
            return Arrays.asList(recordDys);
        }
        return Collections.emptyList();
    }

    /**
     * 参数条件查询申报状态不为D的申报记录
     *
     * @param filter 查询条件
     * @return 返回申报状态不为D的申报记录
     */
    public static List<DynamicObject> queryNormalDclRecordsByQFilter(QFilter filter) {
        // Builds a new filter that excludes status D and ANDs in the caller's filter. For example,
        // a caller filter on id=5 becomes dclstatus != D AND id=5.
        QFilter currFilter = new QFilter("dclstatus", "!=", "D");
        currFilter.and(filter);
        return queryDclRecordsByQFilter(currFilter);
    }

    /**
     * 申报人员表参数查询，返回申报人员数据集合
     *
     * @param properties 查询属性字段
     * @param filter     查询条件
     * @return 返回申报人员数据集合
     */
    public static List<DynamicObject> queryDclPersonsByQFilter(String properties, QFilter filter, String orderBy) {
        // Queries only the listed properties in the given order. A null result gives a new empty
        // ArrayList; otherwise the list is fixed-size.
        DynamicObject[] dclPersonDys = DCL_PERSON_HELPER.query(properties, filter.toArray(), orderBy);
        if (dclPersonDys == null) {
            return new ArrayList<>(0);
        }
        return Arrays.asList(dclPersonDys);
    }

    /**
     * 下拉框获取属性与展示名映射
     *
     * @param entityName 实体标识
     * @param fieldKey   下拉框标识
     * @return 返回下拉框属性与展示名映射
     */
    public static Map<String, String> getComboPropAndNameMap(String entityName, String fieldKey) {
        // Reads the field from cached entity metadata and casts it to ComboProp. A fieldKey that
        // is missing, or that is not a combo field, fails with an exception.
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        ComboProp taskTypeCombo = (ComboProp)dataEntityType.getProperties().get(fieldKey);
        List<ValueMapItem> comboItems = taskTypeCombo.getComboItems();
        // Maps each combo value to its name in the current locale. If two items share a value, the
        // first name wins.
        return comboItems.stream().
            collect(Collectors.toMap(ValueMapItem::getValue, item -> item.getName().getLocaleValue(),
                (oldVal, newVal) -> oldVal));
    }

    /**
     * 创建列表字段
     *
     * @param listColumn 调用默认创建的字段
     * @param fieldDTO   字段属性DTO
     * @param colIndex   列索引
     *                   null 默认
     * @return 返回列表字段
     */
    public static ListColumn createListColumn(ListColumn listColumn, DclPersonPropertyFieldDTO fieldDTO, Integer colIndex) {
        // A new column is created only when the caller passed none. Combo fields get a combo
        // column, BOOLEAN fields get a checkbox column with item style 0, and anything else gets a
        // plain column.
        if (listColumn == null) {
            if (fieldDTO.getFieldTypeProp().isComboProp()) {
                listColumn = new ComboListColumn();
            } else if (fieldDTO.getFieldTypeProp().getSitDataTypeEnum() == SitDataTypeEnum.BOOLEAN) {
                listColumn = new CheckBoxListColumn();
                CheckBoxListColumn checkBoxListColumn = (CheckBoxListColumn)listColumn;
                checkBoxListColumn.setCheckBoxItemShowStyle(0);
            } else {
                listColumn = new ListColumn();
            }
        }
        // The caption comes from the display name. The key, list field key and field name are all
        // set to the same field key.
        listColumn.setCaption(new LocaleString(fieldDTO.getFieldDisplayName()));
        listColumn.setKey(fieldDTO.getFieldKey());
        listColumn.setListFieldKey(fieldDTO.getFieldKey());
        listColumn.setFieldName(fieldDTO.getFieldKey());
        // A null colIndex leaves the column's existing sequence unchanged.
        if (colIndex != null) {
            listColumn.setSeq(colIndex);
        }
        return listColumn;
    }


    /**
     * 根据实体标识及实体主键ID集合，返回对应DynamicObject集合
     *
     * @param entityNumber       实体标识
     * @param entityPkIds        实体主键ID集合
     * @param updateDclRecordList 是否只查询启用且已审核的数据
     * @return {@link List}
     */
    public static List<DynamicObject> queryEntityDy(String entityNumber, Set<Long> entityPkIds, boolean updateDclRecordList) {
        // A null or empty id set, or an empty entity number, returns an empty list without
        // querying.
        if (entityPkIds == null || entityPkIds.size() == 0 || StringUtils.isEmpty(entityNumber)) {
            return Collections.emptyList();
        }
        HRBaseServiceHelper helper = HRBaseServiceHelper.create(entityNumber);
        QFilter filter = new QFilter("id", "in", entityPkIds);
        // When the flag is set, only enabled and audited rows are returned.
        if (updateDclRecordList) {
            filterEnableAndAuditedData(filter);
        }
        DynamicObject[] periodDys = helper.loadDynamicObjectArray(filter.toArray());
        // A null load result becomes an empty list.
        return Optional.ofNullable(periodDys).map(Arrays::asList).orElseGet(Collections::emptyList);
    }

    /**
     * 过滤启用和已审核的数据
     *
     * @param filter 过滤器
     */
    private static void filterEnableAndAuditedData(QFilter filter) {
        // ANDs both conditions into the caller's filter object, changing it in place: enable must
        // be 1 and status must be C.
        filter.and("enable", "=", "1");
        //过滤已审核数据
        filter.and("status", "=", "C");
    }

    /**
     * 若对应操作已被占用，返回相关信息
     *
     * @param dclRecordId    申报记录ID
     * @param dclRecordNumber 申报记录编号
     * @param opKey          opKey
     * @param isPersonForm   人员表单
     * @return {@link String}
     */
    public static String getLockInfo(Long dclRecordId, String dclRecordNumber, String opKey, boolean isPersonForm) {
        // Asks the mutex service about a lock on this record id for opKey. This method returns a
        // message only when that lookup reports success, and returns null otherwise.
        BaseResult<MutexLockInfo> lockInfo = MutexServiceHelper.getMutexLockInfo("hcsi_dclrecord",
            String.valueOf(dclRecordId), opKey);
        String errInfo = null;
        if (lockInfo.isSuccess()) {
            // The message names both the operation holding the lock and the requested one. The
            // person-form variant leaves out the record number.
            String operateName = MutexServiceHelper.getOperateName("hcsi_dclrecord", opKey);
            String lockedOperateName = MutexServiceHelper.getOperateName("hcsi_dclrecord",
                lockInfo.getData().getOpKey());
            if (isPersonForm) {
                errInfo = HCSIErrInfoEnum.DCL_PERSON_LOCKED.getErrInfo(lockedOperateName, operateName);
            } else {
                errInfo = HCSIErrInfoEnum.DCL_RECORD_LOCKED.getErrInfo(dclRecordNumber, lockedOperateName, operateName);
            }

        }
        return errInfo;
    }

    /**
     * 上锁操作
     *
     * @param dclRecordId 申报记录ID
     * @param opKey       opKey
     */
    public static void mutexLockOperateKey(Long dclRecordId, String opKey) {
        // A lock is taken only when opKey is one of the entity's network-controlled operations;
        // any other key does nothing.
        Set<String> netCtrlOperateKeys = MutexServiceHelper.getDataEntityNetCtrlOperate("hcsi_dclrecord");
        if (!netCtrlOperateKeys.isEmpty() && netCtrlOperateKeys.contains(opKey)) {
            MutexServiceHelper.require("hcsi_dclrecord", String.valueOf(dclRecordId), opKey);
        }
    }

    /**
     * 取消锁操作
     *
     * @param dclRecordId 申报记录ID
     * @param opKey       opKey
     */
    public static void releaseLockOperateKey(Long dclRecordId, String opKey) {
        // Mirrors mutexLockOperateKey with the same key check. Call it with the same record id and
        // opKey to release what that method acquired.
        Set<String> netCtrlOperateKeys = MutexServiceHelper.getDataEntityNetCtrlOperate("hcsi_dclrecord");
        if (!netCtrlOperateKeys.isEmpty() && netCtrlOperateKeys.contains(opKey)) {
            MutexServiceHelper.release("hcsi_dclrecord", String.valueOf(dclRecordId), opKey);
        }
    }

    /**
     * 获取社保档案的boID
     *
     * @param dclRecordDTO 申报记录DTO
     * @param recordType   查询权限类型
     */
    public static List<Long> getFileBoIds(DclRecordDTO dclRecordDTO, String recordType) {
        // Selects files whose welfare payer is the record's company and that are audited, enabled
        // and the current version. The permission filter for recordType is then added.
        QFilter filter = new QFilter("welfarepayer.id", "=", dclRecordDTO.getCompanyId());
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and("iscurrentversion", "=", "1");
        QFilter authorFilter = getAuthorizedDataRuleQFilterOf("hcsi_sinsurfile", recordType);
        filter.and(authorFilter);
        DynamicObjectCollection sinsurFileDys = SINSUR_FILE_HELPER.queryOriginalCollection("boid", filter.toArray());
        // A null or empty query result returns an empty list.
        if (sinsurFileDys == null || sinsurFileDys.size() == 0) {
            return Collections.emptyList();
        }
        // Returns only the boid of each matching file, in query order.
        return sinsurFileDys.stream().map(sinsurFileDy -> sinsurFileDy.getLong("boid")).collect(Collectors.toList());
    }

    /**
     * 获取申报人员权限过滤器
     *
     * @return {@link QFilter}
     */
    public static QFilter getAuthorizedDataRuleQFilter() {
        // Declaration persons always use permission type 2.
        return getAuthorizedDataRuleQFilterOf("hcsi_dclperson", "2");
    }

    /**
     * 获取权限过滤器
     *
     * @param entityNumber 实体标识
     * @param recordType   查询权限类型
     * @return {@link QFilter}
     */
    public static QFilter getAuthorizedDataRuleQFilterOf(String entityNumber, String recordType) {
        // The starting filter 1 = 1 matches every row, so entity numbers and record types outside
        // the checked set get no restriction.
        QFilter authorizedDataRuleQFilter = new QFilter("1", "=", 1);
        // 仅社保档案和申报人员需要权限过滤
        final boolean needGetAuthorizedDataRuleQFilter =
            ("hcsi_sinsurfile".equals(entityNumber) || "hcsi_dclperson".equals(entityNumber))
                && ("2".equals(recordType) || "1".equals(recordType));
        // Rules are applied only to hcsi_sinsurfile or hcsi_dclperson, and only when recordType is
        // 1 or 2.
        if (needGetAuthorizedDataRuleQFilter) {
            List<QFilter> authorizedDataRuleQFilters = SITPermissionServiceHelper.getAuthorizedDataRuleQFilter("2AXKDRPJUQ77",
                entityNumber, "47150e89000000ac");
            if (authorizedDataRuleQFilters == null) {
                // A null rule list becomes 1 != 1, which matches no rows, so the caller sees no
                // data.
                authorizedDataRuleQFilter = new QFilter("1", "!=", 1);
            } else {
                // Each returned rule is ANDed in. An empty list leaves the filter as 1 = 1.
                for (QFilter filter : authorizedDataRuleQFilters) {
                    authorizedDataRuleQFilter.and(filter);
                }
            }
        }
        return authorizedDataRuleQFilter;
    }

    /**
     * 判断申报记录名称是否重复
     *
     * @param name 申报记录名称
     * @return {@link boolean}
     */
    public static boolean isNameRepeated(String name) {
        // Checks for an exact name match across all declaration records, whatever their status.
        return DCL_RECORD_HELPER.isExists(new QFilter("name", "=", name).toArray());
    }

    /**
     * 分割数据和写入缓存
     *
     * @param isitAppCache 缓存
     * @param dclRecordDTO 申报记录DTO
     * @param fileBoIds    社保档案的boID
     * @return {@link List<String>}
     */
    public static List<String> splitDataAndWriteCache(ISITAppCache isitAppCache, DclRecordDTO dclRecordDTO, List<Long> fileBoIds) {
        List<String> batchIds;
        // With no boids, one batch is still created and cached with an empty serialized list, so
        // one batch id is returned and later published.
        if (fileBoIds.isEmpty()) {
            String batchId = UUID.randomUUID().toString();
            batchIds = Collections.singletonList(batchId);
            isitAppCache.put(batchId, SerializationUtils.serializeToBase64(Collections.emptyList()));
        } else {
            // Each chunk gets its own random UUID key, and the boids are stored under it
            // serialized to Base64. The returned ids follow the chunk order.
            List<List<Long>> split = SITListUtil.split(fileBoIds, TOTAL_BATCH_SIZE);
            batchIds = new ArrayList<>(split.size());
            for (List<Long> subFileBoIds : split) {
                String batchId = UUID.randomUUID().toString();
                batchIds.add(batchId);
                isitAppCache.put(batchId, SerializationUtils.serializeToBase64(subFileBoIds));
            }
        }
        // The DTO is trimmed with clearUnusedData before it is cached under its record id as a
        // string.
        dclRecordDTO.clearUnusedData();
        isitAppCache.put(String.valueOf(dclRecordDTO.getDclRecordId()), dclRecordDTO);
        // Stores the total boid count, not the batch count, under the record id followed by
        // "fileSize". For example, record 100 with 4500 boids stores 4500 under "100fileSize".
        isitAppCache.put(dclRecordDTO.getDclRecordId() + "fileSize", fileBoIds.size());
        return batchIds;
    }

    /**
     * 获取加载DCL进度窗体
     *
     * @param cacheKey           缓存键
     * @param isDclRecordListView isDclRecordListView
     * @return {@link FormShowParameter}
     */
    public static FormShowParameter getLoadingDclProgressForm(String cacheKey,
        boolean isDclRecordListView, int successfulDclRecordNum) {
        // Opens hcsi_dclupdatelist as a modal form and passes the cache key, the view flag and the
        // success count as custom parameters.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hcsi_dclupdatelist");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("cacheKey", cacheKey);
        formShowParameter.setCustomParam("isDclRecordListView", isDclRecordListView);
        formShowParameter.setCustomParam("successfulDclRecordNum", successfulDclRecordNum);
        // The view flag chooses which list plugin receives the close callback: the record list or
        // the person operation list.
        final String callbackClassName = isDclRecordListView ? "kd.sit.hcsi.formplugin.web.declare.dclrecord.DclRecordList"
            : "kd.sit.hcsi.formplugin.web.declare.dclperson.DclPersonOpList";
        formShowParameter.setCloseCallBack(new CloseCallBack(callbackClassName, "hcsi_dclupdatelist"));
        return formShowParameter;
    }

    /**
     * 写悬浮窗进度
     *
     * @param pageId              当前Id
     * @param cacheKey            缓存键
     * @param dclRecordNumbers    申报记录数量
     * @param totalFileSize       档案总数
     * @param isDclRecordListView isDclRecordListView
     */
    public static void writeFloatingProgress(String pageId,
        String cacheKey,
        int dclRecordNumbers,
        int totalFileSize,
        boolean isDclRecordListView) {
        // The cache is obtained with cacheKey. The progress entry starts with status 1, the
        // current time, the number of records and the total number of files.
        ISITAppCache isitAppCache = SITAppCache.get(cacheKey);
        CalTaskProgressInfoDTO progressInfo = new CalTaskProgressInfoDTO();
        progressInfo.setTaskNum(dclRecordNumbers);
        progressInfo.setTotal(totalFileSize);
        progressInfo.setStatus(1);
        progressInfo.setStartTime(new Date());
        Map<String, Object> params = new HashMap<>(16);
        params.put("cacheKey", cacheKey);
        params.put("successfulDclRecordNum", dclRecordNumbers);
        params.put("isDclRecordListView", isDclRecordListView);
        // A floating background task is created only when pageId is not null. If creating it
        // fails, the error is logged and the progress entry is still written.
        if (pageId != null) {
            String title = isDclRecordListView ? HCSIErrInfoEnum.DCL_RECORD_PROGRESS_TITLE.getErrInfo()
                : HCSIErrInfoEnum.DCL_PERSON_PROGRESS_TITLE.getErrInfo();
            try {
                String floatingDclRecordId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("sit_hcsi_dclrecordlist",
                    title, true, pageId, params);
                isitAppCache.put("floatingDclRecordId", floatingDclRecordId);
            } catch (Exception exception) {
                log.error("DclRecordHelper.writeFloatingProgress, error info is: ", exception);
            }
        }
        // The progress key is "DclRecordProgress_" plus the cache key, so cacheKey abc gives
        // "DclRecordProgress_abc".
        isitAppCache.put(String.format(Locale.ROOT, "DclRecordProgress_%s", cacheKey), progressInfo);

    }

    /**
     * 发布消息通过发布者
     *
     * @param cacheKey      缓存键
     * @param batchStrIds   批次ID集合
     * @param dclRecordId   申报记录ID
     */
    public static void publishMsgByPublisher(String cacheKey, List<String> batchStrIds, Long dclRecordId) {
        // Publishes one message per batch id, carrying the cache key, batch id and record id. An
        // exception stops the loop and is logged, so later batches are not published.
        try {
            for (String batchStrId : batchStrIds) {
                Map<String, Object> param = new HashMap<>(3);
                param.put("cacheKey", cacheKey);
                param.put("batchId", batchStrId);
                param.put("dclRecordId", dclRecordId);
                BatchDclRecordPublisher.publishBatchDclRecordMsg(param);
            }
        } catch (Exception ex) {
            log.error(MessageFormat.format("DclRecordHelper.publishMsgByPublisher: cacheKey is {0}, error info is ", cacheKey), ex);
        }
    }

    /**
     * 快速查询未更新申报文件列表单据列表
     *
     * @param warnDclRecordIds 警告申报记录ID集合
     */
    public static ListShowParameter showExpForm(Collection<Long> warnDclRecordIds) {
        // Limits the exception rows to the given records and to the social insurance files the
        // user may see under permission type 2.
        QFilter filter = new QFilter("dclrecord", "in", warnDclRecordIds);
        QFilter authorizedDataRuleQFilter = getAuthorizedDataRuleQFilterOf("hcsi_sinsurfile", "2");
        // Loads the ids of every permitted file with no other condition, then uses them in an
        // in-filter on sinsurfilev.
        Set<Long> sinsurFileIds = HRBaseServiceHelper.create("hcsi_sinsurfile")
            .queryOriginalCollection("id", authorizedDataRuleQFilter.toArray()).stream()
            .map(fileDy -> fileDy.getLong("id")).collect(Collectors.toSet());
        filter.and("sinsurfilev", "in", sinsurFileIds);
        // Builds a list over hcsi_dclfileexp, switches the form id to hcsi_dclfileexpf7, adds the
        // filter and sorts by file number ascending.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("hcsi_dclfileexp", true, 0, true);
        listShowParameter.setAppId("2AXKDRPJUQ77");
        listShowParameter.setFormId("hcsi_dclfileexpf7");
        listShowParameter.getListFilterParameter().getQFilters().add(filter);
        listShowParameter.getListFilterParameter().setOrderBy("sinsurfilev.number asc");
        return listShowParameter;
    }

    /**
     * 获取有权限的组织
     *
     * @return {@link Optional<List<Long>>}
     */
    public static Optional<List<Long>> getDclRecordPermOrgs() {
        HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs("31", "2AXKDRPJUQ77", "hcsi_dclrecord",
            "47150e89000000ac");
        // Optional.empty is returned both when the service gives null and when the user has
        // permission on all organizations, so an empty result means no org restriction. Otherwise
        // the permitted org ids are logged and returned.
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            HttpUtils.logger.info("DclRecordHelper.getDclRecordPermOrgs: hasPermOrgs is {}", JSON.toJSONString(hasPermOrgs));
            return Optional.ofNullable(hasPermOrgs);
        }
        return Optional.empty();
    }

    /**
     * 获取有权限的组织
     *
     * @return {@link Optional<List<Long>>}
     */
    public static Optional<List<Long>> getDclPersonPermOrgs() {
        HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs("31", "2AXKDRPJUQ77", "hcsi_dclperson",
            "47150e89000000ac");
        // Same rule as getDclRecordPermOrgs, but checked against hcsi_dclperson.
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            HttpUtils.logger.info("DclRecordHelper.getDclPersonPermOrgs: hasPermOrgs is {}", JSON.toJSONString(hasPermOrgs));
            return Optional.ofNullable(hasPermOrgs);
        }
        return Optional.empty();
    }

    /**
     * 获取被锁操作名称+当前操作名
     *
     * @param entityName  实体名称
     * @param pkId        PK id
     * @param operateKey 操作关键
     * @return {@link Optional<Pair<String, String>>}
     */
    public static Optional<Pair<String, String>> getLockedAndCurrOpName(String entityName, Object pkId, String operateKey) {
        // Returns Optional.empty when the lock lookup does not succeed. On success the current
        // operation name is always included. The locked operation name is included only when lock
        // data exists and its opKey is one of the entity's network-controlled operations;
        // otherwise it is null.
        BaseResult<MutexLockInfo> lockInfo = MutexServiceHelper.getMutexLockInfo(entityName, String.valueOf(pkId), operateKey);
        Set<String> allLockKeys = MutexServiceHelper.getDataEntityNetCtrlOperate(entityName);
        if (lockInfo.isSuccess()) {
            String currOpName = MutexServiceHelper.getOperateName(entityName, operateKey);
            if (lockInfo.getData() != null && allLockKeys.contains(lockInfo.getData().getOpKey())) {
                String lockedOpName = MutexServiceHelper.getOperateName(entityName, lockInfo.getData().getOpKey());
                return Optional.of(new Pair<>(lockedOpName, currOpName));
            }
            return Optional.of(new Pair<>(null, currOpName));
        }
        return Optional.empty();
    }
}
