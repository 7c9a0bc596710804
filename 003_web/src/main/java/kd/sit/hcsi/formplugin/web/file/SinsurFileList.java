/*
 * Runs the insurance file list. It replaces the standard new and status-change operations with
 * modal forms of its own, sets a batch size for audit and delete, and limits rows and filter
 * choices to the employee groups returned for the hcsi app. beforeDoOperation routes operations
 * and afterDoOperation shows their messages. closedCallBack opens a newly saved file through
 * doShowFile, which clicks on the number column also use. setFilter adds the group filter first,
 * then passes the list to BaseDataHisHelper. When an f7type parameter is present, it replaces the
 * status and datastatus filters with its own.
 */
package kd.sit.hcsi.formplugin.web.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 参保档案列表插件
 */
public class SinsurFileList extends AbstractListPlugin implements SinsurFileConstants {
    /**
     * Operation key that beforeDoOperation matches but lets run with no change.
     */
    public static final String OP_DONOTHING_SALARYFILEHIS = "donothing_salaryfilehis";

    private static final Log LOGGER = LogFactory.getLog(SinsurFileList.class);

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Hides the three controls with these keys before the list columns are created.
        getView().setVisible(false, "deletehisbtn", "confirmchange", "listoperatecol");

    }

    @Override
    public void beforeBindData(EventObject eventObject) {

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operKey = formOperate.getOperateKey();
        // "new" and "do_changesinsurstatus" are cancelled and replaced by modal pages of this
        // plugin. "audit" and "donothing_delete" still run, only with their batch size set first.
        switch (operKey) {
            case "new":
                args.setCancel(Boolean.TRUE);
                this.openAddNewFile();
                break;
            case "audit":
            case "donothing_delete":
                this.getProgressBar(formOperate);
                break;
            case "do_changesinsurstatus":
                args.setCancel(Boolean.TRUE);
                openFileChangeStatusPage();
                break;
            case OP_DONOTHING_SALARYFILEHIS:
                break;
            default:
                break;
        }
    }

    /**
     * Loads the selected files and keeps as ids only those in status C, the audited ones the tip
     * refers to. The common sinsurstatus is worked out over all loaded files, not only the
     * status-C ones: statuses X, X, Y end as null, and X, X stay X. The date taken is that of the
     * last status-C file seen.
     */
    private void openFileChangeStatusPage() {
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        String sinsurStatus = null;
        Date bsed = null;
        List<Long> ids = new ArrayList<>(10);
        for (ListSelectedRow row : selectedRows) {
            // Each primary key is printed and parsed back, so it must print as a whole number.
            ids.add(Long.parseLong(String.valueOf(row.getPrimaryKeyValue())));
        }

        DynamicObject[] fileDys = SinsurFileServiceHelper.queryFile(ids);
        // The list is reused, and from here on it holds only the ids of status-C files.
        ids.clear();
        for (int i = 0; i < fileDys.length; i++) {
            DynamicObject fileDy = fileDys[i];
            if ("C".equals(fileDy.getString("status"))) {
                ids.add(fileDy.getLong("id"));
                bsed = fileDy.getDate("bsed");
            }
            // The first file sets the status; any file that differs clears it for good.
            if (i == 0) {
                sinsurStatus = fileDy.getString("sinsurstatus");
            } else if (sinsurStatus != null && !sinsurStatus.equals(fileDy.getString("sinsurstatus"))) {
                sinsurStatus = null;
            }
        }

        // With no status-C file in the selection, only the tip is shown and no page opens.
        if (ids.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("只有已审核的数据才能批量进行参保状态变更。", "SinsurFileList_0",
                    "sit-hcsi-formplugin", new Object[0]));
            return;
        }


        // The date is prefilled only when one audited file is changed, and then it is that file's date.
        if (ids.size() != 1) {
            bsed = null;
        }
        openFileChangeStatusPageCore(sinsurStatus, bsed, ids);
    }

    /**
     * Opens hcsi_filechangestatus as a modal form. The date goes as yyyy-MM-dd text or null, and
     * the ids go as a JSON array string such as [1001,1002], so the receiving form must read them
     * in these forms.
     */
    private void openFileChangeStatusPageCore(String sinsurStatus, Date bsed, List<Long> ids) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hcsi_filechangestatus");
        showParameter.setHasRight(false);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        showParameter.setCustomParam("sinsurstatus", sinsurStatus);
        showParameter.setCustomParam("bsed", bsed != null ? (SITDateTimeUtils.format(bsed, "yyyy-MM-dd")) : null);

        showParameter.setCustomParam("ids", SerializationUtils.toJsonString(ids));

        getView().showForm(showParameter);
    }

    /**
     * 显示进度条
     *
     * @param formOperate
     */
    private void getProgressBar(FormOperate formOperate) {
        OperateOption option = formOperate.getOption();
        option.setVariableValue("batchop_batchsize", "1000");
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {

        // Group ids granted for the hcsi app; rows are limited to files whose empgroup is among
        // them.
        List<Long> empgoupIds = SITPermissionServiceHelper.getEmpgroupByAppNumber("hcsi");

        QFilter qFilter = new QFilter("empgroup", "in", empgoupIds);
        // The group filter is added only when the event already holds a filter list; with a null
        // list no group restriction is applied.
        if (setFilterEvent.getQFilters() != null) {
            setFilterEvent.getQFilters().add(qFilter);
        }
        LOGGER.info("------------SinsurFileList.setFilter-----------------setFilterEvent.getQFilters：{}", setFilterEvent.getQFilters());
        LOGGER.info("------------SinsurFileList.setFilter-----------------empgoupIds：{}", empgoupIds);

        // Called after the group filter is added, so BaseDataHisHelper receives the list that
        // already contains it.
        BaseDataHisHelper.removeDefaultHRQFilter(getView(), setFilterEvent.getQFilters());

        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String type = (String) showParameter.getCustomParam("f7type");
        // With f7type set, existing status filters (other than "in" ones) and all datastatus
        // filters give way to fixed ones. Type "1" allows every status but B and E, and any other
        // type allows only C. Both allow datastatus 0, 1, 2 and -3.
        if (SITStringUtils.isNotEmpty(type)) {
            // Because && binds tighter than ||, a filter is dropped if it is on status with an
            // operator other than "in", or on datastatus with any operator.
            setFilterEvent.getQFilters().removeIf(filter -> filter != null
                    && ("status".equals(filter.getProperty()) && !SITStringUtils.equals(filter.getCP(), "in")
                    || "datastatus".equals(filter.getProperty())));

            if (SITStringUtils.equals("1", type)) {
                setFilterEvent.getQFilters().add(new QFilter("status", "not in",
                        Arrays.asList("B", "E")));
            } else {
                setFilterEvent.getQFilters().add(new QFilter("status", "=", "C"));
            }
            setFilterEvent.getQFilters().add(new QFilter("datastatus", "in",
                    Arrays.asList("0", "1", "2", "-3")));
        }
    }

    /**
     * 操作后事件
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operKey = args.getOperateKey();

        // For donothing_delete, the result message shows only on success, and refresh stays
        // enabled either way. For audit, a message carrying the marker sinsurfilecertwarn is shown
        // without the marker as a success notice.
        switch (operKey) {
            case "donothing_delete":
                if (args.getOperationResult().isSuccess()) {
                    getView().showSuccessNotification(args.getOperationResult().getMessage());
                }
                ((IEntityOperate) formOperate).setCancelRefresh(false);
                break;
            case "audit":
                OperationResult operationResult = args.getOperationResult();
                String message = operationResult.getMessage();
                if (SITStringUtils.isNotEmpty(message) && message.contains("sinsurfilecertwarn")) {
                    ValidateResultCollection validateResult = args.getOperationResult().getValidateResult();
                    // The platform's own message display is turned off only when validation
                    // succeeded, so validation errors still show.
                    if (validateResult.isSuccess()) {
                        operationResult.setShowMessage(false);
                    }
                    // Strips every occurrence of the marker, e.g. "sinsurfilecertwarnDone" becomes
                    // "Done".
                    String result = message.replace("sinsurfilecertwarn", "");
                    getView().showSuccessNotification(result);
                }
            default:
                break;

        }
    }

    /**
     * 工具栏按钮事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();

    }

    /**
     * 新增参保档案
     */
    private void openAddNewFile() {

        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hcsi_sinsurfile");

        final StyleCss css = new StyleCss();
        css.setWidth("1180px");
        css.setHeight("550px");

        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setPermissionItemId("47156aff000000ac");
        CloseCallBack callBack = new CloseCallBack(this, "addnew");
        showParameter.setCloseCallBack(callBack);
        showParameter.setCustomParam("customStatus", OperationStatus.ADDNEW.name());
        this.getView().showForm(showParameter);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String colKey = args.getFieldName();

        // Only the number column is handled, and only when the list is not in lookup mode.
        // Otherwise the click keeps its default handling.
        switch (colKey) {
            case "number":
                LOGGER.info("SinsurFileList.billListHyperLinkClick.NUMBER begin...1");
                ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();

                if (!listShowParameter.isLookUp()) {
                    LOGGER.info("SinsurFileList.billListHyperLinkClick.NUMBER begin...2");
                    this.openSalaryFileFormView(args);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The focused row's key is cast to Long, so the list's primary key must be a Long.
     */
    private void openSalaryFileFormView(HyperLinkClickArgs hyperLinkClickArgs) {
        // 取消默认打开
        hyperLinkClickArgs.setCancel(true);

        BillList list = (BillList) hyperLinkClickArgs.getHyperLinkClickEvent().getSource();
        Long pkId = (Long) list.getFocusRowPkId();

        doShowFile(pkId);
    }

    /**
     * Loads the whole hcsi_sinsurfile record by id and hands it, with this view, to
     * SinsurFileServiceHelper.openFileBase.
     */
    private void doShowFile(Long fileId) {
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter qFilter = new QFilter("id", "=", fileId);
        DynamicObject fileDyObj = fileHelper.loadDynamicObject(qFilter);
        SinsurFileServiceHelper.openFileBase(fileDyObj, getView());
    }

    /**
     * 弹窗关闭后回调事件处理
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object retrunData = closedCallBackEvent.getReturnData();

        switch (closedCallBackEvent.getActionId()) {
            case "addnew":
                // The add form returns the new file's id as a Long. A null or 0 return opens
                // nothing.
                Long pkId = (Long) closedCallBackEvent.getReturnData();
                if (null != pkId && pkId != 0) {
                    doShowFile(pkId);
                }
                break;
            default:
                break;
        }
    }

    @Override

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {

        String fieldName = args.getFieldName();

        // When the employee-group field is picked in the filter panel, by id or by name, the
        // choices are limited to the same hcsi group ids that setFilter applies to the rows.
        switch (fieldName) {
            //所属工作组
            case "empgroup.id":
            case "empgroup.name":
                List<QFilter> empGroupFilters = args.getQfilters();
                List<Long> empgoupIds = SITPermissionServiceHelper.getEmpgroupByAppNumber("hcsi");
                QFilter empGroupFilter = new QFilter("id", "in", empgoupIds);
                empGroupFilters.add(empGroupFilter);
                break;
            default:
                break;
        }

    }

    /**
     * 列过滤附加所属工作组过滤
     *
     * @param args
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);

        String fieldName = args.getFieldName();
        // Only the empgroup.name column filter gets the hcsi group restriction; empgroup.id is not
        // handled here.
        switch (fieldName) {

            //所属工作组
            case "empgroup.name":
                List<QFilter> empGroupFilters = args.getQFilters();
                List<Long> empgoupIds = SITPermissionServiceHelper.getEmpgroupByAppNumber("hcsi");
                QFilter empGroupFilter = new QFilter("id", "in", empgoupIds);
                empGroupFilters.add(empGroupFilter);
                break;

            default:
                break;
        }

    }

}
