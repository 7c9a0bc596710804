/*
 * Serves a declaration person list. It swaps the designer bill list for one built on a cloned
 * hcsi_dclperson entity type that carries one extra text property per extended field. It then
 * rebuilds the list columns and filter columns from a display scheme, and restricts F7 choices by
 * permitted orgs. It limits rows to the declaration record passed in the form's custom params and
 * fills the extended values through an inner data provider. The DclPersonCacheDTO read from the
 * custom params drives every step: entity type, columns, filter, labels and tips.
 */
package kd.sit.hcsi.formplugin.web.declare.dclperson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.CardListColumn;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.TemplateTextListColumn;
import kd.bos.list.VoucherNoListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.cal.service.InsuranceStandardService;
import kd.sit.hcsi.business.declare.dto.DclPersonCacheDTO;
import kd.sit.hcsi.business.declare.dto.DclPersonFieldDTO;
import kd.sit.hcsi.business.declare.enums.DclModifyTypeEnum;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.hcsi.business.declare.service.DclPersonService;
import kd.sit.sitbp.business.helper.qfilter.UpdateQFilterHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.tab.UpdateTabNameHelper;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.model.SitEntityTypeBillList;

/**
 * desc:待申报人员基础页面
 *
 */
public class DclPersonBaseList extends AbstractListPlugin implements FilterContainerInitListener {

    private final Log log = LogFactory.getLog(DclPersonBaseList.class);
    /**
     * Key of the list control; it is registered as custom in initialize and supplied by
     * onGetControl, so getControl returns the replacement list.
     */
    private static final String KEY_BILL_LIST_AP = "billlistap";
    /**
     * Used only by getAmountProp as the property that carries the amount's currency.
     */
    private static final String CURRENCY_KEY = "salarydetailcurrency_c";
    /**
     * Label keys that get click listeners; the first three are filled by setLabelContext and the
     * last by setTipsOfModifyType.
     */
    private static final List<String> LB_LIST =
            Arrays.asList("dcl_record_name_val", "insured_company_name_val", "sinsur_period_val", "modify_type_val");

    /**
     * Built once by createBillList and reused on later onGetControl calls for the same key.
     */
    private SitEntityTypeBillList billList;

    @Override
    public void initialize() {
        super.initialize();
        // Registering here makes filterContainerInit run when the filter panel is built.
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.addFilterContainerInitListener(this);
        // Marks the list as a custom control, so the view asks onGetControl for it.
        this.getView().addCustomControls(new String[] { KEY_BILL_LIST_AP });
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        addClickListeners(LB_LIST.toArray(new String[0]));
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        super.getEntityType(args);
        // Uses the cloned type with extended text properties, so list rows can hold values for the
        // dynamic columns.
        args.setNewEntityType(getEntityType());
    }

