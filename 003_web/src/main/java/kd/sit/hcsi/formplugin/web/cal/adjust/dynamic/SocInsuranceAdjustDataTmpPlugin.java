/*
 * Drives a grid dialog for adjusting social insurance calculation results, whose columns are built
 * at runtime from an adjustment DTO cached under the parent page id. A single list of column
 * parameters from getEntryParamContainers feeds the custom control metas, the runtime EntryGrid
 * and the cloned entity type, so grid columns and model properties match. When the DTO has no
 * dynamic fields, no metas or grid control are supplied and no rows are loaded. loadEntryData
 * rebuilds the rows from the DTO's person-by-field table and locks cells of items not valid for a
 * person. Editing, clearing, deleting and adding persons each change that table and then write the
 * DTO back to the cache. The ids of persons already shown are kept separately, Base64-serialized,
 * in the parent page cache, and are used to filter the add-person list.
 */
package kd.sit.hcsi.formplugin.web.cal.adjust.dynamic;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.Features;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.caladjust.constants.AdjustDataConstants;
import kd.sit.hcsi.business.caladjust.dto.AdjustDataDTO;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.caladjust.service.AdjustDataService;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.sitbp.business.dynamic.ContainerFactory;
import kd.sit.sitbp.business.dynamic.DynamicEntry;
import kd.sit.sitbp.business.dynamic.grid.DecimalFieldParamContainer;
import kd.sit.sitbp.business.dynamic.grid.EntryParamContainer;
import kd.sit.sitbp.business.dynamic.grid.EntryParamContainerBaseHelper;
import kd.sit.sitbp.business.dynamic.grid.TextFieldParamContainer;
import kd.sit.sitbp.common.enums.TruncationEnum;
import kd.sit.sitbp.common.util.SITGridUtils;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 社保核算结果调整数据的动态表格插件
 */
public class SocInsuranceAdjustDataTmpPlugin extends AbstractFormPlugin implements Consumer<BeforeF7ViewDetailEvent> {

    private static final Log LOGGER = LogFactory.getLog(SocInsuranceAdjustDataTmpPlugin.class);
    /**
     * Matches an optional sign followed by digits, such as "1001" or "-5", and also an empty
     * string or a lone sign. Field keys that match are treated as numeric item columns; all other
     * keys are fixed columns, memo or bookkeeping entries.
     */
    private static final Pattern PATTERN = Pattern.compile("^[-\\+]?[\\d]*$");
    /**
     * Operation key handled in beforeDoOperation: zeroes the item values of the selected rows in
     * the cache and blanks them in the grid.
     */
    private static final String CLEAR_OP = "clear";

    /**
     * Operation key that opens the add-person list; the selection comes back through
     * closedCallBack under ADD_PERSON_CALLBACK.
     */
    private static final String ADD_OP = "donothing_add";
    /**
     * Action id that ties the close callback set in openAddPersonF7 to its branch in
     * closedCallBack.
     */
    private static final String ADD_PERSON_CALLBACK = "add_person_callback";
    /**
     * Passed as the lock argument of every dynamic item column built in getEntryParamContainers.
     */
    private static final String SYSTEM_TYPE = "";

    @Override
    public void initialize() {
        super.initialize();
        // Registers entryentity as a custom control, so its metas come from loadCustomControlMetas
        // and its control instance from onGetControl.
        getView().addCustomControls(new String[]{"entryentity"});
        // Builds the grid once from the cached DTO and hands it to EntryParamContainerBaseHelper
        // together with the view.
        this.initEntryGrid();
        // Stored as "false" in the page cache during initialize, so it is in place before any rows
        // are loaded.
        getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Lets accept take over the F7 detail view of the header's social insurance file field;
        // grid columns with the same key get the listener in createEntryControl.
        BasedataEdit sinsurFileEdit = (BasedataEdit) getView().getControl("hcsi_sinsurfile");
        sinsurFileEdit.addBeforeF7ViewDetailListener(this);
    }

