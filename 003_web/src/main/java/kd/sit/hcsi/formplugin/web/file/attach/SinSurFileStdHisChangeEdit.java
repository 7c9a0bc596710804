/*
 * Form plugin for the history-change page of an insurance file's insurance standard. On binding,
 * it loads the file's existing base records for the current standard, stores a JSON snapshot of
 * them in the page cache under "originalData", and fills the entry grid with one row per matched
 * welfare type. Field changes and the F7 filter take effect only when the custom parameter
 * "ishispage" is true. The flags "propertyChange", "propertyChangedConfirm" and "sinsurstdchange"
 * in the page cache pass state between the change handlers, the confirm callbacks and the save. A
 * confirmed "saveafteraudit" is invoked again with a "callBack" option so that the second pass
 * skips validation.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddPageAttributeEvent;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.common.vo.FileSinSurBaseVo;
import kd.sit.hcsi.common.vo.FileSinSurStdVo;
import kd.sit.hcsi.common.vo.SinSurBaseVo;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITMServiceUtils;

/**
 * 描述：参保档案参保标准历史变更页面插件类
 */
public class SinSurFileStdHisChangeEdit extends SinSurFileStdEdit implements SITBaseConstants, SITEntityConstants {

    /**
     * Used only to log how long the base query in beforeBindData takes.
     */
    private static final Log LOGGER = LogFactory.getLog(SinSurFileStdHisChangeEdit.class);

