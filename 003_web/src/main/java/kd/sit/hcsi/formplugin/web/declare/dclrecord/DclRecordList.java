/*
 * List plugin for declaration records: it narrows the list query to the user's permitted orgs and
 * countries, handles hyperlink clicks on a record's name or its fileexp flag, and drives the list
 * operations. Generating records runs through a chain of forms: a successful gendcrecord opens
 * hcsi_generatedclrecord, whose close builds an IDclRecordType, and if records already exist that
 * object is serialized into the page cache under hcsi_dcrecordconfirm and read back when the
 * confirm form closes. Abandonment takes two passes: the first run is cancelled and a confirm box
 * is shown, and a Yes reruns the operation with isConfirmDiscard set so that it goes through.
 * Person export runs a DclPersonDownLoadTask on two fixed thread pools.
 */
package kd.sit.hcsi.formplugin.web.declare.dclrecord;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.AbstractOperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.export.DclPersonDownLoadTask;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.hcsi.business.declare.service.DclRecordService;
import kd.sit.hcsi.business.declare.service.type.IDclRecordType;
import kd.sit.hcsi.common.constants.SocialInsuranceDeclareConstants;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.helper.qfilter.UpdateQFilterHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;

public class DclRecordList extends AbsDclRecordOpList implements SocialInsuranceDeclareConstants {
    private static final String KEY_FILE_EXP = "fileexp";
    private static final String DONOTHING_UNLOCK = "donothing_unlock";
    private static final String DONOTHING_LOCK = "donothing_lock";
    private static final String DONOTHING_ABANDONMENT = "donothing_abandonment";
    /**
     * Callback id of the discard confirm box; it holds the same text as the abandonment operation
     * key, and confirmCallBack switches on this constant.
     */
    private static final String CONFIRM_CAL_BACK_ID_DISCARD_DCl_RECORD = "donothing_abandonment";
    private static final String IS_CONFIRM_DISCARD = "isConfirmDiscard";
    /**
     * Static pools passed to MultiThreadTaskExecutor in exportDclPerson, four threads for the
     * prepare stage and two for the handle stage, shared by every instance of this plugin.
     */
    private static final ThreadPool PREPARE_POOL = ThreadPools.newFixedThreadPool("HCSI_DclTask_MultiThreadTaskExecutorPrepare", 4);
    private static final ThreadPool HANDLE_POOL = ThreadPools.newFixedThreadPool("HCSI_DclTask_MultiThreadTaskExecutorHandle", 2);