    /**
     * 加载自定义控件的元数据：
     * 1.根据页面参数生成动态分录的元数据
     * 2.将自定义控件加入维护的metas
     *
     * @param metaArgs 自定义控件元数据信息
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs metaArgs) {
        super.loadCustomControlMetas(metaArgs);
        FormShowParameter formShow = (FormShowParameter) metaArgs.getSource();
        // 加载动态字段信息
        EntryAp dynamicEntryAp = this.initEntryAp(formShow);
        // A null EntryAp means the DTO has no dynamic fields, so no column metas are added and the
        // control keeps its designed layout.
        if (dynamicEntryAp == null) {
            return;
        }
        // Only the id and the generated columns are sent, so the client replaces the grid's column
        // layout with the dynamic one.
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", dynamicEntryAp.createControl().get("columns"));
        // 自定义控件加入维护的metas
        metaArgs.getItems().add(mapEntry);
    }

    /**
     * 克隆实体类型并注册动态字段
     *
     * @param e 实体类型事件参数
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        // Works on a clone, so registering the dynamic properties leaves the original entity type
        // unchanged.
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exception) {
            throw new KDBizException(exception, new ErrorCode("", exception.toString()));
        }
        // Item properties are registered on the entryentity sub-entity, so setValue with an item
        // id as key resolves against these columns.
        EntityType entityType = newMainType.getAllEntities().get("entryentity");
        // 动态属性注册
        this.registerDynamicProps(entityType);
        e.setNewEntityType(newMainType);
    }

    /**
     * 默认控件
     *
     * @param args 默认的动态表格
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        String key = args.getKey();
        // createEntryControl returns null when there are no dynamic fields; in that case the
        // default control is left in place.
        if (HRStringUtils.equals(key, "entryentity")) {
            EntryGrid entryGrid = this.createEntryControl();
            if (entryGrid != null) {
                args.setControl(entryGrid);
            }
        }
    }

    /**
     * 新数据生成之后，加载数据信息
     *
     * @param eventObject 事件参数
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        FormShowParameter formShow = getView().getFormShowParameter();
        AdjustDataDTO adjustDataDTO;
        // Null when the cached DTO has no dynamic fields, and in that case no rows are loaded.
        if ((adjustDataDTO = this.getAdjustDataDTO(formShow)) == null) {
            return;
        }
        this.loadEntryData(adjustDataDTO);
        //缓存当前页面的人员id，用于补人新增
        List<Object> personIdList = (List<Object>) formShow.getCustomParam("personIdList");
        // Seeds the parent-page person id cache from the show parameter. getExistPersonIdList
        // reads this value later when the user adds persons or deletes rows.
        this.cacheExistPersonIdList(personIdList);

    }

    /**
     * Handles only change events that carry a change set and whose field is a numeric item or
     * memo. Each edit is mirrored into the cached person-by-field table under the row's pk, which
     * is the calculation person id.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        // 只处理数字项目和备注的变更
        if (!HRArrayUtils.isNotEmpty(e.getChangeSet())
                || !(PATTERN.matcher(key).matches() || SITStringUtils.equals("memo", key))) {
            return;
        }
        AdjustDataDTO adjustDataDTO;
        // 缓存中没有该页面的调整数据时不处理
        if ((adjustDataDTO = AdjustDataService.getAdjustDataDTO(parentPageId)) == null) {
            return;
        }
        // Works on the instance returned by updateInstance, and that instance is then written back
        // under the parent page id.
        adjustDataDTO = AdjustDataDTO.updateInstance(adjustDataDTO);
        HashBasedTable<Object, String, Object> calPersonIdAndDetailInfoBasedTable = adjustDataDTO.getCalPersonIdAndDetailInfoBasedTable();
        LinkedHashMap<String, Map<String, Object>> itemInfoMap = adjustDataDTO.getDynamicFieldIdAndAttrMap();
        // 当前聚焦行数
        int currFocusRowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // The row pk is the calculation person id that loadEntryData set as the row id. It is the
        // row key of the cached table.
        Object selectPkValue = entryEntity.get(currFocusRowIndex).getPkValue();
        if (SITStringUtils.equals("memo", key)) {
            String memo = (String) e.getChangeSet()[0].getNewValue();
            // A cleared memo is stored as an empty string, not as null, so the memo key stays in
            // the row.
            if (SITStringUtils.isEmpty(memo)) {
                memo = "";
            }
            calPersonIdAndDetailInfoBasedTable.put(selectPkValue, key, memo);
            AdjustDataService.updateAdjustDataDTOToCache(adjustDataDTO, parentPageId);
        } else {
            // 待修改项的新值
            BigDecimal currItemVal;
            // 待处理字段为数字或空字符，待处理数字则为一个数字或空
            currItemVal = (BigDecimal) e.getChangeSet()[0].getNewValue();
            // Per-row rounding settings are stored under the item id plus "roundtype_1" for the
            // standard's rule and "roundtype_2" for the item's BigDecimal rounding mode.
            Object roundStd = calPersonIdAndDetailInfoBasedTable.get(selectPkValue, key + "roundtype" + "_1");
            Object roundItem = calPersonIdAndDetailInfoBasedTable.get(selectPkValue, key + "roundtype" + "_2");
            Map<String, Object> itemMap = itemInfoMap.get(key);
            // Each item's attribute map must hold an int scale here. loadEntryData, in contrast,
            // falls back to 2 when scale is missing.
            int scale = (int) itemMap.get("scale");
            LOGGER.info("itemId:{},round:{},scale:{}", key, roundStd, scale);
            BigDecimal bigDecimalValue = currItemVal;
            // Example: item "1001" entered as 12.345 with no standard rule, item mode 4
            // (ROUND_HALF_UP) and scale 2 becomes 12.35. With a standard rule, that rule is passed
            // to TruncationEnum as a string and the item mode is ignored.
            if (bigDecimalValue != null) {
                // 优先按标准的舍入规则处理，其次按项目的舍入方式处理，都没有就不变
                if (roundStd != null) {
                    bigDecimalValue = TruncationEnum.getBigDecimalValue(bigDecimalValue, roundStd + "");
                } else if (roundItem != null) {
                    bigDecimalValue = bigDecimalValue.setScale(scale, (int) roundItem);
                }
            }
            // 前端保存的全部是BigDecimal
            this.getModel().beginInit();
            this.getModel().setValue(key, bigDecimalValue, currFocusRowIndex);
            this.getModel().endInit();
            // Rows without a pk are shown but not cached.
            if (selectPkValue != null) {
                if (bigDecimalValue != null) {
                    calPersonIdAndDetailInfoBasedTable.put(selectPkValue, key, bigDecimalValue);
                } else {
                    // Clearing an item value does not remove its cell. Instead the item id is
                    // appended to the row's waitDeleteItemIdList, which is created if missing.
                    // Repeated clears can add the same id more than once.
                    List<String> waitDeleteItemIdList = (List<String>) calPersonIdAndDetailInfoBasedTable.get(selectPkValue, "waitDeleteItemIdList");
                    if (waitDeleteItemIdList == null) {
                        waitDeleteItemIdList = new ArrayList<>(10);
                    }
                    waitDeleteItemIdList.add(key);
                    calPersonIdAndDetailInfoBasedTable.put(selectPkValue, "waitDeleteItemIdList", waitDeleteItemIdList);
                }
            }
            AdjustDataService.updateAdjustDataDTOToCache(adjustDataDTO, parentPageId);
        }
    }

    /**
     * Replaces the default F7 detail view of the social insurance file field, for both the header
     * field and grid columns, with SinsurFileServiceHelper.openFileBase.
     */
    @Override
    public void accept(BeforeF7ViewDetailEvent beforeF7ViewDetailEvent) {
        Object source = beforeF7ViewDetailEvent.getSource();
        if (!(beforeF7ViewDetailEvent.getSource() instanceof BasedataEdit)) {
            return;
        }
        BasedataEdit basedataEdit = (BasedataEdit) source;
        String fileFiledKey = "hcsi_sinsurfile";
        // Only the hcsi_sinsurfile field is handled; other BasedataEdit sources keep the default
        // behaviour.
        if (fileFiledKey.equals(basedataEdit.getFieldKey())) {
            HRBaseServiceHelper sinsurFileHelper = new HRBaseServiceHelper(fileFiledKey);
            DynamicObject fileDyObj = sinsurFileHelper.loadSingle(beforeF7ViewDetailEvent.getPkId());
            // Sets status to "B" on the freshly loaded file object before passing it to
            // openFileBase.
            fileDyObj.set("status", "B");
            SinsurFileServiceHelper.openFileBase(fileDyObj, getView());
            // Cancelling keeps the platform from opening its own detail page as well.
            beforeF7ViewDetailEvent.setCancel(true);
        }
    }

