/*
 * Acts as the dialog where a user picks one pay period and one or more insured companies before
 * declaration records are generated, and hands that choice back to the page that opened it. The
 * period and company lookups are limited to matching data the user may see. On confirm, the dialog
 * checks that both fields are filled, checks the user's rights, and checks that at least one
 * chosen company has a payment standard for the period's end date. It then returns the period id
 * and the company ids and closes. Cancel asks for confirmation only when the model holds described
 * changes, and the close then happens in the confirm callback.
 */
package kd.sit.hcsi.formplugin.web.declare.dclrecord;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.sitbp.business.datachanged.BizChangedHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.hcsi.common.constants.SocialInsuranceConstants;

/**
 * 申报记录生成插件
 *
 */
public class GenerateDclRecordPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Control keys of the two buttons; registerListener, beforeClick and click all use them, so
     * they must match the form's button keys.
     */
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";
    /**
     * Callback id that links the unsaved-changes confirm shown on cancel to the close done in
     * confirmCallBack.
     */
    private static final String CALLBACKID_CONTINUE_CLOSE = "continue_close";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 批量添加按钮点击事件
        this.addClickListeners(BTN_OK, BTN_CANCEL);
        // 薪酬期间F7选择事件
        BasedataEdit periodEdit = this.getControl("period");
        // Both lookups route to beforeF7Select below, which tells them apart by property name.
        periodEdit.addBeforeF7SelectListener(this);
        // 参保公司F7选择事件
        MulBasedataEdit insuredCompanyEdit = this.getControl("insuredcompany");
        insuredCompanyEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String parentPageId = e.getFormShowParameter().getParentPageId();
        // 父页面标识为空，视为非法打开
        if (HRStringUtils.isEmpty(parentPageId)) {
            // Cancelling here stops the form from opening at all, because returnDataToParent on
            // confirm needs a parent page to receive the result.
            e.setCancel(true);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
        switch (fieldKey) {
            case "period": {
                // 仅显示指定期间类型的薪酬期间
                QFilter qFilter = new QFilter("periodtype", "=", SocialInsuranceConstants.PERIOD_TYPE_ID_CHINA);
                // setFilter replaces any list filter already set, while the company branch below
                // appends to the QFilters list so the welfare-payer filter added just before it is
                // kept.
                listShowParameter.getListFilterParameter().setFilter(qFilter);
                break;
            }
            case "insuredcompany": {
                // 设置福利缴纳单位F7过滤
                SocialInsuranceCalHelper.setWelfarePayerF7Filter(listShowParameter, "hcsi_dclrecord");
                // 仅显示申报规则已审核且可用的数据
                QFilter qFilter = new QFilter("sinsurdclrule.status", "=", "C");
                // The rule must be both in status "C" and enabled; either condition alone does not
                // admit a company.
                qFilter.and("sinsurdclrule.enable", "=", "1");
                // 使用公共方法获取用户具有权限的福利发放单位
                Optional<List<Long>> permOrgs = DclRecordHelper.getDclRecordPermOrgs();
                // 把单位选择范围限制在人员权限范围内
                permOrgs.ifPresent(orgs -> qFilter.and(new QFilter("org", "in", orgs)));
                // When the helper returns an empty Optional, no org condition is added and only
                // the status and enable conditions apply.
                listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case BTN_CANCEL:
                // The confirm is shown only when the model is flagged as changed and also has a
                // non-empty change description; otherwise the dialog closes at once.
                if (this.getModel().getDataChanged() && HRStringUtils.isNotEmpty(this.getModel().getChangeDesc())) {
                    BizChangedHelper.showConfirm(this, this.getModel().getChangeDesc(), CALLBACKID_CONTINUE_CLOSE, null);
                    // Cancelling the click keeps the dialog open until the user answers the
                    // confirm, and confirmCallBack then closes it on Yes.
                    evt.setCancel(true);
                } else {
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (BTN_OK.equals(key)) {
            // The checks run in order and each one runs only if the earlier ones passed, so the
            // user sees at most one message per click.
            Boolean setCancel = Boolean.FALSE;
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // 获取已选择的薪酬期间
            DynamicObject periodDy = dataEntity.getDynamicObject("period");
            // 获取已选择的参保公司
            DynamicObjectCollection dyColl = dataEntity.getDynamicObjectCollection("insuredcompany");
            // 薪酬期间与参保公司均为必录
            if (HRObjectUtils.isEmpty(periodDy)) {
                this.getView().showTipNotification(HCSIErrInfoEnum.COMMON_MUST_INPUT_PERIOD.getErrInfo());
                setCancel = Boolean.TRUE;
            }
            if (!setCancel && CollectionUtils.isEmpty(dyColl)) {
                this.getView().showTipNotification(HCSIErrInfoEnum.COMMON_MUST_INPUT_COMPANY.getErrInfo());
                setCancel = Boolean.TRUE;
            }
            // 判断当前是否有申报记录生成权限
            if (!setCancel && SITPermissionServiceHelper
                    .checkCancelDataAndFunctionRight(this.getView(), false)) {
                setCancel = Boolean.TRUE;
            }
            if (setCancel) {
                return;
            }

            // 获取页面选择参保公司
            Set<Long> insuredCompanyIds = new LinkedHashSet<>(dyColl.size());
            for (DynamicObject dyObj : dyColl) {
                insuredCompanyIds.add(dyObj.getLong("fbasedataid_id"));
            }

            long periodId = periodDy.getLong("id");
            Date periodEndDate = periodDy.getDate("enddate");
            // 获取存在缴纳标准的福利发放单位
            Set<Long> invalidCompanyIds = getInvalidCompany(periodEndDate, insuredCompanyIds);
            // 如果所有福利发放单位均无缴纳标准,则弹出提示框不允许继续生成
            if (invalidCompanyIds.isEmpty()) {
                this.getView().showErrorNotification(HCSIErrInfoEnum.DCL_RECORD_STANDARD_ALL_NOT_EXISTS.getErrInfo());
                return;
            }
            // 关闭当前界面,返回值给父界面,并初始化进度条界面
            Map<String, String> returnData = new HashMap<>(16);
            returnData.put("period", String.valueOf(periodId));
            // 将返回数据提交给父界面
            returnData.put("insuredcompany", SerializationUtils.toJsonString(insuredCompanyIds));

            this.getView().returnDataToParent(returnData);
            // '手动关闭'当前界面
            this.getView().close();
        }
    }

    /**
     * 获取存在缴纳标准的福利发放单位
     *
     * @param periodEndDate    截至日期
     * @param insuredCompanyIds 参保公司id集合
     * @return 存在缴纳标准的福利发放单位ID集合
     */
    private Set<Long> getInvalidCompany(Date periodEndDate, Set<Long> insuredCompanyIds) {
        // Reads the welfare payer of each company-to-standard record found for the given companies
        // and date, and returns the distinct payer ids; a null or empty result yields an empty
        // set, which the caller treats as no standard at all.
        DynamicObject[] companyRefStdDys = SocialInsuranceCalHelper.getCompanyRefStdDy(insuredCompanyIds, periodEndDate);
        if (companyRefStdDys == null || companyRefStdDys.length == 0) {
            return Collections.emptySet();
        }
        // 获取福利发放单位
        return Arrays.stream(companyRefStdDys).map(companyRefStdVDy -> companyRefStdVDy.getLong("welfarepayer.id")).collect(Collectors.toSet());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes answer to the unsaved-changes confirm closes the dialog; any other answer or
        // callback id leaves it open.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes && CALLBACKID_CONTINUE_CLOSE.equals(messageBoxClosedEvent.getCallBackId())) {
            this.getView().close();
        }
    }
}