    /**
     * F7选择前事件，当页面参数ishispage值为true时，处理参保标准的选择
     * @param beforeF7SelectEvent beforeF7SelectEvent
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The standard filter runs only on the history page and only for the "sinsurstd" field.
        // Other fields, or a parameter that is null or false, get no extra handling here.
        Boolean isHisPage = (Boolean) this.getView().getFormShowParameter().getCustomParam("ishispage");
        if (Boolean.TRUE.equals(isHisPage)) {
            BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
            String key = basedataEdit.getKey();
            if (StringUtils.equals("sinsurstd", key)) {
                beforeSinSurStdSelect(beforeF7SelectEvent);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // In ADDNEW status nothing is loaded, so the grid stays empty and "originalData" is never
        // cached.
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (!OperationStatus.ADDNEW.equals(status)) {
            Map<String, String> relateFileIds = getView().getFormShowParameter().getCustomParam("relateFileIds");
            String fileSinSurStringId = relateFileIds.get("hcsi_sinsurfile");
            String fileSinSurStdStringId = relateFileIds.get("hcsi_sinsurfilestd");

            // The query runs only when both related ids are present. It takes the file id from the
            // parameter and the standard id from the already bound header.
            if (HRStringUtils.isNotEmpty(fileSinSurStdStringId) && HRStringUtils.isNotEmpty(fileSinSurStringId)) {
                long startTime = System.currentTimeMillis();
                DynamicObject[] sinSurBases = SinSurFileStdServiceHelper.querySinSurFileStdBase(Long.valueOf(fileSinSurStringId), getModel().getDataEntity().getLong("sinsurstd.id"));
                long endTime = System.currentTimeMillis();
                LOGGER.info("查询社保基数耗时：{}", endTime - startTime);
                // The snapshot is taken from the header and the queried bases before any grid row
                // exists. It holds the loaded state that later checks and the save compare
                // against.
                cacheOriginalData(sinSurBases);
                createAndDrawEntry(sinSurBases);
                // The header end-date field is shown only when existing bases were loaded.
                getView().setVisible(Boolean.TRUE, "bsled");
            }
        }
        // In EDIT status, each row's base fields are enabled or disabled according to its insured
        // flag and the type-attribute settings.
        if (OperationStatus.EDIT.equals(status)) {
            setWelfareTypeInsuranceTypeAttrEnable();
        }
        Boolean isHisPage = (Boolean) getView().getFormShowParameter().getCustomParam("ishispage");

        // A missing parameter is treated the same as false.
        if (isHisPage == null || !isHisPage) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // 非历史页面时，分录生效日期不可编辑
            for (int i = 0; i < entryEntity.size(); i++) {
                // Disabling works row by row, so it covers only the rows created above.
                getView().setEnable(Boolean.FALSE, i, "entrybsed");
            }
        }

        // 获取提示内容，设置提示内容
        Map<Long, String> promptMap = (Map<Long, String>) SITMServiceUtils.invokeHRMPService("hrcs", "IHRCSService", "queryPromptIdAndContent",
                new Object[]{getModel().getDataEntityType().getName(), "hintap", getModel().getDataEntity()});
        // The map returned by the remote hint service is keyed by prompt id. Each entry sets that
        // prompt's content on the "hintap" control.
        Hint hintAp = (Hint) (Object) this.getControl("hintap");
        promptMap.forEach((key, value) -> hintAp.setContent(key, value));
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        // The parent's checks run first. Every operation is cancelled while a property-change
        // confirmation is still pending.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption operateOption = formOperate.getOption();
        String operateKey = formOperate.getOperateKey();
        if (HRStringUtils.isNotEmpty(this.getPageCache().get("propertyChangedConfirm"))) {
            args.setCancel(true);
            return;
        }
        if (HRStringUtils.equals(operateKey, "saveafteraudit")) {
            boolean validate = false;
            // tryGetVariableValue reports whether "callBack" is set. A save re-invoked from
            // confirmCallBack carries it, so validation is skipped on that second pass.
            if (!operateOption.tryGetVariableValue("callBack", new RefObject<>())) {
                validate = validate(args);
            }

            // A true result from validate means the save must stop, so args is cancelled. A false
            // result goes on to rounding.
            if (!validate) {
                // roundContribution may cancel args itself, so the options are filled only if the
                // save still proceeds.
                roundContribution(args);
                if (!args.isCancel()) {
                    // The standard-change flag is forwarded once to the save and then removed, so
                    // a later save does not inherit it.
                    if (HRStringUtils.isNotEmpty(getPageCache().get("sinsurstdchange"))) {
                        operateOption.setVariableValue("sinsurstdchange", "true");
                        getPageCache().remove("sinsurstdchange");
                    }
                    // The JSON snapshot cached in beforeBindData goes to the save operation as
                    // "originalData".
                    operateOption.setVariableValue("originalData", getPageCache().get("originalData"));
                }
            } else {
                args.setCancel(true);
            }
        }

        // The history-version button never runs its own operation. It is cancelled and replaced by
        // opening the related page "20013s".
        if (HRStringUtils.equals(operateKey, "showhisversion")) {
            args.setCancel(true);
            SinsurFileServiceHelper.showRelatedPage("20013s", getView());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        // After either operation, base-field enablement is recomputed. Entry start dates become
        // editable only after "modifyafteraudit" and are locked after "edit".
        if ("modifyafteraudit".equals(formOperate.getOperateKey()) || "edit".equals(formOperate.getOperateKey())) {
            setWelfareTypeInsuranceTypeAttrEnable();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                getView().setEnable("modifyafteraudit".equals(formOperate.getOperateKey()), i, "entrybsed");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Off the history page, no field change is processed here.
        Boolean isHisPage = (Boolean) getView().getFormShowParameter().getCustomParam("ishispage");
        if (isHisPage == null || !isHisPage) {
            return;
        }
        // A one-shot skip flag. It is put in the cache just before the plugin sets a value itself
        // (see the "sinsurstd" case and confirmCallBack), and the next change event removes it and
        // returns, so that reset is not handled again.
        if (HRStringUtils.isNotEmpty(getPageCache().get("propertyChange"))) {
            getPageCache().remove("propertyChange");
            return;
        }
        ChangeData[] changeSet = e.getChangeSet();
        String fieldKey = e.getProperty().getName();
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        switch (fieldKey) {
            case "bsed":
                propertyChangedBsed(changeSet[0], dataEntity);
                break;
            case "sinsurstd":
                FileSinSurStdVo originalData = getOriginalData();
                DynamicObject newSinSurStd = (DynamicObject) changeSet[0].getNewValue();
                Date bsed = dataEntity.getDate("bsed");
                // Java evaluates this as ((bsed after original start and before original end) or
                // bsed after original end), and also the standard is non-null and unchanged. For
                // example, with an original range of 2023-01-01 to 2023-12-31, moving bsed to
                // 2023-06-01 and picking the same standard is rejected. If bsed equals the
                // original start, the check does not apply.
                if ((bsed.compareTo(originalData.getBsed()) > 0 && bsed.compareTo(originalData.getBsled()) < 0 || bsed.compareTo(originalData.getBsled()) > 0)
                        && newSinSurStd != null && originalData.getSinSurStdId().equals(newSinSurStd.getLong("id"))) {
                    getView().showErrorNotification(ResManager.loadKDString("参保标准未更换，无需生成新版本。", "SinSurFileStdHisChangeEdit_3", "sit-hcsi-formplugin"));
                    getPageCache().put("propertyChange", "false");
                    // Restores the original standard and start date, rebuilds the entry rows, puts
                    // the original end date back and reopens every row's start date for editing.
                    getModel().setValue("sinsurstd", originalData.getSinSurStdId());
                    getModel().setValue("bsed", originalData.getBsed());
                    createHisEntryData();
                    setBsled(originalData.getBsled());
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                    for (int i = 0; i < entryEntity.size(); i++) {
                        getView().setEnable(Boolean.TRUE, i, "entrybsed");
                    }
                    break;
                }
                // The callback id passed here is the one handled in confirmCallBack. The end date
                // is recomputed here only when the helper returns true.
                if (propertyChangedSinSurStd(changeSet[0], "hisChangeSinSurStd")) {
                    Date entryBsedDate = dataEntity.getDate("bsed");
                    Date entryBsledDate = genEntryBsledDate(sinSurFile, newSinSurStd, entryBsedDate, originalData);
                    setBsled(entryBsledDate);
                }
                break;
            case "entrybsed":
                Date newEntryBesd = (Date) changeSet[0].getNewValue();
                int currentRowIndex = getCurrentRowIndex();
                // Clearing a row's start date also clears that row's upper and lower limits.
                if (newEntryBesd == null) {
                    clearUpperLowerLimit(currentRowIndex);
                    break;
                }
                Date bsedDate = dataEntity.getDate("bsed");
                Date bsledDate = dataEntity.getDate("bsled");
                // before and after are strict, so a date equal to the header start or end is
                // accepted. Anything outside is reverted to the old value.
                if (newEntryBesd.before(bsedDate) || newEntryBesd.after(bsledDate)) {
                    getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("变更生效日期不允许超出本档案参保标准的生失效日期：[{0},{1}]", "SinSurFileStdHisChangeEdit_2", "sit-hcsi-formplugin", new Object[0]), SITDateTimeUtils.format(bsedDate, "yyyy-MM-dd"), SITDateTimeUtils.format(bsledDate, "yyyy-MM-dd")));
                    setOldValue("entrybsed", changeSet[0], currentRowIndex);
                    break;
                }
                DynamicObject dynamicObject = getModel().getEntryRowEntity("entryentity", currentRowIndex);
                long welfareTypeId = dynamicObject.getLong("welfaretypeid");
                // The row already holds the new start date, so the overlap check for the same
                // person and welfare type uses the new range against other files.
                DynamicObject insuredSinSurFile = SinSurFileStdServiceHelper.welfareTypeInsuredFile(sinSurFile.getLong("id"), sinSurFile.getLong("personindexid"), welfareTypeId, dynamicObject.getDate("entrybsed"), dynamicObject.getDate("entrybsled"));
                // A conflict matters only if the row is insured. Otherwise the date change
                // proceeds.
                if (insuredSinSurFile != null && (Boolean) getModel().getValue("insured", currentRowIndex)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("同时间段内，该险种在人员社保档案：%s中已参保，不可重复参保。", "SinSurFileStdEdit_5", "sit-hcsi-formplugin", new Object[0]), insuredSinSurFile.getString("number")));
                    setOldValue("entrybsed", changeSet[0], currentRowIndex);
                    // The init bracket sets insured to false without firing propertyChanged. The
                    // view is then refreshed by hand because the model update alone does not
                    // redraw the cell.
                    getModel().beginInit();
                    getModel().setValue("insured", Boolean.FALSE, currentRowIndex);
                    getModel().endInit();
                    getView().updateView("insured", currentRowIndex);
                    getView().setEnable(Boolean.FALSE, currentRowIndex, "personalcontribution", "companycontribution");
                    break;
                }
                // Limits are set from the new start date before the row end date is derived from
                // it.
                setEntryUpperLowerLimit(newEntryBesd, currentRowIndex);
                setEntryBsled(newEntryBesd, currentRowIndex);
                break;
            case "insured":
                insuredPropertyChanged(changeSet[0], sinSurFile);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The parent's callbacks are handled first. The ids below are this page's own dialogs.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "hisChangeSinSurStd":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    DynamicObject dataEntity = getModel().getDataEntity();
                    DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
                    // On Yes, the entry rows are rebuilt for the newly chosen standard before end
                    // dates are set.
                    createHisEntryData();
                    DynamicObject sinsurstd = dataEntity.getDynamicObject("sinsurstd");
                    /**
                     * 如果参保标准未改变，将基数的失效日期回填原来的值
                     */
                    FileSinSurStdVo originalData = getOriginalData();
                    Date entryBsedDate = dataEntity.getDate("bsed");
                    // If the chosen standard is the original one, the original end date is
                    // restored rather than recomputed.
                    if (sinsurstd != null && originalData.getSinSurStdId().equals(sinsurstd.getLong("id"))) {
                        setBsled(originalData.getBsled());
                        break;
                    }
                    Date entryBsledDate = genEntryBsledDate(sinSurFile, sinsurstd, entryBsedDate, originalData);
                    setBsled(entryBsledDate);
                    break;
                }
                // On any answer other than Yes, the skip flag is set first. Then the dialog's
                // custom value is written back to "sinsurstd", and that programmatic change is
                // ignored by propertyChanged.
                this.getPageCache().put("propertyChange", "false");
                getModel().setValue("sinsurstd", messageBoxClosedEvent.getCustomVaule());
                this.getView().updateView("sinsurstd");
                break;
            case "saveafteraudit":
                // Only Yes re-invokes the save. "callBack" makes beforeDoOperation skip validate,
                // and the cached snapshot is attached again because this new option object starts
                // empty.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("callBack", "true");
                    operateOption.setVariableValue("originalData", getPageCache().get("originalData"));
                    this.getView().invokeOperation("saveafteraudit", operateOption);
                }
                break;
            case "deleteSinSurStd":
                deleteSinSurStd(messageBoxClosedEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Runs in two passes over the same collection. The first gathers welfare type ids for a single
     * settings query. The second uses a running index that matches each row's grid position.
     */
    private void setWelfareTypeInsuranceTypeAttrEnable() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // 收集分录中的福利类型
        List<Long> welfareTypeIds = new ArrayList<>(entryEntity.size());
        for (DynamicObject dynamicObject : entryEntity) {
            welfareTypeIds.add(dynamicObject.getLong("welfaretypeid"));
        }
        // 查询福利类型和险种类型属性设置
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
        int index = 0;
        // 遍历分录设置基数是否可编辑
        for (DynamicObject dynamicObject : entryEntity) {
            // Insured rows get per-field enablement from the queried settings for their welfare
            // type. Uninsured rows have every mapped base field disabled.
            if (dynamicObject.getBoolean("insured")) {
                long welfareTypeId = dynamicObject.getLong("welfaretypeid");
                setWelfareTypeInsuranceTypeAttrEnable(true, welfareTypeInsuranceTypeAttrMap, index, welfareTypeId);
            } else {
                for (Map.Entry<String, Long> MapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                    getView().setEnable(Boolean.FALSE, index, new String[]{MapEntry.getKey()});
                }
            }
            index++;
        }
    }

    /**
     * 根据参保标准中福利类型基数数据创建档案基数并绘制到视图
     *
     * @param sinSurBases 参保档案中参保标准下已存在的基数数据
     */
    private void createAndDrawEntry(DynamicObject[] sinSurBases) {
        // Expects the header's standard to be loaded, because its "stdentryentity" sets which rows
        // are drawn and in what order.
        DynamicObject fileSinSurStd = getModel().getDataEntity();
        DynamicObject sinSurStd = fileSinSurStd.getDynamicObject("sinsurstd");
        DynamicObjectCollection stdentryentity = sinSurStd.getDynamicObjectCollection("stdentryentity");
        DynamicObject sinSurFile = fileSinSurStd.getDynamicObject("sinsurfile");
        Long placeOfWelfareId = SinSurFileStdServiceHelper.queryPlaceOfWelfareId(sinSurFile.getLong("welfarepayer.id"));
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // The init bracket creates rows in batch without firing change events. The view is
        // refreshed explicitly at the end.
        model.beginInit();
        // The two fields added here come after the setter's base fields. That is why the base id
        // and primary key are the last two values in each addRow.
        TableValueSetter entry = getTableValueSetter();
        entry.addField("entryboid");
        entry.addField("entrypkvalue");
        // Bases are keyed by welfare type id. If two bases share a type, the first one wins.
        Map<Long, DynamicObject> sinSurBaseMap = Arrays.stream(sinSurBases).collect(Collectors.toMap(o -> o.getLong("welfaretype.id"), o -> o, (x, y) -> x));
        for (int i = 0; i < stdentryentity.size(); i++) {
            DynamicObject stdEntity = stdentryentity.get(i);
            long insurtypeId = stdEntity.getLong("insurtype.id");

            // The standard entry's insurance type id is looked up among bases keyed by welfare
            // type id. Standard entries with no matching base get no row.
            DynamicObject dynamicObject = sinSurBaseMap.get(insurtypeId);
            if (dynamicObject != null) {
                DynamicObject welfareType = dynamicObject.getDynamicObject("welfaretype");
                long welfareTypeId = welfareType.getLong("id");
                // System limit values are looked up per welfare type. The four limit cells are
                // read from the entry for this row's welfare type id.
                Map<Long, Map<Long, String>> welfareTypeInsuranceTypeSystemValueMap = getWelfareTypeInsuranceTypeSystemValue(getModel().getDataEntity().getDynamicObject("sinsurstd"),
                        dynamicObject, welfareTypeId, sinSurFile.getLong("employee.id"), placeOfWelfareId);
                Map<String, String> insuranceTypeAttrValueMap = getInsuranceTypeAttrValue(dynamicObject);
                // Empty contribution strings are stored as null, not as empty text.
                entry.addRow(new Object[]{welfareType.getString("name"),
                        welfareTypeId,
                        dynamicObject.getDate("bsed"),
                        dynamicObject.getDate("bsled"),
                        dynamicObject.getBoolean("insured"),
                        HRStringUtils.isEmpty(insuranceTypeAttrValueMap.get("personalcontribution")) ? null : insuranceTypeAttrValueMap.get("personalcontribution"),
                        HRStringUtils.isEmpty(insuranceTypeAttrValueMap.get("companycontribution")) ? null : insuranceTypeAttrValueMap.get("companycontribution"),
                        dynamicObject.getString("description"),
                        welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personalupperlimit")),
                        welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personallowerlimit")),
                        welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companyupperlimit")),
                        welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companylowerlimit")),
                        dynamicObject.getLong("boid"),
                        dynamicObject.getPkValue()});
                // For each added row, an extension event receives the setter, the base as a map
                // and the standard entry index i, so extra attributes can be filled in.
                SinSurFileBaseAddPageAttributeEvent sinSurFileBaseAddPageAttributeEvent = new SinSurFileBaseAddPageAttributeEvent(entry, HRDynamicObjectUtils.convertDynamicObjectToMap(dynamicObject), i);
                SinSurFileStdServiceHelper.tableValueSetterAddAttribute(sinSurFileBaseAddPageAttributeEvent);
            }
        }
        model.batchCreateNewEntryRow("entryentity", entry);
        model.endInit();
        getView().updateView("entryentity");
    }

    /**
     * 将原始数据序列化后放入页面缓存
     *
     * @param sinSurBases 用户当前参保标准对应参保档案下的基数
     */
    private void cacheOriginalData(DynamicObject[] sinSurBases) {
        // The snapshot header stores the file's start date, end date, file id and standard id as
        // they were bound.
        DynamicObject fileSinSurStd = getModel().getDataEntity();
        FileSinSurStdVo fileSinSurStdVo = new FileSinSurStdVo();
        fileSinSurStdVo.setBsed(fileSinSurStd.getDate("bsed"));
        fileSinSurStdVo.setBsled(fileSinSurStd.getDate("bsled"));
        fileSinSurStdVo.setSinSurFileId(fileSinSurStd.getLong("sinsurfile.id"));
        fileSinSurStdVo.setSinSurStdId(fileSinSurStd.getLong("sinsurstd.id"));
        // Here bases are also keyed by welfare type id, but put overwrites, so the last base of a
        // duplicated type is kept.
        Map<Long, FileSinSurBaseVo> fileSinSurBaseVos = new HashMap<>(16);
        for (DynamicObject sinSurBase : sinSurBases) {
            FileSinSurBaseVo fileSinSurBaseVo = new FileSinSurBaseVo();
            fileSinSurBaseVo.setPkValue(sinSurBase.getLong("id"));
            fileSinSurBaseVo.setSinSurStdId(sinSurBase.getLong("sinsurstd.id"));
            fileSinSurBaseVo.setBsed(sinSurBase.getDate("bsed"));
            fileSinSurBaseVo.setBsled(sinSurBase.getDate("bsled"));
            fileSinSurBaseVo.setInsured(sinSurBase.getBoolean("insured"));
            fileSinSurBaseVo.setWelfareTypeId(sinSurBase.getLong("welfaretype.id"));
            fileSinSurBaseVo.setFileSinSurStdId(sinSurBase.getLong("sinsurfilestd.id"));
            fileSinSurBaseVo.setDescription(sinSurBase.getString("description"));
            fileSinSurBaseVo.setAttribute(HRDynamicObjectUtils.convertDynamicObjectToMap(sinSurBase));

            // Each base's child entries are copied as item id, property id, string value and full
            // attribute map, in their original order.
            DynamicObjectCollection dynamicObjectCollection = sinSurBase.getDynamicObjectCollection("entryentity");
            List<SinSurBaseVo> sinSurBaseVos = new ArrayList<>(dynamicObjectCollection.size());
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                SinSurBaseVo sinSurBaseVo = new SinSurBaseVo();
                sinSurBaseVo.setInsuranceItemId(dynamicObject.getLong("insuranceitem.id"));
                sinSurBaseVo.setInsurancePropId(dynamicObject.getLong("insuranceprop.id"));
                sinSurBaseVo.setNumValue(dynamicObject.getString("numvalue"));
                sinSurBaseVo.setAttribute(HRDynamicObjectUtils.convertDynamicObjectToMap(dynamicObject));
                sinSurBaseVos.add(sinSurBaseVo);
            }
            fileSinSurBaseVo.setSinSurBases(sinSurBaseVos);
            fileSinSurBaseVos.put(sinSurBase.getLong("welfaretype.id"), fileSinSurBaseVo);
        }
        fileSinSurStdVo.setFileSinSurBaseVos(fileSinSurBaseVos);
        IPageCache pageCache = getPageCache();
        // Stored as JSON in the page cache. It is read back as the original data for comparisons
        // and is sent with "saveafteraudit".
        pageCache.put("originalData", SerializationUtils.toJsonString(fileSinSurStdVo));
    }

}