    /**
     * 工具栏的操作
     *
     * @param args 工具栏的key
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        int[] currRowIndexArr = null;
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        AdjustDataDTO adjustDataDTO = null;
        FormOperate formOperate = (FormOperate) args.getSource();
        // Each branch reads the DTO again from the cache under the parent page id, changes it, and
        // writes it back before the operation continues.
        switch (formOperate.getOperateKey()) {
            case CLEAR_OP:
                // clear and deleteentry both remove the parent's only_one_operate flag first; the
                // add branch does not.
                this.clearOpLock();
                // 选择的行数
                currRowIndexArr = this.getView().getService(IClientViewProxy.class).getEntryState("entryentity").getSelectedRows();
                // Selected indexes are grid row positions and are resolved through the current
                // entry collection, so they must match the rows built by loadEntryData.
                adjustDataDTO = AdjustDataService.getAdjustDataDTO(parentPageId);
                if (!adjustDataDTO.getCalPersonIdAndDetailInfoBasedTable().isEmpty()) {
                    HashBasedTable<Object, String, Object> calPersonIdAndDetailInfoBasedTable = adjustDataDTO.getCalPersonIdAndDetailInfoBasedTable();
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                    DynamicObject dynamicObject;
                    // Example: with rows 0 and 2 selected, the cache row of each row's pk is
                    // changed in place, because Guava rowMap values are live views of the table.
                    for (int index : currRowIndexArr) {
                        dynamicObject = entryEntity.get(index);
                        // 当前的cellMap全部数据
                        Map<String, Object> cellMap = calPersonIdAndDetailInfoBasedTable.rowMap().get(dynamicObject.getPkValue());
                        LOGGER.info("SocInsuranceAdjustDataTmpPlugin.beforeDoOperation: current pkId is {}, cellMap is {}", dynamicObject.getPkValue(), CollectionUtils.isEmpty(cellMap) ? "null or empty" : "not empty.");
                        if (!CollectionUtils.isEmpty(cellMap)) {
                            // Only item cells are cleared. The two bookkeeping lists, the fixed
                            // columns and the rounding settings keep their values.
                            HashSet<String> allFieldIdSet = new HashSet<>(cellMap.keySet());
                            allFieldIdSet.removeIf(fieldKey -> SITStringUtils.equals("validItemIdList", fieldKey) || SITStringUtils.equals("waitDeleteItemIdList", fieldKey)
                                    || AdjustDataConstants.FIXED_COLUMN_SET.contains(fieldKey) || fieldKey.contains("roundtype"));
                            for (String itemFieldId : allFieldIdSet) {
                                // The cache keeps 0 for each cleared item, while the grid cell is
                                // set to null.
                                cellMap.put(itemFieldId, 0);
                                this.getModel().setValue(itemFieldId, null, index);
                            }
                            // Replaces any earlier waitDeleteItemIdList with every item id cleared
                            // in this step.
                            cellMap.put("waitDeleteItemIdList", new ArrayList<>(allFieldIdSet));

                        }
                    }
                    AdjustDataService.updateAdjustDataDTOToCache(adjustDataDTO, parentPageId);
                }
                break;
            case "deleteentry":
                // 删除选中行对应的缓存数据
                this.clearOpLock();
                // Removes the selected persons from the cached table, from the ordered person set
                // and from the shown-person list, so they can be picked again in the add-person
                // list.
                adjustDataDTO = AdjustDataService.getAdjustDataDTO(parentPageId);
                if (!adjustDataDTO.getCalPersonIdAndDetailInfoBasedTable().isEmpty()) {
                    // 当前表格的数据行信息
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                    // Row indexes are read before the grid deletes the rows, while each index
                    // still points at its person.
                    currRowIndexArr = this.getView().getService(IClientViewProxy.class).getEntryState("entryentity").getSelectedRows();
                    if (currRowIndexArr != null) {
                        List<Object> personIdList = this.getExistPersonIdList();
                        for (int seq : currRowIndexArr) {
                            Object personId = entryEntity.get(seq).getPkValue();
                            // Removing through rowMap drops every cell of that person from the
                            // Guava table.
                            adjustDataDTO.getCalPersonIdAndDetailInfoBasedTable().rowMap().remove(personId);
                            adjustDataDTO.getCalPersonIdLinkedSet().remove(personId);
                            personIdList.remove(personId);
                        }
                        // Writes the shortened id list back to the parent page cache.
                        this.cacheExistPersonIdList(personIdList);
                    }
                    AdjustDataService.updateAdjustDataDTOToCache(adjustDataDTO, parentPageId);
                }
                break;
            case ADD_OP:
                // Only opens the selection list. The selected persons are merged later in
                // closedCallBack.
                adjustDataDTO = AdjustDataService.getAdjustDataDTO(parentPageId);
                //打开添加人员添加的界面
                this.openAddPersonF7(adjustDataDTO);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // The list returns a ListSelectedRowCollection. An empty or missing selection ends the
        // callback without changes.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
        switch (actionId) {
            case ADD_PERSON_CALLBACK:
                if (SITListUtil.isEmpty(returnData)) {
                    break;
                }
                //选择人员的id集合
                List<Object> personIdList = returnData.stream().map(single -> (Long) single.getPrimaryKeyValue()).collect(Collectors.toList());
                // Each selected primary key is read as a Long person id.
                String parentPageId = this.getView().getFormShowParameter().getParentPageId();
                AdjustDataDTO adjustDataDTO = AdjustDataService.getAdjustDataDTO(parentPageId);
                LinkedHashSet<Object> personIdSet = adjustDataDTO.getCalPersonIdLinkedSet();
                // The dialog is limited to 1000 persons. Example: 950 cached plus 60 selected
                // gives 1010, so a tip is shown and nothing is added.
                int total = personIdList.size() + personIdSet.size();
                if (total > 1000) {
                    this.getView().showTipNotification(ResManager.loadKDString("添加的数据会导致弹窗总数据超过最大限制1000行，请重新选择。", "SocInsuranceAdjustDataTmpPlugin_3", ""));
                    break;
                }
                Long calTaskId = adjustDataDTO.getCalTaskId();
                //根据新加人员id集合和核算任务生成调整数据结果
                AdjustDataDTO addAdjustDataDTO = AdjustDataService.getAdjustDataDTOByCalPerson(personIdList, calTaskId, false);
                // New persons are calculated for the same task and merged into the cached DTO
                // before it is written back. The whole grid is then rebuilt with loadEntryData.
                this.mergeDataDto(adjustDataDTO, addAdjustDataDTO);
                AdjustDataService.updateAdjustDataDTOToCache(adjustDataDTO, parentPageId);
                this.loadEntryData(adjustDataDTO);
                //维护补人缓存中的人员id
                List<Object> existPersonIdList = this.getExistPersonIdList();
                // Appends the added ids so a later add-person list excludes them.
                existPersonIdList.addAll(personIdList);
                this.cacheExistPersonIdList(existPersonIdList);
                break;
            default:
                break;
        }
    }

    /**
     * 新生成的dto和里面原来的合并
     *
     * @param adjustDataDTO    原数据信息
     * @param addAdjustDataDTO 新生成的数据信息
     */
    private void mergeDataDto(AdjustDataDTO adjustDataDTO, AdjustDataDTO addAdjustDataDTO) {
        // Merges by adding to the existing DTO. For keys already present, field attributes and
        // table cells from the new DTO replace the old ones. Person ids are added to the linked
        // set, which keeps existing ones in their original order and appends new ones.
        LinkedHashSet<Object> calPersonIdLinkedSet = addAdjustDataDTO.getCalPersonIdLinkedSet();
        LinkedHashMap<String, Map<String, Object>> fieldIdAndAttrMap = addAdjustDataDTO.getDynamicFieldIdAndAttrMap();
        HashBasedTable<Object, String, Object> infoBasedTable = addAdjustDataDTO.getCalPersonIdAndDetailInfoBasedTable();
        adjustDataDTO.getCalPersonIdLinkedSet().addAll(calPersonIdLinkedSet);
        adjustDataDTO.getDynamicFieldIdAndAttrMap().putAll(fieldIdAndAttrMap);
        adjustDataDTO.getCalPersonIdAndDetailInfoBasedTable().putAll(infoBasedTable);
    }

