/*
 * Shows social-insurance calculation results in a list whose item columns change at runtime: each
 * insured item or summary item becomes an entity property and a list column, keyed by the item id
 * as a string. The items come from one of three places. If the custom param displaySchId is set,
 * they come from a display scheme through DisplaySchemeService. Otherwise, on the hcsi_calperson
 * bill form, they come from the calculation task's configuration, cached in the page cache. On any
 * other bill form they come from summary items plus an extension point. getEntityType clones the
 * entity metadata and adds the properties, onGetControl swaps in a SitEntityTypeBillList built on
 * that type, and beforeCreateListColumns builds the columns, order and frozen columns. The inner
 * data provider then fills item values, totals and highlight styles for each page, reading the
 * view that getEntityType stored in pageView.
 */
package kd.sit.hcsi.formplugin.web.cal.detail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SummaryToField;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListColumnConfig;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sdk.sit.hcsi.common.events.cal.OnGetInsuredStandardListEvent;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.service.DisplaySchemeService;
import kd.sit.hcsi.business.cal.service.SocialDetailResultService;
import kd.sit.sitbp.business.helper.qfilter.UpdateQFilterHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.tab.UpdateTabNameHelper;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.model.SitEntityTypeBillList;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 计算结果列表
 * hcsi_calperson_tpl
 */
public class CalPersonBaseTplList extends AbstractListPlugin {

    private final Log log = LogFactory.getLog(CalPersonBaseTplList.class);
    public static final String HCSI_CALPERSON_TPL = "hcsi_calperson_tpl";
    private static final String KEY_BILL_LIST_AP = "billlistap";
    private static final String CURRENCY_KEY = "salarydetailcurrency_c";
    /**
     * Built once by createBillList and returned again on later onGetControl calls, so the control
     * placed into the view tree stays the same instance.
     */
    private SitEntityTypeBillList billList;
    /**
     * View captured in getEntityType; the inner data provider passes it to DisplaySchemeService
     * instead of calling getView itself.
     */
    private IFormView pageView;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Makes the two header labels clickable; click opens the matching base-data record in a
        // modal view.
        this.addClickListeners("periodname", "welfarename");
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        Long displaySchId = getDisplaySchemaId();
        // The style metadata is only pushed to the list control when a display scheme is in use;
        // the cstyles value is handed over as an opaque encoded string.
        if (displaySchId != null) {
            Map<String, Object> paramMap = new HashMap<>(1);
            paramMap.put("cstyles", "eyJ0eXBlIjowLCJjb250ZW50IjoiLl8xZVhPV285NiB7XG4gICBkaXNwbGF5Om5vbmU7XG59XG4ifQ");
            this.getView().updateControlMetadata(KEY_BILL_LIST_AP, paramMap);
        }