    /**
     * 创建，并替换了billList控件
     * 这个方法中完成了了billList控件的创建，所以不要再将其放在其他方法中
     *
     * @param args
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        Control customControl = null;
        // Only the list key is replaced; any other key keeps the control the base class supplied.
        if (KEY_BILL_LIST_AP.equals(key)) {
            customControl = createBillList(key);
        }
        if (customControl != null) {
            args.setControl(customControl);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 每次打开列表不缓存个性化设置
        UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(), "hcsi_dclperson");

        List<IListColumn> columns = args.getListColumns();
        log.info("DclPersonBaseList.beforeCreateList begin.");
        long startTime = System.currentTimeMillis();
        // Reorders, renames and extends the designer columns; see loadDclResultDetailInfo for the
        // resulting order.
        List<IListColumn> newColumns = loadDclResultDetailInfo(columns);
        args.setListColumns(newColumns);
        BillList billList = this.getControl("billlistap");
        // Same ordering as the one set in setFilter, by insurance file version number.
        billList.setOrderBy("sinsurfilev.number asc");
        long costTime = System.currentTimeMillis() - startTime;
        log.info("DclPersonBaseList.beforeCreateList end,cost time {}", costTime);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        log.info("DclPersonBaseList.beforeCreateListDataProvider begin");
        long startTime = System.currentTimeMillis();
        super.beforeCreateListDataProvider(args);
        // Swaps in the inner provider so each fetched page gets the extended field values filled
        // in.
        args.setListDataProvider(new DclDetailResultLoadDataImpl());
        long costTime = System.currentTimeMillis() - startTime;
        log.info("DclPersonBaseList.beforeCreateListDataProvider end,cost time {}", costTime);
    }

    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
        log.info("DclPersonBaseList.filterContainerInit begin");
        long startTime = System.currentTimeMillis();

        // A null map keeps the designer filter columns. An empty map, returned when no display
        // scheme is set, leaves no filter columns, because nothing is added before the clear
        // below.
        Map<String, String> fieldKeyAndRefNameMap = getFieldKeyAndRefNameMap();
        if (fieldKeyAndRefNameMap == null) {
            return;
        }
        List<FilterColumn> schemeFilterColumns = filterContainerInitEvent.getSchemeFilterColumns();
        Map<String, FilterColumn> schemeFilterColumnMap = schemeFilterColumns.stream()
                .collect(Collectors.toMap(FilterColumn::getFieldName, column -> column, (oldVal, newVal) -> oldVal));
        List<FilterColumn> newFilterColumns = new ArrayList<>(schemeFilterColumns.size());
        // The new filter list follows the iteration order of the scheme map, and any scheme column
        // whose field is not in the map is dropped.
        for (Map.Entry<String, String> fieldKeyEntry : fieldKeyAndRefNameMap.entrySet()) {
            FilterColumn filterColumn = schemeFilterColumnMap.get(fieldKeyEntry.getKey());
            if (filterColumn == null) {
                continue;
            }
            if (fieldKeyEntry.getValue() != null) {
                // 使用方案中的名称作为标题
                filterColumn.setCaption(new LocaleString(fieldKeyEntry.getValue()));
            }
            newFilterColumns.add(filterColumn);
        }
        // The event's list is changed in place because the container reads that same list object;
        // assigning a new list would have no effect.
        schemeFilterColumns.clear();
        schemeFilterColumns.addAll(newFilterColumns);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        // An empty Optional adds no org restriction in either case below.
        Optional<List<Long>> permOrgs = DclRecordHelper.getDclPersonPermOrgs();
        switch (fieldName) {
            case "insuredcompany.name":
            case "insuredcompany.id":
            case "sinsurfilev.id":
            case "sinsurfilev.name":
            case "sinsurfilev.number":
            case "sinsurfile.id":
            case "sinsurfile.name":
            case "sinsurfilev.welfarepayertheory.id":
            case "sinsurfilev.welfarepayertheory.name":
            case "sinsurpersonv.id":
                // These F7 lists show records that have an org field, so the permitted orgs filter
                // on "org".
                permOrgs.ifPresent(orgs -> filters.add(new QFilter("org", "in", orgs)));
                break;
            case "sinsurfilev.org.name":
            case "sinsurfilev.org.id":
                // The F7 here lists orgs themselves, so the permitted orgs filter on the record
                // id.
                permOrgs.ifPresent(orgs -> filters.add(new QFilter("id", "in", orgs)));
                break;
            case "sinsurfilev.empgroup.name":
            case "sinsurfilev.empgroup.id":
                // Only employee groups permitted for the hcsi app are offered; this case falls
                // through to default, which just breaks.
                List<Long> empgoupIds = SITPermissionServiceHelper.getEmpgroupByAppNumber("hcsi");
                QFilter empGroupFilter = new QFilter("id", "in", empgoupIds);
                filters.add(empGroupFilter);
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        String entityId = getView().getEntityId();
        // 元数据没有初始化的时候不用设置
        if (entityId.contains("bos_listf7")) {
            return;
        }
        // 设置标签上的文本值
        setLabelContext();
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        UpdateQFilterHelper.updateQFilter(event.getQFilters(), "mulsinsurstd.fbasedataid.id",
                "mulsinsurstd.fbasedataid.name", "sitbs_sinsurstd");


        DclPersonCacheDTO dclPersonCacheDTO = InsuranceStandardService
                .getDclPersonCacheDTO(this.getView().getFormShowParameter().getCustomParams());
        // Shows only persons of the declaration record from the custom params, ANDed with the
        // authorized data rule filter.
        QFilter filter = new QFilter("dclrecord", "=", dclPersonCacheDTO.getDclRecordId());
        filter.and(DclRecordHelper.getAuthorizedDataRuleQFilter());
        event.getQFilters().add(filter);

        // Matches the order set on the list in beforeCreateListColumns.
        event.setOrderBy("sinsurfilev.number asc");

    }

    /**
     * desc: 人员列表数据提供类
     *
     */
    public class DclDetailResultLoadDataImpl extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection detailDataCol = super.getData(start, limit);
            // When every row is selected, the rows are returned without extended values, so the
            // per-row fill below is skipped.
            if (this.getQueryBuilder().isSelectedAllRows()) {
                return detailDataCol;
            }
            List<DclPersonFieldDTO> extendFieldInfoList = getExtendFieldInfoList();
            // Properties must be added to the page's type before the service writes values under
            // those field keys.
            addItemProp(extendFieldInfoList, detailDataCol.getDynamicObjectType());
            DclPersonService.getInstance().inputDetailResultToDetailCol(detailDataCol, extendFieldInfoList);
            return detailDataCol;
        }

    }

    /**
     * desc: 复制人员实体类型并追加动态字段
     *
     * @return
     */
    private MainEntityType getEntityType() {
        // Cloning keeps addProperty off the cached metadata. If cloning fails, the cached type is
        // returned without extended properties.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hcsi_dclperson");
        MainEntityType mainEntityType = null;
        try {
            mainEntityType = (MainEntityType)mainType.clone();
        } catch (CloneNotSupportedException e) {
            log.error("DeclarePersonBaseList.getEntityType(): ", e);
        }
        if (mainEntityType == null) {
            return mainType;
        }
        long startTime = System.currentTimeMillis();
        List<DclPersonFieldDTO> extendFieldInfoList = getExtendFieldInfoList();
        long endTime = System.currentTimeMillis();
        log.info("DclPersonBaseList.getEntityType, extendFieldInfoList use time:" + (endTime - startTime));
        startTime = System.currentTimeMillis();
        addItemProp(extendFieldInfoList, mainEntityType);
        endTime = System.currentTimeMillis();
        log.info("DclPersonBaseList.getEntityType, addItemProp use time:" + (endTime - startTime));
        return mainEntityType;
    }

    /**
     * desc: 创建列表
     *
     * @param key
     * @return
     */
    private BillList createBillList(String key) {
        // Later calls return the first list, so the clone and the tree replacement happen once per
        // plugin instance.
        if (billList != null) {
            return billList;
        }
        billList = new SitEntityTypeBillList(getEntityType());
        billList.setKey(key);
        // The list's entity id is hcsi_dclrecord, while its type is the extended hcsi_dclperson
        // clone.
        billList.setEntityId("hcsi_dclrecord");
        ListView listView = (ListView)this.getView();
        billList.setBillFormId(listView.getBillFormId());
        billList.setView(listView);
        long startTime = System.currentTimeMillis();
        Container rootControl = this.getView().getRootControl();
        // Puts the new list into the control tree in place of the control with the same key, so
        // the view renders it.
        replaceBillList(rootControl.getItems(), billList);
        long endTime = System.currentTimeMillis();
        log.info("createBillList replaceBillList use time:" + (endTime - startTime));
        return billList;
    }

    /**
     * Depth-first search. A match returns only from the level where it is found, so after a nested
     * container returns, the outer loop goes on and also replaces later siblings with the same
     * key.
     */
    private void replaceBillList(List<Control> items, Control billList) {
        for (int i = 0; i < items.size(); i++) {
            Control control = items.get(i);
            if (control.getKey().equals(billList.getKey())) {
                items.set(i, billList);
                return;
            }
            if (control instanceof Container) {
                replaceBillList(((Container)control).getItems(), billList);
            }
        }
    }

    /**
     * desc: 获取扩展字段信息
     *
     * @return
     */
    private List<DclPersonFieldDTO> getExtendFieldInfoList() {
        // Reads the cache DTO fresh from the custom params each time and asks the service for the
        // extended fields of this view.
        DclPersonCacheDTO dclPersonCacheDTO = getDclPersonCacheDTO();
        return DclPersonService.getInstance().getExtendFieldInfoList(this.getView(), dclPersonCacheDTO);
    }

    /**
     * desc: 为前端需要的动态列

     * @param insuredStandardList
     * @param mainEntityType
     */
    private void addItemProp(List<DclPersonFieldDTO> insuredStandardList, DynamicObjectType mainEntityType) {
        // dataTypeId is overwritten with TEXT before the check. Each field is therefore added as a
        // TextProp named by its field key, with max length from the DTO.
        for (DclPersonFieldDTO insuredStandard : insuredStandardList) {
            String insuredItemName = insuredStandard.getInsuredItemName();
            Long dataTypeId = insuredStandard.getDataTypeId();
            // 统一按文本类型处理
            dataTypeId = SitDataTypeEnum.TEXT.getId();
            int dataLength = insuredStandard.getDataLength();
            int scale = insuredStandard.getScale();
            String columnKey = insuredStandard.getFieldKey();

            if (dataTypeId.equals(SitDataTypeEnum.TEXT.getId())) {
                TextProp property = getTextProp(dataLength, insuredItemName, columnKey);
                mainEntityType.addProperty(property);

            } else if (dataTypeId.equals(SitDataTypeEnum.NUMBER.getId())
                    || dataTypeId.equals(SitDataTypeEnum.AMOUNT.getId())) {
                DecimalProp property = getDecimalProp(scale, insuredItemName, columnKey);
                mainEntityType.addProperty(property);

            }
        }
    }

    /**
     * desc: 为前端需要的动态列
     *
     * @param columns
     * @return
     */
    private List<IListColumn> loadDclResultDetailInfo(List<IListColumn> columns) {
        long startTime = System.currentTimeMillis();

        // Keyed by list field key in source order; a later column with the same key replaces an
        // earlier one.
        Map<String, IListColumn> columnMap = new LinkedHashMap<>(columns.size());
        List<IListColumn> otherColumns = new ArrayList<>(10);
        for (IListColumn listColumn : columns) {
            // Card, operation, voucher, template, dynamic text, picture and avatar columns, and
            // columns without a field key, are kept as-is at the front.
            boolean isInvalidListColumnType = listColumn instanceof CardListColumn
                    || listColumn instanceof ListOperationColumn || listColumn instanceof VoucherNoListColumn
                    || listColumn instanceof TemplateTextListColumn || listColumn instanceof DynamicTextListColumn
                    || listColumn.getClass().getName().contains("PictureListColumn")
                    || listColumn.getClass().getName().contains("AvatarListColumn")
                    || HRStringUtils.isEmpty(listColumn.getListFieldKey());
            if (isInvalidListColumnType) {
                otherColumns.add(listColumn);
                continue;
            }
            columnMap.put(listColumn.getListFieldKey(), listColumn);
        }
        // Result order is special columns, then scheme columns, then dynamic columns. Example:
        // columns [op, a, b, c] with scheme {c:"C1", a:null} give [op, c captioned C1, a,
        // dynamic…], and b is dropped.
        List<IListColumn> newListColumns = new ArrayList<>(columnMap.size());
        newListColumns.addAll(otherColumns);

        Map<String, String> fieldKeyAndRefNameMap = getFieldKeyAndRefNameMap();
        // A null map keeps only the special and dynamic columns, and so does an empty one.
        if (fieldKeyAndRefNameMap != null) {
            for (Map.Entry<String, String> fieldKeyEntry : fieldKeyAndRefNameMap.entrySet()) {
                IListColumn iListColumn = columnMap.get(fieldKeyEntry.getKey());
                if (iListColumn != null) {
                    if (fieldKeyEntry.getValue() != null) {
                        iListColumn.setCaption(new LocaleString(fieldKeyEntry.getValue()));
                    }
                    newListColumns.add(iListColumn);
                }
            }
        }
        List<DclPersonFieldDTO> extendFieldInfoList = getExtendFieldInfoList();
        addItemColumn(extendFieldInfoList, newListColumns);

        long endTime = System.currentTimeMillis();
        log.info("DclPersonBaseList.loadDclResultDetailInfo, addItemColumn use time:" + (endTime - startTime));

        return newListColumns;
    }

    /**
     * 适用于文本列
     *
     * @param key
     * @param caption
     * @return
     */
    private ListColumn createListColumn(String key, String caption) {
        // Key, list field key and field name are the same, so the column binds to the entity
        // property of that name.
        ListColumn col = new ListColumn();
        col.setCaption(new LocaleString(caption));
        col.setKey(key);
        col.setListFieldKey(key);
        col.setFieldName(key);
        return col;
    }

    private void addItemColumn(List<DclPersonFieldDTO> extendFieldInfoList, List<IListColumn> columns) {
        for (DclPersonFieldDTO insuredStandard : extendFieldInfoList) {
            Long insuredItemId = insuredStandard.getInsuredItemId();
            String insuredItemName = insuredStandard.getInsuredItemName();
            Long dataTypeId = insuredStandard.getDataTypeId();
            // 指定社保项目时以项目id作为列标识
            String columnKey = insuredStandard.getSpecifyInsurItem() ? String.valueOf(insuredItemId)
                    : insuredStandard.getFieldKey();
            // 统一按文本类型处理
            dataTypeId = SitDataTypeEnum.TEXT.getId();
            // With dataTypeId forced to TEXT, each field becomes a plain ListColumn here.
            if (!(dataTypeId.equals(SitDataTypeEnum.NUMBER.getId())
                    || dataTypeId.equals(SitDataTypeEnum.AMOUNT.getId()))) {
                ListColumn column = createListColumn(columnKey, insuredItemName);
                if (insuredStandard.getSpecifyInsurItem()) {
                    // 指定社保项目的文本列居右显示
                    column.setTextAlign("right");
                }
                columns.add(column);

            } else {
                DecimalListColumn decimalCol = getDecimalListColumn(insuredItemName, columnKey);
                columns.add(decimalCol);
            }
        }

    }

    /**
     * desc: 输入数值类型的动态列
     *
     * @param name
     * @param columnKey
     * @return
     */
    private DecimalListColumn getDecimalListColumn(String name, String columnKey) {
        DecimalListColumn decimalCol = new DecimalListColumn();
        decimalCol.setCaption(new LocaleString(name));
        decimalCol.setKey(columnKey);
        decimalCol.setListFieldKey(columnKey);
        // Shows zero as 0 rather than as a blank cell.
        decimalCol.setZeroShow(true);
        return decimalCol;
    }

    /**
     * 创建金额类型属性
     *
     * @param scale
     * @param name
     * @param columnKey
     * @return
     */
    private AmountProp getAmountProp(int scale, String name, String columnKey) {
        AmountProp property = new AmountProp();
        property.setName(columnKey);
        property.setDisplayName(new LocaleString(name));
        // Precision 23 is the total number of digits, with the scale passed in for decimals.
        property.setPrecision(23);
        property.setScale(scale);
        property.setZeroShow(true);
        // Allows an empty value instead of forcing zero.
        property.setEnableNull(true);
        property.setControlPropName(CURRENCY_KEY);
        return property;
    }

    /**
     * 创建数值类型属性
     *
     * @param scale
     * @param name
     * @param columnKey
     * @return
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
     * 创建文本类型属性
     *
     * @param dataLength
     * @param name
     * @param columnKey
     * @return
     */
    private TextProp getTextProp(int dataLength, String name, String columnKey) {
        TextProp property = new TextProp();
        property.setName(columnKey);
        property.setDisplayName(new LocaleString(name));
        // Text length limit comes from the field's configured data length.
        property.setMaxLenth(dataLength);
        return property;
    }

    /**
     * Protected so subclasses can reuse it; it is rebuilt from the form's custom params on every
     * call, with no caching here.
     */
    protected DclPersonCacheDTO getDclPersonCacheDTO() {
        return InsuranceStandardService.getDclPersonCacheDTO(this.getView().getFormShowParameter().getCustomParams());
    }

    /**
     * 提示信息
     *
     * @param content
     * @return
     */
    private Tips getTips(String content) {
        // Plain-text hover tip with an icon, with no confirm step.
        Tips tips = new Tips();
        tips.setType("text");
        tips.setIsConfirm(false);
        tips.setShowIcon(true);
        tips.setTriggerType("hover");
        tips.setContent(new LocaleString(content));
        return tips;
    }

    /**
     * desc: 给前端返回人员列表列id和肩标对象
     *
     * @return map的key为列id，value为列肩标
     */
    private Map<String, String> getFieldKeyAndRefNameMap() {
        Long dclDisplayScmVId = this.getDclPersonCacheDTO().getDclDisplayScmVId();
        // 如果公共方案为0，则直接返回
        if (dclDisplayScmVId == null || Long.valueOf(0).equals(dclDisplayScmVId)) {
            return Collections.emptyMap();
        }
        // 如果缓存有，则从缓存取
        SITPageCache pageCache = new SITPageCache(this.getView());
        // The cache key is page id plus scheme version id, joined as strings; for example page
        // "p1" and id 5 give "p15".
        String cacheKey = this.getView().getPageId() + dclDisplayScmVId;
        String itemString = pageCache.get(cacheKey, String.class);
        Map<String, String> fieldKeyAndRefNameMap = null;
        // The cached value is a Base64-serialized map. An empty cached map counts as a miss and is
        // reloaded from the service. Nothing here writes the cache.
        if (itemString != null) {
            fieldKeyAndRefNameMap = SerializationUtils.deSerializeFromBase64(itemString);
        }
        // 如果缓存中没有，则重新获取
        if (fieldKeyAndRefNameMap == null || fieldKeyAndRefNameMap.isEmpty()) {
            // The result is null when the service has no entry for this id, and the callers handle
            // that null.
            fieldKeyAndRefNameMap =
                    DclPersonService.getFieldKeysOfScm(Collections.singletonList(dclDisplayScmVId)).get(dclDisplayScmVId);
        }
        return fieldKeyAndRefNameMap;
    }

    /**
     * 设置标签上的字段值
     *
     */
    private void setLabelContext() {
        DclPersonCacheDTO dclPersonCacheDTO = this.getDclPersonCacheDTO();

        // Sets the modify-type label and its tip first, then fills the other header labels.
        setTipsOfModifyType(dclPersonCacheDTO.getModifyType());

        Label recordNameLb = this.getControl("dcl_record_name_val");
        recordNameLb.setText(dclPersonCacheDTO.getDclRecordName());

        Label companyNameLb = this.getControl("insured_company_name_val");
        companyNameLb.setText(dclPersonCacheDTO.getInsuredCompanyName());

        Label periodNameLb = this.getControl("sinsur_period_val");
        periodNameLb.setText(dclPersonCacheDTO.getPeriodName());

        // Appends the record name to the tab title.
        UpdateTabNameHelper.updateTabNameBySuffixValue(this.getView(), dclPersonCacheDTO.getDclRecordName());
    }

    /**
     * 设置申报种类上的提示信息
     *
     * @param modifyType
     */
    private void setTipsOfModifyType(String modifyType) {
        // 申报种类tips
        Label lbControl = this.getControl("modify_type_val");
        // Maps the modify-type code to its combo display name on hcsi_dclrecord; an unknown code
        // gives a null label text.
        String modifyTypeName =
                DclRecordHelper.getComboPropAndNameMap("hcsi_dclrecord", "modifytype").get(modifyType);
        lbControl.setText(modifyTypeName);
        // 申报种类页面上的tips
        String tipsOfModifyType =
                DclModifyTypeEnum.getDclModifyTypeEnumByCode(modifyType).getTipsEnumOfModifyType().getErrInfo();
        Tips tips = getTips(tipsOfModifyType);
        lbControl.addTips(tips);
    }

}