    /**
     * 加载项目的数据信息
     *
     * @param adjustDataDTO 页面所有需要计算的信息
     */
    private void loadEntryData(AdjustDataDTO adjustDataDTO) {
        // 调整数据的主键、字段、内容
        HashBasedTable<Object, String, Object> calPersonIdAndDetailInfoBasedTable = adjustDataDTO.getCalPersonIdAndDetailInfoBasedTable();
        // 类型标识，PK,基础数据
        HashBasedTable<String, Object, DynamicObject> baseTypeInfoTable = this.getSocEntityInfoMap(calPersonIdAndDetailInfoBasedTable);
        // 有序的动态字段ID和属性
        LinkedHashMap<String, Map<String, Object>> orderFieldIdAndAttr = adjustDataDTO.getDynamicFieldIdAndAttrMap();
        // 清空分录数据
        this.getModel().deleteEntryData("entryentity");
        // 存储的数据实体
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 存储动态数据对象的集合
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");
        //当前界面的lockCellMap,key:字段id,value:应该锁定的行号
        Map<String, Set<Integer>> lockCellLinkedMap = new LinkedHashMap<>(calPersonIdAndDetailInfoBasedTable.size());
        // Counts only the rows actually added, so after the search filter skips rows the lock
        // indexes still match grid row positions.
        int index = 0;
        String searchText = adjustDataDTO.getSearchText();
        for (Map.Entry<Object, Map<String, Object>> valuesLinkedEntry : calPersonIdAndDetailInfoBasedTable.rowMap().entrySet()) {
            // A row is skipped only when file number, name and employee number are all non-empty
            // and none contains the text. Example: for search "12", a row with number "A1", name
            // "Li" and employee number "0012" is kept; a row with an empty name is always kept.
            if (SITStringUtils.isNotEmpty(searchText)) {
                // 获取搜索数据的信息
                String name = (String) valuesLinkedEntry.getValue().get("name");
                String empNumber = (String) valuesLinkedEntry.getValue().get("empnumber");
                // The file number comes from the base data loaded in one batch by
                // getSocEntityInfoMap, looked up by the cached file pk.
                String fileNumber = baseTypeInfoTable.get("hcsi_sinsurfile", valuesLinkedEntry.getValue().get("hcsi_sinsurfile")).getString("number");
                // 档案编号、姓名、工号都不为空且都不包含搜索内容时跳过
                if (SITStringUtils.isNotEmpty(fileNumber) && !fileNumber.contains(searchText)
                        && SITStringUtils.isNotEmpty(name) && !name.contains(searchText)
                        && SITStringUtils.isNotEmpty(empNumber) && !empNumber.contains(searchText)) {
                    continue;
                }
            }
            // 当前行的dynamicObject
            DynamicObject valDy = rows.addNew();
            // 当前行的id，即计算人员的id
            valDy.set("id", valuesLinkedEntry.getKey());
            // 所有的字段，字段，值
            Set<String> allOrderFieldIdSet = new LinkedHashSet<>(AdjustDataConstants.FIXED_COLUMN_SET);
            allOrderFieldIdSet.addAll(orderFieldIdAndAttr.keySet());
            // The field set holds the fixed columns in their set order, then the dynamic items in
            // DTO order. hrpi_employee is removed and never written to a row.
            allOrderFieldIdSet.remove("hrpi_employee");
            // 有效项目字段
            List<String> validItemIdList = (List<String>) valuesLinkedEntry.getValue().get("validItemIdList");
            // Each row must hold a validItemIdList. Item columns not in that list are locked for
            // this row and left empty.
            LOGGER.info("validItemIdList:{}", validItemIdList);
            LOGGER.info("allOrderFieldIdSet:{}", allOrderFieldIdSet);
            Object cellValue;
            for (String fieldKey : allOrderFieldIdSet) {
                cellValue = valuesLinkedEntry.getValue().get(fieldKey);
                // 非固定列且非有效项目的单元格需要锁定
                if (!validItemIdList.contains(fieldKey) && !AdjustDataConstants.FIXED_COLUMN_SET.contains(fieldKey)) {
                    // Collects, for each locked field, the grid row positions, which lockCell
                    // later sends in one call.
                    Set<Integer> lockSeqSet = lockCellLinkedMap.computeIfAbsent(fieldKey, key -> new LinkedHashSet<>());
                    lockSeqSet.add(index);
                } else {
                    // Numeric item values are rescaled with the item's settings. A missing round
                    // defaults to 4 (ROUND_HALF_UP) and a missing scale to 2, so 3.456 is shown as
                    // 3.46. Values that are not BigDecimal leave the cell empty.
                    if (PATTERN.matcher(fieldKey).matches()) {
                        // 用户设置的动态字段精度信息
                        Map<String, Object> itemMap = orderFieldIdAndAttr.get(fieldKey);
                        int round = itemMap.get("round") == null ? 4 : (int) itemMap.get("round");
                        int scale = itemMap.get("scale") == null ? 2 : (int) itemMap.get("scale");
                        if (cellValue instanceof BigDecimal) {
                            valDy.set(fieldKey, new BigDecimal(String.valueOf(cellValue)).setScale(scale, round));
                        }
                    } else if ("name".equals(fieldKey) || "empnumber".equals(fieldKey)) {
                        // Name and employee number are copied as plain text.
                        valDy.set(fieldKey, cellValue);
                    } else {
                        // FIXED_BASE_FILE_SET
                        if (AdjustDataConstants.FIXED_BASE_FILE_SET.contains(fieldKey)) {
                            // Base data columns hold the loaded DynamicObject for the cached pk,
                            // taken from the batch table. Other fixed fields, such as memo, are
                            // not filled here.
                            DynamicObject basePropDy = baseTypeInfoTable.get(fieldKey, cellValue);
                            valDy.set(fieldKey, basePropDy);
                        }
                    }
                }
            }
            index++;
        }
        // 锁定单元格并刷新分录
        this.lockCell(lockCellLinkedMap);
        // Locking is applied before updateView, so the refreshed grid already shows the locked
        // cells.
        this.getView().updateView("entryentity");
    }

