/*
 * Customises the declaration display-scheme list page, which runs either as a normal list or as a
 * history-version list, chosen by a custom show parameter. In history mode it hides the toolbar
 * and operation column and keeps only a fixed set of columns. It then re-adds the detail column
 * and captions from the bill list metadata, and drops the number fast filter. In both modes the
 * query is limited to four data statuses, and a successful view-detail operation opens the focused
 * version read-only in a modal form.
 */
package kd.sit.hcsi.formplugin.web.declare.scheme;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListOperationColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 申报展示方案列表页面
 */
public class DclDisplaySchemeList extends HRDataBaseList {

    /**
     * Serves both as the custom-parameter key and as the value that key must hold for the page to
     * count as a history list.
     */
    private static final String VIEW_HISTORY_VERSIONS = "donothing_view_versions";

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        IFormView view = this.getView();
        if (this.isHistoryList()) {

            // Hides the operation column and toolbar before the null check below, so they stay
            // hidden even when the toolbar control is absent and column filtering is skipped.
            this.getView().setVisible(false, "listoperatecol", "toolbarap");
            // 移除标题栏按钮
            Container toolBar = this.getView().getControl("toolbarap");
            if (toolBar == null) {
                return;
            }
            this.getView().updateView("toolbarap");
            Set<String> fieldKeySet = Stream
                    .of("hisversion", "fseq", "name", "description", "datastatus", "creator.name", "createtime",
                            "modifier", "modifier.name", "modifytime").collect(Collectors.toSet());
            List<IListColumn> listColumns = args.getListColumns();
            // Keeps only columns whose field key is in the set, and drops every operation column
            // even if its key matches.
            listColumns.removeIf(
                    iListColumn -> iListColumn instanceof ListOperationColumn || !fieldKeySet
                            .contains(iListColumn.getListFieldKey()));
            setSpecifyColumns(listColumns);
        }
    }

    /**
     * Reads the bill list layout from the cached list metadata of the bill form and reuses its
     * gridview columns. The viewdetail column is inserted at index 4, which needs at least four
     * columns left after filtering, otherwise add throws IndexOutOfBoundsException. The captions
     * of modifier.name and modifytime are copied onto the kept columns keyed modifier and
     * modifytime.
     */
    private void setSpecifyColumns(List<IListColumn> listColumns) {
        String billFormId = ((IListView) this.getView()).getBillFormId();
        Map<String, Object> metaInfo;
        if (HRStringUtils.isNotEmpty(billFormId) && (metaInfo = FormMetadataCache.getListMeta(billFormId)) != null
                && metaInfo.containsKey(BillList.class.getSimpleName())) {
            String strBillList = (String) metaInfo.get(BillList.class.getSimpleName());
            BillList billList = (BillList) ControlTypes.fromJsonString(strBillList);
            List<Control> billListItems = billList.getItems();
            if (CollectionUtils.isEmpty(billListItems)) {
                return;
            }
            for (Control billListItem : billListItems) {
                if (billListItem instanceof Container && "gridview".equalsIgnoreCase(billListItem.getKey())) {
                    Map<String, LocaleString> specColumns = new HashMap<>(4);
                    for (Control item : ((Container) billListItem).getItems()) {
                        if (item instanceof IListColumn) {
                            IListColumn tmpListColumn = (IListColumn) item;
                            if ("viewdetail".equals(tmpListColumn.getListFieldKey())) {
                                listColumns.add(4, tmpListColumn);
                            } else if ("modifier.name".equals(tmpListColumn.getListFieldKey())) {
                                specColumns.put("modifier", tmpListColumn.getCaption());
                            } else if ("modifytime".equals(tmpListColumn.getListFieldKey())) {
                                specColumns.put("modifytime", tmpListColumn.getCaption());
                            }
                        }
                    }
                    for (IListColumn listColumn : listColumns) {
                        LocaleString localeString;
                        // Only columns whose key is in specColumns are relabelled; all others keep
                        // their captions.
                        if ((localeString = specColumns.get(listColumn.getListFieldKey())) != null) {
                            listColumn.setCaption(localeString);
                        }
                    }
                }
            }
        }
    }

    /**
     * 历史版本查看页面过滤器控件初始化
     *
     * @param args 初始化参数
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        if (this.isHistoryList()) {
            List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
            if (fastFilterColumns != null) {
                // Removes every fast filter on the number field; nothing is done when no
                // fast-filter list is supplied.
                fastFilterColumns.removeIf(filterColumn -> "number".equals(filterColumn.getFieldName()));
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // Applies in both modes: the list shows only these four statuses, whatever status filter
        // arrived in the event.
        QFilter filter = new QFilter("datastatus", "in",
                new String[]{EnumHisDataVersionStatus.DELETED.getStatus(), EnumHisDataVersionStatus.EFFECTING.getStatus(),
                EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()});
        List<QFilter> qFilters = event.getQFilters();
        // Any filter whose property contains the substring datastatus is removed first, so it
        // cannot narrow or conflict with the one added next.
        qFilters.removeIf(qFilter -> qFilter.getProperty().contains("datastatus"));
        qFilters.add(filter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // Only a successful result leads to the detail view; failed or result-less operations get
        // no handling beyond the superclass.
        if (operationResult != null && operationResult.isSuccess()) {
            FormOperate formOperate = (FormOperate) args.getSource();
            //  查看历史版本详情
            if ("donothing_viewdetail".equals(formOperate.getOperateKey())) {
                ListSelectedRow listFocusRow = formOperate.getListFocusRow();
                // Without a primary key there is no record to open, so nothing is shown.
                if (listFocusRow.getPrimaryKeyValue() == null) {
                    return;
                }
                // Opens this list's bill form for the focused record in view status as a modal
                // window, passes both custom flags as the string true, and marks the user as
                // having permission.
                BaseShowParameter formShowParameter = new BaseShowParameter();
                formShowParameter.setPkId(listFocusRow.getPrimaryKeyValue());
                formShowParameter.setStatus(OperationStatus.VIEW);
                formShowParameter.setCustomParam("disable_control_title", Boolean.TRUE.toString());
                formShowParameter.setCustomParam("ue_param", Boolean.TRUE.toString());
                formShowParameter.setFormId(((IListView) this.getView()).getBillFormId());
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setHasRight(true);
                this.getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * 当前页面是否为历史版本列表页面
     */
    private boolean isHistoryList() {
        // The parameter must equal the constant text exactly; a missing or different value leaves
        // the page in normal list mode.
        String viewHistoryVersions = (String) this.getView().getFormShowParameter().getCustomParam(VIEW_HISTORY_VERSIONS);
        return HRStringUtils.equals(viewHistoryVersions, VIEW_HISTORY_VERSIONS);
    }
}
