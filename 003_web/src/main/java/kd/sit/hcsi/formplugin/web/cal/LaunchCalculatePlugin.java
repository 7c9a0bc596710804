/*
 * Collects a social-insurance period, actual insured units and welfare types in a dialog, then
 * starts an asynchronous pre-calculation check. On open, the fields are prefilled from the user's
 * saved last selection. Without one, every Chinese welfare type is selected. OK validates the
 * fields, which triggers the start-calculation operation. That operation checks the fields and
 * permission again, seeds a shared app cache under a fresh UUID, submits a check thread to a pool,
 * and hands the UUID to the parent page before closing. Cancel asks for confirmation when the
 * model has unsaved changes.
 */
package kd.sit.hcsi.formplugin.web.cal;

import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalCheckThread;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.common.vo.LaunchCalculateVo;
import kd.sit.sitbp.business.datachanged.BizChangedHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.hcsi.common.constants.SocialInsuranceConstants;

/**
 * Also listens to F7 lookups, so it can narrow the period and insured-unit pickers before they
 * open.
 */
public class LaunchCalculatePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String BTN_OK = "btnok";

    private static final String BTN_CANCEL = "btncancel";

    private static final String KEY_SINSURPERIOD = "sinsurperiod";
    private static final String KEY_WELFAREPAYER = "welfarepayer";

    /**
     * This operation key is handled in beforeDoOperation, where the calculation actually starts.
     */
    private static final String OP_START_CAL = "donothing_startcal";

    /**
     * This callback id ties the close-confirmation dialog from beforeClick to confirmCallBack.
     */
    private static final String CALLBACKID_CONTINUE_CLOSE = "cotinue_close";

    /**
     * Prefills a new form. When the setting is empty, all Chinese welfare types are added.
     * Otherwise the period is restored only if it is non-zero, the welfare types are passed
     * through the helper, and the saved payers are re-queried.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        long currUserId = RequestContext.get().getCurrUserId();
        String lastSelection = UserConfigServiceHelper.getSetting(currUserId, "LaunchCalculatePluginLastSelection");
        if (StringUtils.isEmpty(lastSelection)) {
            List<Long> welfareTypeIdList = SocialInsuranceCalHelper.getAllChineseWelfareTypeIdList();
            setMultiPropValues("welfaretype", welfareTypeIdList);
        } else {
            // The stored setting is the JSON form of LaunchCalculateVo, keyed per user.
            LaunchCalculateVo launchCalculateVo = SerializationUtils.fromJsonString(lastSelection,
                    LaunchCalculateVo.class);
            long periodId = launchCalculateVo.getPeriodId();
            if (periodId != 0) {
                this.getModel().setValue(KEY_SINSURPERIOD, periodId);
            }

            Collection<Long> welfareTypeIdList = SocialInsuranceCalHelper.getChineseWelfareTypeIdList(launchCalculateVo.getWelfareTypes());
            setMultiPropValues("welfaretype", welfareTypeIdList);
            Set<Long> welfarePayers = launchCalculateVo.getWelfarePayers();
            if (!CollectionUtils.isEmpty(welfarePayers)) {
                // Saved payer ids are queried again under the data-permission filter plus an id
                // "in" filter. Payers the user can no longer see are silently dropped. If none
                // remain, the field stays empty.
                QFilter filter = SocialInsuranceCalHelper.welfarePayerDataAuthFilter("hcsi_sinsurtask");
                filter.and(new QFilter("id", "in", welfarePayers));
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_welfarepayer");
                DynamicObject[] payers = serviceHelper.queryOriginalArray("id", new QFilter[]{filter});
                if (!ArrayUtils.isEmpty(payers)) {
                    setMultiPropValues("welfarepayer",
                            Arrays.stream(payers)
                                    .map((ele) -> ele.getLong("id"))
                                    .collect(Collectors.toList()));
                }
            }
        }
        // Updates the model cache after all the prefilled values are set.
        this.getModel().updateCache();
    }

    /**
     * Appends one row per id to a multi-basedata collection, setting its fbasedataid_id. Existing
     * rows are not cleared, and duplicate ids become duplicate rows. An empty collection adds
     * nothing.
     */
    private void setMultiPropValues(String propName, Collection<Long> propValues) {
        if (!CollectionUtils.isEmpty(propValues)) {
            DynamicObjectCollection welfareType = this.getModel().getDataEntity().getDynamicObjectCollection(propName);
            for (Long welfareTypeId : propValues) {
                welfareType.addNew().set("fbasedataid_id", welfareTypeId);
            }
        }
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // The OK and Cancel buttons both get click listeners. Cancel is handled in beforeClick,
        // and OK is handled in click.
        Button btnOk = this.getControl(BTN_OK);
        btnOk.addClickListener(this);

        Button btnCancel = this.getControl(BTN_CANCEL);
        btnCancel.addClickListener(this);

        // Registering on both lookup fields is what makes beforeF7Select fire for them.
        BasedataEdit periodEdit = this.getControl(KEY_SINSURPERIOD);
        periodEdit.addBeforeF7SelectListener(this);

        MulBasedataEdit welfarePayperEdit = this.getControl(KEY_WELFAREPAYER);
        welfarePayperEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Restricts the period lookup to the China period type. The insured-unit lookup gets the
     * helper's filter for hcsi_sinsurtask. Other fields pass through unchanged.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
        switch (fieldKey) {
            // 期间
            case KEY_SINSURPERIOD:
                QFilter qFilter = new QFilter("periodtype", "=", SocialInsuranceConstants.PERIOD_TYPE_ID_CHINA);
                param.getListFilterParameter().setFilter(qFilter);
                break;
            // 福利单位
            case KEY_WELFAREPAYER:
                SocialInsuranceCalHelper.setWelfarePayerF7Filter(param, "hcsi_sinsurtask");
                break;
            default:
                break;
        }
    }

    /**
     * Handles only Cancel here. If the model reports changes with a non-empty description, a
     * confirmation is shown and the click is cancelled. Otherwise the dialog closes at once.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case BTN_CANCEL:
                IDataModel dataModel = this.getModel();
                // When nothing changed, changeDesc stays null, so no confirmation is shown.
                String changeDesc = dataModel.getDataChanged() ? dataModel.getChangeDesc() : null;
                if (SITStringUtils.isNotEmpty(changeDesc)) {
                    // 数据有变化时
                    BizChangedHelper.showConfirm(this, changeDesc, CALLBACKID_CONTINUE_CLOSE, null);
                    // Cancelling stops the click from going on, and the view stays open until the
                    // user answers the confirmation.
                    evt.setCancel(true);
                } else {
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rejects OK with a tip when the period or insured units are missing. Each check returns
     * early, so only the first missing field is reported.
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (BTN_OK.equals(key)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject periodDy = dataEntity.getDynamicObject(KEY_SINSURPERIOD);
            DynamicObjectCollection dyColl = dataEntity.getDynamicObjectCollection(KEY_WELFAREPAYER);
            if (HRObjectUtils.isEmpty(periodDy)) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请按要求填写“社保期间”。", "LaunchCalculatePlugin_6", "sit-hcsi-formplugin", new Object[0]));
                return;
            }
            if (CollectionUtils.isEmpty(dyColl)) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请按要求填写“实际参保单位”。", "LaunchCalculatePlugin_7", "sit-hcsi-formplugin", new Object[0]));
                return;
            }

            // Invoking the operation routes control into beforeDoOperation. The real validation
            // and start happen there.
            this.getView().invokeOperation(OP_START_CAL);
        }
    }

    /**
     * Repeats the field checks so the operation also fails when invoked another way. Unlike click,
     * both missing-field tips can appear together here.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case OP_START_CAL:
                /**
                 *  第一步：检查界面必录项与发起计算权限
                 *  第二步：启动线程进行内部的详细检查
                 */
                Boolean setCancel = Boolean.FALSE;
                DynamicObject dataEntity = this.getModel().getDataEntity();
                DynamicObject periodDy = dataEntity.getDynamicObject(KEY_SINSURPERIOD);
                DynamicObjectCollection dyColl = dataEntity.getDynamicObjectCollection(KEY_WELFAREPAYER);
                if (HRObjectUtils.isEmpty(periodDy)) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "请按要求填写“社保期间”。", "LaunchCalculatePlugin_6", "sit-hcsi-formplugin", new Object[0]));
                    setCancel = Boolean.TRUE;
                }
                if (CollectionUtils.isEmpty(dyColl)) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "请按要求填写“实际参保单位”。", "LaunchCalculatePlugin_7", "sit-hcsi-formplugin", new Object[0]));
                    setCancel = Boolean.TRUE;
                }
                // 检查人员是否有发起社保福利计算权限
                if (!setCancel
                        && !SITPermissionServiceHelper.hasPerm("2AXKDRPJUQ77", "hcsi_sinsurtask", "2M770AGHBQTT")) {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "对不起，您的“社保计算”发起计算权限已发生变更，无法继续操作，请重新打开页面。", "LaunchCalculatePlugin_5",
                            "sit-hcsi-formplugin", new Object[0]));
                    setCancel = Boolean.TRUE;
                }
                // Any failed check cancels the operation. Nothing is cached, no thread starts, and
                // the dialog stays open.
                if (setCancel) {
                    args.setCancel(true);
                    break;
                }

                // 构建缓存的KEY，存入参数等
                String cacheUUID = UUID.randomUUID().toString();
                long periodId = periodDy.getLong("id");
                // Insured-unit ids are read from the multi-basedata rows, and welfare-type ids are
                // collected into a set, so duplicates collapse there.
                List<Long> selectedInsuredCompanyIds = dyColl.stream()
                        .map(dyObj -> dyObj.getLong("fbasedataid_id"))
                        .collect(Collectors.toList());
                DynamicObjectCollection welfareTypes = (DynamicObjectCollection) this.getModel().getValue("welfaretype");
                Set<Long> welfareTypeIdSet = welfareTypes.stream()
                        .map(welfareType -> welfareType.getLong("fbasedataid_id"))
                        .collect(Collectors.toSet());

                // The counters are seeded before the thread is submitted, so they exist under the
                // shared key before the check starts. The total is the number of selected unit
                // rows.
                this.initCache(cacheUUID, selectedInsuredCompanyIds.size());
                // The detailed checks run on the helper's pool. This call does not wait for them
                // to finish.
                SocialInsuranceCalHelper.CHECK_BEFORE_CAL_POOL.execute(new SocialInsuranceCalCheckThread(cacheUUID, periodId, new HashSet<>(selectedInsuredCompanyIds), welfareTypeIdSet));
                // 将缓存的KEY返回给父页面
                Map<String, String> returnData = new HashMap<>(1);
                returnData.put("cacheUUID", cacheUUID);
                // The parent receives only the cache key, then this dialog closes.
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * Closes the dialog only when the user answers Yes to the continue-close confirmation. Other
     * answers or callback ids leave it open.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes
                && CALLBACKID_CONTINUE_CLOSE.equals(messageBoxClosedEvent.getCallBackId())) {
            this.getView().close();
        }
    }

    /**
     * 初始化缓存，放入一些检查中需要的变量
     *
     * @param cacheUUID 缓存对象的键
     * @param totalCount 选中的实际参保单位数量
     */
    private void initCache(String cacheUUID, int totalCount) {
        // Each run gets its own cache named "socialCalParam_" plus the UUID. For example, with
        // three selected units it holds totalCount 3, successCount 0, failCount 0 and hasCheckCert
        // false.
        IHRAppCache appCache = HRAppCache.get("socialCalParam_" + cacheUUID);
        appCache.put("totalCount", totalCount);
        appCache.put("successCount", 0);
        appCache.put("failCount", 0);
        appCache.put("hasCheckCert", Boolean.FALSE);
        //异步发起页面，记录parentView的pageId，
        if (this.getView() != null && this.getView().getParentView() != null) {
            appCache.put("pageId", this.getView().getParentView().getPageId());
        }
    }
}
