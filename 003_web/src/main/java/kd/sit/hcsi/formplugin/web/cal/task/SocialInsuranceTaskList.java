/*
 * Backs the social insurance calculation task list: it limits the rows by the user's permitted
 * welfare-payer orgs and countries, opens a task's detail list from its number link, and routes
 * toolbar operations. Audit, unaudit, export, push and unpush are cancelled as platform operations
 * and run directly. Close and delete first show a confirm dialog, and confirmCallBack re-invokes
 * them with a flag option. Update-calc, close, delete and cancel finish in afterDoOperation, which
 * refreshes the list and releases the task mutex lock taken through the parent class. Calculation
 * checks share state through an app cache keyed "socialCalParam_" plus a UUID, which is passed
 * from the check thread to the wait page and then to the progress page through close callbacks.
 */
package kd.sit.hcsi.formplugin.web.cal.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceUpdateCalCheckThread;
import kd.sit.hcsi.business.cal.export.SocialDetailDownLoadTask;
import kd.sit.hcsi.business.cal.service.DisplaySchemeService;
import kd.sit.hcsi.business.cal.service.SinSurCalLaunchMsgHelper;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.push.CalResultPushHelper;
import kd.sit.hcsi.business.sdk.KDSocInsuranceSdkHelper;
import kd.sit.hcsi.common.enums.ISocialOperationEnum;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.hcsi.formplugin.web.cal.AbstractCalOperationList;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.helper.qfilter.UpdateQFilterHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;

/**
 * 社保计算任务列表
 */

public class SocialInsuranceTaskList extends AbstractCalOperationList {

    /**
     * Per-instance logger used for timing the export queries and for tracing when a task's detail
     * list is opened.
     */
    private Log logger = LogFactory.getLog(SocialInsuranceTaskList.class);
    /**
     * Action id shared by getExportForm's close callback and the matching case in closedCallBack;
     * the two must stay equal or the tasks chosen in the confirm form are never exported.
     */
    private static final String EXPORT_CALLBACK_ID = "export_callback_id";

    /**
     * Confirm callback id for the close dialog; confirmCallBack matches on it to re-invoke
     * donothing_close with the confirmation flag.
     */
    private static final String CONFIRM_CALBACKID_CLOSETASK = "confirm_calbackid_closetask";

    /**
     * Option variable set by confirmCallBack; beforeDoOperation only checks that it is present, so
     * its presence marks the second, already-confirmed pass and the dialog is not shown again.
     */
    private static final String IS_CONFIRM_CLOSE = "isConfirmClose";
    /**
     * Same role as IS_CONFIRM_CLOSE, but for the delete-task operation.
     */
    private static final String IS_CONFIRM_DELETE_TSAK = "isConfirmDeleteTask";
    // 引出社保明细的多线程执行池，准备池大小为4个
    private static final ThreadPool PREPARE_POOL = ThreadPools
            .newFixedThreadPool("HCSI_CalTask_MultiThreadTaskExecutorPrepare", 4);
    /**
     * Both pools are static, so every list instance shares the four prepare threads and two handle
     * threads given to MultiThreadTaskExecutor during export.
     */
    private static final ThreadPool HANDLE_POOL = ThreadPools
            .newFixedThreadPool("HCSI_CalTask_MultiThreadTaskExecutorHandle", 2);

