/*
 * Editing form logic for one insurance-standard record of a social-insurance file: a header with
 * the file (sinsurfile), the chosen standard (sinsurstd), effective date bsed and end date bsled,
 * plus an entry grid "entryentity" with one row per welfare type. Edits to bsed or sinsurstd go
 * through OK/Cancel confirms whose answers return in confirmCallBack or deleteSinSurStd; on
 * confirmation the grid is cleared (clearData) or rebuilt from the standard (createEntryData, or
 * createHisEntryData on history pages). Before an operation, validate checks required bases,
 * overlaps with other files and base limits, and roundContribution rewrites bases with the
 * standard's truncation mode. Page-cache keys (propertyChange, propertyChangedConfirm, changeBsed,
 * sinsurstdchange, originalData) carry state from one client event to the next, so the order in
 * which they are set and removed matters.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddPageAttributeEvent;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.hcsi.common.vo.FileSinSurBaseVo;
import kd.sit.hcsi.common.vo.FileSinSurStdVo;
import kd.sit.hcsi.common.vo.SinSurBaseVo;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.enums.TruncationEnum;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

/**
 * 参保标准和参保信息编辑
 *
 */
public abstract class SinSurFileStdEdit extends HRDataBaseEdit implements SITBaseConstants, BeforeF7SelectListener {

    /**
     * 回调
     */
    public static final String CALL_BACK = "callBack";
    /**
     * 变更生效日期
     */
    public static final String CHANGE_BSED = "changeBsed";
    /**
     * 变更参保标准
     */
    public static final String CHANGE_SIN_SUR_STD = "changeSinSurStd";
    /**
     * 历史附件变更参保标准
     */
    public static final String HIS_CHANGE_SIN_SUR_STD = "hisChangeSinSurStd";
    /**
     * 删除参保标准
     */
    public static final String DELETE_SIN_SUR_STD = "deleteSinSurStd";

    /**
     * 监听事件
     *
     * @param evt event
     */
    @Override
    public void registerListener(EventObject evt) {
        // super runs first so the base plugin keeps its own listeners; the control fetched here is
        // the sinsurstd field, so opening its F7 list calls back into this plugin as a
        // BeforeF7SelectListener.
        super.registerListener(evt);
        BasedataEdit welfarePayer = this.getControl("sinsurstd");
        welfarePayer.addBeforeF7SelectListener(this);
    }

