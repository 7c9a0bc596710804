/*
 * Serves the social insurance base list page, narrowing and formatting its rows and driving an
 * import flow. setFilter restricts rows to an optional insurance file passed by the caller and to
 * permitted organizations, and fixes the sort order. Lists marked as history lose their operation
 * columns and buttons and get a version status filter. For each page, beforePackageData loads the
 * personal and company contribution values into a map, and packageData formats cells from that
 * map, so the first call must run before the second. The import button opens an upload modal, and
 * that modal's close opens the importing modal with the returned file details.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.ComboProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.datatype.DoubleConverter;

public class SinSurBaseListPlugin extends AbstractListPlugin {

    private static final Log LOGGER = LogFactory.getLog(SinSurBaseListPlugin.class);

    /**
     * Per-page cache filled by getInsurencePropValue in beforePackageData and read by packageData.
     * It maps each base record's primary key to a map from contribution column key to the stored
     * numvalue string. Nothing in this class clears it, so keys from earlier pages stay for the
     * life of the plugin instance.
     */
    private Map<Object, Map<String, String>> SIN_SUR_BASE_INSURENCE_PROP_VALUE = new HashMap<>(16);

    /**
     * Drops the default HR filter, limits rows to one insurance file when the caller passed
     * sinsur_file_id, limits them to files whose organization is permitted, and then sets the
     * ordering. If the event carries no filter list, the method returns at once, so neither the
     * filters nor the order change.
     */
    public void setFilter(SetFilterEvent setFilterEvent) {
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        if (qFilters == null) {
            return;
        }
        // 去除默认HR过滤条件
        BaseDataHisHelper.removeDefaultHRQFilter(this.getView(), qFilters);
        // The cast expects the custom param as a Long. An absent value or zero adds no file
        // restriction, so the list shows bases from every file the permission check allows.
        Long sinSurFileId = (Long) this.getView().getFormShowParameter().getCustomParam("sinsur_file_id");
        if (sinSurFileId != null && sinSurFileId != 0) {
            qFilters.add(new QFilter("sinsurfile", "=", sinSurFileId));
        }
        // 获取有权限的组织
        HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs("31", "2AXKDRPJUQ77", "hcsi_sinsurbase", "47150e89000000ac");
        // A null result or all-organisation permission adds no filter. An empty permitted list
        // restricts the rows to nothing.
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            if (hasPermOrgs != null) {
                qFilters.add(new QFilter("sinsurfile.org", "in", hasPermOrgs));
            }
        }
        // 添加排序条件
        setFilterEvent.setOrderBy("sinsurfile.number asc,welfaretype.name desc,hisversion desc");
    }

    /**
     * Limits the pickers in the filter panel. The organization picker shows only permitted
     * organizations unless the user holds all-organization permission. The welfare payer picker
     * shows only payers from the permission item, and a null or empty payer set adds no
     * restriction, leaving every payer selectable.
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "sinsurfile.org.id":
                HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs("hcsi", "hcsi_sinsurfile");
                if (!(permOrgs.hasAllOrgPerm())) {
                    args.getQfilters().add(new QFilter("id", "in", permOrgs.getHasPermOrgs()));
                }
                break;
            case "sinsurfile.welfarepayer.id":
                Set<Long> welfarePayerSetByPermItem = SITPermissionServiceHelper.getWelfarePayerSetByPermItem("hcsi", "hcsi_sinsurfile");
                if (welfarePayerSetByPermItem != null && welfarePayerSetByPermItem.size() > 0) {
                    args.getQfilters().add(new QFilter("id", "in", welfarePayerSetByPermItem));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Outside lookup mode, a history list loses its row operation and enable columns and its
     * confirm-change and delete-version buttons.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // 1、如果是选择调用，则跳过
        if(!isLookup()){
            // 2、历史列表处理
            boolean isHisList = isHisList(getView());
            if (isHisList) {
                // 2.1、移除操作列
                removeOperationColumn(args);
                // 2.2、隐藏确认变更/删除可变更版本
                getView().setVisible(false, new String[]{"confirmchange", "deletehisbtn"});

                // 2.3、隐藏关闭历史按钮
                if (BaseDataHisHelper.isHisList(this.getView())) {
                    // The close-history button is hidden only when both history checks pass and
                    // the caller passed removeHrDatastatusFilter; any non-null value counts.
                    if (getView().getFormShowParameter().getCustomParam("removeHrDatastatusFilter") != null) {
                        getView().setVisible(false, new String[]{"tblclosehis"});
                    }
                }
            }
        }
        // Runs in lookup and normal mode alike. Every column is set to no sort order, so the
        // ordering given in setFilter is the one the list uses.
        List<IListColumn> columnList = args.getListColumns();
        for (IListColumn iListColumn : columnList) {
            iListColumn.setOrder(SortType.NotOrder.name());
        }
    }

    /**
     * Applies only to a history-version list opened with option showhisversion and without
     * removeHrDatastatusFilter. It replaces the common filters with a single multi-select
     * datastatus column, which defaults to the to-be-effective, effecting and invalided change
     * statuses.
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        String option = (String) this.getView().getFormShowParameter().getCustomParam("option");
        if (HRStringUtils.equals(option, "showhisversion")) {
            // 1、如果是历史版本列表，则重新设置‘数据状态’过滤条件
            if (BaseDataHisHelper.isHisList(this.getView())) {
                if (getView().getFormShowParameter().getCustomParam("removeHrDatastatusFilter") == null) {
                    List<FilterColumn> filterColumns = args.getCommonFilterColumns();
                    // Clearing removes every other common filter, so the panel offers only the
                    // version status filter.
                    filterColumns.clear();
                    CommonFilterColumn filterColumn = new CommonFilterColumn();
                    filterColumn.setFieldName("datastatus");
                    filterColumn.setCaption(new LocaleString(ResManager.loadKDString("版本状态","HisLineTimeTplListPlugin_0", "hrmp-hbp-formplugin", new Object[0])));
                    ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
                    List<ComboItem> combos = new ArrayList<>(10);
                    // The cast assumes the bill entity has a combo field named datastatus. Each of
                    // that field's value map items becomes one combo item with the same caption
                    // and value.
                    List<ValueMapItem> valueMapItemList = ((ComboProp) EntityMetadataCache
                            .getDataEntityType(parameter.getBillFormId()).getFields().get("datastatus")).getComboItems();
                    valueMapItemList.forEach(valueMapItem -> {
                        ComboItem item = new ComboItem();
                        item.setCaption(valueMapItem.getName());
                        item.setValue(valueMapItem.getValue());
                        combos.add(item);
                    });
                    filterColumn.setComboItems(combos);
                    List<Object> defaultValues = Lists.newArrayListWithCapacity(16);
                    // 添加默认过滤条件
                    defaultValues.add(EventOperateEnums.CHANGE_BEFORE_STATUS_TOBEEFFECT.getValue());
                    defaultValues.add(EventOperateEnums.CHANGE_BEFORE_STATUS_EFFECTING.getValue());
                    defaultValues.add(EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue());
                    filterColumn.setDefaultValues(defaultValues);
                    filterColumn.setMulti(true);
                    filterColumn.setMustInput(false);
                    filterColumn.setCustom(true);
                    filterColumns.add(filterColumn);
                    if (Objects.nonNull(this.getPageCache().get("customfilter"))) {
                        this.getPageCache().remove("customfilter");
                    }
                }
            }
        }
    }

    /**
     * Gathers the primary keys of the current page's rows and loads their contribution values in
     * one query before any cell is packaged. packageData then reads the values from the map, and
     * the elapsed milliseconds are logged.
     */
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection dynamicObjectCollection = e.getPageData();
        List<Object> sinSurBaseIds = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            sinSurBaseIds.add(dynamicObject.getLong("id"));
        }
        // 查询险种属性数值
        long startTime = System.currentTimeMillis();
        getInsurencePropValue(sinSurBaseIds);
        long endTime = System.currentTimeMillis();
        LOGGER.info("险种基数设置列表加载耗时：{}", (endTime - startTime));
    }

    /**
     * Formats the personal and company contribution cells from the map filled in
     * beforePackageData, and leaves other columns with their default value. An empty stored string
     * gives a blank cell.
     */
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        DynamicObject rowData = e.getRowData();
        Object pkValue = rowData.getPkValue();
        ColumnDesc columnDesc = (ColumnDesc) e.getSource();
        String fieldKey = columnDesc.getFieldKey();
        switch (fieldKey) {
            case "personalcontribution": //个人缴费基数
            case "companycontribution": //单位缴费基数
                String insurencePropValue = SIN_SUR_BASE_INSURENCE_PROP_VALUE.get(pkValue).get(fieldKey);
                if (HRStringUtils.isEmpty(insurencePropValue)) {
                    e.setFormatValue(null);
                    break;
                }
                DoubleConverter doubleConverter = new DoubleConverter();
                // The string is parsed as a double and shown with thousands grouping and two
                // decimals; for example, 12345.6 becomes 12,345.60 and 0 becomes 0.00.
                e.setFormatValue(doubleConverter.format(doubleConverter.convert(insurencePropValue), "###,##0.00"));
                break;
            default:
                break;
        }
    }

    /**
     * Only the two donothing_ operations are handled, and neither is cancelled. donothing_import
     * opens the upload modal and donothing_importlog opens the log list; any other operation
     * passes through unchanged.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "donothing_import":
                openImportView();
                break;
            case "donothing_importlog":
                openImportLogView();
                break;
            default:
                break;
        }


    }

    /**
     * Acts only on the upload modal's close, and only when it returns data with isOk true. It then
     * reads the file url, path and type and the payer, dimension and standard ids, and opens the
     * importing modal with them. The casts expect isOk as a Boolean and the ids as Longs.
     */
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            case "hcsi_surbaseimport":
                Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
                if (event.getReturnData() != null && (Boolean) returnData.get("isOk")) {
                    String url = String.valueOf(returnData.get("url"));
                    String fullPath = String.valueOf(returnData.get("fullPath"));
                    String type = String.valueOf(returnData.get("type"));
                    Long welfarepayerId = (Long) returnData.get("welfarepayerId");
                    Long coanddimrefId = (Long) returnData.get("coanddimrefId");
                    Long sinSurStdId = (Long) returnData.get("sinSurStdId");

                    openImportingView(url, fullPath, type, welfarepayerId, coanddimrefId, sinSurStdId);
                }
                break;
            default:
                break;
        }


    }

    /**
     * Opens the importing form as a modal, passing the upload details, the chosen ids, the bill
     * form id and a localized caption as custom params. Its close returns under the action id
     * hcsi_surbaseimporting, which closedCallBack sends to its default branch.
     */
    private void openImportingView(String url, String fullPath, String type, Long welfarepayerId, Long coanddimrefId, long sinSurStdId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hcsi_surbaseimporting");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 把业务需要的数据传过去
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(2);
        params.put("url", url);
        params.put("fullPath", fullPath);
        params.put("type", type);
        params.put("welfarepayerId", welfarepayerId);
        params.put("coanddimrefId", coanddimrefId);
        params.put("sinSurStdId", sinSurStdId);
        params.put("BillFormId", "hcsi_sinsurbase");
        params.put("BillFormName", ResManager.loadKDString("社保基数引入", "SinSurBaseListPlugin_0", "sit-hcsi-formplugin", new Object[0]));
        showParameter.setCustomParams(params);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hcsi_surbaseimporting"));
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the upload modal. Its close comes back to closedCallBack with action id
     * hcsi_surbaseimport, which starts the importing step.
     */
    private void openImportView() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hcsi_surbaseimport");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hcsi_surbaseimport"));
        this.getView().showForm(showParameter);
    }

    /**
     * Shows the import log records in a standard list on a new main tab, with no close callback
     * registered.
     */
    private void openImportLogView() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("hcsi_surbaseimportlog");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * Either marker is enough to make the list a history list. Because equals is called on the
     * literal, a missing param simply fails its comparison.
     */
    private boolean isHisList(IFormView view) {
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        return "hisinfolist".equals(params.get("hisinfolist")) || "showhisversion".equals(params.get("option"));
    }

    /**
     * Removes the row operation column and the enable column through the iterator, which allows
     * the list to be changed while it is being walked.
     */
    private void removeOperationColumn(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columnList = args.getListColumns();
        Iterator<IListColumn> iterator = columnList.iterator();
        while (iterator.hasNext()) {
            IListColumn next = iterator.next();
            String listFieldKey = next.getListFieldKey();
            if ("listoperatecol".equals(listFieldKey) || "enable".equals(listFieldKey)) {
                iterator.remove();
            }
        }
    }


    /**
     * 将险种属性的父类个人缴费基数和父类单位缴费基数放到SIN_SUR_BASE_INSURENCE_PROP_VALUE
     */
    private void getInsurencePropValue(List<Object> sinSurBaseIds) {
        // Queries only each entry's insurance property and numvalue for the page's base ids. For
        // each record, any entry whose property id equals a value in FILED_INSURANCE_TYPE_ATTR_MAP
        // is stored under that map's key. When several entries match the same key, the last one
        // wins, and a record with no matching entry still gets an empty map.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        DynamicObject[] query = hrBaseServiceHelper.query("entryentity.insuranceprop,entryentity.numvalue", new QFilter[]{new QFilter("id", "in", sinSurBaseIds)});
        for (DynamicObject dynamicObject : query) {
            Map<String, String> InsurencePropValue = new HashMap<>(16);
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : dynamicObjectCollection) {
                for (Map.Entry<String, Long> stringLongEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                    if (stringLongEntry.getValue().equals(entry.getLong("insuranceprop.id"))) {
                        InsurencePropValue.put(stringLongEntry.getKey(), entry.getString("numvalue"));
                    }
                }
            }
            SIN_SUR_BASE_INSURENCE_PROP_VALUE.put(dynamicObject.getPkValue(), InsurencePropValue);
        }
    }

    /**
     * Reports lookup mode only when the view was opened with a ListShowParameter flagged as a
     * lookup. Any other kind of show parameter counts as not a lookup.
     */
    private boolean isLookup() {
        boolean isLookup = false;
        if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            isLookup = listShowParameter.isLookUp();
        }
        return isLookup;
    }

}