    /**
     * Only the fileexp column is touched: a stored "0" is shown as an empty cell, and every other
     * value or column keeps the format set by the parent.
     */
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        ColumnDesc columnDesc = (ColumnDesc)evt.getSource();
        if ("fileexp".equals(columnDesc.getFieldKey())) {
            String changeStatus = evt.getRowData().getString("fileexp");
            if ("0".equals(changeStatus)) {
                evt.setFormatValue("");
            }
        }

    }

    /**
     * Turns the id filters on the insurance standard and display scheme fields into name filters
     * and sorts by period name descending, then number. A super user gets no permission filter.
     * Another user gets none either if the permission result covers all orgs; otherwise rows are
     * limited to the permitted insured-company orgs.
     */
    public void setFilter(SetFilterEvent event) {
        UpdateQFilterHelper.updateQFilter(event.getQFilters(), "mulsinsurstd.fbasedataid.id", "mulsinsurstd.fbasedataid.name", "sitbs_sinsurstd");
        UpdateQFilterHelper.updateQFilter(event.getQFilters(), "dcldisplayscmv.id", "dcldisplayscmv.name", "hcsi_dcldisplayscm");
        event.setOrderBy("period.name desc,number asc");
        if (!SITPermissionServiceHelper.isSuperUser()) {
            HasPermOrgResult hasPermOrgResult = SITPermissionServiceHelper.getPermOrgs("31", "2AXKDRPJUQ77", "hcsi_dclrecord", "47150e89000000ac");
            if (hasPermOrgResult.hasAllOrgPerm()) {
                return;
            }

            List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
            QFilter orgFilter = new QFilter("insuredcompany.org", "in", hasPermOrgs);
            event.getQFilters().add(orgFilter);
            Set<Long> countryIds = SITPermissionServiceHelper.getCountrySetByPermItem("2AXKDRPJUQ77", "sitbs_welfarepayer", "47150e89000000ac");
            // A null country set leaves only the org filter; otherwise a country filter is added
            // beside it as a separate entry.
            if (countryIds == null) {
                return;
            }

            QFilter countryFilter = new QFilter("insuredcompany.country", "in", countryIds);
            event.getQFilters().add(countryFilter);
        }

    }

    /**
     * Acts only in normal list mode; in lookup mode the click is left alone. The focused row's id
     * is parsed from its string form, so a focused row is needed.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
        } else {
            String fieldName = args.getHyperLinkClickEvent().getFieldName();
            IListView listView = (IListView)this.getView();
            Long dclRecordId = Long.valueOf(String.valueOf(listView.getFocusRowPkId()));
            switch (fieldName) {
                case "name":
                    // 跳转到申报记录下的申报人员界面
                    args.setCancel(true);
                    ListShowParameter showParameter = DclRecordService.getDclPersonListForm(dclRecordId);
                    String appId = this.getView().getFormShowParameter().getCheckRightAppId();
                    // The page id joins this page's id, the check-right app id and the record id,
                    // so each record's person list gets its own page id.
                    String pageId = this.getView().getPageId() + appId + dclRecordId;
                    showParameter.setPageId(pageId);
                    this.getView().showForm(showParameter);
                    break;
                // If the record has exception detail rows, the warning form opens and its result
                // is handled under hcsi_dclrecordstdwarn in closedCallBack. Without rows, a stored
                // flag "1" is reset to "0", which also refreshes; any other value just refreshes.
                // In both of these cases the cleared notice is shown.
                case "fileexp":
                    args.setCancel(true);
                    int fileExpCount = this.getFileExpCount(dclRecordId);//查询是否有明细
                    if (fileExpCount > 0) {
                        this.showChangeTipsConfirm();
                    } else {
                        HRBaseServiceHelper helper = HRBaseServiceHelper.create("hcsi_dclrecord");
                        DynamicObject dclRecordDy = helper.queryOne("id,fileexp", dclRecordId);
                        if ("1".equals(dclRecordDy.getString("fileexp"))) {
                            this.updateDclRecordDy(dclRecordId);
                        } else {
                            this.getView().invokeOperation("refresh");
                        }
                        this.getView().showTipNotification(HCSIErrInfoEnum.DCL_RECORD_ERROR_CLEAR.getErrInfo());
                    }
            }

        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        // An empty Optional adds no org filter, so the insured-company choices are then not
        // limited by org.
        Optional<List<Long>> permOrgs = DclRecordHelper.getDclRecordPermOrgs();
        switch (fieldName) {
            case "insuredcompany.name":
            case "insuredcompany.id":
                permOrgs.ifPresent(orgs -> filters.add(new QFilter("org", "in", orgs)));
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Applies the same org limit as filterColumnSetFilter, here to the F7 selector of the
        // filter container.
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        Optional<List<Long>> permOrgs = DclRecordHelper.getDclRecordPermOrgs();
        switch (fieldName) {
            case "insuredcompany.name":
            case "insuredcompany.id":
                permOrgs.ifPresent(orgs -> filters.add(new QFilter("org", "in", orgs)));
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption option = formOperate.getOption();
        String operateKey = formOperate.getOperateKey();
        String isMutexOp = formOperate.getOption().getVariableValue("isMutexOp", "0");
        // The ids are read from the list selection carried by the operation; when the mutex check
        // ran, the early return below depends on this list.
        List<Long> afterMutexCheckRecordIds = SocialInsuranceCalHelper.getIdsBySelectedRows(formOperate.getListSelectedData());

        // 互斥校验通过才执行互斥的操作逻辑
        if (("1".equals(isMutexOp) && CollectionUtils.isEmpty(afterMutexCheckRecordIds))) {
            return;
        }
        switch (operateKey) {
            /** 导出人员数据 **/
            case "donothing_export_person":
                // The export runs here in place of the platform operation: the operation is
                // cancelled, validation is flagged off, and exportDclPerson does the work using
                // the selected ids.
                args.setCancel(true);
                option.setVariableValue("ignoreValidation", Boolean.TRUE.toString());
                this.exportDclPerson(afterMutexCheckRecordIds);
                break;
            case "donothing_gendcrecord":
            case "donothing_lock":
            case "donothing_unlock":
                // These three operations only turn off validation and then go ahead as normal.
                option.setVariableValue("ignoreValidation", Boolean.TRUE.toString());
                break;
            case DONOTHING_ABANDONMENT:
                option.setVariableValue("ignoreValidation", Boolean.TRUE.toString());
                // Second pass: confirmCallBack reinvokes with isConfirmDiscard. Only the
                // variable's presence is tested, not its value, so the operation goes ahead
                // without asking again.
                if (formOperate.getOption().tryGetVariableValue(IS_CONFIRM_DISCARD, new RefObject<>())) {
                    return;
                }

                // First pass: show the confirm box, cancel this run and release the mutex locks on
                // the selected ids under this operation key, since this run stops here.
                this.getView().showConfirm(HCSIErrInfoEnum.DCL_RECORD_CONFIRM_TO_DELETE_ABANDONMENT_DATA.getErrInfo(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_CAL_BACK_ID_DISCARD_DCl_RECORD));
                args.setCancel(true);
                this.releaseDclRecordMutexLock(afterMutexCheckRecordIds, operateKey);
                break;
            default:
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        Optional<AbstractOperationResult> result;

        switch (operateKey) {
            case "donothing_gendcrecord":
                // A null result or a failed gendcrecord opens nothing. On success the generation
                // form opens, and its close is handled under hcsi_generatedclrecord.
                if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {

                    FormShowParameter formShowParameter = DclRecordService.getFormShowParam(DclRecordList.class.getName(), "hcsi_generatedclrecord");
                    this.getView().showForm(formShowParameter);
                }
                break;
            case DONOTHING_LOCK:
            case DONOTHING_UNLOCK:
            case DONOTHING_ABANDONMENT:
                // A null result or null success id list skips the refresh. Otherwise ifPresent
                // runs the refresh, because the mapped Boolean is present whether it is true or
                // false.
                result = Optional.ofNullable(args.getOperationResult());
                result.map(AbstractOperationResult::getSuccessPkIds).map(pkIds -> !SITListUtil.isEmpty(pkIds))
                        .ifPresent(key -> this.getView().invokeOperation("refresh"));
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
            case CONFIRM_CAL_BACK_ID_DISCARD_DCl_RECORD:
                // Only Yes reruns abandonment, with isConfirmDiscard set so beforeDoOperation lets
                // it through; any other answer drops it.
                if (MessageBoxResult.Yes == event.getResult()) {
                    OperateOption discardOp = OperateOption.create();
                    discardOp.setVariableValue(IS_CONFIRM_DISCARD, Boolean.TRUE.toString());
                    this.getView().invokeOperation(DONOTHING_ABANDONMENT, discardOp);
                }
                break;
            default:
        }
    }

    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Map<String, String> returnData = (Map)event.getReturnData();
        String actionId = event.getActionId();
        IDclRecordType recordCreateFactory;
        switch (actionId) {
            // The return data holds one period id string and a JSON set of company ids; a missing
            // or non-numeric period makes Long.parseLong throw. Null return data does nothing.
            case "hcsi_generatedclrecord":
                if (returnData != null) {
                    String periodIdStr = returnData.get("period");
                    String companyIdStr = returnData.get("insuredcompany");
                    Set<Long> periodIds = Sets.newHashSet(Long.parseLong(periodIdStr));
                    Set<Long> companyIds = SerializationUtils.fromJsonString(companyIdStr, Set.class);
                    recordCreateFactory = DclRecordService.getDclRecordListView(this.getView().getPageId(), periodIds, companyIds, "1", null);
                    recordCreateFactory.generateRecord();
                    // When existing records are found, the factory is serialized to Base64 and
                    // kept in the page cache for the confirm form's close; when none exist nothing
                    // more happens here, and no log is written.
                    if (recordCreateFactory.isDclRecordExists()) {
                        String recordCreateFactoryStr = SerializationUtils.serializeToBase64(recordCreateFactory);
                        this.getPageCache().put("hcsi_dcrecordconfirm", recordCreateFactoryStr);
                        FormShowParameter formShowParameter = DclRecordService.getFormShowParam(DclRecordList.class.getName(), "hcsi_dcrecordconfirm");
                        this.getView().showForm(formShowParameter);
                        this.recordSuccessfulOpLog("donothing_gendcrecord");
                    }
                }
                break;
            case "hcsi_dcrecordconfirm":
                // When the rights check returns true, generation is logged as failed and the flow
                // stops before the cached factory is read.
                if (SITPermissionServiceHelper.checkCancelDataAndFunctionRight(getView(), false)) {
                    this.recordFailedOpLog("donothing_gendcrecord");
                    return;
                }
                if (returnData != null) {
                    String updateType = returnData.get("radiogroupfield");
                    String recordCreateFactoryStr = this.getPageCache().get("hcsi_dcrecordconfirm");
                    recordCreateFactory = (IDclRecordType) SerializationUtils.deSerializeFromBase64(recordCreateFactoryStr);
                    // A null factory ends the flow with no log, and the cache entry stays.
                    if (recordCreateFactory == null) {
                        return;
                    }

                    // Any choice other than "ignore" has the rerun add and update the existing
                    // records. The cache entry is removed only after the rerun.
                    recordCreateFactory.setAddAndUpdateDclRecord(!"ignore".equals(updateType));
                    recordCreateFactory.generateRecordAgain();
                    this.getPageCache().remove("hcsi_dcrecordconfirm");
                    this.recordSuccessfulOpLog("donothing_gendcrecord");
                }
                break;
            // Result of the exception warning form for the focused row. opResult "0" deletes all
            // its hcsi_dclfileexp rows and resets the flag. Any other result opens the exception
            // list if rows remain, or resets the flag and shows the cleared notice if none do.
            case "hcsi_dclrecordstdwarn":
                if (SITPermissionServiceHelper.checkCancelDataAndFunctionRight(getView(), false)) {
                    return;
                }
                BillList billList = (BillList) getView().getControl("billlistap");
                // The focused pk is cast straight to Long.
                Long focusRowPkId = (Long) billList.getFocusRowPkId();
                if (focusRowPkId != null && returnData != null) {
                    if("0".equals(returnData.get("opResult"))) {
                        HRBaseServiceHelper.create("hcsi_dclfileexp").deleteByFilter(new QFilter("dclrecord", "=", focusRowPkId).toArray());
                        // 清空异常标志
                        this.updateDclRecordDy(focusRowPkId);

                    } else {
                        int fileExpCount = this.getFileExpCount(focusRowPkId);//查询是否有明细
                        if (fileExpCount > 0) {
                            ListShowParameter listShowParameter = DclRecordHelper.showExpForm(Collections.singleton(focusRowPkId));
                            this.getView().showForm(listShowParameter);
                            this.getView().invokeOperation("refresh");
                        } else {
                            this.updateDclRecordDy(focusRowPkId);

                            this.getView().showTipNotification(HCSIErrInfoEnum.DCL_RECORD_ERROR_CLEAR.getErrInfo());
                        }

                    }
                } else {
                    // With no focused row or no return data, the list is only refreshed.
                    getView().invokeOperation("refresh");
                    return;
                }

            default:
        }
    }

    protected Set<String> getNetCtrlOpKeys() {
        Set<String> netCtrlOpKeys = super.getNetCtrlOpKeys();
        // gendcrecord is taken out of the network-controlled operation keys from the parent; the
        // other keys stay.
        netCtrlOpKeys .remove("donothing_gendcrecord");
        return netCtrlOpKeys;
    }

    /**
     * emptyDclRecordIds starts as all the selected ids and ends as the ids that will not be
     * exported. Example: with 1, 2 and 3 selected, if record 3 fails the data rules and record 2
     * has no visible persons, the map ends as {1}, the set as {3, 2}, the locks on 3 and 2 are
     * released, and only 1 is exported.
     */
    private void exportDclPerson(List<Long> dclRecords) {
        Set<Long> emptyDclRecordIds = new LinkedHashSet<>(dclRecords);
        Map<Long, Long> dclRecordIdAndRefScmVIdMap = getDclRecordIdAndRefScmVIdMap(emptyDclRecordIds);
        emptyDclRecordIds.removeAll(dclRecordIdAndRefScmVIdMap.keySet());
        DclPersonDownLoadTask task = new DclPersonDownLoadTask(dclRecordIdAndRefScmVIdMap, this.getView());
        Iterator<Map.Entry<Long, Long>> iterator = dclRecordIdAndRefScmVIdMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Long> entry = iterator.next();
            Long dclRecordId = entry.getKey();
            QFilter filter = new QFilter("dclrecord", "=", dclRecordId);
            filter.and(DclRecordHelper.getAuthorizedDataRuleQFilterOf("hcsi_dclperson", "1"));
            // Persons are limited to the user's data rules and sorted by insurance file number, so
            // the export follows that order.
            List<DynamicObject> dclPersons = DclRecordHelper.queryDclPersonsByQFilter("id", filter, "sinsurfilev.number asc");
            if (CollectionUtils.isEmpty(dclPersons)) {
                emptyDclRecordIds.add(dclRecordId);
                // Removing through the iterator drops the record from the map while the loop walks
                // it.
                iterator.remove();
            } else {
                // Each remaining record's person ids are added to the task under the record id
                // string.
                task.addData(String.valueOf(dclRecordId), 500, dclPersons.stream().map(data -> data.getLong("id")).collect(Collectors.toList()), 1);
            }
        }

        // Locks on records that will not be exported are released here, because the executor only
        // sees the remaining ones.
        if (emptyDclRecordIds.size() > 0) {
            releaseDclRecordMutexLock(emptyDclRecordIds, "donothing_export_person");
        }

        // If no record is left, or every selected id ended up empty, a nothing-to-export tip and a
        // failure log take the place of the task.
        if (dclRecordIdAndRefScmVIdMap.isEmpty() || emptyDclRecordIds.size() == dclRecords.size()) {
            getView().showTipNotification(HCSIErrInfoEnum.COMMON_EXPORT_NOTHING.getErrInfo());
            this.recordFailedOpLog("donothing_export_person");
        } else {
            // On a failed batch, its message is logged and shown by showErrorMsg; otherwise a
            // success log is written.
            BatchResult<Map<String, Object>> execute = MultiThreadTaskExecutor.execute(task, true, PREPARE_POOL, HANDLE_POOL);
            if (!execute.isSuccess()) {
                this.showErrorMsg(execute, HCSIErrInfoEnum.DCL_PERSON_EXPORT_DATA.getErrInfo(""));
                this.recordFailedOpLog("donothing_export_person");
            } else {
                recordSuccessfulOpLog("donothing_export_person");
            }
        }

    }

    private void showErrorMsg(BatchResult<?> result, String opString) {
        // The batch message is written to the operation log under opString, and the same message
        // is shown as a tip.
        SITLogServiceHelper.addLog(getView(), opString, result.getMessage());
        this.getView().showTipNotification(result.getMessage());
    }

    private void showChangeTipsConfirm() {
        FormShowParameter formShowParameter = DclRecordService.getFormShowParam(DclRecordList.class.getName(), "hcsi_dclrecordstdwarn");
        this.getView().showForm(formShowParameter);
    }

    /**
     * Maps each given record id that passes the user's data rules to its dcldisplayscmv id.
     * Entries keep query order, and on a duplicate id the first value is kept. A null rule list
     * gives an empty map, so exportDclPerson then exports nothing.
     */
    private Map<Long, Long> getDclRecordIdAndRefScmVIdMap(Collection<Long> dclRecords) {
        List<QFilter> authorizedDataRuleQFilters = SITPermissionServiceHelper.getAuthorizedDataRuleQFilter("2AXKDRPJUQ77",
                "hcsi_dclrecord", "47150e89000000ac");
        if (authorizedDataRuleQFilters == null) {
            return Collections.emptyMap();
        }
        // 根据授权结果  过滤互斥的申报记录
        QFilter filter = new QFilter("id", "in", dclRecords);
        // Each authorization filter is ANDed onto the id filter, so a record must pass all of
        // them.
        authorizedDataRuleQFilters.forEach(filter::and);
        // 按互斥筛选和授权规则查询申报记录
        List<DynamicObject> dclRecordDys = DclRecordHelper.queryDclRecordsByQFilter(filter);
        Map<Long, Long> dclRecordIdAndRefScmVIdMap = dclRecordDys.stream().collect(Collectors.toMap(dclRecordDy ->
                dclRecordDy.getLong("id"), dclRecordDy -> dclRecordDy.getLong("dcldisplayscmv.id"), (oldVal, newVal) -> oldVal, LinkedHashMap::new));
        return !dclRecordDys.isEmpty() && dclRecords.size() <= 0 || !dclRecordDys.isEmpty() ? dclRecordIdAndRefScmVIdMap : Collections.emptyMap();//没有查到申报记录则返回空
    }

    private int getFileExpCount(Long dclRecordId) {
        // Counts the hcsi_dclfileexp rows linked to the record; callers treat a count above zero
        // as having exception detail.
        HRBaseServiceHelper helper = HRBaseServiceHelper.create("hcsi_dclfileexp");
        return helper.count("hcsi_dclfileexp", new QFilter("dclrecord", "=", dclRecordId).toArray());
    }

    /**
     * Loads the full record, sets fileexp to "0", saves it and refreshes the list, so callers need
     * not refresh afterwards.
     */
    private void updateDclRecordDy(Long focusRowPkId) {
        HRBaseServiceHelper helper = HRBaseServiceHelper.create("hcsi_dclrecord");
        DynamicObject dclRecordDy = helper.loadSingle(focusRowPkId);
        dclRecordDy.set("fileexp", "0");
        helper.updateOne(dclRecordDy);
        getView().invokeOperation("refresh");
    }
}