    /**
     * 绑定数据前
     *
     * @param e event
     */
    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        // The caller passes the owning file's id as custom param sinsur_file_id; setting
        // sinsurfile before binding lets the helpers below read sinsurfile.employee, welfarepayer,
        // org, personindexid and id.
        Long fileId = (Long) this.getView().getFormShowParameter().getCustomParam("sinsur_file_id");
        this.getModel().setValue("sinsurfile", fileId);
    }

    /**
     * After an operation: when the key is "save" and it succeeded, the new record's first primary
     * key is stored in the parent form's relateFileIds map under key hcsi_sinsurfilestd, and this
     * view is refreshed.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        // The outer test admits both save and saveafteraudit, but only save passes the inner test,
        // so saveafteraudit does nothing here.
        if (HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, "saveafteraudit")) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (operationResult.isSuccess() && HRStringUtils.equals(operateKey, "save")) {
                // 文件和参保标准的关联关系
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    // The parent form's relateFileIds map is changed in place and then set back on
                    // the parent's parameter and on this view's parameter, so both forms see the
                    // same mapping.
                    Map<String, String> relateFileIds = (Map<String, String>) parentView.getFormShowParameter().getCustomParam("relateFileIds");
                    relateFileIds.put("hcsi_sinsurfilestd", String.valueOf(operationResult.getSuccessPkIds().get(0)));
                    this.getView().getParentView().getFormShowParameter().setCustomParam("relateFileIds", relateFileIds);
                    // cacheFormShowParameter stores the parent's changed parameter so the new
                    // relateFileIds value is still there on later requests to the parent.
                    this.getView().getParentView().cacheFormShowParameter();
                    this.getView().getFormShowParameter().setCustomParam("relateFileIds", relateFileIds);
                }
                // Refresh reloads the record that was just saved.
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 回调
     *
     * @param messageBoxClosedEvent 回调参数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only the CHANGE_BSED confirm raised by propertyChangedBsed is handled; every other
        // callback id falls to default and does nothing here.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        String customValue = messageBoxClosedEvent.getCustomVaule();
        switch (callBackId) {
            case CHANGE_BSED:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // Yes: the CHANGE_BSED flag is set before clearData, because clearData sets
                    // sinsurstd to null and propertyChangedSinSurStd, on a null new standard,
                    // removes this flag and clears the grid without asking for a second confirm.
                    this.getPageCache().put(CHANGE_BSED, CHANGE_BSED);
                    this.clearData();
                } else {
                    // No: customValue is the old bsed as epoch milliseconds (put there by
                    // propertyChangedBsed), which is restored without raising another change.
                    this.setTimeFieldOldValue(customValue);
                }
                // The flag set when the confirm was shown is removed either way, so the next F7
                // open on sinsurstd is not cancelled by beforeSinSurStdSelect.
                this.getPageCache().remove("propertyChangedConfirm");
                break;
            default:
                break;
        }
    }

    /**
     * 数据重置
     */
    public void clearData() {
        // Clearing sinsurstd happens outside beginInit, so it is a normal value change that
        // reaches the sinsurstd change handling; only the row deletion is wrapped in
        // beginInit/endInit, which keeps it from raising change events.
        this.getModel().setValue("sinsurstd", null);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        this.getView().updateView("sinsurstd");
        model.deleteEntryData("entryentity");
        model.endInit();
        // The grid is redrawn after endInit so the client shows the emptied entry list.
        this.getView().updateView("entryentity");
    }

    /**
     * 把修改后的时间重置
     *
     * @param customValue 其原始值
     */
    private void setTimeFieldOldValue(String customValue) {
        // An empty value means there was no earlier date (propertyChangedBsed then opens the
        // confirm without a custom value), so bsed keeps what was entered.
        if (HRStringUtils.isEmpty(customValue)) {
            return;
        }
        // beginInit/endInit keeps the restore from raising a new bsed change, which would open the
        // confirm again.
        this.getModel().beginInit();
        this.getModel().setValue("bsed", new Date(Long.parseLong(customValue)));
        this.getModel().endInit();
        this.getView().updateView("bsed");
    }

    /**
     * 参保时验证是否被其他参保关系占用
     *
     * @param sinSurFile   参保信息
     * @param dynamicObject 参保险种数据
     * @param index        参保险种索引
     * @param errorMessage 异常信息
     */
    public void validateOtherFileInsured(DynamicObject sinSurFile, DynamicObject dynamicObject, int index, List<String> errorMessage) {
        // 校验是否在其他档案上已经参保
        long personIndexId = sinSurFile.getLong("personindexid");
        long sinSurFileId = sinSurFile.getLong("id");
        // welfareTypeInsuredFile gets this file's id, the person index, the row's welfare type and
        // its entrybsed–entrybsled period; a non-null result is a conflicting file whose number is
        // shown in the message.
        DynamicObject welfareTypeInsuredFile = SinSurFileStdServiceHelper.welfareTypeInsuredFile(sinSurFileId, personIndexId, dynamicObject.getLong("welfaretypeid"), dynamicObject.getDate("entrybsed"), dynamicObject.getDate("entrybsled"));
        if (welfareTypeInsuredFile != null) {
            // The message is added to the shared errorMessage list rather than stopping, so
            // validate can report every conflict at once.
            errorMessage.add(MessageFormat.format(ResManager.loadKDString("同时间段内，{0}在人员社保档案：{1}中已参保，请将参保开关关闭。", "SinSurFileStdEdit_1", "sit-hcsi-formplugin", new Object[0]), dynamicObject.getString("welfaretype"), welfareTypeInsuredFile.getString("number")));
        }
    }

    /**
     * 设置缴费基数上下限
     *
     * @param newBesd     生效日期
     * @param currentIndex 当前行
     */
    public void setEntryUpperLowerLimit(final Date newBesd, final int currentIndex) {
        // Recomputes the four base limits of one row for a new effective date: the standard
        // version in force at newBesd is parsed for this row's welfare type, using the employee
        // and place of welfare as inputs.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        // The place of welfare is looked up from the file's welfare payer id on each call.
        Long placeOfWelfareId = SinSurFileStdServiceHelper.queryPlaceOfWelfareId(sinSurFile.getLong("welfarepayer.id"));
        long employeeId = sinSurFile.getLong("employee.id");
        DynamicObject sinSurStd = dataEntity.getDynamicObject("sinsurstd");
        // 1. 查询参保险种
        List<Long> welfareTypeIds = new ArrayList<>(10);
        // 2. 确定生效日期查询参保标准
        DynamicObject sinSurStdVersion = SinSurFileStdServiceHelper.querySinSurStdVersion(newBesd, sinSurStd.getLong("id"));
        this.getModel().getEntryEntity("entryentity");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", currentIndex);
        // A one-element list lets parseSinSurStd, which handles many types, serve a single row;
        // get(0) below reads this same id back.
        welfareTypeIds.add(entryRowEntity.getLong("welfaretypeid"));
        // 3. 获取缴费系统字段信息
        Map<Long, Map<Long, String>> welfareTypeInsuranceTypeSystemValueMap = SinSurFileStdServiceHelper.parseSinSurStd(
                welfareTypeIds, SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP, sinSurStdVersion, employeeId, placeOfWelfareId, newBesd);
        // 4. 给当前行赋值
        this.getModel().setValue("personalupperlimit", welfareTypeInsuranceTypeSystemValueMap
                .get(welfareTypeIds.get(0)).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personalupperlimit")), currentIndex);
        // parseSinSurStd returns welfare type id → (system field id → value as a string);
        // SYSTEM_WELFARE_TYPE_MAP turns each limit field key into that field id. These writes are
        // outside beginInit, so they raise normal change events.
        this.getModel().setValue("personallowerlimit", welfareTypeInsuranceTypeSystemValueMap
                .get(welfareTypeIds.get(0)).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personallowerlimit")), currentIndex);
        this.getModel().setValue("companyupperlimit", welfareTypeInsuranceTypeSystemValueMap
                .get(welfareTypeIds.get(0)).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companyupperlimit")), currentIndex);
        this.getModel().setValue("companylowerlimit", welfareTypeInsuranceTypeSystemValueMap
                .get(welfareTypeIds.get(0)).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companylowerlimit")), currentIndex);
        // Only the four limit cells of currentIndex are redrawn, addressed as entryentity.<field>.
        this.getView().updateView("entryentity.personalupperlimit", currentIndex);
        this.getView().updateView("entryentity.personallowerlimit", currentIndex);
        this.getView().updateView("entryentity.companyupperlimit", currentIndex);
        this.getView().updateView("entryentity.companylowerlimit", currentIndex);
    }

    /**
     * 计算续保失效日期
     *
     * @param newEntryBesd 生效日期
     * @param currentRowIndex 当前行
     */
    public void setEntryBsled(final Date newEntryBesd, final int currentRowIndex) {
        // Copies into the row the end date of the file's existing base version for this row's
        // welfare type at newEntryBesd, as returned by querySinSurFileBases.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
        DynamicObject sinSurFileBaseVersion = SinSurFileStdImportServiceHelper.querySinSurFileBases(newEntryBesd, entryRowEntity.getLong("welfaretypeid"), sinSurFile);
        this.getModel().setValue("entrybsled", sinSurFileBaseVersion.getDate("bsled"), currentRowIndex);
        this.getView().updateView("entryentity.entrybsled", currentRowIndex);
    }

    /**
     * 参保时校验参保险种在同时间段内是否已在其他档案参保
     *
     * @param changeData   新值
     * @param sinSurFile   参保信息
     */
    public void insuredPropertyChanged(ChangeData changeData, DynamicObject sinSurFile) {
        // The row is the client's first selected entry row, not taken from changeData, so the
        // selection must be on the changed row. Turning insured on is refused if another file
        // already covers the type in the row's period; otherwise the type's allowed base fields
        // are unlocked.
        Boolean insured = (Boolean) changeData.getNewValue();
        // 获取当前行的险种信息
        int currentRowIndex = getCurrentRowIndex();
        if (insured) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
            long welfareTypeId = dynamicObject.getLong("welfaretypeid");
            // 如果历史参保时间存在参保其他档案 则取消参保
            DynamicObject insuredSinSurFile = SinSurFileStdServiceHelper.welfareTypeInsuredFile(sinSurFile.getLong("id"), sinSurFile.getLong("personindexid"),
                    welfareTypeId, dynamicObject.getDate("entrybsed"), dynamicObject.getDate("entrybsled"));
            if (insuredSinSurFile != null) {
                // propertyChange=false is put in the page cache before the revert; the revert
                // itself sits inside beginInit/endInit so it raises no new insured change.
                this.getPageCache().put("propertyChange", "false");
                this.getView().showTipNotification(String.format(ResManager.loadKDString("同时间段内，该险种在人员社保档案：%s中已参保，不可重复参保。", "SinSurFileStdEdit_5", "sit-hcsi-formplugin", new Object[0]), insuredSinSurFile.getString("number")));
                this.getModel().beginInit();
                this.getModel().setValue("insured", Boolean.FALSE, currentRowIndex);
                this.getModel().endInit();
                this.getView().updateView("insured", currentRowIndex);
            } else {
                // 设置险种可编辑性
                List<Long> welfareTypeIds = new ArrayList<>(10);
                welfareTypeIds.add(welfareTypeId);
                Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
                setWelfareTypeInsuranceTypeAttrEnable(insured, welfareTypeInsuranceTypeAttrMap, currentRowIndex, welfareTypeId);
            }
        } else {
            // Turning insured off empties both contributions and locks them; these writes are
            // outside beginInit, so they raise change events.
            this.getModel().setValue("personalcontribution", null, currentRowIndex);
            this.getModel().setValue("companycontribution", null, currentRowIndex);
            this.getView().setEnable(Boolean.FALSE, currentRowIndex, new String[]{"personalcontribution", "companycontribution"});
        }
    }

    /**
     * 清空缴费基数上限和下限
     *
     * @param currentRowIndex 当前行索引
     */
    public void clearUpperLowerLimit(int currentRowIndex) {
        // Empties the four limit cells of one row without change events, then redraws them by bare
        // field key and row index.
        this.getModel().beginInit();
        this.getModel().setValue("personalupperlimit", null, currentRowIndex);
        this.getModel().setValue("personallowerlimit", null, currentRowIndex);
        this.getModel().setValue("companyupperlimit", null, currentRowIndex);
        this.getModel().setValue("companylowerlimit", null, currentRowIndex);
        this.getModel().endInit();
        this.getView().updateView("personalupperlimit", currentRowIndex);
        this.getView().updateView("personallowerlimit", currentRowIndex);
        this.getView().updateView("companyupperlimit", currentRowIndex);
        this.getView().updateView("companylowerlimit", currentRowIndex);
    }

    /**
     * 设置为旧值
     * @param filedKey 字段key
     * @param changeData 变更数据
     * @param index 行索引
     */
    public void setOldValue(String filedKey, ChangeData changeData, int index){
        // Writes changeData's old value back after storing propertyChange=false. A negative index,
        // such as the -1 propertyChangedBsed passes, targets a header field; otherwise the given
        // entry row. The write is outside beginInit, so it raises a change event.
        this.getPageCache().put("propertyChange", "false");
        if (index < 0) {
            this.getModel().setValue(filedKey, changeData.getOldValue());
            this.getView().updateView(filedKey);
        } else {
            this.getModel().setValue(filedKey, changeData.getOldValue(), index);
            this.getView().updateView(filedKey, index);
        }
    }

    /**
     * 获取当前行
     * @return 当前选中行索引，未选中时为-1
     */
    public int getCurrentRowIndex() {
        // Selection state comes from the client view proxy; with several rows selected only the
        // first index is returned, e.g. a selection of rows 3 and 5 gives 3, and none gives -1.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        int[] rowIndexs = proxy.getEntryState("entryentity").getSelectedRows();
        if (rowIndexs.length == 0) {
            return -1;
        }
        return rowIndexs[0];
    }

    /**
     * 根据参保标准的缴费基数舍位生成缴费基数
     *
     * @param args 结果参数
     */
    public void roundContribution(BeforeDoOperationEventArgs args) {
        // Before an operation, rounds each insured row's personal and company bases with the
        // truncation mode of the standard version valid at the row's entrybsed. A failure cancels
        // the operation through args and returns at the first offending row; rows before it may
        // already hold rounded values.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject sinSurStd = dataEntity.getDynamicObject("sinsurstd");
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        Long placeOfWelfareId = SinSurFileStdServiceHelper.queryPlaceOfWelfareId(sinSurFile.getLong("welfarepayer.id"));

        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");

        // Standard versions keyed by entry effective date, filled by getSinSurStdVersion so rows
        // sharing a date reuse one query result.
        Map<Date, DynamicObject> sinSurStdVersionMap = new HashMap<>(dynamicObjectCollection.size());
        List<Long> welfareTypeIds = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            welfareTypeIds.add(dynamicObject.getLong("welfaretypeid"));
        }

        // 查询险种属性
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
        // 查询险种基本属性
        Map<Long, Map<Long, DynamicObject>> insuranceItemMap = SinSurFileStdImportServiceHelper.queryInsuranceItem(welfareTypeIds);
        // Becomes true once any row gets a truncation code; only then is the summary tip shown at
        // the end.
        boolean flag = false;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (dynamicObject.getBoolean("insured")) {
                DynamicObject sinSurStdVersion = getSinSurStdVersion(sinSurStd, sinSurStdVersionMap, dynamicObject);
                // Rows with no standard version for their date keep their bases unrounded.
                if (sinSurStdVersion == null) {
                    continue;
                }
                // The person version valid at entrybsed supplies the values used to pick a
                // truncation code for dimension-based standards.
                DynamicObject sinSurPersonVersion = SinSurFileStdServiceHelper.querySinSurPersonVersion(dynamicObject.getDate("entrybsed"), sinSurFile.getLong("employee.id"), placeOfWelfareId);
                long welfareTypeId = dynamicObject.getLong("welfaretypeid");
                // FILED_INSURANCE_TYPE_ATTR_MAP maps a contribution field key to an insurance
                // attribute id; a pair is handled only if the type has that attribute set, an
                // insurance item exists for it, and the standard version carries truncation for
                // that item.
                for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                    Long insuranceTypeId = mapEntry.getValue();
                    // 险种属性包含个人或单位缴费基数
                    if (welfareTypeInsuranceTypeAttrMap.get(welfareTypeId).get(insuranceTypeId)) {
                        if (insuranceItemMap.get(welfareTypeId) != null && insuranceItemMap.get(welfareTypeId).get(insuranceTypeId) != null) {
                            long insuranceItemId = insuranceItemMap.get(welfareTypeId).get(insuranceTypeId).getLong("id");
                            // 参保标准险种明细包含该险种明细
                            if (SinSurFileStdServiceHelper.isContainsTruncation(sinSurStdVersion, welfareTypeId, insuranceItemId)) {
                                String truncationCode;
                                // For a dimension-based standard an empty code means no unique
                                // standard row matched the person's values, which cancels the
                                // operation; for other standards an empty code leaves the value as
                                // it is.
                                if (SinSurFileStdServiceHelper.isStdDim(sinSurStdVersion, welfareTypeId)) {
                                    truncationCode = SinSurFileStdServiceHelper.getTruncationCode(sinSurPersonVersion, sinSurStdVersion,
                                            true, welfareTypeId, insuranceItemId);
                                    if (HRStringUtils.isEmpty(truncationCode)) {
                                        args.setCancel(true);
                                        this.getView().showTipNotification(dynamicObject.getString("welfaretype") + "：" + ResManager.loadKDString("无法匹配到唯一的参保标准数据，可能的原因是：1.档案的社保人员信息中未准确维护参保标准中启用的标准维度字段值  2.社保人员信息的生效日期晚于该险种基数分录中的生效日期",
                                                "SinSurFileStdEdit_9", "sit-hcsi-formplugin", new Object[0]));
                                        return;
                                    }
                                } else {
                                    truncationCode = SinSurFileStdServiceHelper.getTruncationCode(sinSurPersonVersion, sinSurStdVersion,
                                            false, welfareTypeId, insuranceItemId);
                                }
                                if (HRStringUtils.isNotEmpty(truncationCode)) {
                                    flag = true;
                                    // The rounded value's integer part is measured by splitting
                                    // its string at the dot: 123456789012.50 gives "123456789012",
                                    // 12 digits, and is rejected, while 99999999999.99 (11 digits)
                                    // is written back.
                                    BigDecimal bigDecimalValue = TruncationEnum.getBigDecimalValue(dynamicObject.getBigDecimal(mapEntry.getKey()), truncationCode);
                                    // 选取缴费基数，超过整数11要提示
                                    String[] split = bigDecimalValue.toString().split("\\.");
                                    if (split[0].length() > 11) {
                                        args.setCancel(true);
                                        String insuranceTypeName;
                                        // An insuranceTypeId of 1010 names the personal base in
                                        // the message; any other id names the company base.
                                        if (insuranceTypeId.longValue() == 1010L) {
                                            insuranceTypeName = ResManager.loadKDString("个人缴费基数", "SinSurFileStdEdit_11", "sit-hcsi-formplugin", new Object[0]);
                                        } else {
                                            insuranceTypeName = ResManager.loadKDString("单位缴费基数", "SinSurFileStdEdit_12", "sit-hcsi-formplugin", new Object[0]);
                                        }
                                        this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("{0}的{1}超出系统限制最大长度11位，输入失败。", "SinSurFileStdEdit_10", "sit-hcsi-formplugin", new Object[0]), dynamicObject.getString("welfaretype"), insuranceTypeName));
                                        return;
                                    } else {
                                        // Only values within the 11-digit limit are written back
                                        // into the row.
                                        dynamicObject.set(mapEntry.getKey(), bigDecimalValue);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (flag) {
            this.getView().showTipNotification(ResManager.loadKDString("已根据参保标准中设置的舍位方式处理各险种基数。", "SinSurFileStdEdit_6", "sit-hcsi-formplugin", new Object[0]));
        }
    }

    private DynamicObject getSinSurStdVersion(final DynamicObject sinSurStd,
                                              final Map<Date, DynamicObject> sinSurStdVersionMap,
                                              final DynamicObject dynamicObject) {
        // Looks up the cache by the row's entrybsed and queries only on a miss; a null query
        // result is stored as null and so is queried again for the next row with that date.
        DynamicObject sinSurStdVersion = sinSurStdVersionMap.get(dynamicObject.getDate("entrybsed"));
        if (sinSurStdVersion == null) {
            sinSurStdVersion = SinSurFileStdServiceHelper.querySinSurStdVersion(dynamicObject.getDate("entrybsed"), sinSurStd.getLong("id"));
            sinSurStdVersionMap.put(dynamicObject.getDate("entrybsed"), sinSurStdVersion);
        }
        return sinSurStdVersion;
    }

    /**
     * 校验方法
     * @param args 结果参数
     * @return 校验结果
     */
    public boolean validate(BeforeDoOperationEventArgs args) {
        // Returns true when a message, result form or confirm was shown, meaning the operation
        // should stop; false means every check passed. Order: date range first, then required
        // bases and other-file overlap, and only if those raise nothing, the limit checks.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 生效时间和失效时间校验，生效时间>失效时间——提示
        if ((dataEntity.getDate("bsled") != null) && dataEntity.getDate("bsed").after(dataEntity.getDate("bsled"))) {
            // Reached only when bsled is set and bsed lies after it; an empty bsled skips this
            // check.
            this.getView().showTipNotification(ResManager.loadKDString("生效时间不能大于失效时间。", "SinSurFileStdEdit_8", "sit-sitbs-formplugin", new Object[0]));
            return true;
        }
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");

        // 查询险种属性
        List<Long> welfareTypeIds = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            welfareTypeIds.add(dynamicObject.getLong("welfaretypeid"));
        }
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
        List<String> errorMessage = new ArrayList<>(10);
        for (int index = 0; index < dynamicObjectCollection.size(); index++) {
            // Overlap is checked only for insured rows with their required bases filled.
            // validateMustInput reports whether the shared list is non-empty, so once any row
            // lacks a base, later rows are no longer checked for overlap.
            DynamicObject dynamicObject = dynamicObjectCollection.get(index);
            // 只对参保检查险种填写必录项
            if (dynamicObject.getBoolean("insured")) {
                // 如果填写了必录项 再进行下一步校验
                if (!validateMustInput(welfareTypeInsuranceTypeAttrMap, dynamicObject, errorMessage)) {
                    // 验证当前参保信息时期内是否已经参保其他信息
                    validateOtherFileInsured(sinSurFile, dynamicObject, index, errorMessage);
                }
            }
        }

        // 错误提示
        if (errorMessage.size() > 0) {
            // Several errors open an operation-result form listing them all; exactly one is shown
            // as a tip.
            if (errorMessage.size() > 1) {
                FormOperate formOperate = (FormOperate) args.getSource();
                FormShowParameter operationResultsParameter = SITShowFormServiceHelper.getOperationResultParameter(formOperate.getOperateName().getLocaleValue()
                        , ResManager.loadKDString("操作失败，失败原因：", "SinSurFileStdEdit_4", "sit-sitbs-formplugin", new Object[0])
                        , errorMessage);
                this.getView().showForm(operationResultsParameter);
            } else {
                this.getView().showTipNotification(errorMessage.get(0));
            }
            // After errors are shown, each row's base-field editability is set again from its
            // insured flag and entrybsed is locked on every row.
            for (int index = 0; index < dynamicObjectCollection.size(); index++) {
                DynamicObject dynamicObject = dynamicObjectCollection.get(index);
                setWelfareTypeInsuranceTypeAttrEnable(dynamicObject.getBoolean("insured"), welfareTypeInsuranceTypeAttrMap, index,
                        dynamicObject.getLong("welfaretypeid"));
                this.getView().setEnable(Boolean.FALSE, index, new String[]{"entrybsed"});
            }

            this.getView().updateView("entryentity");
            // The list is non-empty in this branch, so true is returned.
            return errorMessage.size() > 0;
        } else {
            // 合规校验
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                // Limit checks run only when there were no blocking errors; their findings become
                // a continue question instead of a hard stop.
                if (dynamicObject.getBoolean("insured")) {
                    this.validateCompliance(welfareTypeInsuranceTypeAttrMap, dynamicObject, errorMessage);
                }
            }

            if (errorMessage.size() > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                for (String s : errorMessage) {
                    stringBuilder.append(s).append('\n');
                }
                stringBuilder.append(ResManager.loadKDString("是否继续？", "SinSurFileStdEdit_3", "sit-hcsi-formplugin", new Object[0]));
                FormOperate formOperate = (FormOperate) args.getSource();
                String operateKey = formOperate.getOperateKey();

                // Warnings are joined one per line with a closing continue question; the confirm's
                // callback id is the operation key, and the confirm is shown before validate
                // returns true.
                this.getView().showConfirm("", stringBuilder.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(operateKey, this));
            }
            return errorMessage.size() > 0;
        }
    }

    /**
     * For each base field the row's type requires, compares its value with the row's upper and
     * lower limit strings; an empty limit means no bound. E.g. personalcontribution 30000 with
     * personalupperlimit "25000" adds an over-limit message naming the type plus the field's
     * display name.
     */
    private void validateCompliance(Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap, DynamicObject dynamicObject, List<String> errorMessage) {
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        long welfareTypeId = dynamicObject.getLong("welfaretypeid");
        Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
        for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
            if (insuranceTypeAttrMap.get(mapEntry.getValue())) {
                String key = mapEntry.getKey();
                // ppperLimit and lowerLimit stay empty for keys other than personalcontribution
                // and companycontribution, so such keys get no limit check.
                String ppperLimit = "";
                String lowerLimit = "";
                String typeName = "";
                BigDecimal source = dynamicObject.getBigDecimal(key);
                if (HRStringUtils.equals(key, "personalcontribution")) {
                    ppperLimit = dynamicObject.getString("personalupperlimit");
                    lowerLimit = dynamicObject.getString("personallowerlimit");
                    typeName = ResManager.loadKDString("个人", "SinSurFileStdEdit_14", "sit-hcsi-formplugin", new Object[0]);
                } else if (HRStringUtils.equals(key, "companycontribution")) {
                    ppperLimit = dynamicObject.getString("companyupperlimit");
                    lowerLimit = dynamicObject.getString("companylowerlimit");
                    typeName = ResManager.loadKDString("单位", "SinSurFileStdEdit_13", "sit-hcsi-formplugin", new Object[0]);
                }
                if (HRStringUtils.isNotEmpty(ppperLimit)) {
                    if (source.compareTo(new BigDecimal(ppperLimit)) > 0) {
                        // 超出上限
                        IDataEntityProperty iDataEntityProperty = properties.get(key);
                        errorMessage.add(MessageFormat.format(ResManager.loadKDString("“{0}”超出{1}缴费基数上限。", "SinSurFileStdEdit_2", "sit-hcsi-formplugin", new Object[0]), dynamicObject.getString("welfaretype") + iDataEntityProperty.getDisplayName().getLocaleValue(), typeName));
                    }
                }
                if (HRStringUtils.isNotEmpty(lowerLimit)) {
                    if (source.compareTo(new BigDecimal(lowerLimit)) < 0) {
                        // 低于下限
                        IDataEntityProperty iDataEntityProperty = properties.get(key);
                        errorMessage.add(MessageFormat.format(ResManager.loadKDString("“{0}”低于{1}缴费基数下限。", "SinSurFileStdEdit_7", "sit-hcsi-formplugin", new Object[0]), dynamicObject.getString("welfaretype") + iDataEntityProperty.getDisplayName().getLocaleValue(), typeName));
                    }
                }
            }
        }
    }

    /**
     * 验证必录项是否填写完全
     * @param welfareTypeInsuranceTypeAttrMap 险种缴费系统属性
     * @param dynamicObject 参保人员档案续保信息
     * @param errorMessage 报错提示信息
     * @return 是否存在错误信息
     */
    private boolean validateMustInput(Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap, DynamicObject dynamicObject,
                                      List<String> errorMessage) {
        // 查询险种属性
        long welfareTypeId = dynamicObject.getLong("welfaretypeid");
        // Adds one message per attribute the type requires whose field is null, labelled with the
        // field's display name from the row's own type.
        DataEntityPropertyCollection dynamicObjectType = dynamicObject.getDynamicObjectType().getProperties();
        Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
        for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
            if (insuranceTypeAttrMap.get(mapEntry.getValue())) {
                if (dynamicObject.getBigDecimal(mapEntry.getKey()) == null) {
                    errorMessage.add(MessageFormat.format(ResManager.loadKDString("{0}的{1}未填写。", "SinSurFileStdEdit_0", "sit-hcsi-formplugin", new Object[0]), dynamicObject.getString("welfaretype"), dynamicObjectType.get(mapEntry.getKey()).getDisplayName().getLocaleValue()));
                }
            }
        }
        // The result reflects the whole shared list, including messages added for earlier rows,
        // not just this row.
        return errorMessage.size() > 0;
    }

    /**
     * 生成续保信息数据
     *
     * @param sinSurStd 参保标准
     */
    public void createEntryData(final DynamicObject sinSurStd) {
        // With no standard the user is warned and the grid is left as it was.
        if (sinSurStd == null) {
            this.getView().showTipNotification(ResManager.loadKDString("此档案在该生效日期无可用的参保标准，请先维护参保单位关联的参保标准。",
                    "FileSinSurStdAddNewEdit_1", "sit-hcsi-formplugin", new Object[0]));
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 1. 获取参保标准的险种 (续保默认带出选中的参保险种)
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        // Rows come from the standard's stdentryentity, one per insurtype and in that order; the
        // standard version valid at header bsed supplies the limits.
        DynamicObjectCollection stdentryentity = sinSurStd.getDynamicObjectCollection("stdentryentity");
        // 2. 确定生效日期查询参保标准
        Date entryDate = dataEntity.getDate("bsed");
        DynamicObject sinSurStdVersion = SinSurFileStdServiceHelper.querySinSurStdVersion(entryDate, sinSurStd.getLong("id"));
        // 3. 清除续保信息并重新生成续保行
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Deleting and rebuilding rows happens between beginInit and endInit, so none of it raises
        // change events.
        model.beginInit();
        model.deleteEntryData("entryentity");
        TableValueSetter entry = getTableValueSetter();
        List<DynamicObject> welfareTypes = new ArrayList<>(stdentryentity.size());
        List<Long> welfareTypeIds = new ArrayList<>(stdentryentity.size());
        for (DynamicObject dynamicObject : stdentryentity) {
            DynamicObject welfareType = dynamicObject.getDynamicObject("insurtype");
            welfareTypes.add(welfareType);
            welfareTypeIds.add(welfareType.getLong("id"));
        }
        // 查询档案信息
        long employeeId = sinSurFile.getLong("employee.id");
        long personIndexId = sinSurFile.getLong("personindexid");
        long sinSurFileId = sinSurFile.getLong("id");

        Long placeOfWelfareId = SinSurFileStdServiceHelper.queryPlaceOfWelfareId(sinSurFile.getLong("welfarepayer.id"));

        // 查询险种属性设置
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds,
                SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
        Map<Long, Map<Long, String>> welfareTypeInsuranceTypeSystemValueMap = SinSurFileStdServiceHelper.parseSinSurStd(
                welfareTypeIds, SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP, sinSurStdVersion, employeeId, placeOfWelfareId
                , entryDate);

        // 4. 遍历参保标准的险种生成续保行数据
        int index = 0;
        for (DynamicObject welfareType : welfareTypes) {
            long welfareTypeId = welfareType.getLong("id");
            // A type starts insured only if no other file covers it from entryDate onward (a null
            // end date is passed), e.g. a type already insured elsewhere starts with insured false
            // and its base fields locked.
            boolean insured = SinSurFileStdServiceHelper.welfareTypeInsuredFile(sinSurFileId, personIndexId, welfareTypeId, entryDate, null) == null;
            // Values follow the 12-field order of getTableValueSetter: name, id, entrybsed, the
            // default entrybsled from generateBsledDate, insured, empty personal and company
            // contribution and description, then the four limits.
            entry.addRow(new Object[]{welfareType.getString("name"), welfareTypeId, entryDate,
                    SinSurFileStdServiceHelper.generateBsledDate(), insured, null, null, null,
                    welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personalupperlimit")),
                    welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personallowerlimit")),
                    welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companyupperlimit")),
                    welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companylowerlimit"))});
            // Editability is set by row index, so index must follow the order of addRow calls;
            // entrybsed is locked on every generated row.
            setWelfareTypeInsuranceTypeAttrEnable(insured, welfareTypeInsuranceTypeAttrMap, index, welfareTypeId);
            this.getView().setEnable(Boolean.FALSE, index, new String[]{"entrybsed"});
            index ++;
        }
        // 5. 灌入续保信息
        model.batchCreateNewEntryRow("entryentity", entry);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 生成续保信息Table
     * @return 续保信息字段设置
     */
    public TableValueSetter getTableValueSetter() {
        // The order of addField calls fixes the position of each value in every addRow array;
        // createHisEntryData appends entryboid and entrypkvalue after these 12.
        TableValueSetter entry = new TableValueSetter();
        entry.addField("welfaretype");
        entry.addField("welfaretypeid");
        entry.addField("entrybsed");
        entry.addField("entrybsled");
        entry.addField("insured");
        entry.addField("personalcontribution");
        entry.addField("companycontribution");
        entry.addField("entrydescription");
        entry.addField("personalupperlimit");
        entry.addField("personallowerlimit");
        entry.addField("companyupperlimit");
        entry.addField("companylowerlimit");
        return entry;
    }

    /**
     * 设置险种缴费属性字段是否允许编辑
     * @param insured   是否参保
     * @param welfareTypeInsuranceTypeAttrMap   参保险种属性信息
     * @param index 分录行索引
     * @param welfareTypeId 参保险种
     */
    public void setWelfareTypeInsuranceTypeAttrEnable(final boolean insured,
                                                      final Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap,
                                                      final int index, final long welfareTypeId) {
        // When insured, each base field's editability is the type's attribute flag for it; when
        // not insured, every base field is locked regardless of the flags.
        Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
        for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
            if (insured) {
                this.getView().setEnable(insuranceTypeAttrMap.get(mapEntry.getValue()), index, new String[]{mapEntry.getKey()});
            } else {
                this.getView().setEnable(Boolean.FALSE, index, new String[]{mapEntry.getKey()});
            }
        }
    }

    /**
     * 生成历史附件的续保分录
     */
    public void createHisEntryData() {
        // Rebuilds the grid for a record from the current sinsurstd and the original values cached
        // under originalData: types present in the original keep their insured flag (if still
        // allowed), contributions and description, while types new to this standard start empty.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject sinsurstd = dataEntity.getDynamicObject("sinsurstd");// 当前参保标准
        // sinsurstdchange=true is stored in the page cache before the rebuild.
        this.getPageCache().put("sinsurstdchange", Boolean.TRUE.toString());
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection stdentryentity = sinsurstd.getDynamicObjectCollection("stdentryentity");
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        // 获取原始参保信息
        FileSinSurStdVo originalData = getOriginalData();
        // 获取生效时间
        Date entryBsedDate = dataEntity.getDate("bsed");
        Date entryBsledDate = dataEntity.getDate("bsled");
        // 历史附件当通过F7更改参保标准后，重新生成续保信息
        Boolean isHisPage = (Boolean) this.getView().getFormShowParameter().getCustomParam("ishispage");
        // Only on a history page (custom param ishispage true) and when the standard differs from
        // the original one is the end date recomputed and written to bsled; otherwise rows take
        // the header bsled as it is.
        if (!originalData.getSinSurStdId().equals(sinsurstd.getLong("id")) && isHisPage != null && isHisPage) {
            // 更新失效时间
            entryBsledDate = genEntryBsledDate(sinSurFile, sinsurstd, entryBsedDate, originalData);
            setBsled(entryBsledDate);
        }
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        model.beginInit();
        model.deleteEntryData("entryentity");
        TableValueSetter entry = getTableValueSetter();
        // Two extra columns carry the original base record's key; both receive the same
        // getPkValue.
        entry.addField("entryboid");
        entry.addField("entrypkvalue");
        // 2. 通过参保标准填充表格数据
        Map<Long, FileSinSurBaseVo> fileSinSurBaseMap = originalData.getFileSinSurBaseVos();
        // 查询险种属性
        List<Long> welfareTypeIds = new ArrayList<>(stdentryentity.size());
        for (DynamicObject dynamicObject : stdentryentity) {
            welfareTypeIds.add(dynamicObject.getLong("insurtype.id"));
        }
        Long placeOfWelfareId = SinSurFileStdServiceHelper.queryPlaceOfWelfareId(sinSurFile.getLong("welfarepayer.id"));
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
        int index = 0;
        for (DynamicObject dynamicObject : stdentryentity) {
            // 生成灌入续保行的数据
            DynamicObject welfareType = dynamicObject.getDynamicObject("insurtype");
            long welfareTypeId = welfareType.getLong("id");
            // Limits are computed per type, each call querying the standard version at bsed, or at
            // the current date when the form is in VIEW status.
            Map<Long, Map<Long, String>> welfareTypeInsuranceTypeSystemValueMap = getWelfareTypeInsuranceTypeSystemValue(sinsurstd, dataEntity, welfareTypeId, sinSurFile.getLong("employee.id"), placeOfWelfareId);
            FileSinSurBaseVo fileSinSurBaseVo = fileSinSurBaseMap.get(welfareTypeId);
            if (fileSinSurBaseVo != null) {
                Map<String, String> insuranceTypeAttrValueMap = getInsuranceTypeAttrValue(fileSinSurBaseVo);
                // An originally insured type stays insured only if no other file covers it from
                // entryBsedDate onward; contributions and description are filled only while still
                // insured, and empty strings become null.
                boolean insured = fileSinSurBaseVo.getInsured();
                if (insured) {
                    // 查询是否可以参保
                    insured = SinSurFileStdServiceHelper.welfareTypeInsuredFile(sinSurFile.getLong("id"), sinSurFile.getLong("personindexid"),
                            welfareTypeId, entryBsedDate, null) == null;
                }
                // 灌入续保行数据
                entry.addRow(new Object[]{welfareType.getString("name"), welfareTypeId, entryBsedDate,
                        entryBsledDate, insured, insured ? (HRStringUtils.isEmpty(insuranceTypeAttrValueMap.get("personalcontribution")) ? null : insuranceTypeAttrValueMap.get("personalcontribution")) : null,
                        insured ? (HRStringUtils.isEmpty(insuranceTypeAttrValueMap.get("companycontribution")) ? null : insuranceTypeAttrValueMap.get("companycontribution")) : null,
                        insured ? fileSinSurBaseVo.getDescription() : null,
                        welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personalupperlimit")),
                        welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personallowerlimit")),
                        welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companyupperlimit")),
                        welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companylowerlimit")),
                        fileSinSurBaseVo.getPkValue(), fileSinSurBaseVo.getPkValue()});
                // The row setter, this type's existing file-base data converted to a map, and the
                // row index are wrapped in an event and handed to tableValueSetterAddAttribute for
                // this row.
                SinSurFileBaseAddPageAttributeEvent sinSurFileBaseAddPageAttributeEvent =
                        new SinSurFileBaseAddPageAttributeEvent(entry, HRDynamicObjectUtils
                                .convertDynamicObjectToMap(SinSurFileStdImportServiceHelper.querySinSurFileBase(welfareTypeId, sinSurFile)), index);
                SinSurFileStdServiceHelper.tableValueSetterAddAttribute(sinSurFileBaseAddPageAttributeEvent);
                // Editability here follows the original insured flag from fileSinSurBaseVo rather
                // than the rechecked value; a type not insured originally has all base fields
                // locked.
                if (fileSinSurBaseVo.getInsured()) {
                    setWelfareTypeInsuranceTypeAttrEnable(true, welfareTypeInsuranceTypeAttrMap, index, welfareTypeId);
                } else {
                    for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                        this.getView().setEnable(Boolean.FALSE, index, new String[]{mapEntry.getKey()});
                    }
                }
            } else {
                // Types with no original data get insured from the overlap check alone and empty
                // contributions and description.
                boolean isInsured = SinSurFileStdServiceHelper.welfareTypeInsuredFile(sinSurFile.getLong("id"), sinSurFile.getLong("personindexid"),
                        welfareTypeId, entryBsedDate, null) == null;
                entry.addRow(new Object[]{welfareType.getString("name"), welfareTypeId, entryBsedDate,
                        entryBsledDate, isInsured, null, null, null,
                        welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personalupperlimit")),
                        welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personallowerlimit")),
                        welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companyupperlimit")),
                        welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companylowerlimit"))});
                setWelfareTypeInsuranceTypeAttrEnable(isInsured, welfareTypeInsuranceTypeAttrMap, index, welfareTypeId);
            }
            // entrybsed is locked on every row; the row date always equals the header bsed.
            this.getView().setEnable(Boolean.FALSE, index, new String[]{"entrybsed"});
            index ++;
        }
        model.batchCreateNewEntryRow("entryentity", entry);
        model.endInit();
        this.getView().updateView("entryentity");
        // The snapshot is written back to the cache after rebuilding, so getOriginalData returns
        // the same original values on the next standard change.
        IPageCache pageCache = this.getPageCache();
        // 保存原始数据
        pageCache.put("originalData", SerializationUtils.toJsonString(originalData));
    }

    /**
     * 获取参保险种的缴费基数的属性值
     *
     * @param sinSurStd 参保标准
     * @param dynamicObject 主实体信息
     * @param welfareTypeId 参保险种
     * @param employeeId 员工id
     * @param placeOfWelfareId 参保地
     * @return 参保险种的缴费基数属性值 保险类型-属性-数值
     */
    public Map<Long, Map<Long, String>> getWelfareTypeInsuranceTypeSystemValue(DynamicObject sinSurStd, DynamicObject dynamicObject,
                                                                               long welfareTypeId, long employeeId, Long placeOfWelfareId) {
        // Returns parseSinSurStd's shape (type → field id → value) for one type, with the standard
        // version taken at the chosen date.
        List<Long> welfareTypeIds = new ArrayList<>(10);
        welfareTypeIds.add(welfareTypeId);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        Date bsed;
        // 查看状态取当前日期
        if (OperationStatus.VIEW.equals(status)) {
            bsed = new Date();
        } else {
            bsed = dynamicObject.getDate("bsed");
        }
        DynamicObject sinSurStdVersion = SinSurFileStdServiceHelper.querySinSurStdVersion(bsed, sinSurStd.getLong("id"));
        return SinSurFileStdServiceHelper.parseSinSurStd(welfareTypeIds, SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP,
                sinSurStdVersion, employeeId, placeOfWelfareId, bsed);
    }


    /**
     * 查询参保信息数据
     *
     * @return FileSinSurStdVo
     */
    public FileSinSurStdVo getOriginalData() {
        // Returns null when nothing is cached under originalData; otherwise deserializes the JSON
        // stored there into a FileSinSurStdVo.
        IPageCache pageCache = this.getPageCache();
        String originalData = pageCache.get("originalData");
        if (HRStringUtils.isEmpty(originalData)) {
            return null;
        }
        return SerializationUtils.fromJsonString(originalData, FileSinSurStdVo.class);
    }

    /**
     * 默认失效时间
     *
     * @param newBesd        生效时间
     * @param originalData 原始数据
     */
    public Date genEntryBsledDate(DynamicObject sinSurFile, DynamicObject sinsurstd, Date newBesd, final FileSinSurStdVo originalData) {
        // Picks the end date for a changed record from the file's standard record that
        // getSourceVersion finds for newBesd: if newBesd is before that record's bsed and the
        // standard changed, end the day before that bsed; otherwise reuse its bsled. With no such
        // record, end one day before the original bsed, e.g. an original bsed on the 1st of a
        // month gives the last day of the month before.
        Date entryBsledDate;
        // 先从档案参保标准中取上一条记录，没有就取原始生效时间的前一天
        DynamicObject DBSinSurFileStdVersion = getSourceVersion(sinSurFile, newBesd);
        if (DBSinSurFileStdVersion != null) {
            // 不为空 判断新生效时间和老生效时间比较
            if (newBesd.compareTo(DBSinSurFileStdVersion.getDate("bsed")) < 0) {
                // Both sides are primitive longs, so the ids are compared by value.
                if (sinsurstd.getLong("id") != DBSinSurFileStdVersion.getLong("sinsurstd.id")) {
                    // 变更的新生效日期比老的生效日期小，且更新了参保标准，失效时间取旧的生效时间前一天
                    entryBsledDate = SITDateTimeUtils.addDay(DBSinSurFileStdVersion.getDate("bsed"), -1L);
                } else {
                    // 变更的新生效日期比老的生效日期小，没有更新参保标准，失效时间取旧的失效时间
                    entryBsledDate = DBSinSurFileStdVersion.getDate("bsled");
                }
            } else {
                entryBsledDate = DBSinSurFileStdVersion.getDate("bsled");
            }
        } else {
            entryBsledDate = SITDateTimeUtils.addDay(originalData.getBsed(), -1L);
        }

        return entryBsledDate;
    }

    /**
     * 根据下一个生效时间和参保档案取上一条分录数据
     *
     * @param sinSurFile 参保档案
     * @param newBesd      生效时间
     * @return 参保标准分录数据
     */
    public DynamicObject getSourceVersion(DynamicObject sinSurFile, Date newBesd) {
        // 根据当前生效时间，和参保档案查询出上一条分录数据
        List<DynamicObject> sinSurFileStds = SinSurFileStdImportServiceHelper.querySinSurFileStds(sinSurFile);
        // querySinSurFileStds loads the file's standard records;
        // SinSurFileStdServiceHelper.getSourceVersion chooses the one for newBesd, and a null list
        // yields null.
        if (sinSurFileStds != null) {
            return SinSurFileStdServiceHelper.getSourceVersion(newBesd, sinSurFileStds);
        }
        return null;
    }

    /**
     * 设置失效时间为默认值
     * @param bsled 失效时间
     */
    public void setBsled(Date bsled) {
        // bsled is written and redrawn without change events.
        this.getModel().beginInit();
        this.getModel().setValue("bsled", bsled);
        this.getView().updateView("bsled");
        this.getModel().endInit();
        // The model is then marked unchanged, so this default end date does not count as an
        // unsaved user edit.
        this.getModel().setDataChanged(false);
    }

    /**
     * 获取续保险种的属性值
     * @param entryRowEntity 参保信息
     * @return  属性值
     */
    public Map<String, String> getInsuranceTypeAttrValue(DynamicObject entryRowEntity) {
        // 遍历分录匹配险种属性
        DynamicObjectCollection dynamicObjectCollection = entryRowEntity.getDynamicObjectCollection("entryentity");
        // Builds contribution field key → numvalue string from the object's entryentity rows,
        // matching each row's insuranceprop id with the attribute ids; a later row with the same
        // attribute overwrites an earlier one.
        Map<String, String> insuranceTypeAttrValueMap = new HashMap<>(SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.size());
        for (DynamicObject entryDynamicObject : dynamicObjectCollection) {
            for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                if (mapEntry.getValue().equals(entryDynamicObject.getDynamicObject("insuranceprop").getLong("id"))) {
                    insuranceTypeAttrValueMap.put(mapEntry.getKey(), entryDynamicObject.getString("numvalue"));
                }
            }
        }
        return insuranceTypeAttrValueMap;
    }

    /**
     * 获取险种附件属性值
     * @param fileSinSurBaseVo 险种附件数据
     * @return 属性值
     */
    public Map<String, String> getInsuranceTypeAttrValue(FileSinSurBaseVo fileSinSurBaseVo) {
        // Same mapping as the DynamicObject overload, built from the value object's base list;
        // attributes not in FILED_INSURANCE_TYPE_ATTR_MAP are ignored and missing ones simply stay
        // absent.
        Map<String, String> insuranceTypeAttrValueMap = new HashMap<>(SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.size());
        List<SinSurBaseVo> sinSurBases = fileSinSurBaseVo.getSinSurBases();
        for (SinSurBaseVo sinSurBase : sinSurBases) {
            for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                if (mapEntry.getValue().equals(sinSurBase.getInsurancePropId())) {
                    insuranceTypeAttrValueMap.put(mapEntry.getKey(), sinSurBase.getNumValue());
                }
            }
        }
        return insuranceTypeAttrValueMap;
    }

    /**
     * 参保标准F7查询前
     *
     * @param beforeF7SelectEvent 前置
     */
    public void beforeSinSurStdSelect(BeforeF7SelectEvent beforeF7SelectEvent) {
        // When propertyChangedBsed has just shown a confirm or reverted the date, it sets
        // propertyChangedConfirm; the next F7 open is cancelled once and the flag removed.
        if (HRStringUtils.isNotEmpty(this.getPageCache().get("propertyChangedConfirm"))) {
            this.getPageCache().remove("propertyChangedConfirm");
            beforeF7SelectEvent.setCancel(true);
            return;
        }

        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The standard list depends on bsed, so with no bsed the F7 is cancelled and the user is
        // told to enter the date first.
        Date bsed = dataEntity.getDate("bsed");
        // 1. 生效时间不为空
        if (bsed == null) {
            // 提示用户需要先维护生效日期
            this.getView().showTipNotification(ResManager.loadKDString("请先维护生效日期。",
                    "SinSurFileStdEdit_15", "", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
        } else {
            // 根据组织、福利发放方以及生效日期过滤
            DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
            IBaseDataService baseDataService = this.getModel().getService(
                    IBaseDataService.class);
            // The org's base-data filter for sitbs_sinsurstd, the file's welfare payer and bsed go
            // to querySinSurStd; the F7 list is then restricted to exactly the returned standard
            // ids.
            QFilter orgQFilter = baseDataService.getBaseDataFilter(
                    "sitbs_sinsurstd", sinSurFile.getLong("org.id"));
            List<DynamicObject> sinSurStds = SinSurFileStdServiceHelper.querySinSurStd(bsed,
                    sinSurFile.getLong("welfarepayer.id"), orgQFilter);
            // A null result cancels the F7 with a tip that no standard is available for this date.
            if (sinSurStds == null) {
                // 提示用户需要先维护参保标准
                this.getView().showTipNotification(ResManager.loadKDString("此档案在该生效日期无可用的参保标准，请先维护参保单位关联的参保标准。",
                        "SinSurFileStdEdit_16", "", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            List<Long> sinSurStdIds = new ArrayList<>(sinSurStds.size());
            for (DynamicObject sinSurStd : sinSurStds) {
                sinSurStdIds.add(sinSurStd.getLong("id"));
            }
            QFilter sinSurStdIdsFilter = new QFilter("id", "in", sinSurStdIds);
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(sinSurStdIdsFilter);
        }
    }

    /**
     * 弹窗
     *
     * @param actionId      操作标识
     * @param title         弹窗标题
     * @param messages      弹窗提示
     * @param customValue 自定义值
     */
    public void showConfirm(String actionId, String title, String messages, String customValue) {
        // With no customValue the plain confirm is shown; otherwise customValue travels with the
        // confirm and comes back as getCustomVaule, which confirmCallBack and deleteSinSurStd
        // read. Callers pass the question as title and an empty messages string.
        if (HRStringUtils.isEmpty(customValue)) {
            this.getView().showConfirm(title, messages, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(actionId, this));
        } else {
            this.getView().showConfirm(title, messages, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(actionId, this), new HashMap(2), customValue);
        }
    }

    /**
     * 生效日期字段值改变后联动更新参保标准
     *
     * @param changeData    生效日期变更数据
     * @param dataEntity        主实体信息
     */
    public void propertyChangedBsed(final ChangeData changeData,
                                    final DynamicObject dataEntity) {
        // Handles a bsed edit: a cleared date is put back; a date before the employment start is
        // reverted with a tip; otherwise an existing standard triggers the CHANGE_BSED confirm
        // carrying the old date, and with no standard one is filled in when exactly one matches.
        Date newBsed = (Date) changeData.getNewValue();
        Date oldBsed = (Date) changeData.getOldValue();
        if (newBsed == null) {
            this.getPageCache().put("propertyChange", "false");
            this.getModel().setValue("bsed", oldBsed);
            this.getView().updateView("bsed");
        } else {
            // 生效日期>用工信息的开始日期
            DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
            Date employeeStartDate = SinSurFileStdServiceHelper.queryEmployeeStartDate(sinSurFile.getLong("employee.id"));
            // A null employment start date also rejects the new bsed.
            if (employeeStartDate == null || newBsed.before(employeeStartDate)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("不能早于用工开始日期：【%s】。", "SinSurFileStdAddNewEdit_0", "sit-hcsi-formplugin", new Object[0]),
                        SITDateTimeUtils.format(employeeStartDate, "yyyy-MM-dd")));
                this.setOldValue("bsed", changeData, -1);
                // propertyChangedConfirm makes the next sinsurstd F7 open be cancelled once.
                this.getPageCache().put("propertyChangedConfirm", "true");
                return;
            }

            DynamicObject sinSurStd = dataEntity.getDynamicObject("sinsurstd");
            if (sinSurStd != null) {
                // The old date travels as its epoch milliseconds in string form, which
                // setTimeFieldOldValue parses back on No; an empty old date sends no custom value.
                String oldBsedTime = oldBsed != null ? oldBsed.getTime() + "" : "";
                this.showConfirm(CHANGE_BSED, ResManager.loadKDString("变更生效日期，需重新选择参保标准，是否继续？",
                        "SinSurFileStdAddNewEdit_1", "sit-hcsi-formplugin", new Object[0]), "", oldBsedTime);
                this.getPageCache().put("propertyChangedConfirm", "true");
            } else {
                // 自动带出参保标准
                Boolean isHisPage = (Boolean) this.getView().getFormShowParameter().getCustomParam("ishispage");
                // Standards are filled in automatically only outside history pages (ishispage
                // absent or false).
                if (isHisPage == null || !isHisPage) {
                    IBaseDataService baseDataService = this.getModel().getService(
                            IBaseDataService.class);
                    QFilter orgQFilter = baseDataService.getBaseDataFilter(
                            "sitbs_sinsurstd", sinSurFile.getLong("org.id"));
                    List<DynamicObject> sinSurStds = SinSurFileStdServiceHelper.querySinSurStd(newBsed,
                            sinSurFile.getLong("welfarepayer.id"), orgQFilter);
                    // Only one match is applied; zero or several matches leave sinsurstd empty for
                    // the user to pick.
                    if (sinSurStds != null && sinSurStds.size() == 1) {
                        this.getModel().setValue("sinsurstd", sinSurStds.get(0));
                        this.getView().updateView("sinsurstd");
                    }
                }
            }
        }
    }

    /**
     * 参保标准改变
     *
     * @param changeData 改变的数据
     * @param actionId 续保外部传递的标识
     */
    public boolean propertyChangedSinSurStd(ChangeData changeData, final String actionId) {
        // Returns true when the change was applied at once or needed nothing, false when it waits
        // on a confirm or the data was cleared. Replacing a standard asks first with the old id; a
        // first selection rebuilds by actionId: HIS_CHANGE_SIN_SUR_STD calls createHisEntryData,
        // CHANGE_SIN_SUR_STD calls createEntryData, any other id does nothing.
        DynamicObject oldSinSurStd = (DynamicObject) changeData.getOldValue();
        DynamicObject selectSinSurStd = (DynamicObject) changeData.getNewValue();
        if (selectSinSurStd != null) {
            if (oldSinSurStd != null) {
                this.showConfirm(actionId, ResManager.loadKDString("切换参保标准，会刷新险种结构，是否继续？",
                        "SinSurFileStdAddNewEdit_2", "sit-hcsi-formplugin", new Object[0]), "", oldSinSurStd.getString("id"));
                return false;
            } else {
                if (HRStringUtils.equals(actionId, HIS_CHANGE_SIN_SUR_STD)) {
                    // 重新生成历史数据
                    this.createHisEntryData();
                } else if (HRStringUtils.equals(actionId, CHANGE_SIN_SUR_STD)) {
                    // 重新生成续保信息数据
                    this.createEntryData(selectSinSurStd);
                }
                return true;
            }
        } else {
            // 确认变更生效日期后清空参保标准时直接清空数据
            if (HRStringUtils.isNotEmpty(this.getPageCache().get(CHANGE_BSED))) {
                // The CHANGE_BSED flag from confirmCallBack marks this null as the clearing of a
                // confirmed date change; it is removed and the grid cleared with no delete
                // confirm.
                this.getPageCache().remove(CHANGE_BSED);
                this.clearData();
                return false;
            }
            // Removing a standard by hand asks via DELETE_SIN_SUR_STD and keeps the old id for
            // deleteSinSurStd to restore on No.
            if (oldSinSurStd != null) {
                this.showConfirm(DELETE_SIN_SUR_STD, ResManager.loadKDString("删除参保标准，会清空险种基数，是否继续？",
                        "SinSurFileStdAddNewEdit_3", "sit-hcsi-formplugin", new Object[0]), "", oldSinSurStd.getString("id"));
                return false;
            }
        }
        // Old and new both null: nothing to do.
        return true;
    }

    /**
     * 删除参保标准
     * @param messageBoxClosedEvent 点击事件
     */
    public void deleteSinSurStd(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Yes clears the standard and the grid through clearData.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.clearData();
        } else {
            // No: after propertyChange=false is stored, the old standard id from the confirm's
            // custom value is written back to sinsurstd outside beginInit and redrawn.
            this.getPageCache().put("propertyChange", "false");
            this.getModel().setValue("sinsurstd", messageBoxClosedEvent.getCustomVaule());
            this.getView().updateView("sinsurstd");
        }
    }

}