    /**
     * 新增人员信息
     * @param adjustDataDTO  调整缓存中的数据
     */
    private void openAddPersonF7(AdjustDataDTO adjustDataDTO) {
        //缓存中的所有人员id，用于过滤
        List<Object> personIdList = this.getExistPersonIdList();
        // 核算任务ID
        Long calTaskId = adjustDataDTO.getCalTaskId();
        // The list shows calculation persons of the DTO's task with calstatus "0". Persons already
        // in the dialog, taken from the parent page cache, are left out.
        ListShowParameter showParameter = setListShowParam(calTaskId);
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        qFilters.add(new QFilter("sinsurtask.id","=",calTaskId));
        qFilters.add(new QFilter("calstatus","=","0"));
        qFilters.add(new QFilter("id","not in",personIdList));
        // The callback is handled in closedCallBack under ADD_PERSON_CALLBACK.
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_PERSON_CALLBACK);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 设置参数
     * @param calTaskId 核算任务Id
     * @return ListShowParameter
     */
    protected ListShowParameter setListShowParam(Long calTaskId){
        // Builds a modal, multi-select lookup list over hcsi_calperson in bos_listf7 at 960 by 580
        // pixels. It passes the task id and pageFrom "adjustPage" as custom params, and subclasses
        // can override it.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("hcsi_calperson");
        listShowParameter.setCaption(ResManager.loadKDString("添加社保档案","SocInsuranceAdjustDataTmpPlugin_2",""));
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setHasRight(true);
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        listShowParameter.setCustomParam("taskId",calTaskId);
        listShowParameter.setCustomParam("pageFrom","adjustPage");
        return listShowParameter;
    }