    /**
     * Narrows the list query. The insurance-standard condition is adjusted for all users. Only for
     * non-super users, an org condition on the welfare payer is added, and a country condition too
     * when the permission item limits countries.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Passes the multi-select standard's id and name paths and its entity to the helper along
        // with the event's filter list; the return value is unused, and this runs before the
        // super-user check, so it applies to every user.
        UpdateQFilterHelper.updateQFilter(e.getQFilters(), "mulsinsurstd.fbasedataid.id",
            "mulsinsurstd.fbasedataid.name", "sitbs_sinsurstd");
        if (!SITPermissionServiceHelper.isSuperUser()) {
            HasPermOrgResult hasPermOrgResult =
                SITPermissionServiceHelper.getPermOrgs("31", "2AXKDRPJUQ77", "hcsi_sinsurtask",
                    "47150e89000000ac");
            // 如果有全部组织权限，就直接返回
            if (hasPermOrgResult.hasAllOrgPerm()) {
                // All-org permission returns before both the org and the country conditions are
                // added, so such users get neither.
                return;
            }
            List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
            // Tasks are matched through the org of their welfare payer rather than a field on the
            // task itself.
            QFilter orgFilter = new QFilter("welfarepayer.org", "in", hasPermOrgs);
            e.getQFilters().add(orgFilter);

            // 过滤国家地区
            Set<Long> countryIds = SITPermissionServiceHelper.getCountrySetByPermItem("2AXKDRPJUQ77",
                "sitbs_welfarepayer",
                "47150e89000000ac");
            // 没有国家地区限制时不再过滤
            if (countryIds == null) {
                // Only null means no country limit; an empty set is not null and would still be
                // added as an "in" condition.
                return;
            }
            QFilter countryFilter = new QFilter("welfarepayer.country", "in", countryIds);
            e.getQFilters().add(countryFilter);
        }
    }

    /**
     * Opens the focused task's calculation detail list when its number is clicked; in lookup mode
     * the method returns at once and the default link behaviour is left alone.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if ("number".equals(fieldName)) {
            // Cancels the default hyperlink action so only the detail list opened below appears.
            args.setCancel(true);
            IListView listView = (IListView) getView();
            // The focus row pk goes through its string form, so any numeric pk type ends up as a
            // Long.
            Long taskId = Long.valueOf(String.valueOf(listView.getFocusRowPkId()));
            ListShowParameter showParameter = SocialInsuranceCalHelper.getCalTableListForm(taskId);
            // When the task has a display scheme, the user's saved settings for hcsi_calperson are
            // cleared first, so the detail list opens without them.
            if (showParameter.getCustomParam("displaySchId") != null) {
                UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(),
                    "hcsi_calperson");
            }
            String appId = this.getView().getFormShowParameter().getCheckRightAppId();
            // Builds the page id from this page id, the app id, the form id and the task id, so
            // each task gets its own detail page; for example page "P1", app "A" and task 42 give
            // "P1Ahcsi_calperson42".
            String pageId = this.getView().getPageId() + appId + "hcsi_calperson"
                + taskId;
            showParameter.setPageId(pageId);
            logger.info("SocialInsuranceTaskList.billListHyperLinkClick: begin to open detail.");
            this.getView().showForm(showParameter);
        }

    }

    /**
     * Adds export, push, unpush and update-calc to the parent's set of operations that are checked
     * against the task mutex lock.
     */
    @Override
    public Set<Enum<? extends ISocialOperationEnum>> operationMutexLockKey() {
        Set<Enum<? extends ISocialOperationEnum>> operationMutexLockKey = super.operationMutexLockKey();
        operationMutexLockKey.add(SocialOperationEnum.OP_EXPORTDETAIL);
        operationMutexLockKey.add(SocialOperationEnum.OP_PUSH);
        operationMutexLockKey.add(SocialOperationEnum.OP_UNPUSH);
        operationMutexLockKey.add(SocialOperationEnum.OP_UPDATECAL);
        return operationMutexLockKey;
    }

    @Override
    public Set<Enum<? extends ISocialOperationEnum>> beforeOperationGetLockKey() {
        // Extends the parent's set with nine operations that take the task lock before they run,
        // including audit, unaudit, cancel, delete and close as well as the mutex-checked ones.
        Set<Enum<? extends ISocialOperationEnum>> operationGetLockKey = super.beforeOperationGetLockKey();
        operationGetLockKey.add(SocialOperationEnum.OP_EXPORTDETAIL);
        operationGetLockKey.add(SocialOperationEnum.OP_AUDIT);
        operationGetLockKey.add(SocialOperationEnum.OP_UNAUDIT);
        operationGetLockKey.add(SocialOperationEnum.OP_PUSH);
        operationGetLockKey.add(SocialOperationEnum.OP_UNPUSH);
        operationGetLockKey.add(SocialOperationEnum.OP_UPDATECAL);
        operationGetLockKey.add(SocialOperationEnum.OP_CANCEL);
        operationGetLockKey.add(SocialOperationEnum.OP_DELETE_TASK);
        operationGetLockKey.add(SocialOperationEnum.OP_CLOSE);
        return operationGetLockKey;
    }