        String formId = this.getView().getFormShowParameter().getFormId();
        // Only the hcsi_calpersonlist form fills the header labels, so that form must contain the
        // welfarename, periodname and tasknumber labels. Their texts come from the custom params
        // passed by the opener, and the task number also becomes the tab-name suffix.
        if (HRStringUtils.equals("hcsi_calpersonlist", formId)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Label welfarLable = this.getControl("welfarename");
            Label periodLable = this.getControl("periodname");
            Label taskNumberLable = this.getControl("tasknumber");
            welfarLable.setText((String)customParams.get("welfarename"));
            periodLable.setText((String)customParams.get("periodname"));
            taskNumberLable.setText((String)customParams.get("tasknumber"));
            UpdateTabNameHelper.updateTabNameBySuffixValue(this.getView(), (String)customParams.get("tasknumber"));
        }
    }


    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        // Replaces the list's entity type with a clone that carries one property per insured item,
        // so the list can bind the dynamic columns by item id.
        e.setNewEntityType(this.getEntityType());
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        Control customControl = null;
        // Only the bill list control is replaced; any other key keeps the platform's default
        // control.
        if (KEY_BILL_LIST_AP.equals(key)) {
            customControl = this.createBillList(key);
        }
        if (customControl != null) {
            e.setControl(customControl);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "periodname":
                // The ids are stored as strings in the custom params; Long.parseLong throws
                // NumberFormatException if the param is null or not numeric.
                String periodId = (String)this.getView().getFormShowParameter().getCustomParam("periodid");
                // For both links the form id and the entity used for the permission check are the
                // same value.
                viewBaseData("sitbs_sinsurperiod", Long.parseLong(periodId), "sitbs_sinsurperiod");
                break;
            case "welfarename":
                String welfareId = (String)this.getView().getFormShowParameter().getCustomParam("welfareid");
                viewBaseData("sitbs_welfarepayer", Long.parseLong(welfareId), "sitbs_welfarepayer");
          default:
          break;
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Builds the final column list, sets the sort order on the bill list and marks frozen
        // columns. The item list comes from the task when there is no scheme, and from the cached
        // scheme data when there is one.
        List<IListColumn> columns = args.getListColumns();
        log.info("beforeCreateListColumns begin");
        long startTime = System.currentTimeMillis();
        // Default sort is by insurance file number ascending; a non-empty scheme orderBy replaces
        // it.
        String orderBy = "sinsurfilev.number asc";
        Long displaySchId = getDisplaySchemaId();

        Set<String> freezeColSet = null;
        List<IListColumn> newColumns = null;
        if (displaySchId == null) {
            //未配置视图方案
            newColumns = loadCalResultDetailInfo(columns);
            // Without a scheme, the default columns are kept with item columns appended, and the
            // file number, name, employee number and period name columns are frozen.
            freezeColSet = new HashSet<>(16);
            freezeColSet.add("filenumberdb");
            freezeColSet.add("namedb");
            freezeColSet.add("empnumberdb");
            freezeColSet.add("sinsurperiod.name");
        } else {
            // 清除缓存
            UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(), "hcsi_calperson");
            Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(displaySchId, this.getView());
            String order = (String)resultMap.get("orderBy");
            if (SITStringUtils.isNotEmpty(order)) {
                orderBy = order;
            }
            freezeColSet = (Set<String>)resultMap.get("freezeColSet");
            // A scheme without freeze settings gets an empty set, so the contains check below
            // still works and nothing is frozen.
            if (freezeColSet == null) {
                freezeColSet = new HashSet<>(0);
            }

            newColumns = loadDisplaySchColumn(columns, resultMap);
        }

        args.setListColumns(newColumns);
        BillList billList = this.getControl(KEY_BILL_LIST_AP);
        // setFilter also sets the order, through getOrderBy, from the same scheme data, so both
        // places give the same value.
        billList.setOrderBy(orderBy);

        long costTime = System.currentTimeMillis() - startTime;
        log.info("beforeCreateListColumns end,cost time {}", costTime);
        log.info("freezeCol = {},billId = {},order by = {}", freezeColSet.toString(), this.getCurrentEntity(), orderBy);

        // Freezing only happens on the hcsi_calperson bill form; other forms using this plugin
        // leave every column unfixed.
        if (!isSecondDevPage()) {
            //设置冻结列
            for (IListColumn iListColumn : args.getListColumns()) {
                String listFieldKey = iListColumn.getListFieldKey();
                if (freezeColSet.contains(listFieldKey)) {
                    iListColumn.setFixed(true);
                }
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        log.info("beforeCreateListDataProvider begin");
        long startTime = System.currentTimeMillis();
        super.beforeCreateListDataProvider(args);
        // Swaps in the inner provider so each page fetch also loads item results and totals.
        args.setListDataProvider(new CalDetailResultLoadDataImpl());
        long costTime = System.currentTimeMillis() - startTime;
        log.info("beforeCreateListDataProvider end,cost time {}", costTime);
    }

    /**
     * Inner, non-static class so it can reach the plugin's view, scheme lookup and helper methods.
     * The super class loads the base rows, and this class adds item properties and values on top.
     */
    public class CalDetailResultLoadDataImpl extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection detailDataCol = super.getData(start, limit);
            // When all rows are selected, the base rows are returned without item values, sum
            // fields or highlight styles.
            if (this.getQueryBuilder().isSelectedAllRows()) {
                return detailDataCol;
            }
            Long displaySchId = CalPersonBaseTplList.this.getDisplaySchemaId();
            List<InsuredStandard> insuredStandardList = null;
            String highlightColor = null;

            long startTime = System.currentTimeMillis();
            // Same item source as getEntityType: the task's items without a scheme, or the
            // scheme's insurance items followed by its summary items.
            if (displaySchId == null) {
                insuredStandardList = CalPersonBaseTplList.this.getInsuredStandardList();
            } else {
                Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(displaySchId, CalPersonBaseTplList.this.pageView);
                // Both lists are cast without checks and passed to addAll, so the scheme data must
                // contain both keys with non-null lists.
                List<InsuredStandard> insuranceItemList = (List)resultMap.get("insuranceItemList");
                List<InsuredStandard> sumItemList = (List)resultMap.get("sumItemList");

                insuredStandardList = new ArrayList<>(10);
                insuredStandardList.addAll(insuranceItemList);
                insuredStandardList.addAll(sumItemList);
                highlightColor = (String)resultMap.get("highlightColor");
            }
            log.info("get item finish,cost:{} ms", System.currentTimeMillis() - startTime);

            // Adds the item properties to the row type of the fetched collection, so the service
            // can write values under each item id key.
            CalPersonBaseTplList.this.addItemProp(insuredStandardList, detailDataCol.getDynamicObjectType());
            // Receives, per row index, the set of column keys that setHigLightColor later styles
            // with the highlight color.
            Map<Integer, Set<String>> resultCoverMap = new HashMap<>(detailDataCol.size());

            //回填计算结果
            SocialDetailResultService.getInstance().inputDetailResultToDetailCol(detailDataCol, insuredStandardList,
                CalPersonBaseTplList.this.getCurrentEntity(), resultCoverMap);


            // Pages opened with pageFrom set to adjustPage skip registering sum fields on the
            // query builder.
            if (!CalPersonBaseTplList.this.isFromAdjustPage()) {
                //设置汇总栏
                this.setSumFields(insuredStandardList);
            }

            // Only scheme data supplies a highlight color; without a scheme highlightColor stays
            // null and no cell styles are set.
            if (SITStringUtils.isNotEmpty(highlightColor)) {
                CalPersonBaseTplList.this.setHigLightColor(resultCoverMap, highlightColor);
            }

            return detailDataCol;
        }

        /**
         * 获取汇总信息
         */
        @Override
        public List<SummaryResult> getSummaryResults() {
            // Adds one total per amount item to the base summaries. Single items are summed by the
            // result service, summary items are the sum of their entries' totals, and amount items
            // with no result get 0.00.
            List<SummaryResult> summaryResults = super.getSummaryResults();
            // The filters are copied, so adding the item filter below leaves the provider's own
            // filter list unchanged.
            List<QFilter> qFilters = new ArrayList<>(getQFilters());
            Long displaySchId = CalPersonBaseTplList.this.getDisplaySchemaId();
            List<InsuredStandard> insuredStandardList = null;
            if (displaySchId == null) {
                insuredStandardList = CalPersonBaseTplList.this.getInsuredStandardList();
            } else {
                Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(displaySchId, CalPersonBaseTplList.this.pageView);
                List<InsuredStandard> insuranceItemList = (List)resultMap.get("insuranceItemList");
                List<InsuredStandard> sumItemList = (List)resultMap.get("sumItemList");

                insuredStandardList = new ArrayList<>(10);
                insuredStandardList.addAll(insuranceItemList);
                insuredStandardList.addAll(sumItemList);
            }

            // 筛选出金额类型的汇总项或单项的ID
            List<Long> itemIds = new ArrayList<>(10);
            List<Long> sumLineitemIds = new ArrayList<>(10);
            for (InsuredStandard insuredStandard : insuredStandardList) {
                Long dataTypeId = insuredStandard.getDataTypeId();
                Long insuredItemId = insuredStandard.getInsuredItemId();
                //仅金额类型参与汇总
                if (dataTypeId.equals(SitDataTypeEnum.AMOUNT.getId())) {
                    // 金额类型, 则为单项或汇总项，更新筛选范围
                    if (SITStringUtils.equals(insuredStandard.getType(), "2")) {
                        sumLineitemIds.add(insuredItemId);
                    } else {
                        itemIds.add(insuredItemId);
                    }
                }
            }
            //获取汇总项中包含的企业社保单项
            HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_sumitem");
            // Returns one row per entry of each summary item, so an id repeats once for each
            // insurance item it includes; groupingBy turns this into summary id → its entry rows.
            DynamicObjectCollection sumItems = helper.queryOriginalCollection("id,entryentity.insuranceitem.id", new QFilter("id", "in", sumLineitemIds).toArray());
            Map<Long, List<DynamicObject>> sumItemMap = sumItems.stream().collect(Collectors.groupingBy(o -> o.getLong("id")));

            for (DynamicObject sumItem : sumItems) {
                // The entries' insurance item ids join the query scope, so their totals come back
                // from the same getSumValue call.
                itemIds.add(sumItem.getLong("entryentity.insuranceitem.id"));
            }
            // 范围限定为必要的人员计算结果明细
            qFilters.add(new QFilter("entryentity.insuranceitem.id", "in", itemIds));
            // 汇总计算结果
            Map<Long, BigDecimal> resultMap = SocialDetailResultService.getInstance().getSumValue(qFilters);
            Set<String> hasValueSummarySet = new HashSet<>(insuredStandardList.size());
            // 添加单项的汇总
            for (Map.Entry<Long, BigDecimal> entry : resultMap.entrySet()) {
                NumberPrecision numberPrecision = new NumberPrecision();
                numberPrecision.setResult(entry.getValue());
                numberPrecision.setPrecision(2);
                // The summary key is the item id string, the same key used for the column and the
                // property.
                SummaryResult summaryResult = new SummaryResult(String.valueOf(entry.getKey()), null, 1);
                summaryResult.setNumberPrecision(numberPrecision);
                summaryResults.add(summaryResult);

                hasValueSummarySet.add(String.valueOf(entry.getKey()));
            }
            //添加汇总项的汇总
            for (Map.Entry<Long, List<DynamicObject>> entry : sumItemMap.entrySet()) {
                List<DynamicObject> items = entry.getValue();
                BigDecimal value = BigDecimal.ZERO;
                for (DynamicObject item : items) {
                    BigDecimal itemValue = resultMap.get(item.getLong("entryentity.insuranceitem.id"));
                    if (itemValue != null) {
                        value = value.add(itemValue);
                    }
                }


                NumberPrecision numberPrecision = new NumberPrecision();
                numberPrecision.setResult(value);
                numberPrecision.setPrecision(2);
                SummaryResult summaryResult = new SummaryResult(String.valueOf(entry.getKey()), null, 1);
                summaryResult.setNumberPrecision(numberPrecision);
                summaryResults.add(summaryResult);

                hasValueSummarySet.add(String.valueOf(entry.getKey()));
            }

            // 所有有金额类型的项，如果没有值的，则设置为0
            for (InsuredStandard item : insuredStandardList) {
                if (SitDataTypeEnum.AMOUNT.getId() != item.getDataTypeId()) {
                    continue;
                }
                if (hasValueSummarySet.contains(String.valueOf(item.getInsuredItemId()))) {
                    continue;
                }
                NumberPrecision numberPrecision = new NumberPrecision();
                numberPrecision.setResult(new BigDecimal("0.00"));
                numberPrecision.setPrecision(2);
                SummaryResult summaryResult = new SummaryResult(String.valueOf(item.getInsuredItemId()), null, 1);
                summaryResult.setNumberPrecision(numberPrecision);
                summaryResults.add(summaryResult);
            }
            return summaryResults;
        }

        /**
         * 设置可以汇总的字段
         */
        private void setSumFields(List<InsuredStandard> insuredStandardList) {
            // Registers each amount item as a summed list field, keyed by its item id string;
            // number, text and date items are not summed.
            List<ListField> listFields = new ArrayList<>(10);
            for (InsuredStandard insuredStandard : insuredStandardList) {
                Long dataTypeId = insuredStandard.getDataTypeId();
                Long insuredItemId = insuredStandard.getInsuredItemId();
                String columnKey = String.valueOf(insuredItemId);
                //金额类型可汇总
                if (dataTypeId.equals(SitDataTypeEnum.AMOUNT.getId())) {
                    ListField field = new ListField();
                    field.setKey(columnKey);
                    field.setListFieldKey(columnKey);
                    field.setSummary(1);
                    field.setFieldName(insuredStandard.getInsuredItemName());
                    field.setListFieldKey(columnKey);
                    listFields.add(field);
                }
            }
            // Replaces the query builder's sum fields with this page's list.
            this.getQueryBuilder().setSumFields(listFields);
        }
    }

    /**
     * Creates one CellStyle per row index and column key from the map, with the scheme's
     * foreground color, and replaces the bill list's cell styles. Rows with an empty set are
     * skipped.
     */
    private void setHigLightColor(Map<Integer, Set<String>> resultCoverMap, String highlightColor) {
        BillList billList = this.getControl(KEY_BILL_LIST_AP);
        List<CellStyle> cellStyleList = new ArrayList<>(resultCoverMap.size());
        for (Map.Entry<Integer, Set<String>> entry : resultCoverMap.entrySet()) {
            if (entry.getValue().size() == 0) {
                continue;
            }
            for (String columnKey : entry.getValue()) {
                CellStyle cs = new CellStyle();
                cs.setFieldKey(columnKey);
                cs.setForeColor(highlightColor);
                cs.setRow(entry.getKey());
                cellStyleList.add(cs);
            }
        }
        billList.setCellStyle(cellStyleList);
    }

    private MainEntityType getEntityType() {
        EntityMetadataCache.getDataEntityTypeNoCache(this.getCurrentEntity());
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(this.getCurrentEntity());
        MainEntityType mainEntityType = null;
        try {
            //EntityMetadataCache.getDataEntityType获取的是原始对象实例
            mainEntityType = (MainEntityType)mainType.clone();
        } catch (CloneNotSupportedException e1) {
            this.log.error("getNewEntityType: ", e1);
        }
        if (mainEntityType == null) {
            return mainType;
        }
        long startTime = System.currentTimeMillis();
        Long displaySchId = getDisplaySchemaId();
        List<InsuredStandard> insuredStandardList = null;

        if (displaySchId == null) {
            insuredStandardList = getInsuredStandardList();
        } else {
            Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(displaySchId, this.getView());
            List<InsuredStandard> insuranceItemList = (List)resultMap.get("insuranceItemList");
            List<InsuredStandard> sumItemList = (List)resultMap.get("sumItemList");

            insuredStandardList = new ArrayList<>(10);
            insuredStandardList.addAll(insuranceItemList);
            insuredStandardList.addAll(sumItemList);
        }
        // Stored for the inner data provider, which reads the scheme through this view.
        this.pageView = this.getView();
        long endTime = System.currentTimeMillis();
        log.info("getEntityType insuredStandardList use time:"+(endTime-startTime));
        startTime = System.currentTimeMillis();
        // Example: an item with id 1001 adds property "1001" to the cloned type.
        this.addItemProp(insuredStandardList, mainEntityType);
        endTime = System.currentTimeMillis();
        log.info("getEntityType addItemProp use time:"+(endTime-startTime));
        return mainEntityType;
    }

    /**
     * Creates the list control on the first call only, using the cloned entity type, the current
     * bill form and the list view, then places it into the form's control tree in place of the
     * control with the same key.
     */
    private BillList createBillList(String key) {
        if (billList != null) {
            return billList;
        } else {
            billList = new SitEntityTypeBillList(this.getEntityType());
            billList.setKey(key);
            billList.setEntityId(this.getCurrentEntity());
            ListView listView = (ListView)this.getView();
            billList.setBillFormId(listView.getBillFormId());
            billList.setView(listView);

            long startTime = System.currentTimeMillis();
            Container rootControl = this.getView().getRootControl();
            // Without this replacement, the view tree would still hold the designer's control
            // instead of the new list.
            this.replaceBillList(rootControl.getItems(), billList);
            long endTime = System.currentTimeMillis();
            log.info("createBillList replaceBillList use time:"+(endTime-startTime));
            return billList;
        }
    }

    private Long getDisplaySchemaId() {
        // A null value means no display scheme. The param must hold a Long or the cast throws
        // ClassCastException.
        return (Long)this.getView().getFormShowParameter().getCustomParam("displaySchId");
    }

    private Boolean isFromAdjustPage() {
        String pageFrom = (String)this.getView().getFormShowParameter().getCustomParam("pageFrom");
        // A missing or empty pageFrom counts as not coming from the adjust page; otherwise only
        // the exact value adjustPage returns true.
        if (SITStringUtils.isEmpty(pageFrom)) {
            return false;
        } else
        return "adjustPage".equals(pageFrom) ? true : false;
    }

    /**
     * 递归循环所有控件
     */
    private void replaceBillList(List<Control> items, Control billList) {
        // Depth-first search. A match replaces the control at its index and ends the scan of that
        // list only. After a nested call returns, the caller keeps scanning its remaining
        // siblings.
        for (int i = 0; i < items.size(); ++i) {
            Control control = items.get(i);
            if (control.getKey().equals(billList.getKey())) {
                items.set(i, billList);
                return;
            }
            if (control instanceof Container) {
                this.replaceBillList(((Container)control).getItems(), billList);
            }
        }
    }

    /**
     * Maps each item's data type to a property named by its id string. Text gets a TextProp with
     * the item's data length, number and amount get a summed DecimalProp with the item's scale,
     * and date gets a DateProp. Any other type gets no property.
     */
    private void addItemProp(List<InsuredStandard> insuredStandardList, DynamicObjectType mainEntityType) {
        // 未配置保险项目和汇总项目时不添加动态属性
        if (insuredStandardList == null || insuredStandardList.size() == 0) {
            return;
        }
        for (InsuredStandard insuredStandard : insuredStandardList) {
            Long insuredItemId = insuredStandard.getInsuredItemId();
            String insuredItemName = insuredStandard.getInsuredItemName();
            Long dataTypeId = insuredStandard.getDataTypeId();
            int dataLength = insuredStandard.getDataLength();
            int scale = insuredStandard.getScale();
            String columnKey = String.valueOf(insuredItemId);

            if (dataTypeId.equals(SitDataTypeEnum.TEXT.getId())) {
                //文本类型返回字符串属性
                TextProp property = getTextProp(dataLength, insuredItemName, columnKey);
                mainEntityType.addProperty(property);
            } else if (dataTypeId.equals(SitDataTypeEnum.NUMBER.getId())
                || dataTypeId.equals(SitDataTypeEnum.AMOUNT.getId())) {
                // 数字、金额类型返回小数属性
                DecimalProp property = getDecimalProp(scale, insuredItemName, columnKey);

                SummaryToField summaryToField = new SummaryToField();
                summaryToField.setFieldId(columnKey);
                summaryToField.setFieldKey(columnKey);
                summaryToField.setFieldName(insuredItemName);
                // Sum type 1 is the same value used for the summary results and the list columns.
                summaryToField.setSumType(1);
                property.setSummaryToField(summaryToField);

                mainEntityType.addProperty(property);
            } else if (dataTypeId.equals(SitDataTypeEnum.DATE.getId())) {
                DateProp property = new DateProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(insuredItemName));
                mainEntityType.addProperty(property);
            }
        }
    }

    /**
     * Appends the task's item columns to the default columns in place and returns that same list.
     */
    private List<IListColumn> loadCalResultDetailInfo(List<IListColumn> columns) {
        long startTime = System.currentTimeMillis();
        List<InsuredStandard> insuredStandardList = this.getInsuredStandardList();
        this.addItemColumn(insuredStandardList, columns);
        long endTime = System.currentTimeMillis();
        log.info("0716 loadCalResultDetailInfo addItemColumn use time:"+(endTime-startTime));
        return columns;
    }

    /**
     * Uses the same key for the column key, list field key and field name, so the column binds to
     * the property of that name.
     */
    private ListColumn createListColumn(String key, String caption) {
        ListColumn col = new ListColumn();
        col.setCaption(new LocaleString(caption));
        col.setKey(key);
        col.setListFieldKey(key);
        col.setFieldName(key);
        return col;
    }

    private void addItemColumn(List<InsuredStandard> insuredStandardList, List<IListColumn> columns) {
        IListColumn column = null;

        for (InsuredStandard insuredStandard : insuredStandardList) {
            column = this.addItemColumn(insuredStandard);
            columns.add(column);
        }
    }

    /**
     * Number and amount items get a DecimalListColumn that shows zeros and sums; every other type
     * gets a plain column captioned with the item name.
     */
    private IListColumn addItemColumn(InsuredStandard insuredStandard) {
        Long insuredItemId = insuredStandard.getInsuredItemId();
        String insuredItemName = insuredStandard.getInsuredItemName();
        Long dataTypeId = insuredStandard.getDataTypeId();
        String columnKey = String.valueOf(insuredItemId);
        if (!dataTypeId.equals(SitDataTypeEnum.NUMBER.getId())
            && !dataTypeId.equals(SitDataTypeEnum.AMOUNT.getId())) {
            // 创建普通列表字段
            return createListColumn(columnKey, insuredItemName);
        } else {
            // 创建数字列表字段
            return getDecimalListColumn(insuredItemName, columnKey);
        }
    }
    /**
     * The decimal column shows zero values and sets summary 1, matching the summed properties.
     */
    private DecimalListColumn getDecimalListColumn(String name, String columnKey) {
        DecimalListColumn decimalCol = new DecimalListColumn();
        decimalCol.setCaption(new LocaleString(name));
        decimalCol.setKey(columnKey);
        decimalCol.setListFieldKey(columnKey);
        decimalCol.setZeroShow(true);
        decimalCol.setSummary(1);
        return decimalCol;
    }
    private AmountProp getAmountProp(int scale, String name, String columnKey) {
        AmountProp property = new AmountProp();
        property.setName(columnKey);
        property.setDisplayName(new LocaleString(name));
        property.setPrecision(23);
        property.setScale(scale);
        property.setZeroShow(true);
        property.setEnableNull(true);
        property.setControlPropName(CURRENCY_KEY);
        return property;
    }


    /**
     * Precision 23, scale taken from the item, nulls allowed, and zeros shown, so an empty result
     * stays distinct from 0.
     */
    private DecimalProp getDecimalProp(int scale, String name, String columnKey) {
        DecimalProp property = new DecimalProp();
        property.setName(columnKey);
        property.setDisplayName(new LocaleString(name));
        property.setPrecision(23);
        property.setScale(scale);
        property.setZeroShow(true);
        property.setEnableNull(true);
        return property;
    }


    /**
     * The maximum text length comes from the item's configured data length.
     */
    private TextProp getTextProp(int dataLength, String name, String columnKey) {
        TextProp property = new TextProp();
        property.setName(columnKey);
        property.setDisplayName(new LocaleString(name));
        property.setMaxLenth(dataLength);
        return property;
    }

    /**
     * 根据不同的单据id判断是否是第二开发的地方使用本列表插件
     */
    private boolean isSecondDevPage() {
        // True for any bill form other than hcsi_calperson. This choice decides the item source,
        // whether columns are frozen, and whether the task and data-rule filters are applied.
        String formId=((IListView)getView()).getBillFormId();
        return !"hcsi_calperson".equals(formId);
    }

    //自定义视图方案的列表列
    private List<IListColumn> loadDisplaySchColumn(List<IListColumn> columns, Map<String, Object> resultMap) {
        // Rebuilds the columns in scheme order, starting with the sequence column when present.
        // Collectors.toMap without a merge function throws IllegalStateException if two default
        // columns share a list field key.
        List<IListColumn> newColumnList = new ArrayList<>(10);
        Map<String, IListColumn> columnMap = columns.stream().collect(Collectors.toMap(IListColumnConfig::getListFieldKey, obj -> obj));
        //第一列为序号列，预留出来
        if(columnMap.get("fseq") != null) {
            newColumnList.add(columnMap.get("fseq"));
        }

        List<InsuredStandard> insuranceItemList = (List<InsuredStandard>)resultMap.get("insuranceItemList");
        // Keyed by item name; when two items share a name, the first one in the list wins.
        Map<String, InsuredStandard> insuranceItemMap = insuranceItemList.stream()
            .collect(Collectors.toMap(InsuredStandard::getInsuredItemName, obj -> obj, (key1, key2) -> key1));

        List<InsuredStandard> sumItemList = (List<InsuredStandard>)resultMap.get("sumItemList");
        Map<String, InsuredStandard> sumItemMap = sumItemList.stream()
            .collect(Collectors.toMap(InsuredStandard::getInsuredItemName, obj -> obj, (key1, key2) -> key1));

        List<Map<String, String>> schInfoDataList = (List<Map<String, String>>)resultMap.get("schInfoDataList");
        IListColumn column = null;
        String showName = null;
        for (Map<String, String> schInfoMap : schInfoDataList) {
            // A scheme row whose field matches a default column's list field key reuses that
            // column instead of creating a new one.
            column = columnMap.get(schInfoMap.get("field"));
            showName = schInfoMap.get("showname");
            if (column != null) {
                //与默认列的key相同，沿用默认列
                if (SITStringUtils.isNotEmpty(showName)) {
                    //如果设置了自定义显示名，则重设列的显示名称
                    column.setCaption(new LocaleString(showName));
                }
                newColumnList.add(column);
                continue;
            }
            // 创建动态列
            if ("3".equals(schInfoMap.get("fieldtype"))) {
                //保险项目
                column = this.addItemColumn(insuranceItemMap.get(schInfoMap.get("fieldname")));
            } else if ("4".equals(schInfoMap.get("fieldtype"))) {
                //汇总项
                column = this.addItemColumn(sumItemMap.get(schInfoMap.get("fieldname")));
            } else {
                //视图方案自定义列
                column = createListColumn(schInfoMap.get("field"), schInfoMap.get("fieldname"));
            }

            if (SITStringUtils.isNotEmpty(showName)) {
                //如果设置了自定义显示名，则重设列的显示名称
                column.setCaption(new LocaleString(showName));
            }
            newColumnList.add(column);
        }

        // Renumbers the final columns from 0 in list order, so the sequence column, when present,
        // gets 0.
        int seq = 0;
        for (IListColumn tempCol : newColumnList) {
            tempCol.setSeq(seq);
            seq++;
        }
        return newColumnList;
    }

    /**
     * 获取计算任务中定义的社保项目
     */
    private List<InsuredStandard> getInsuredStandardList() {
        // On the hcsi_calperson form, reads the task's items from the page cache, or loads and
        // caches them on the first call. Other forms combine summary items with items returned by
        // the extension point.
        log.info("start getInsuredStandardList");
        long startTime = System.currentTimeMillis();
        List<InsuredStandard> dataList = new ArrayList<>(10);
        if(!isSecondDevPage()){
            String dataListStr = this.getView().getPageCache().get("dataListStr");
            //首次获取后把结果保存到pagecache中，再次获取时直接取缓存的值
            if (SITStringUtils.isNotEmpty(dataListStr)) {
                dataList = (List<InsuredStandard>)SerializationUtils.deSerializeFromBase64(dataListStr);
            } else {
                SocialDetailResultService service = SocialDetailResultService.getInstance();
                Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("taskId");
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurtask");
                // 获取社保计算任务信息
                DynamicObject insuranceTaskDy = helper.queryOne("mulsinsurstd,mulsinsurstdcfg", taskId);
                // A missing task returns an empty list without caching anything, so the next call
                // queries again.
                if (insuranceTaskDy == null) {
                    return dataList;
                }
                // 获取计算任务中选择的社保项目
                DynamicObjectCollection stdCfgs = insuranceTaskDy.getDynamicObjectCollection("mulsinsurstdcfg");
                //计算任务中如果配置明细显示参数，则按明细显示中的规则获取项目
                if (CollectionUtils.isEmpty(stdCfgs)) {
                    // With no display configuration on the task, items come from the
                    // insured-standard versions selected in the task.
                    List<Long> insuredStandardVIds = SocialInsuranceCalHelper.getStandardVIdsInTask(insuranceTaskDy);
                    if (!insuredStandardVIds.isEmpty()) {
                        dataList = service.getInsuredStandardInfo(taskId, insuredStandardVIds);
                    }
                } else {
                    // Each configuration entry is a multi-basedata row; fbasedataid.id holds the
                    // configuration's id.
                    List<Long> stdCfgIdList = stdCfgs.stream().map(stdCfg -> stdCfg.getLong("fbasedataid.id"))
                        .collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(stdCfgIdList)) {
                        dataList = service.getInsuredItemInfoByCfg(taskId, stdCfgIdList);
                    }
                }
                // The list is stored as Base64 so later calls in the same page skip the database.
                dataListStr = SerializationUtils.serializeToBase64(dataList);
                this.getView().getPageCache().put("dataListStr", dataListStr);
            }
        } else {
            // 获取社保汇总项
            List<InsuredStandard> sumItemList = SocialInsuranceCalHelper.getInsuredSumItemList();
            dataList.addAll(sumItemList);
            // 调用二次开发插件
            OnGetInsuredStandardListEvent event = new OnGetInsuredStandardListEvent();
            event.setListView(this.getView());
            List<InsuredStandard> insuredStandards = SocialInsuranceCalHelper.callExtPointForItemInfo(event);
            dataList.addAll(insuredStandards);
        }
        log.info("getInsuredStandardList finish,cost:{} ms",System.currentTimeMillis()- startTime);
        return dataList;
    }

    /**
     * 当前实体
     */
    protected String getCurrentEntity() {
        // The list's bill form id serves as the entity for metadata, result lookup and logging.
        return ((ListView)getView()).getBillFormId();
    }

    /**
     * 根据视图方案设置排序的值
     */
    private String getOrderBy() {
        // Uses the same default and scheme override as beforeCreateListColumns, so the filter
        // order and the control order stay the same.
        String orderBy = "sinsurfilev.number asc";
        Long displaySchId = getDisplaySchemaId();
        if (displaySchId == null) {
            return orderBy;
        }

        Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(displaySchId, this.getView());
        String order = (String)resultMap.get("orderBy");
        if (SITStringUtils.isNotEmpty(order)) {
            orderBy = order;
        }
        log.info("order by = {}", orderBy);
        return orderBy;
    }

    /**
     * 设置过滤条件
     * @param e 设置过滤条件事件对象
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Applied on every form: hands the filter list to UpdateQFilterHelper with the standard's
        // id and name fields and its base-data entity.
        UpdateQFilterHelper.updateQFilter(e.getQFilters(), "sinsurstdv.id", "sinsurstdv.name", "sitbs_sinsurstd");
        if (!isSecondDevPage()) {
            Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("taskId");
            // Limits rows to the task given in the custom params, combined by AND with the
            // data-rule filter for hcsi_calperson. Second-dev pages get neither filter and no
            // order.
            QFilter filter = new QFilter("sinsurtask", "=", taskId);

            //数据权限
            QFilter authorizedDataRuleQFilter = SocialInsuranceCalHelper.getAuthorizedDataRuleQFilterOf("hcsi_calperson", "4");
            filter.and(authorizedDataRuleQFilter);
            e.getQFilters().add(filter);
            e.setOrderBy(this.getOrderBy());
        }
    }

    /**
     * Opens the record when the user has the permission item on the entity. Otherwise it shows a
     * no-permission message built from the entity's display name and the localized operation name.
     */
    private void viewBaseData (String formId, long pkId, String premItemEntity) {
        String opName = ResManager.loadKDString("查询", "SocialInsuranceTaskList_9", "sit-hcsi-formplugin");
        if (this.checkPermission("47150e89000000ac", premItemEntity)) {
            this.showBaseDataPage(formId, pkId);
        } else {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(premItemEntity);
            String entityName = mainEntityType.getDisplayName().getLocaleValue();
            String msg = SITPermissionServiceHelper.getNoPermTips(String.format("%s%s", entityName, opName));
            this.getView().showMessage(msg);
        }
    }

    private void showBaseDataPage(String formId, long pkId) {
        // Opens the base-data record as a modal in view status, so it cannot be edited from this
        // page.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(formId);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(pkId);
        this.getView().showForm(baseShowParameter);
    }

    private boolean checkPermission(String permItemId, String entryName) {
        // The user id comes from the request context as a string and is parsed to a long for the
        // permission check in this app.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return SITPermissionServiceHelper.hasPerm(userId, "2AXKDRPJUQ77", entryName, permItemId);
    }
}