    /**
     * 初始化表格设计器
     */
    private void initEntryGrid() {
        // Can be null when the DTO has no dynamic fields; it is passed to updateEntryGrid as is.
        EntryGrid grid = this.createEntryControl();
        EntryParamContainerBaseHelper.updateEntryGrid(getView(), grid, "entryentity");
    }

    /**
     * 创建表格
     *
     * @return 表格元数据
     */
    private EntryGrid createEntryControl() {
        // Rebuilt from the cached DTO on every call, so the grid always reflects the current
        // dynamic fields.
        EntryAp entryAp = this.initEntryAp(getView().getFormShowParameter());
        if (entryAp == null) {
            LOGGER.error("SocInsuranceAdjustDataTmpPlugin.createEntryControl: entryAp is null");
            return null;
        }
        EntryGrid grid = new EntryGrid();
        grid.setEntryKey("entryentity");
        grid.setKey("entryentity");
        // Paging is turned off, so all rows are shown at once; the dialog is limited to 1000
        // persons.
        grid.setSplitPage(false);
        grid.getItems().clear();
        // Runtime controls come from the same EntryAp as the client metas, so server controls and
        // client columns match.
        List<Control> controls = ((Container) entryAp.buildRuntimeControl()).getItems();
        if (controls != null && controls.size() > 0) {
            for (Control control : controls) {
                // The file column is rebuilt with the grid, so it needs the detail-view listener
                // again.
                if ("hcsi_sinsurfile".equals(control.getKey()) && control instanceof BasedataEdit) {
                    ((BasedataEdit) control).addBeforeF7ViewDetailListener(this);
                }
            }
        }
        grid.getItems().addAll(controls);
        // Registers the new grid in the view's control index so it can be looked up by key.
        this.getView().createControlIndex(Lists.newArrayList(grid));
        // 解锁控件
        grid.endInit();
        // endInit is called before the grid is returned.
        return grid;
    }

    /**
     * Called with the metas event's show parameter during meta loading and with the view's
     * parameter elsewhere. Both read the same cached DTO through the parent page id.
     */
    public EntryAp initEntryAp(FormShowParameter formShow) {
        List<EntryParamContainer> entryParamContainers = this.getEntryParamContainers(formShow);
        // Null here propagates as "no grid" to loadCustomControlMetas and createEntryControl.
        if (entryParamContainers == null || entryParamContainers.isEmpty()) {
            LOGGER.info("SocInsuranceAdjustDataTmpPlugin.initEntryAp: entryParamContainers is null.");
            return null;
        }
        // The fixed columns come first and the item columns follow, in the order of the container
        // list.
        EntryAp entryAp = EntryParamContainerBaseHelper.createEntryAp("entryentity");
        EntryParamContainerBaseHelper.createControlAp(entryAp, entryParamContainers);
        return entryAp;
    }

    /**
     * 创建表格的参数
     * 1.加载固定字段
     * 2.创建表格注册元数据
     * 3.用参数加载项目的数据生成DecimalFieldParamContainer
     *
     * @param formShow 参数容器
     * @return list参数
     */
    private List<EntryParamContainer> getEntryParamContainers(FormShowParameter formShow) {
        // Also used by registerDynamicProps, so the columns and the model properties come from the
        // same DTO.
        AdjustDataDTO adjustDataDTO;
        if ((adjustDataDTO = this.getAdjustDataDTO(formShow)) == null) {
            return null;
        }
        // 调整数据临时实体的元信息
        EntityMetadata entityMetadata = this.getEntityMetadata();
        // 固定列
        List<DynamicEntry> dynamicEntries = getFixedColumns();
        // The five fixed columns come first; each one gets its own Features object with copy and
        // export enabled.
        List<EntryParamContainer> entryParamContainers = new ArrayList<>(10);
        EntryParamContainer entryParamContainer;
        for (DynamicEntry dynamicEntry : dynamicEntries) {
            // 表格特性
            Features copyAndExport = this.getFeatures();
            entryParamContainer = ContainerFactory.createInstance(entityMetadata, copyAndExport, dynamicEntry).createEntryParamContainer();
            if (entryParamContainer != null) {
                // 设置备注的maxlength
                if (SITStringUtils.equals("memo", entryParamContainer.getKey())) {
                    ((TextFieldParamContainer) entryParamContainer).setMaxLength(AdjustDataConstants.MEMO_MAX_LENGTH);
                }
                // Builders that return null are skipped, so fewer fixed columns may appear.
                entryParamContainers.add(entryParamContainer);
            }
        }
        // 有序的动态字段ID和属性
        Map<String, Map<String, Object>> orderFieldIdAndNameLinkedMap = adjustDataDTO.getDynamicFieldIdAndAttrMap();
        // 动态数字字段的表格特性
        Features copyAndExport = EntryParamContainerBaseHelper.createInitFeature(false);
        // All item columns share this single Features instance.
        copyAndExport.setCopyable(true); // 支持复制
        copyAndExport.setExportable(true); // 导出
        String itemId;
        int scale;
        String itemName;
        DecimalFieldParamContainer amountField;
        Map<String, Object> attrMap;
        // Item columns follow the DTO map order. Each item is 180px wide, visible, and uses its
        // cached name and scale as header and decimal places.
        for (Map.Entry<String, Map<String, Object>> itemEntry : orderFieldIdAndNameLinkedMap.entrySet()) {
            attrMap = itemEntry.getValue();
            itemId = itemEntry.getKey();
            itemName = (String) attrMap.get("name");
            // 小数位数
            scale = (int) attrMap.get("scale");
            //动态实体字段生成器
            amountField = getDecimalFieldParamContainer(itemId, itemName, "180px", false, entityMetadata, copyAndExport, scale, SYSTEM_TYPE);
            // The item id becomes the column key, so it must match PATTERN for propertyChanged and
            // getCellMap to treat it as an item.
            entryParamContainers.add(amountField);
        }
        return entryParamContainers;
    }

