/*
 * Handles the operation buttons of the social-insurance calculation detail list. Before each
 * operation it blocks certain keys on pages whose bill form is not hcsi_calperson, stores the
 * affected task ids on custom pages and lets the parent take task locks. It then handles the key
 * itself, usually by cancelling the platform operation and opening a form, calling a service or
 * running an export. Many paths release the task mutex lock and write a success or failure op log;
 * paths that open a modal keep the lock until closedCallBack sees the matching action id. Delete
 * and export confirmations re-invoke the same operation with a flag in OperateOption, which the
 * second pass reads to skip the prompt.
 */
package kd.sit.hcsi.formplugin.web.cal.detail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.AbstractOperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sdk.sit.hcsi.common.events.cal.OnGetInsuredStandardListEvent;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.export.SocialDetailDownLoadExtTask;
import kd.sit.hcsi.business.cal.export.SocialDetailDownLoadTask;
import kd.sit.hcsi.business.cal.service.DisplaySchemeService;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.hcsi.business.caladjust.dto.AdjustDataDTO;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.caladjust.helper.AdjustDataHelper;
import kd.sit.hcsi.business.caladjust.service.AdjustDataService;
import kd.sit.hcsi.business.push.CalResultPushHelper;
import kd.sit.hcsi.business.sdk.KDSocInsuranceSdkHelper;
import kd.sit.hcsi.common.enums.ISocialOperationEnum;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.hcsi.formplugin.web.cal.AbstractCalOperationList;
import kd.sit.sitbp.business.coderule.CodeRuleHelper;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;

/**
 * Overrides three hooks of AbstractCalOperationList (operationMutexLockKey,
 * beforeOperationGetLockKey, getISocialOperationEnum) and adds this list's operations to the sets
 * the parent returns.
 */
public class CalPersonOpList extends AbstractCalOperationList {

    private static final Log log = LogFactory.getLog(CalPersonOpList.class);
    /** 数据调整按钮标识 */
    private static final String DO_ADJUST_DATA_OP = "donothing_adjustdetail";
    /** 查看调整按钮标识 */
    private static final String VIEW_ADJUST_DATA_OP = "donothing_viewadjust";
    /** 查看调整后数据按钮标识 */
    private static final String VIEW_ADJUSTDATA_OP = "donothing_viewadjustdata";
    /** 调整导入标识 */
    private static final String IMPORT_ADJUST_DATA_OP = "import_adjustdata";
    /** 切换显示方案按钮标识 */
    private static final String CHANGE_DISPLAYSCHEMA = "donothing_changedisplaysch";
    /** 二开暂不支持操作 */
    private static final Set<String> unSupportSecondDevOp = new HashSet<>(16);
    /** 引出明细准备线程池 */
    private static final ThreadPool PREPARE_POOL = ThreadPools.newFixedThreadPool("HCSI_CalPerson_MultiThreadTaskExecutorPrepare", 4);
    /** 引出明细处理线程池 */
    private static final ThreadPool HANDLE_POOL = ThreadPools.newFixedThreadPool("HCSI_CalPerson_MultiThreadTaskExecutorHandle", 2);

    static {
        // Eight keys in all: five through the constants above and three written as literals.
        unSupportSecondDevOp.add(DO_ADJUST_DATA_OP);
        unSupportSecondDevOp.add(VIEW_ADJUST_DATA_OP);
        unSupportSecondDevOp.add(VIEW_ADJUSTDATA_OP);
        unSupportSecondDevOp.add(IMPORT_ADJUST_DATA_OP);
        unSupportSecondDevOp.add("donothing_delete");
        unSupportSecondDevOp.add("donothing_viewpushlog");
        unSupportSecondDevOp.add("donothing_viewcalreport");
        unSupportSecondDevOp.add(CHANGE_DISPLAYSCHEMA);
    }

    @Override
    public Set<Enum<? extends ISocialOperationEnum>> operationMutexLockKey() {
        // Adds eight operations to the set returned by the parent and returns that same set, so
        // the parent's entries stay in it.
        Set<Enum<? extends ISocialOperationEnum>> operationMutexLockKey = super.operationMutexLockKey();
        operationMutexLockKey.add(SocialOperationEnum.OP_ADJUSTDETAIL);
        operationMutexLockKey.add(SocialOperationEnum.OP_EXPORTDETAIL);
        operationMutexLockKey.add(SocialOperationEnum.OP_IMPORT_ADJUSTDATA);
        operationMutexLockKey.add(SocialOperationEnum.OP_AUDIT);
        operationMutexLockKey.add(SocialOperationEnum.OP_UNAUDIT);
        operationMutexLockKey.add(SocialOperationEnum.OP_DELETE);
        operationMutexLockKey.add(SocialOperationEnum.OP_PUSH);
        operationMutexLockKey.add(SocialOperationEnum.OP_UNPUSH);
        return operationMutexLockKey;
    }

    @Override
    public Set<Enum<? extends ISocialOperationEnum>> beforeOperationGetLockKey() {
        // Lists the same eight operations as operationMutexLockKey; queryOpTaskIdsAndAddToOp tests
        // this set to decide whether a custom page stores its task ids on the option.
        Set<Enum<? extends ISocialOperationEnum>> operationGetLockKey = super.beforeOperationGetLockKey();
        operationGetLockKey.add(SocialOperationEnum.OP_ADJUSTDETAIL);
        operationGetLockKey.add(SocialOperationEnum.OP_EXPORTDETAIL);
        operationGetLockKey.add(SocialOperationEnum.OP_IMPORT_ADJUSTDATA);
        operationGetLockKey.add(SocialOperationEnum.OP_AUDIT);
        operationGetLockKey.add(SocialOperationEnum.OP_UNAUDIT);
        operationGetLockKey.add(SocialOperationEnum.OP_DELETE);
        operationGetLockKey.add(SocialOperationEnum.OP_PUSH);
        operationGetLockKey.add(SocialOperationEnum.OP_UNPUSH);
        return operationGetLockKey;
    }