    @Override
    public Enum<? extends ISocialOperationEnum> getISocialOperationEnum(String operateKey) {
        // Resolves an operate key by searching SocialOperationEnum alone.
        return ISocialOperationEnum.getSocialOperationEnum(Collections.singletonList(SocialOperationEnum.class), operateKey);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 面板的常用过滤条件
        List<FilterColumn> fastFilterColumns = args.getCommonFilterColumns();
        fastFilterColumns.forEach(filterColumn -> {
            String fieldName = filterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "welfarepayer.org.name")) {
                filterColumn.setDefaultValue(null);
            }
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // A new id for each run of this method, used only as the record id passed to the audit and
        // unaudit service.
        String recordId = UUID.randomUUID().toString();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IFormView view = getView();
        // The option defaults to "0" when missing; with "1" and no selected task ids, the method
        // returns before the switch, so no case runs.
        String isMutexOp = formOperate.getOption().getVariableValue("isMutexOp", "0");
        List<Long> afterMutexCheckTaskIds = SocialInsuranceCalHelper.getIdsBySelectedRows(formOperate.getListSelectedData());

        if ("1".equals(isMutexOp) && CollectionUtils.isEmpty(afterMutexCheckTaskIds)) {
            return;
        }
        SocialInsuranceCalService service;
        switch (operateKey) {
            case "donothing_audit":
                // The audit service receives the selected ids and the view; a success log entry is
                // written once the service call returns.
                args.setCancel(true);
                service = new SocialInsuranceCalService();
                service.auditOrUnauditInSinsurTask(afterMutexCheckTaskIds, view, SocialOperationEnum.OP_AUDIT,
                    recordId);
                // 记录日志
                recordSuccessfulOpLog(SocialOperationEnum.OP_AUDIT);
                break;
            case "donothing_unaudit":
                args.setCancel(true);
                service = new SocialInsuranceCalService();
                service.auditOrUnauditInSinsurTask(afterMutexCheckTaskIds, view, SocialOperationEnum.OP_UNAUDIT,
                    recordId);
                // 记录日志
                recordSuccessfulOpLog(SocialOperationEnum.OP_UNAUDIT);
                break;
            case "donothing_exportdetail":
                args.setCancel(true);
                // With no selected task, the confirm form is opened instead; export then continues
                // in closedCallBack under EXPORT_CALLBACK_ID with the ids that form returns.
                if (CollectionUtils.isEmpty(afterMutexCheckTaskIds)) {
                    // 未选中任务时弹出确认页面
                    this.getExportForm();
                } else {
                    exportSocialDetail(afterMutexCheckTaskIds);
                }


                break;
            case "donothing_updatecal":
                // 对重新计算的校验放到后置操作里
                formOperate.getOption().setVariableValue("ignoreValidation", Boolean.TRUE.toString());

                break;
            case "donothing_close":
                // 对关闭的校验放到后置操作里
                formOperate.getOption().setVariableValue("ignoreValidation", Boolean.TRUE.toString());
                // First pass: without the flag, a confirm dialog naming the selected count is
                // shown and this run is cancelled. For example, three selected tasks put 3 in the
                // %s slot. A Yes answer re-invokes the operation with the flag set.
                if (!formOperate.getOption().tryGetVariableValue(IS_CONFIRM_CLOSE, new RefObject<>())) {
                    String msg = ResManager.loadKDString("选中的%s条社保任务关闭后将不能再进行计算或重新计算操作，确定要关闭吗？", "SocialInsuranceTaskList_6", "sit-hcsi-formplugin");
                    this.getView().showConfirm(String.format(Locale.ROOT, msg, afterMutexCheckTaskIds.size()),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_CALBACKID_CLOSETASK));
                    args.setCancel(true);
                } else {
                    // 校验数据权限
                    if (SessionManager.getCurrent().getFormShowParameter(this.getView().getPageId()).isCancelDataRight()) {
                        this.getView().getFormShowParameter().setCancelDataRight(true);
                        this.getView().showConfirm(HCSIErrInfoEnum.COMMON_DATA_RIGHT_CHANGED.getErrInfo(), MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener(HCSIErrInfoEnum.COMMON_DATA_RIGHT_CHANGED.getErrCode()));
                        recordFailedOpLog(SocialOperationEnum.OP_CLOSE);
                        args.setCancel(true);
                    }
                    // 记录日志
                    recordSuccessfulOpLog(SocialOperationEnum.OP_CLOSE);
                }
                break;
            case "donothing_deletetask":
                // 删除任务的校验放到后置操作里
                formOperate.getOption().setVariableValue("ignoreValidation", Boolean.TRUE.toString());
                // Same two-pass confirm flow as close, keyed by IS_CONFIRM_DELETE_TSAK, with
                // "donothing_deletetask" used as the confirm callback id.
                if (!formOperate.getOption().tryGetVariableValue(IS_CONFIRM_DELETE_TSAK, new RefObject<>())) {
                    String msg = ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？", "SocialInsuranceTaskList_8", "sit-hcsi-formplugin");
                    this.getView().showConfirm(String.format(Locale.ROOT, msg, afterMutexCheckTaskIds.size()), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("donothing_deletetask"));
                    args.setCancel(true);
                } else {
                    // 校验数据权限
                    if (SessionManager.getCurrent().getFormShowParameter(this.getView().getPageId()).isCancelDataRight()) {
                        this.getView().getFormShowParameter().setCancelDataRight(true);
                        this.getView().showConfirm(HCSIErrInfoEnum.COMMON_DATA_RIGHT_CHANGED.getErrInfo(), MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener(HCSIErrInfoEnum.COMMON_DATA_RIGHT_CHANGED.getErrCode()));
                        recordFailedOpLog(SocialOperationEnum.OP_DELETE_TASK);
                        args.setCancel(true);
                    }
                    // 记录日志
                    recordSuccessfulOpLog(SocialOperationEnum.OP_DELETE_TASK);
                }
                break;
            case "donothing_viewcalreport":
                args.setCancel(true);
                // Shows the calculation reports through the helper, using only the view and not
                // the selected ids.
                SocialInsuranceCalHelper.viewAllCalReport(view);
                break;
            case "donothing_push": {
                args.setCancel(true);
                HRBaseServiceHelper calPersonHelper = new HRBaseServiceHelper("hcsi_calperson");
                // Counts details that can be pushed (push type "1" filter: not pushed, calstatus
                // "2", within data rights). With none, an error is shown and the push lock on the
                // tasks is released, and no form opens.
                int count = calPersonHelper.count("hcsi_calperson",
                        this.getPushPersonFilterByTasks("1", afterMutexCheckTaskIds).toArray());
                if (count < 1) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("所选任务内，不存在可推送至算薪的社保明细数据。",
                                    "SocialInsuranceTaskList_2", "sit-hcsi-formplugin"));
                    this.releaseSocialTaskMutexLock(afterMutexCheckTaskIds, "donothing_push");
                    break;
                }
                FormShowParameter pushStartForm = CalResultPushHelper.getPushStartForm(afterMutexCheckTaskIds);
                // The push start form returns dataIds, withholddate and withholdtype to
                // closedCallBack under "hcsi_pushstart", where the push is actually launched.
                pushStartForm.setCloseCallBack(new CloseCallBack(this,
                        "hcsi_pushstart"));
                // The selected ids are also handed to the form as a JSON array string.
                pushStartForm.setCustomParam("taskIds", JSON.toJSONString(afterMutexCheckTaskIds));
                this.getView().showForm(pushStartForm);
            }
                break;
            case "donothing_unpush": {
                args.setCancel(true);
                // Withdrawal needs no extra form, so it goes straight to doPushOrUnPush with type
                // "2" and null withholding values.
                doPushOrUnPush("2", afterMutexCheckTaskIds,
                        null, null);
            }
                break;
            case "donothing_viewpushlog": {
                args.setCancel(true);
                // Opens the push log list; the selected tasks are not passed to it.
                ListShowParameter pushLogListForm = CalResultPushHelper.getPushLogListForm();
                this.getView().showForm(pushLogListForm);
            }
                break;
            default:
                break;
        }
    }

    // 操作完成后的刷新、解锁及重新计算校验
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Every case except launchcal reads the "taskIds" option variable as a Base64-serialized
        // list; when it is missing or empty, the case does nothing.
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "donothing_launchcal":
                // The launch-calculation form opens only when the operation result reports
                // success.
                if (args.getOperationResult().isSuccess()) {
                    FormShowParameter formShowParameter = SocialInsuranceCalHelper.getLaunchCalForm();
                    this.getView().showForm(formShowParameter);
                }
                break;
            case "donothing_close": {
                List<Long> taskIds = (List<Long>) SerializationUtils.deSerializeFromBase64(formOperate.getOption().getVariableValue("taskIds"));
                if (!CollectionUtils.isEmpty(taskIds)) {
                    // With serialized ids present, the ids actually refreshed and unlocked are
                    // re-read from the selected rows.
                    taskIds = SocialInsuranceCalHelper.getIdsBySelectedRows(formOperate.getListSelectedData());
                    this.getView().invokeOperation("refresh");
                    this.releaseSocialTaskMutexLock(taskIds, "donothing_close");
                }
            }
            break;
            case "donothing_cancel": {
                List<Long> taskIds = (List<Long>) SerializationUtils.deSerializeFromBase64(formOperate.getOption().getVariableValue("taskIds"));
                if (!CollectionUtils.isEmpty(taskIds)) {
                    taskIds = SocialInsuranceCalHelper.getIdsBySelectedRows(formOperate.getListSelectedData());
                    this.getView().invokeOperation("refresh");
                    this.releaseSocialTaskMutexLock(taskIds, "donothing_cancel");
                }
            }
            break;
            case "donothing_deletetask": {
                List<Long> taskIds = (List<Long>) SerializationUtils.deSerializeFromBase64(formOperate.getOption().getVariableValue("taskIds"));
                if (!CollectionUtils.isEmpty(taskIds)) {
                    taskIds = SocialInsuranceCalHelper.getIdsBySelectedRows(formOperate.getListSelectedData());
                    this.getView().invokeOperation("refresh");
                    this.releaseSocialTaskMutexLock(taskIds, "donothing_deletetask");
                }
            }
            break;
            case "donothing_updatecal":
                // Without braces, taskIds here is scoped to the whole switch block; it is declared
                // after the braced cases, which have their own variables.
                List<Long> taskIds = (List<Long>) SerializationUtils.deSerializeFromBase64(formOperate.getOption().getVariableValue("taskIds"));
                if (!CollectionUtils.isEmpty(taskIds)) {
                    List<Long> afterMutexCheckTaskIds = SocialInsuranceCalHelper.getIdsBySelectedRows(formOperate.getListSelectedData());
                    // 重新计算进行校验
                    String cacheUUID = UUID.randomUUID().toString();
                    // Seeds a shared cache for this check run; the check thread gets the same
                    // UUID, and so does the wait page through openCalCheckWaitPage.
                    IHRAppCache appCache = HRAppCache.get("socialCalParam_" + cacheUUID);
                    // For example, four selected tasks store totalCount 4 with successCount and
                    // failCount at 0 and hasCheckCert false.
                    appCache.put("totalCount", afterMutexCheckTaskIds.size());
                    appCache.put("successCount", 0);
                    appCache.put("failCount", 0);
                    appCache.put("hasCheckCert", Boolean.FALSE);
                    appCache.put("pageId", this.getView().getPageId());
                    // The check runs on the helper's shared pool, so the wait page opens at once
                    // while the checks continue in the background.
                    SocialInsuranceCalHelper.CHECK_BEFORE_CAL_POOL.execute(
                            new SocialInsuranceUpdateCalCheckThread(cacheUUID, afterMutexCheckTaskIds));
                    openCalCheckWaitPage(cacheUUID);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            // Only a Yes result re-invokes the operation, with the confirmation flag so that
            // beforeDoOperation takes its second branch; any other result leaves the tasks
            // untouched.
            case CONFIRM_CALBACKID_CLOSETASK:
                if (MessageBoxResult.Yes == event.getResult()) {
                    OperateOption closeOp = OperateOption.create();
                    closeOp.setVariableValue(IS_CONFIRM_CLOSE, "true");
                    this.getView().invokeOperation("donothing_close", closeOp);
                }
                break;
            // Uses the operation key itself as the callback id, matching the listener created in
            // beforeDoOperation's delete case.
            case "donothing_deletetask":
                if (MessageBoxResult.Yes == event.getResult()) {
                    OperateOption deleteTaskOp = OperateOption.create();
                    deleteTaskOp.setVariableValue(IS_CONFIRM_DELETE_TSAK, "true");
                    this.getView().invokeOperation("donothing_deletetask", deleteTaskOp);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Routes on the callback id of the closed child form. returnData is null when the child
        // closed without returning data, and the cases that need it then do nothing.
        String actionId = event.getActionId();
        String opKey = "";
        Long userId = RequestContext.get().getCurrUserId();
        Map<String, String> returnData = (Map<String, String>) event.getReturnData();
        switch (actionId) {
            // 发起计算页面关闭后，打开校验等待页面
            case "launchcal_callback_id":
                if (returnData != null) {
                    // 打开中间提示页面
                    openCalCheckWaitPage(returnData.get("cacheUUID"));
                }
                break;
            case "hcsi_calcheckwait":
                if (returnData != null) {
                    // The wait page hands back the same cacheUUID, so showMessageAndCalProgress
                    // reads the results the check thread left in the shared cache.
                    String cacheUUID = returnData.get("cacheUUID");
                    // 弹出进度条页面
                    showMessageAndCalProgress(cacheUUID);
                }
                break;
            case "audit_progress_callback_id": {
                IFormView view = this.getView();
                // Audit results are read from an app cache keyed by the current user; for example,
                // user 1001 reads openResultWindowsParam_1001.
                String userCacheKey = String.format("openResultWindowsParam_%s", userId);
                ISITAppCache userAppCache = SITAppCache.get(userCacheKey);
                Map<String, List<String>> failFileNumbers = (Map<String, List<String>>)userAppCache.get("failFileNumbers", Map.class);
                opKey = userAppCache.get("opKey", String.class);
                // The cached fileNum must be present here because it is unboxed into an int.
                int fileNum = userAppCache.get("fileNum", Integer.class);
                List<Long> taskIds = (List<Long>)userAppCache.get("taskIds", List.class);
                // Unlocks with the op key stored in the cache, then refreshes the list before
                // showing the result window built from the failed file numbers.
                releaseSocialTaskMutexLock(taskIds, opKey);
                this.getView().invokeOperation("refresh");
                SocialInsuranceCalService service = new SocialInsuranceCalService();
                service.openResultWindows(view, failFileNumbers, opKey, fileNum);
            }
                break;
            case "cal_progress_callback_id":
                // Closing the calculation progress page only refreshes the list.
                this.getView().invokeOperation("refresh");
                break;
            case EXPORT_CALLBACK_ID:
                if (returnData != null) {
                    // The confirm form returns the chosen task ids Base64-serialized; they are
                    // locked for export before exportSocialDetail runs.
                    List<Long> taskIds = (List<Long>) SerializationUtils.deSerializeFromBase64(returnData.get("taskIds"));
                    this.addSocialTaskMutexLock(taskIds, SocialOperationEnum.OP_EXPORTDETAIL, true);
                    exportSocialDetail(taskIds);
                }
                break;
            case "hcsi_pushstart": {
                if (returnData != null) {
                    // dataIds arrive as a JSON array string; push type "1" carries the withholding
                    // type and date chosen in the form.
                    List<Long> pushTaskIds = JSON.parseArray(returnData.get("dataIds"), Long.class);
                    String withholddate = returnData.get("withholddate");
                    String withholdtype = returnData.get("withholdtype");
                    doPushOrUnPush("1", pushTaskIds,
                            withholdtype, withholddate);
                }
            }
            break;
            default:
                break;

        }
    }

    /**
     * Opens the modal check-wait page for one cache UUID; its close callback "hcsi_calcheckwait"
     * leads back to showMessageAndCalProgress.
     */
    private void openCalCheckWaitPage(String cacheUUID) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hcsi_calcheckwait");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hcsi_calcheckwait"));
        showParameter.setCustomParam("cacheUUID", cacheUUID);
        this.getView().showForm(showParameter);
    }

    /**
     * Queries each task's detail ids within data rights, grouped by task and ordered by the task's
     * display scheme when there is one. All non-empty groups go to one multithreaded download
     * task. When every task is empty, the export lock is released and only a tip and a failed log
     * result.
     */
    private void exportSocialDetail(List<Long> socialTaskIds) {
        // 整体开始时间
        long beginTime = System.currentTimeMillis();

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hcsi_calperson");

        // LinkedHashMap keeps the input task order, which becomes the task order passed to
        // SocialDetailDownLoadTask.
        Map<Long, List<Long>> detailIdGroupByTaskId = new LinkedHashMap<>(socialTaskIds.size());
        List<Long> emptyTaskIds = new ArrayList<>(10);

        // Holds only tasks that have a display scheme, keyed by the task id as a string, matching
        // the keys given to addData below.
        Map<String, Long> socialTaskDisSchRelMap = new HashMap<>(socialTaskIds.size());

        for (Long socialTaskId : socialTaskIds) {

            long beginBatchTime = System.currentTimeMillis();

            // Default order is detail file number ascending, and only id is selected unless the
            // scheme adds fields.
            String orderBy = "sinsurfilev.number asc";
            String selectFields = "id";
            Long displaySchId = DisplaySchemeService.getDisplaySchemaIdByTaskId(socialTaskId);
            if (displaySchId != null) {
                socialTaskDisSchRelMap.put(String.valueOf(socialTaskId), displaySchId);
                Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaDataById(displaySchId, null);
                String order = (String) resultMap.get("orderBy");
                // A non-empty scheme order replaces the default; an empty or null one keeps the
                // file number order.
                if (SITStringUtils.isNotEmpty(order)) {
                    orderBy = order;
                }
                @SuppressWarnings("all")
                Set<String> orderByFieldSet = (Set<String>) resultMap.get("orderByFieldSet");
                if (orderByFieldSet != null && orderByFieldSet.size() > 0) {
                    // Order-by fields are appended to the select list; for example, the fields a
                    // and b give "id,a,b", in the set's iteration order.
                    selectFields += ',' + SITListUtil.join(orderByFieldSet, ",");
                }
            }
            QFilter filter = new QFilter("sinsurtask", "=", socialTaskId);
            // 增加数据授权过滤
            QFilter authorizedDataRuleQFilter = SocialInsuranceCalHelper.getAuthorizedDataRuleQFilterOf("hcsi_calperson", "4");
            filter.and(authorizedDataRuleQFilter);
            DynamicObjectCollection query = serviceHelper.queryOriginalCollection(selectFields, filter.toArray(), orderBy);
            if (!CollectionUtils.isEmpty(query)) {
                List<Long> detailIds = query.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
                detailIdGroupByTaskId.put(socialTaskId, detailIds);
            } else {
                // Tasks with no visible detail are recorded here and left out of the export.
                emptyTaskIds.add(socialTaskId);
            }
            logger.info(" query calPerson cost time : {}", System.currentTimeMillis() - beginBatchTime);
        }
        // Compares counts: three tasks with three empty ones end here, while two empty out of
        // three export the remaining task alone.
        if (socialTaskIds.size() == emptyTaskIds.size()) {
            // 全部为空，解锁任务
            releaseSocialTaskMutexLock(socialTaskIds, "donothing_exportdetail");
            getView().showTipNotification(HCSIErrInfoEnum.CAL_TASK_EXPORT_ALL_EMPTY.getErrInfo());
            this.recordFailedOpLog(SocialOperationEnum.OP_EXPORTDETAIL);
            return;
        }
        SocialDetailDownLoadTask task = new SocialDetailDownLoadTask(new ArrayList<>(detailIdGroupByTaskId.keySet()), this.getView(), socialTaskDisSchRelMap);
        try {
            detailIdGroupByTaskId.forEach((key, val) -> {
                // Each task's detail ids are added under the task id string, the same key used in
                // socialTaskDisSchRelMap.
                task.addData(String.valueOf(key), 500, val, 1);
            });
            // The call blocks this request until the batch result is returned; a result that is
            // not a success is logged and shown as a tip by showErrorMsg.
            BatchResult<Map<String, Object>> execute = MultiThreadTaskExecutor.execute(task, true, PREPARE_POOL, HANDLE_POOL);

            logger.info(" export SocialDetail cost time : {}", System.currentTimeMillis() - beginTime);
            if (!execute.isSuccess()) {
                this.showErrorMsg(execute, ResManager.loadKDString("引出社保明细", "SocialInsuranceTaskList_1", "sit-hcsi-formplugin"));
            }
            this.recordSuccessfulOpLog(SocialOperationEnum.OP_EXPORTDETAIL);
        } finally {
            // closeTask is in finally, so the task is closed even when adding data or executing
            // throws.
            task.closeTask();
        }
    }

    private void showErrorMsg(BatchResult<?> result, String opString) {
        // Writes the batch message to the operation log under the given operation name, then shows
        // the same message as a tip.
        SITLogServiceHelper.addLog(this.getView(), opString, result.getMessage());
        getView().showTipNotification(result.getMessage());
    }

    private void getExportForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hcsi_sintaskconfirm");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback is bound by the class name with EXPORT_CALLBACK_ID, so on close the chosen
        // task ids reach closedCallBack.
        formShowParameter.setCloseCallBack(new CloseCallBack(SocialInsuranceTaskList.class.getName(), EXPORT_CALLBACK_ID));
        formShowParameter.setCaption(ResManager.loadKDString("引出社保明细", "SocialInsuranceTaskList_1", "sit-hcsi-formplugin"));
        getView().showForm(formShowParameter);
    }

    private void doPushOrUnPush(String pushType, List<Long> taskIds, String withholdtype,
                                String withholddate) {
        // pushType "1" pushes and "2" withdraws. Eligible details come from
        // getPushPersonFilterByTasks; when there are none, the matching error is shown and the
        // task lock for that operation is released.
        QFilter filter = getPushPersonFilterByTasks(pushType, taskIds);
        HRBaseServiceHelper calPersonHelper = new HRBaseServiceHelper("hcsi_calperson");
        DynamicObject[] couldPushDatas = calPersonHelper.query(
                "id,pushstatus,pushlog,batchid",
                filter.toArray());
        // Any pushType other than "1" takes the withdraw message and releases the unpush lock.
        if (couldPushDatas == null || couldPushDatas.length == 0) {
            if (SITStringUtils.equals(pushType, "1")) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("所选任务内，不存在可推送至算薪的社保明细数据。",
                                "SocialInsuranceTaskList_2", "sit-hcsi-formplugin"));
                // 解锁任务
                this.releaseSocialTaskMutexLock(taskIds, "donothing_push");
            } else {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("所选任务内，不存在可撤回推送的社保明细数据。",
                                "SocialInsuranceTaskList_3", "sit-hcsi-formplugin"));
                // 解锁任务
                this.releaseSocialTaskMutexLock(taskIds, "donothing_unpush");
            }
            return;
        }
        // Hands the tasks and the queried details (id, pushstatus, pushlog, batchid) to the SDK
        // helper; the notification that follows only reports that the request was launched.
        KDSocInsuranceSdkHelper.pushSocInsuranceToSalary(taskIds, couldPushDatas, pushType,
                "hcsi_sinsurtask",
                withholdtype, withholddate);
        if (SITStringUtils.equals(pushType, "1")) {
            this.getView()
                    .showSuccessNotification(ResManager.loadKDString("已成功发起推送。",
                            "SocialInsuranceTaskList_4", "sit-hcsi-formplugin"));
        } else {
            this.getView()
                    .showSuccessNotification(ResManager.loadKDString("已成功发起撤回。",
                            "SocialInsuranceTaskList_5", "sit-hcsi-formplugin"));
        }
    }

    private QFilter getPushPersonFilterByTasks(String pushType, List<Long> taskIds) {
        // Push selects not-pushed details with calstatus "2", and withdraw selects pushed details,
        // always limited to the given tasks. Any other type gives the filter 1 != 1, which matches
        // no row; a type of "3", for example, returns nothing.
        QFilter filter = new QFilter("sinsurtask", "in", taskIds);
        if (SITStringUtils.equals(pushType, "1")) {
            filter.and("pushstatus", "=", "notpush");
            filter.and("calstatus", "=", "2");
        } else if (SITStringUtils.equals(pushType, "2")) {
            filter.and("pushstatus", "=", "pushed");
        } else {
            // 异常情况，过滤全部
            filter = new QFilter("1", "!=", 1);
        }
        // 权限过滤
        List<QFilter> authorizedDataRuleQFilter = SITPermissionServiceHelper
                .getAuthorizedDataRuleQFilter("2AXKDRPJUQ77",
                        "hcsi_calperson", "47150e89000000ac");
        if (authorizedDataRuleQFilter != null) {
            // Each data-rule filter is and-ed into the same filter object, so details must pass
            // all of them.
            authorizedDataRuleQFilter.forEach(filter::and);
        } else {
            // A null rule list replaces the whole filter, task condition included, with the
            // match-nothing one.
            filter = new QFilter("1", "!=", 1);
        }
        return filter;
    }

    private void showMessageAndCalProgress(String cacheUUID) {
        // Reads what the check thread stored under the UUID: certificate messages are shown first,
        // and a failed certificate check stops here.
        IHRAppCache appCache = HRAppCache.get("socialCalParam_" + cacheUUID);
        Boolean isCheckCertFail = appCache.get("isCheckCertFail", Boolean.class);
        String calType = appCache.get("calType", String.class);
        // calType "2" marks a launch calculation; any other value, null included, is treated as an
        // update, and this picks both the message title and the progress form mode.
        boolean isAdd = "2".equals(calType);
        // 校验证书有提示信息
        showCheckCertInfo(appCache);
        // 校验证书没有通过
        if (Boolean.TRUE.equals(isCheckCertFail)) {
            // 校验证书失败，则弹窗结束
            return;
        }
        List<Long> calTaskIdList = (List<Long>) appCache.get("calTaskIdList", List.class);
        // With no task left to calculate, only the summary message for the UUID is shown and no
        // progress page opens.
        if (CollectionUtils.isEmpty(calTaskIdList)) {
            String operateName = isAdd ? HCSIErrInfoEnum.LAUNCH_CAL.getErrInfo() : HCSIErrInfoEnum.UPDATE_PERSON_AND_CAL.getErrInfo();
            new SinSurCalLaunchMsgHelper().showMessage(cacheUUID, operateName, operateName, getView());
            return;
        }
        // 跳转进度条页面，获取进度信息。
        FormShowParameter formShowParameter = SocialInsuranceCalHelper
                .getLoadingCalProgressForm(cacheUUID, isAdd);
        this.getView().showForm(formShowParameter);
    }

    private void showCheckCertInfo(IHRAppCache appCache) {
        // A missing result map or an empty message list shows nothing.
        Map<String, Object> resultMap = (Map<String, Object>) appCache.get("resultMap", Map.class);
        if (resultMap == null) {
            return;
        }
        String showMessageType = (String) resultMap.get("showMessageType");
        List<String> messageList = (List<String>) resultMap.get("messageList");
        if (CollectionUtils.isEmpty(messageList)) {
            return;
        }
        // More than one message opens a result form that lists them. A single message is an error
        // notification when showMessageType is "1" and a tip otherwise.
        if (messageList.size() > 1) {
            FormShowParameter parameters =
                    SITShowFormServiceHelper
                            .getOperationResultParameter(HCSIErrInfoEnum.LAUNCH_CAL.getErrInfo(),
                                    "", messageList);
            this.getView().showForm(parameters);
        } else if ("1".equals(showMessageType)) {
            this.getView().showErrorNotification(messageList.get(0));
        } else {
            this.getView().showTipNotification(messageList.get(0));
        }

    }

}