    /**
     * 创建表格可复制特性
     *
     * @return 可复制特性
     */
    private Features getFeatures() {
        // Returns a new instance on every call, so fixed columns do not share feature settings.
        Features copyAndExport = EntryParamContainerBaseHelper.createInitFeature(false);
        copyAndExport.setCopyable(true);
        copyAndExport.setExportable(true);
        return copyAndExport;
    }

    /**
     * 获取调整数据临时实体的EntityMetadata
     *
     * @return EntityMetadata
     */
    private EntityMetadata getEntityMetadata() {
        // Looks up the id of hcsi_sinsurresultadjtmp by number and reads its runtime metadata on
        // every call.
        return (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hcsi_sinsurresultadjtmp", MetaCategory.Entity), MetaCategory.Entity);
    }

    /**
     * 创建数字输入框
     *
     * @param key            key值
     * @param name           字段名称
     * @param width          字段长度
     * @param hide           是否隐藏
     * @param entityMetadata 实体元信息
     * @param features       表格特性
     * @param scale          小数位数
     * @param lock           锁定状态
     * @return 数字输入框字段参数
     */
    private static DecimalFieldParamContainer getDecimalFieldParamContainer(String key, String name, String width, boolean hide, EntityMetadata entityMetadata, Features features, int scale, String lock) {
        // Builds a right-aligned decimal column that shows zeros and allows empty values.
        // Precision is 13 + scale, so scale 2 gives precision 15 with 13 integer digits. It is
        // hidden only when hide is true; every caller here passes false.
        DecimalFieldParamContainer field = new DecimalFieldParamContainer();
        field.setKey(key);
        field.setName(name);
        field.setWidth(width);
        field.setZeroShow(true);
        field.setEnableNull(true);
        // 精度
        field.setScale(scale);
        // 包含了小数位数的精度
        field.setPrecision(13 + scale);
        field.setLock(lock);
        field.setTextAlign("right");
        if (hide) {
            field.setVisible("");
        }
        field.setEntityMetadata(entityMetadata);
        field.setFeatures(features);
        return field;
    }

    /**
     * 将生成的的表格注册到实体元数据中
     *
     * @param entityType 实体元数据
     */
    private void registerDynamicProps(EntityType entityType) {
        FormShowParameter formShow = getView().getFormShowParameter();
        // Rebuilds the same containers as the grid, from the DTO cached under the parent page id.
        List<EntryParamContainer> entryParamContainers = this.getEntryParamContainers(formShow);
        EntryParamContainerBaseHelper.registProp(entryParamContainers, entityType);
    }

    /**
     * 调整后的数据dto对象
     *
     * @param formShow 自定义参数
     * @return 调整数据dto，没有动态字段时返回null
     */
    private AdjustDataDTO getAdjustDataDTO(FormShowParameter formShow) {
        // Returns null when the cached DTO has no dynamic fields; every caller treats that as no
        // grid and no data.
        AdjustDataDTO adjustDataDTO = AdjustDataService.getAdjustDataDTO(formShow.getParentPageId());
        if (adjustDataDTO.getDynamicFieldIdAndAttrMap().isEmpty()) {
            return null;
        }
        return adjustDataDTO;
    }

    /**
     * 获取所有动态填充字段，这里是基础的用于填充表格的字段
     *
     * @return 动态实体表格填充字段
     */
    public static List<DynamicEntry> getFixedColumns() {
        // Fixed columns, in order: file, name, employee number, insurance standard and memo. The
        // first four carry the same lock list; memo is built with an empty lock value and the memo
        // maximum length.
        List<DynamicEntry> dynamicEntryDTOs = new ArrayList<>(10);
        // The file column shows the number and enables detail viewing, which accept handles.
        dynamicEntryDTOs.add(DynamicEntry.BaseDataBuilder.createInstance().setDisplayProp("number").setViewDetail(true)
                .setBaseEntityId("hcsi_sinsurfile").setKey("hcsi_sinsurfile").setName(HCSIErrInfoEnum.SOC_INSURANCE_FILE.getErrInfo())
                .setLock("new,edit,view,submit,audit")
                .build());
        dynamicEntryDTOs.add(DynamicEntry.TextFieldBuilder.createInstance().setKey("name").setName(HCSIErrInfoEnum.ADJUST_DATA_NAME.getErrInfo())
                .setLock("new,edit,view,submit,audit")
                .build());
        dynamicEntryDTOs.add(DynamicEntry.TextFieldBuilder.createInstance().setKey("empnumber").setName(HCSIErrInfoEnum.ADJUST_DATA_EMP_NUMBER.getErrInfo())
                .setLock("new,edit,view,submit,audit")
                .build());
        // The insurance standard is shown by its name.
        dynamicEntryDTOs.add(DynamicEntry.BaseDataBuilder.createInstance().setDisplayProp("name")
                .setBaseEntityId("sitbs_sinsurstd").setKey("sitbs_sinsurstd").setName(ResManager.loadKDString("参保标准", "SocInsuranceAdjustDataTmpPlugin_0", ""))
                .setLock("new,edit,view,submit,audit").build());
        dynamicEntryDTOs.add(DynamicEntry.TextFieldBuilder.createInstance().setMaxLength(AdjustDataConstants.MEMO_MAX_LENGTH).setKey("memo").setName(ResManager.loadKDString("备注", "SocInsuranceAdjustDataTmpPlugin_1", ""))
                .setLock("").build());
        return dynamicEntryDTOs;
    }

    /**
     * 加载固定基础数据列引用的基础数据
     *
     * @param calPersonIdAndDetailInfoBasedTable 调整数据的主键、字段、内容
     * @return 类型标识，PK，基础数据
     */
    private HashBasedTable<String, Object, DynamicObject> getSocEntityInfoMap(HashBasedTable<Object, String, Object> calPersonIdAndDetailInfoBasedTable) {
        // 基础类型数据key：类型标识。value：类型PK：类型数据的PK:基础数据
        HashBasedTable<String, Object, DynamicObject> baseTypeInfoTable = HashBasedTable.create();
        // Loads, for each fixed base data entity, every object referenced in the cache in one
        // batch. loadEntryData then looks them up by entity name and pk.
        for (String entityName : AdjustDataConstants.FIXED_BASE_FILE_SET) {
            // Takes the whole column's values, one per person that has the key. Example: three
            // persons pointing at files 101, 101 and 102 pass all three values.
            Collection<Object> pkIdColl = calPersonIdAndDetailInfoBasedTable.column(entityName).values();
            if (pkIdColl.isEmpty()) {
                continue;
            }
            // Entities that no person references, or that load no objects, are left out of the
            // table.
            DynamicObject[] infoDyArr = BusinessDataServiceHelper.load(pkIdColl.toArray(), EntityMetadataCache.getDataEntityType(entityName));
            if (HRArrayUtils.isEmpty(infoDyArr)) {
                continue;
            }
            // Objects are keyed by their own pk, which must equal the cached cell value so lookups
            // in loadEntryData match.
            for (DynamicObject dynamicObject : infoDyArr) {
                baseTypeInfoTable.put(entityName, dynamicObject.getPkValue(), dynamicObject);
            }
        }
        return baseTypeInfoTable;
    }

    /**
     * 锁单元格
     *
     * @param lockCellLinkedMap 锁定单元格的信息
     */
    private void lockCell(Map<String, Set<Integer>> lockCellLinkedMap) {
        // A null map makes the method work out the locks again from the model through getCellMap.
        Map<String, Set<Integer>> currLockCellLinkedMap = lockCellLinkedMap == null ? this.getCellMap() : lockCellLinkedMap;
        // 实际的锁定单元格的信息
        if (currLockCellLinkedMap.isEmpty()) {
            return;
        }
        // Keeps the field order, converts each row set to an int array and drops fields with no
        // rows.
        Map<String, int[]> lastLockCellLinkedMap = new LinkedHashMap<>(currLockCellLinkedMap.size());
        for (Map.Entry<String, Set<Integer>> lockCellLinkedEntry : currLockCellLinkedMap.entrySet()) {
            if (lockCellLinkedEntry.getValue().isEmpty()) {
                continue;
            }
            // Example: field "1001" with rows {0, 2} becomes [0, 2].
            int[] needLockRowsArr = lockCellLinkedEntry.getValue().stream().mapToInt(Integer::intValue).toArray();
            lastLockCellLinkedMap.put(lockCellLinkedEntry.getKey(), needLockRowsArr);
        }
        // All locks are sent to the client proxy in one SITGridUtils call.
        SITGridUtils.lockCell(this.getView().getService(IClientViewProxy.class), "entryentity", lastLockCellLinkedMap, true);
    }

    /**
     * 获取当前需要锁定的单元格
     *
     * @return 锁定单元格集合，key为field，value为行号集合
     */
    private Map<String, Set<Integer>> getCellMap() {
        // Works from the grid rows, not from the cache, so rows hidden by the search filter are
        // never locked.
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // 已经缓存的数据信息
        AdjustDataDTO adjustDataDTO = AdjustDataService.getAdjustDataDTO(this.getView().getFormShowParameter().getParentPageId());
        Map<Object, Map<String, Object>> rowMap = adjustDataDTO.getCalPersonIdAndDetailInfoBasedTable().rowMap();
        Map<String, Set<Integer>> lockCellLinkedMap = new LinkedHashMap<>(rowMap.size());
        for (DynamicObject entryRowDy : entryEntity) {
            // Rows whose pk has no cache entry get no locks.
            Map<String, Object> currRowMap = rowMap.get(entryRowDy.getPkValue());
            for (IDataEntityProperty iDataEntityProperty : entryRowDy.getDynamicObjectType().getProperties()) {
                // 只处理数字项目字段
                if (!PATTERN.matcher(iDataEntityProperty.getName()).matches()) {
                    continue;
                }
                // 判断单元格是否锁定，当行不存在数据时，也不锁定
                if (currRowMap != null && !currRowMap.containsKey(iDataEntityProperty.getName())) {
                    // A numeric column is locked when the row's cache entry lacks that item.
                    Set<Integer> seqSet = lockCellLinkedMap.computeIfAbsent(iDataEntityProperty.getName(), key -> new LinkedHashSet<>(16));
                    // seq is 1-based and lock indexes are 0-based, so seq 3 locks row 2; rows with
                    // seq 0 or less are skipped.
                    int seq = entryRowDy.getInt("seq") - 1;
                    if(seq >= 0){
                        seqSet.add(seq);
                    }
                }
            }
        }
        return lockCellLinkedMap;
    }

    /**
     * 清除父页面的操作锁标识
     */
    private void clearOpLock() {
        // Removes only_one_operate from the parent page cache, and does nothing when there is no
        // parent view or cache.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null && parentView.getPageCache() != null) {
            parentView.getPageCache().remove("only_one_operate");
        }
    }

    //从缓存中获取核算人员id
    private List<Object> getExistPersonIdList() {
        // Reads the Base64-serialized id list that cacheExistPersonIdList stores in the parent
        // page cache; callers change the returned list and store it again.
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        String existPersonIdListStr = pageCache.get("existPersonIdList");
        return (List<Object>) SerializationUtils.deSerializeFromBase64(existPersonIdListStr);
    }

    //核算人员id缓存
    private void cacheExistPersonIdList(List<Object> personIdList) {
        // Replaces the whole cached list with the serialized form of the given list.
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        pageCache.put("existPersonIdList", SerializationUtils.serializeToBase64(personIdList));
    }
}