    @Override
    public Enum<? extends ISocialOperationEnum> getISocialOperationEnum(String operateKey) {
        // Resolves the operate key against SocialOperationEnum alone, so keys defined only in
        // other enums are not matched here.
        return ISocialOperationEnum.getSocialOperationEnum(Collections.singletonList(SocialOperationEnum.class), operateKey);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs before anything else, so a blocked key returns with the cancel flag set before task
        // ids are queried or the parent handler runs.
        if (!checkOpIsSupportSecondDev(args)) return;
        // Called before super.beforeDoOperation, so on custom pages the option already carries
        // toOpTaskIds when the parent handles the operation.
        queryOpTaskIdsAndAddToOp(args);
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IFormView view = getView();
        // Detail ids come from the operation's own selected data; the push branches below read the
        // view's selected rows instead.
        List<Long> detailIds = SocialInsuranceCalHelper.getIdsBySelectedRows(formOperate.getListSelectedData());
        // Task ids are read back from the Base64 "taskIds" variable of the operation option and
        // used by the audit and unaudit branches.
        List<Long> taskIds = (List<Long>) SerializationUtils.deSerializeFromBase64(formOperate.getOption().getVariableValue("taskIds"));
        String isMutexOp = formOperate.getOption().getVariableValue("isMutexOp", "0");
        // For a mutex operation ("isMutexOp" is "1") with no task ids, the switch is skipped
        // entirely; the default "0" lets the switch run even with no task ids.
        if ("1".equals(isMutexOp) && CollectionUtils.isEmpty(taskIds)) return;
        switch (operateKey) {
        case DO_ADJUST_DATA_OP:
            // Cancels the platform operation; the work is done here and in the adjustment modal.
            args.setCancel(true);
            // A null or empty selection gives an empty Optional; otherwise the selected rows are
            // mapped to their primary keys.
            Optional<List<Object>> calPersonsOptional = Optional.ofNullable(args.getListSelectedData()).filter(listSelectedData -> !CollectionUtils.isEmpty(listSelectedData)).map(selectedRows -> selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList()));
            if (!calPersonsOptional.isPresent()) {
                // With nothing selected, the current task's lock is released, a tip is shown and a
                // failed op log is written.
                releaseSocialTaskMutexLock(Collections.singletonList(getCalTaskId()), DO_ADJUST_DATA_OP);
                this.getView().showTipNotification(HCSIErrInfoEnum.CLEAR_ADJUST_DATA.getErrInfo());
                recordFailedOpLog(SocialOperationEnum.OP_ADJUSTDETAIL);
                return;
            }
            List<Object> personIdList = calPersonsOptional.get();
            // 过滤未计算的已选人员
            List<Object> caledPersonIdList = AdjustDataHelper.getCaledPersonIdList(personIdList);
            // The limit is checked after uncomputed persons are filtered out. For example, 1200
            // selected with 300 uncomputed leaves 900, which passes; 1001 computed persons fails.
            int maxSize = 1000;
            if (caledPersonIdList.size() > maxSize) {
                releaseSocialTaskMutexLock(Collections.singletonList(getCalTaskId()), DO_ADJUST_DATA_OP);
                this.getView().showTipNotification(ResManager.loadKDString("添加的数据会导致弹窗总数据超过最大限制1000行，请重新选择。", "SocInsuranceAdjustDataTmpPlugin_3", "sit-hcsi-formplugin", new Object[0]));
                break;
            }
            // Builds the adjustment DTO for the computed persons of the current task; the DTO is
            // then checked for persons and dynamic fields before the modal opens.
            AdjustDataDTO adjustDataDTO = AdjustDataService.getAdjustDataDTOByCalPerson(caledPersonIdList, getCalTaskId(), false);
            // A null DTO, an empty person set or an empty dynamic-field map all count as a state
            // that cannot be adjusted.
            if (adjustDataDTO == null || adjustDataDTO.getCalPersonIdLinkedSet().isEmpty() || adjustDataDTO.getDynamicFieldIdAndAttrMap().isEmpty()) {
                releaseSocialTaskMutexLock(Collections.singletonList(getCalTaskId()), DO_ADJUST_DATA_OP);
                this.getView().showTipNotification(HCSIErrInfoEnum.ADJUST_DATA_STATUS_ERROR.getErrInfo());
                recordFailedOpLog(SocialOperationEnum.OP_ADJUSTDETAIL);
                break;
            }
            // Caches the valid item map for the selected persons (isView false) under this task
            // and page id before the modal opens.
            cacheValidItemMap(false);
            String adjustDataDTOStr = SerializationUtils.serializeToBase64(adjustDataDTO);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The serialized DTO goes under a key that ends with this list's page id, next to the
            // computed person id list.
            showParameter.setCustomParam("hcsi_sinsurresultadj" + getView().getPageId(), adjustDataDTOStr);
            showParameter.setCustomParam("personIdList", caledPersonIdList);
            showParameter.setFormId("hcsi_sinsurresultadj");
            // The action id hcsi_sinsurresultadj routes the close to closedCallBack, which
            // releases the DO_ADJUST_DATA_OP lock and refreshes the list, so the lock stays held
            // while the modal is open.
            showParameter.setCloseCallBack(new CloseCallBack(this, "hcsi_sinsurresultadj"));
            this.getView().showForm(showParameter);
            // The success log is written when the modal opens, not when an adjustment is saved.
            recordSuccessfulOpLog(SocialOperationEnum.OP_ADJUSTDETAIL);
            break;
        case VIEW_ADJUST_DATA_OP:
            args.setCancel(true);

            ListShowParameter listShowParameter = new ListShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            // getCalTaskId returns 0 when the page has no task; the "1 != 1" filter then matches
            // no row, so the adjustment record list opens empty.
            Long taskId = getCalTaskId();
            if (!taskId.equals(0L)) {
                QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
                qFilters.add(filter);
            } else {
                qFilters.add(new QFilter("1", "!=", 1));
            }

            listShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listShowParameter.setBillFormId("hcsi_sinsuradjrec");
            this.getView().showForm(listShowParameter);
            break;

        case IMPORT_ADJUST_DATA_OP:
            // When couldAdjustData returns true the operation is not cancelled and the platform
            // import runs; when it returns false, that method has already released the lock and
            // logged the failure.
            boolean couldAdjustData = couldAdjustData();
            if (!couldAdjustData) {
                args.setCancel(true);
            }
            break;
        case "donothing_exportdetail":
            args.setCancel(true);
            exportSocialDetail(args);
            break;
        case "donothing_delete":
            // The confirmation pass is skipped when the option carries a "donothing_delete"
            // variable, which reInvokeOperation sets after the user answers Yes. The operation
            // then runs normally.
            if (formOperate.getOption().tryGetVariableValue("donothing_delete", new RefObject()))
                break;
            // First pass: asks for confirmation with the number of selected detail ids and
            // cancels; confirmCallBack takes over from there.
            this.getView().showConfirm(HCSIErrInfoEnum.CAL_PERSON_DELETE_SELECTED_DATA.getErrInfo(detailIds.size()), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("donothing_delete"));
            args.setCancel(true);
            break;
        case "donothing_audit":
            args.setCancel(true);
            SocialInsuranceCalService service = new SocialInsuranceCalService();
            // When checkTaskIfShotDown returns true the audit and status update are skipped, but
            // the lock release, success log and refresh below still run.
            boolean shotDown = service.checkTaskIfShotDown(view, taskIds, SocialOperationEnum.OP_AUDIT.getOperationName());
            if (!shotDown) {
                service.auditOrUnauditBySelectedDetailIds(view, detailIds, "donothing_audit");
                // After the details are audited, the calculation status of the tasks is updated
                // from the same task id list.
                SocialInsuranceCalHelper.updateSinsurTaskCalStatus(taskIds);
            }
            releaseSocialTaskMutexLock(taskIds, "donothing_audit");
            recordSuccessfulOpLog(SocialOperationEnum.OP_AUDIT);
            this.getView().invokeOperation("refresh");
            break;
        case "donothing_unaudit":
            args.setCancel(true);
            // Same flow as the audit branch, using the unaudit key and operation name.
            service = new SocialInsuranceCalService();
            shotDown = service.checkTaskIfShotDown(view, taskIds, SocialOperationEnum.OP_UNAUDIT.getOperationName());
            if (!shotDown) {
                service.auditOrUnauditBySelectedDetailIds(view, detailIds, "donothing_unaudit");
                SocialInsuranceCalHelper.updateSinsurTaskCalStatus(taskIds);
            }
            releaseSocialTaskMutexLock(taskIds, "donothing_unaudit");
            recordSuccessfulOpLog(SocialOperationEnum.OP_UNAUDIT);
            this.getView().invokeOperation("refresh");
            break;
        case "donothing_viewcalreport":
            args.setCancel(true);
            SocialInsuranceCalHelper.viewCalReport(view);
            break;
        case "donothing_push":
            // 选择数据的结果推送申报处理
            args.setCancel(true);
            // Ids are taken from the view's current selection; "1" below is the push type and "2"
            // is used for withdrawal in doPush.
            List<Long> ids = SocialInsuranceCalHelper.getIdsBySelectedRows(getSelectedRows());
            List<DynamicObject> couldPushPersonDys = new ArrayList<>(ids.size());
            // The check fills couldPushPersonDys with the rows that can be pushed and returns
            // their error texts under "errInfo" in the result data.
            ApiResult apiResult = CalResultPushHelper.checkPushedCalPersonDys(ids, "1", couldPushPersonDys, "hcsi_calperson");
            List<String> errorList = (List)((JSONObject)apiResult.getData()).get("errInfo");
            // 可推送人员大于0
            if (couldPushPersonDys.size() > 0) {
                // When at least one row can be pushed, the push start form is opened and the lock
                // stays held; the push itself runs from closedCallBack through doPush with the
                // chosen withhold type and date.
                FormShowParameter pushStartForm = CalResultPushHelper.getPushStartForm(ids);
                pushStartForm.setCloseCallBack(new CloseCallBack(this, "hcsi_pushstart"));
                // The start form receives the task id list as JSON holding only the current task
                // id.
                pushStartForm.setCustomParam("taskIds", JSON.toJSONString(Collections.singletonList(getCalTaskId())));
                view.showForm(pushStartForm);
            } else {
                releaseSocialTaskMutexLock(getOpCalTaskIds(), operateKey);
                // With nothing pushable the lock is released. A single selected id shows its first
                // error directly; otherwise the result page shows counts, for example 5 selected,
                // 0 pushed and 5 not pushable.
                if (ids.size() == 1 && errorList.size() > 0) {
                    this.getView().showErrorNotification(errorList.get(0));
                } else {
                    showPushResultPage("1", ids, errorList, couldPushPersonDys.size());
                }
            }
            ((IListView) this.getView()).refresh();
            break;
        case "donothing_unpush":
            // 选择数据的结果撤回处理
            args.setCancel(true);
            // Withdrawal needs no start form, so doPush runs at once with no withhold type or
            // date.
            doPush("2", operateKey, null, null);
            ((IListView) this.getView()).refresh();
            break;
        case "donothing_viewpushlog":
            args.setCancel(true);
            ListShowParameter pushLogListForm = CalResultPushHelper.getPushLogListForm();
            view.showForm(pushLogListForm);
            break;
        case CHANGE_DISPLAYSCHEMA:
            // The operation is cancelled only when the task is missing or no scheme is configured;
            // otherwise changeDisplaySchema opens the scheme picker.
            changeDisplaySchema(args);
            break;
        case VIEW_ADJUSTDATA_OP:
            args.setCancel(true);
            // Assembles and caches the item map under this page id before the view form opens; the
            // form receives this page id as personPageId.
            AdjustDataHelper.assembleAndCacheItemMap(getCalTaskId(), this.getView().getPageId());
            openViewAdjustData();
            break;
        default:
        }
    }

    /**
     * Builds the item attribute map for items that are both valid for adjustment in the task and
     * present in computed result entries, then caches it by task and page id. With isView false
     * only the selected persons are queried; with isView true an empty person list is passed.
     */
    private void cacheValidItemMap(boolean isView) {
        Long taskId = getCalTaskId();
        List<Long> personIdList = new ArrayList<>(0);
        if (!isView) {
            personIdList = SocialInsuranceCalHelper.getIdsBySelectedRows(getSelectedRows());
        }

        // The keys of the valid item map decide which items can appear and in what order.
        Map<Long, Map<String, Object>> itemRoundMap = SocialInsuranceCalHelper.getValidAdjItemIdMap(taskId);
        List<Long> validItemIdList = new ArrayList<>(itemRoundMap.keySet());

        String selectCalPersonInfo = "id,sinsurfilev.boid,sinsurstdv.id,employee.id,namedb,empnumberdb,sinsurperiod.id,welfarepayer.id,insuranceitem.id,amountvalue,isnull,datasrc";
        Set<Long> caledItemIdSet = new HashSet<>(16);
        // Only entries whose datasrc is "C" or "R" count as computed items.
        List<String> datasrcList = Arrays.asList("C", "R");
        List<DynamicObject> calPeronInfoList = AdjustDataHelper.queryCalPersonInfo(selectCalPersonInfo, AdjustDataHelper.getValidCalPersonFilter(personIdList, taskId, isView));
        for (DynamicObject calPeronInfo : calPeronInfoList) {
            DynamicObjectCollection resultEntryEntity = calPeronInfo.getDynamicObjectCollection("entryentity");
            // Other entries are removed from the in-memory entry collection before item ids are
            // collected from it.
            resultEntryEntity.removeIf(entity -> !datasrcList.contains(entity.getString("datasrc")));
            List<Long> adjItemIdList = resultEntryEntity.stream().map(single -> single.getLong("insuranceitem.id")).collect(Collectors.toList());
            caledItemIdSet.addAll(adjItemIdList);
        }

        // Intersection that keeps the order of validItemIdList. For example, valid [10, 20, 30]
        // and computed {20, 30, 40} give [20, 30].
        List<Long> newValidItemIdList = validItemIdList.stream().filter(item -> caledItemIdSet.contains(item)).collect(Collectors.toList());

        List<DynamicObject> itemInfoList = SocialInsuranceCalHelper.getInsureItemDyObjList(new ArrayList<>(newValidItemIdList));
        // Collectors.toMap throws IllegalStateException if two loaded items share an id.
        Map<Long, DynamicObject> itemObjMap = itemInfoList.stream().collect(Collectors.toMap(key -> key.getLong("id"), Function.identity()));

        // A LinkedHashMap keeps the item order from newValidItemIdList in the cached map.
        Map<Long, Map<String, Object>> itemMap = new LinkedHashMap<>(16);
        for (Long itemId : newValidItemIdList) {
            DynamicObject item = itemObjMap.get(itemId);
            Map<String, Object> dataMap = itemMap.computeIfAbsent(itemId, map -> new HashMap<>(16));
            dataMap.put("itemId", itemId);
            dataMap.put("itemName", item.getString("name"));
            dataMap.put("dataType", item.getLong("datatype.id"));
            dataMap.put("scale", item.getInt("dataprecision.scale"));
            dataMap.put("roundType", item.getLong("dataround.id"));
        }

        AdjustDataHelper.cacheItemMap(itemMap, taskId, this.getView().getPageId());
    }

    /**
     * Opens the adjusted-data view in a new main tab. Its page id joins a fixed prefix, this page
     * id and the task id, so the same list page and task always produce the same page id.
     */
    private void openViewAdjustData() {
        FormShowParameter showParameter = new FormShowParameter();
        Long taskId = getCalTaskId();
        showParameter.setPageId("viewadjustdata" + getView().getPageId() + taskId);
        showParameter.setFormId("hcsi_viewadjustdata");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("personPageId", getView().getPageId());
        showParameter.setCustomParam("taskId", taskId);
        this.getView().showForm(showParameter);
    }

    // 二开页面中需加锁的操作，记录选中数据的社保任务id
    private void queryOpTaskIdsAndAddToOp(BeforeDoOperationEventArgs args) {
        // Only custom pages (bill form not hcsi_calperson) running a key from
        // beforeOperationGetLockKey store their selected task ids as Base64 "toOpTaskIds" on the
        // operation option.
        String formId = ((IListView) getView()).getBillFormId();
        FormOperate formOperate = (FormOperate) args.getSource();
        final String operateKey = formOperate.getOperateKey();
        Set<Enum<? extends ISocialOperationEnum>> needMutxOps = beforeOperationGetLockKey();
        Enum<? extends ISocialOperationEnum> socOperationEnum = getISocialOperationEnum(operateKey);
        if (!"hcsi_calperson".equals(formId) && needMutxOps.contains(socOperationEnum)) {
            formOperate.getOption().setVariableValue("toOpTaskIds", SerializationUtils.serializeToBase64(getOpCalTaskIds()));
        }
    }

    /**
     * 检查操作标识是否在不支持列表中
     */
    private boolean checkOpIsSupportSecondDev(BeforeDoOperationEventArgs args) {
        // Returns false and cancels with a tip naming the operation when a custom page runs a key
        // from unSupportSecondDevOp; otherwise it returns true.
        String formId = ((IListView) getView()).getBillFormId();
        FormOperate formOperate = (FormOperate) args.getSource();
        final String operateKey = formOperate.getOperateKey();
        // Operations listed in unSupportSecondDevOp are blocked on custom pages. This runs before
        // the base class takes any task lock, so there is no lock to release.
        if (!"hcsi_calperson".equals(formId) && unSupportSecondDevOp.contains(operateKey)) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("暂不支持%s操作，请联系管理员。", "CalPersonOpList_14", "sit-hcsi-formplugin", new Object[] {formOperate.getOperateName()}));
            return false;
        }
        return true;
    }

    /**
     * 获取社保计算任务id
     */
    private Long getCalTaskId() {
        // A missing or zero custom parameter gives 0L, which callers compare against to mean no
        // task.
        Long taskId = (Long)getView().getFormShowParameter().getCustomParam("taskId");
        if (taskId != null && !Long.valueOf(0L).equals(taskId)) {
            return taskId;
        }
        return 0L;
    }

    /**
     * 获取当前页面选中数据的任务id
     */
    private List<Long> getOpCalTaskIds() {
        // Collects the distinct task ids of the selected detail rows; with no selection, the
        // filter from getDataRuleQFilter("") is used instead.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        ListSelectedRowCollection selectedRows = ((IListView)getView()).getSelectedRows();
        // The id filter is built first and replaced when the selection is empty.
        QFilter filter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
        if (selectedRows.isEmpty()) {
            filter = SocialInsuranceCalHelper.getDataRuleQFilter("");
        }
        DynamicObject[] calPersonDys = helper.queryOriginalArray("sinsurtask.id", filter.toArray());
        // The set removes duplicates: three rows in task 7 and one in task 9 give [7, 9], in no
        // fixed order.
        Set<Long> taskIds = new HashSet<>(16);
        for (DynamicObject calPersonDy : calPersonDys) {
            taskIds.add(calPersonDy.getLong("sinsurtask.id"));
        }
        return new ArrayList<>(taskIds);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // For delete, audit and unaudit, the second-delete batch key is removed from the operation
        // option using getOpKeys before the refresh check.
        super.afterDoOperation(args);
        switch (args.getOperateKey()) {
        case "donothing_delete":
        case "donothing_audit":
        case "donothing_unaudit":
            SocialInsuranceCalHelper.removeSecondDeleteBatchKey((FormOperate) args.getSource(), getOpKeys());
            Optional.ofNullable(args.getOperationResult()).map(AbstractOperationResult::getSuccessPkIds).map(pkIds -> !SITListUtil.isEmpty(pkIds))
                .ifPresent(key -> getView().invokeOperation("refresh"));
            break;
        default:
            break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // A fresh OperateOption is created for each callback and filled before any re-invocation.
        String callBackId = event.getCallBackId();
        OperateOption option = OperateOption.create();
        switch (callBackId) {
            case "donothing_delete":
                // Any answer other than Yes releases the current task's delete lock;
                // reInvokeOperation then does nothing, because it acts only on Yes.
                if (MessageBoxResult.Yes != event.getResult()) releaseSocialTaskMutexLock(Collections.singletonList(getCalTaskId()), "donothing_delete");
                // The second-delete batch marker is set on the option so the re-invoked delete
                // carries it.
                SocialInsuranceCalHelper.setSecondDeleteBatch(option);
                reInvokeOperation(event, option);
                break;
            case "donothing_exportdetail":
                // The export lock was already released before the confirm was shown, so only a Yes
                // answer re-runs the export, this time with the flag that selects all rows.
                reInvokeOperation(event, option);
                break;
            default:
                break;
        }
    }

    /**
     * 弹窗返回处理
     * @param closedCallBackEvent 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        BillList billlist = (BillList) getView().getControl("billlistap");
        // Each action id matches a CloseCallBack registered in this class.
        switch (closedCallBackEvent.getActionId()) {
        case "hcsi_sinsurresultadj":
            // Releases the lock taken for the adjustment modal and refreshes the list, whatever
            // the modal returned.
            releaseSocialTaskMutexLock(Collections.singletonList(getCalTaskId()), DO_ADJUST_DATA_OP);
            billlist.refresh();
            break;
        case "hcsi_pushstart":
            Map<String, String> returnData = (Map<String, String>)closedCallBackEvent.getReturnData();
            // 申报开始弹窗返回
            if (returnData != null) {
                String withholddate = returnData.get("withholddate");
                String withholdtype = returnData.get("withholdtype");
                doPush("1", "donothing_push", withholdtype, withholddate);
            }
            break;
        case CHANGE_DISPLAYSCHEMA:
            // The lookup returns the chosen scheme rows; reloadPage ignores a null or empty
            // result.
            reloadPage((ListSelectedRowCollection) closedCallBackEvent.getReturnData());
            break;
        default:
            break;
        }
    }

    /**
     * 切换显示方案重新加载页面
     * 动态列表需要重新加载数据
     * @param selectedRows 选中的显示方案
     */
    private void reloadPage(ListSelectedRowCollection selectedRows) {
        // With no scheme chosen the current page stays as it is.
        if (selectedRows == null || selectedRows.size() == 0)
            return;
        // Single-select lookup, so only the first row's key is used as the new display scheme id.
        Long displaySchId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("hcsi_calpersonlist");
        showParameter.setBillFormId("hcsi_calperson");
        // Reopens the detail list in the current form with the task and new scheme, so the dynamic
        // columns are rebuilt.
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        showParameter.setCustomParam("taskId", getCalTaskId());
        showParameter.setCustomParam("displaySchId", displaySchId);
        // 传递任务相关页面参数
        HRBaseServiceHelper calTaskHelper = new HRBaseServiceHelper("hcsi_sinsurtask");
        String props = "number,sinsurperiod,welfarepayer";
        QFilter idFilter = new QFilter("id", "=", this.getCalTaskId());
        // Task number, period and payer names and ids are read from hcsi_sinsurtask and passed on
        // as page parameters.
        DynamicObject sinSurTaskDy = calTaskHelper.queryOne(props, new QFilter[] {idFilter});
        showParameter.setCustomParam("welfarename", sinSurTaskDy.getString("welfarepayer.name"));
        showParameter.setCustomParam("welfareid", sinSurTaskDy.getString("welfarepayer.id"));
        showParameter.setCustomParam("periodname", sinSurTaskDy.getString("sinsurperiod.name"));
        showParameter.setCustomParam("periodid", sinSurTaskDy.getString("sinsurperiod.id"));
        showParameter.setCustomParam("tasknumber", sinSurTaskDy.getString("number"));

        // 清理显示方案相关的页面缓存
        SITPageCache pageCache = new SITPageCache(this.getView());
        // Clears the page cache entries for the chosen scheme before the list is shown again.
        DisplaySchemeService.clearPageCache(pageCache, displaySchId);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens a single-select lookup of display schemes for the task's welfare payer, limited to
     * audited ("C") and enabled schemes. It cancels with a message when the task no longer exists
     * or no such scheme exists.
     */
    private void changeDisplaySchema(BeforeDoOperationEventArgs args) {
        // 获取当前社保计算明细适用的具有启用状态的显示方案
        Long taskId = getCalTaskId();
        DynamicObject taskObj = DisplaySchemeService.getSinsurTask(taskId);
        if (taskObj == null) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("当前社保计算任务已被删除。", "CalPersonOpList_15", "sit-hcsi-formplugin", new Object[0]));
            return;
        }
        // Matches schemes whose welfare payer field contains the task's welfare payer id.
        QFilter filter = new QFilter("welfarepayer.fbasedataid_id", "=", taskObj.getLong("welfarepayer.id"));
        // 数据状态为审核
        filter.and("status", "=", "C");
        // 启用
        filter.and("enable", "=", "1");
        // Counts before opening the picker, so the user is never shown an empty lookup.
        int count = DisplaySchemeService.count(filter);
        if (count == 0) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("当前参保单位未配置显示方案，请配置完成后重新操作。", "CalPersonOpList_2", "sit-hcsi-formplugin", new Object[0]));
            return;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        // 参数设置
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hcsi_displayscheme");
        showParameter.setFormId("bos_listf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
        // Rights are marked as granted on the show parameter for the lookup.
        showParameter.setHasRight(true);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // 以选择模式打开，单选
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowTitle(false);
        // 设置关闭回调
        showParameter.setCloseCallBack(new CloseCallBack(this, CHANGE_DISPLAYSCHEMA));
        // Preselects the scheme this page is currently using, when there is one.
        Long displaySchId = (Long) this.getView().getFormShowParameter().getCustomParam("displaySchId");
        if (displaySchId != null) {
            showParameter.setSelectedRow(displaySchId);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Exports the selected details, or all details of the tasks after confirmation. Custom pages
     * export every task of the selection; the standard page exports only the current task.
     */
    private void exportSocialDetail(BeforeDoOperationEventArgs args) {
        List<Long> calTaskIds = new ArrayList<>(10);
        Long calTaskId = getCalTaskId();
        boolean isSecondDevPage = isSecondDevPage();
        if (isSecondDevPage) {
            calTaskIds = getOpCalTaskIds();
        } else {
            calTaskIds.add(calTaskId);
        }
        // True only on the second pass, after reInvokeOperation set the "donothing_exportdetail"
        // variable following a Yes answer.
        boolean confirmSelectAll = ((FormOperate) args.getSource()).getOption().tryGetVariableValue("donothing_exportdetail", new RefObject());
        List<Long> socialDetailIds = getSelectedRows().stream().map(data -> (Long)data.getPrimaryKeyValue()).collect(Collectors.toList());
        boolean isEmpty = CollectionUtils.isEmpty(socialDetailIds);
        Map<String, Long> socialTaskDisSchRelMap = new HashMap<>(1);
        // 当前页面使用的显示方案
        Long displaySchId = (Long) this.getView().getFormShowParameter().getCustomParam("displaySchId");
        // 当前页面未选择数据时需要查询全部社保明细并排序
        if (confirmSelectAll || isEmpty) {
            // 默认按社保档案编号排序
            String orderBy = "sinsurfilev.number asc";
            // Only ids are needed, plus any fields the scheme sorts by.
            String selectFields = "id";
            if (displaySchId != null) {
                // The scheme's own sort replaces the default order when it is not empty.
                Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(displaySchId, this.getView());
                // 排序规则
                String order = (String) resultMap.get("orderBy");
                if (SITStringUtils.isNotEmpty(order)) {
                    orderBy = order;
                }
                Set<String> orderByFieldSet = (Set<String>) resultMap.get("orderByFieldSet");
                if (orderByFieldSet != null && orderByFieldSet.size() > 0) {
                    // Sort fields are appended to the select list, for example "id,fieldA,fieldB".
                    selectFields = selectFields + ',' + SITListUtil.join(orderByFieldSet, ",");
                }
            }
            HRBaseServiceHelper calPersonHelper = new HRBaseServiceHelper("hcsi_calperson");
            QFilter idFilter = new QFilter("sinsurtask", "in", calTaskIds);
            // The list control's general filters are ANDed onto the task filter, so the full
            // export follows the filters shown on the list.
            addCalPersonListQFilter(idFilter);
            DynamicObjectCollection calPersonDys =
                calPersonHelper.queryOriginalCollection(selectFields, idFilter.toArray(), orderBy);
            if (!CollectionUtils.isEmpty(calPersonDys)) {
                // First pass: asks the user to confirm exporting the whole result count, releases
                // the lock, logs a failure and stops; the confirm callback starts a new pass.
                if (!confirmSelectAll) {
                    this.getView().showConfirm(HCSIErrInfoEnum.COMMON_EXPORT_ALL_CONFIRM.getErrInfo(calPersonDys.size(), this.getModel().getDataEntityType().getDisplayName().getLocaleValue()), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("donothing_exportdetail", this));
                    releaseSocialTaskMutexLock(calTaskIds, "donothing_exportdetail");
                    recordFailedOpLog(SocialOperationEnum.OP_EXPORTDETAIL);
                    return;
                } else {
                    isEmpty = false;
                    // Second pass: the queried ids, in the query order, replace the empty or
                    // partial selection.
                    socialDetailIds = calPersonDys.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
                }
            }
        }
        // Still empty here when nothing was selected and the query found no details.
        if (isEmpty) {
            releaseSocialTaskMutexLock(calTaskIds, "donothing_exportdetail");
            this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以引出。", "SocialInsuranceTaskList_0", "sit-hcsi-formplugin", new Object[0]));
            recordFailedOpLog(SocialOperationEnum.OP_EXPORTDETAIL);
            return;
        }
        // 任务与显示方案的对应关系
        if (displaySchId != null) {
            // The task-to-scheme map is keyed by the string form of getCalTaskId and filled only
            // when the page has a scheme.
            socialTaskDisSchRelMap.put(String.valueOf(calTaskId), displaySchId);
        }
        // Standard export task; on custom pages it is replaced below by an extension task whose
        // columns are the sum items followed by the extension point's standard list.
        SocialDetailDownLoadTask exportTask = new SocialDetailDownLoadTask(calTaskIds, getView(), socialTaskDisSchRelMap);
        if (isSecondDevPage) {
            // 引出的列数据
            List<InsuredStandard> dataList = new ArrayList<>(10);
            // 引出合计项
            List<InsuredStandard> sumItemList = SocialInsuranceCalHelper.getInsuredSumItemList();
            dataList.addAll(sumItemList);
            // 扩展点获取将要引出的列数据
            OnGetInsuredStandardListEvent event = new OnGetInsuredStandardListEvent();
            event.setListView(getView());
            List<InsuredStandard> standardList = SocialInsuranceCalHelper.callExtPointForItemInfo(event);
            dataList.addAll(standardList);
            exportTask = new SocialDetailDownLoadExtTask(calTaskIds, getView(), dataList);
            // Custom pages add their data under the fixed key "SocialDetailDownLoadExtTask"; the
            // standard page uses the task id as the key.
            exportTask.addData("SocialDetailDownLoadExtTask", 100, socialDetailIds, 1);
        } else {
            exportTask.addData(String.valueOf(calTaskId), 100, socialDetailIds, 1);
        }
        // Runs the export on the two shared static pools; a failed result is logged and shown
        // through showErrorMsg.
        BatchResult<Map<String, Object>> execute = MultiThreadTaskExecutor.execute(exportTask, true, PREPARE_POOL, HANDLE_POOL);
        if (!execute.isSuccess())
            showErrorMsg(execute, ResManager.loadKDString("引出社保明细", "SocialInsuranceTaskList_1", "sit-hcsi-formplugin", new Object[0]));
        recordSuccessfulOpLog(SocialOperationEnum.OP_EXPORTDETAIL);
    }

    /**
     * 记录日志并提示错误信息
     */
    private void showErrorMsg(BatchResult<?> result, String opString) {
        // Writes the result message to the SIT log under the operation name, then shows the same
        // message as a tip.
        SITLogServiceHelper.addLog(getView(), opString, result.getMessage());
        this.getView().showTipNotification(result.getMessage());
    }

    /**
     * 是否可以导入调整数据
     */
    private boolean couldAdjustData() {
        // Checks in two steps whether an adjustment import can run; each failure releases the
        // import lock, shows a tip, logs a failure and returns false.
        BillList billList = (BillList)getControl("billlistap");
        // First check: the list control reports no bill data at all.
        if (billList.queryBillDataCount() == 0) {
            releaseSocialTaskMutexLock(Collections.singletonList(getCalTaskId()), IMPORT_ADJUST_DATA_OP);
            getView().showTipNotification(HCSIErrInfoEnum.CAL_PERSON_LIST_IS_EMPTY.getErrInfo());
            recordFailedOpLog(SocialOperationEnum.OP_IMPORT_ADJUSTDATA);
            return false;
        }
        List<DynamicObject> calPeronInfoList =
            AdjustDataHelper.queryCalPersonInfo("id", AdjustDataHelper.getCalPersonFilter(new ArrayList<>(0), getCalTaskId(), false));
        if (calPeronInfoList.isEmpty()) {
            releaseSocialTaskMutexLock(Collections.singletonList(getCalTaskId()), IMPORT_ADJUST_DATA_OP);
            getView().showTipNotification(HCSIErrInfoEnum.CAL_PERSON_LIST_ADJUST_IMPORT_STATUS_ERROR.getErrInfo());
            recordFailedOpLog(SocialOperationEnum.OP_IMPORT_ADJUSTDATA);
            return false;
        }
        return true;
    }

    /**
     * 推送或者撤销
     */
    private void doPush(String type, String operateKey, String withholdtype, String withholddate) {
        // Pushes (type "1") or withdraws (type "2") the selected rows that pass the check, then
        // reports the outcome.
        List<Long> ids = SocialInsuranceCalHelper.getIdsBySelectedRows(getSelectedRows());
        List<DynamicObject> couldPushPersonDys = new ArrayList<>(ids.size());
        ApiResult apiResult = CalResultPushHelper.checkPushedCalPersonDys(ids, type, couldPushPersonDys, "hcsi_calperson");
        List<String> errorList = (List)((JSONObject)apiResult.getData()).get("errInfo");
        if (couldPushPersonDys.size() > 0) {
            try {
                // Tasks come from getOpCalTaskIds, so the selection's tasks are used even on the
                // standard page.
                KDSocInsuranceSdkHelper.pushSocInsuranceToSalary(getOpCalTaskIds(), couldPushPersonDys.toArray(new DynamicObject[0]), type, "hcsi_calperson", withholdtype, withholddate);
            } catch (Exception exception) {
                // On failure the lock is released first. A code-rule error is shown as a
                // notification and the method returns; any other exception is rethrown.
                releaseSocialTaskMutexLock(getOpCalTaskIds(), operateKey);
                String codeRuleInfo = CodeRuleHelper.getCodeRuleExceptionInfo(exception);
                if (codeRuleInfo != null) {
                    this.getView().showErrorNotification(codeRuleInfo);
                    return;
                }
                throw exception;
            }
        } else {
            // Nothing can be pushed, so the lock is released without calling the SDK.
            releaseSocialTaskMutexLock(getOpCalTaskIds(), operateKey);
        }
        // A single selected id reports its own error or a success message; several ids open the
        // result page.
        if (ids.size() == 1 && errorList.size() > 0) {
            this.getView().showErrorNotification(errorList.get(0));
        } else if (ids.size() == 1) {
            if (SITStringUtils.equals(type, "1")) {
                this.getView().showSuccessNotification(ResManager.loadKDString("已成功发起推送。", "CalPersonOpList_7", "sit-hcsi-formplugin", new Object[0]));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("已成功发起撤回。", "CalPersonOpList_8", "sit-hcsi-formplugin", new Object[0]));
            }
        } else {
            showPushResultPage(type, ids, errorList, couldPushPersonDys.size());
        }
    }

    /**
     * 推送结果弹窗
     */
    private void showPushResultPage(String type, List<Long> ids, List<String> errorList, int couldPushSize) {
        // Builds the wording from the type ("1" for push, anything else for withdrawal) and shows
        // a result form. For example, 10 ids with 7 pushable and 3 errors give totals 10, 7 and 3.
        String operateName;
        String title;
        if (SITStringUtils.equals(type, "1")) {
            operateName = ResManager.loadKDString("推送", "CalPersonOpList_3", "sit-hcsi-formplugin", new Object[0]);
            title = ResManager.loadKDString("共{0}条明细，已发起推送{1}条，不可推送{2}条", "CalPersonOpList_4", "sit-hcsi-formplugin", new Object[] {ids.size(), couldPushSize, errorList.size()});
        } else {
            operateName = ResManager.loadKDString("撤销", "CalPersonOpList_5", "sit-hcsi-formplugin", new Object[0]);
            title = ResManager.loadKDString("共{0}条明细，已发起撤回{1}条，不可撤回{2}条", "CalPersonOpList_6", "sit-hcsi-formplugin", new Object[] {ids.size(), couldPushSize, errorList.size()});
        }
        FormShowParameter resultParameter = SITShowFormServiceHelper.getOperationResultParameter(operateName, title, errorList);
        this.getView().showForm(resultParameter);
    }

    /**
     * 是否为二开页面
     */
    private boolean isSecondDevPage() {
        // Any bill form other than hcsi_calperson counts as a custom page.
        String formId = ((IListView)getView()).getBillFormId();
        return !"hcsi_calperson".equals(formId);
    }

    /**
     * 确认后再次执行操作
     */
    private void reInvokeOperation(MessageBoxClosedEvent event, OperateOption option) {
        // Re-runs the operation named by the callback id only on Yes, setting a variable of that
        // name to "true" in the option; that variable is what the second pass tests with
        // tryGetVariableValue.
        String callBackId = event.getCallBackId();
        if (MessageBoxResult.Yes == event.getResult()) {
            // When the permission check returns true, the method returns without re-running the
            // operation.
            if (SITPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView(), false))
                return;
            option.setVariableValue(callBackId, Boolean.TRUE.toString());
            this.getView().invokeOperation(callBackId, option);
        }
    }

    /**
     * ANDs each general filter of the billlistap control onto the given filter; a null filter list
     * adds nothing.
     */
    private void addCalPersonListQFilter(QFilter idFilter) {
        Optional.ofNullable(((BillList)getView().getControl("billlistap")).generalFilterParameter().getQFilters())
            .ifPresent(qFilters -> qFilters.forEach(idFilter::and));

    }

}
