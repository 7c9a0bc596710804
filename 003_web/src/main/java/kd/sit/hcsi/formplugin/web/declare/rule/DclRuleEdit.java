/*
 * Edits a declare rule whose entry grid "entryentity" holds per-row business names, an
 * additional-insurance flag, welfare types, a modify type and a display scheme. registerListener
 * attaches this plugin to the display-scheme field, so F7 select and view-detail open the scheme
 * form modally, and closedCallBack writes the returned scheme id into the focused row. Field edits
 * that must clear a cell invoke a "donothing" operation carrying the row in option "seq", and
 * afterDoOperation performs the clear. updateLockedCells recomputes cell enablement after binding,
 * adding, deleting and clearing rows. On history pages, deleting rows whose names are used by
 * non-deleted declare records is cancelled.
 */
package kd.sit.hcsi.formplugin.web.declare.rule;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.hcsi.business.scheme.helper.DclScmHelper;
import kd.sit.hcsi.common.constants.SocialInsuranceDeclareConstants;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * The same instance serves as the F7 select listener and, through Consumer, as the view-detail
 * listener of the display-scheme field.
 */
public class DclRuleEdit extends AbstractFormPlugin
    implements SocialInsuranceDeclareConstants, BeforeF7SelectListener, Consumer<BeforeF7ViewDetailEvent> {

    // 添加回调
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // 申报显示方案
        BasedataEdit decDisplayScm = this.getControl("dcldisplayscm");
        // Needed so that beforeF7Select receives the F7 click on this field.
        decDisplayScm.addBeforeF7SelectListener(this);
        // Routes view-detail clicks to accept.
        decDisplayScm.addBeforeF7ViewDetailListener(this);
    }

    // 绑定数据前：变更锁定的单元格状态
    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        updateLockedCells();
        // Enabling cells in updateLockedCells does not change data, so the dirty flag is reset and
        // the freshly bound form is not reported as modified.
        this.getModel().setDataChanged(false);
    }

    // 做操作前回调方法
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        switch (operateKey) {
            case "deleteentry":
                // The used-name check runs only on history pages; elsewhere the delete goes ahead
                // unchecked.
                boolean hisPage = BaseDataHisHelper.isHisPage(this.getView());
                // 是历史页面
                if (hisPage) {
                    // 获取选中的行
                    EntryGrid entryGrid = this.getView().getControl("entryentity");
                    int[] selectRows = entryGrid.getSelectRows();
                    // 没有选择数据直接跳出
                    if (selectRows == null || selectRows.length == 0) {
                        return;
                    }

                    // key:序号存储
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                    // 业务名称和序号
                    Map<Integer, String> indexMap = entryEntity.stream()
                        .collect(
                            Collectors.toMap(entry -> entry.getInt("seq"),
                                entry -> entry.getString("dclbusinessname").trim(), (oldVal, newVal) -> oldVal));
                    // 申报业务名称
                    Map<String, Integer> bizNameAndRowMap = new LinkedHashMap<>(selectRows.length);
                    // indexMap keys rows by their 1-based seq, keeping the first name on a
                    // duplicate seq. Grid selection is 0-based, so selected row 2 looks up seq 3.
                    // Rows with a missing or blank name are skipped, and a name selected on two
                    // rows keeps the later row number.
                    for (int selectRow : selectRows) {
                        //getSelect获取的是0开始的数字 需要+1
                        int index = selectRow + 1;
                        String bizName = indexMap.get(index);
                        if (bizName != null && bizName.trim().length() > 0) {
                            bizNameAndRowMap.put(bizName, index);
                        }
                    }

                    if (bizNameAndRowMap.isEmpty()) {
                        return;
                    }

                    // boid is used to match declare records that point at this rule.
                    long dclRuleBoId = this.getModel().getDataEntity(true).getLong("boid");
                    // 查询正在使用中的申报记录，已删除的不计算
                    QFilter filter = new QFilter("sinsurdclrule", "=", dclRuleBoId);
                    filter.and("dclbusinessname", "in", bizNameAndRowMap.keySet());
                    filter.and("dclstatus", "!=", "D");
                    // Matches records of this rule that have one of the selected names and a
                    // status other than "D".
                    List<DynamicObject> dclRecordDys = DclRecordHelper.queryNormalDclRecordsByQFilter(filter);
                    Set<String> usedBizNames =
                        dclRecordDys.stream().map(dclRecordDy -> dclRecordDy.getString("dclbusinessname"))
                            .collect(Collectors.toSet());

                    // 历史版本中包含该生效版本生成的申报数据 不能修改，重新显示数据用于展示哪几行业务名称不能修改。
                    bizNameAndRowMap.keySet().retainAll(usedBizNames);
                    // After retainAll only names found in those records remain, and one error is
                    // shown per such row with its seq; e.g. rows 1 and 3 selected and only row 3's
                    // name used shows one error for row 3.
                    bizNameAndRowMap.values().forEach(index -> this.getView()
                        .showErrorNotification(HCSIErrInfoEnum.DCL_RULE_ENT_BIZ_NAME_USED.getErrInfo(index)));

                    // 如果有该生效版本生成过的申报数据 就不能删除分录
                    if (!bizNameAndRowMap.isEmpty()) {
                        // Any used row cancels the whole delete, including the selected rows that
                        // are not used.
                        args.setCancel(true);
                    }
                }
                break;
            default:
                break;
        }

    }

    // 做完操作后回调方法
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate)afterDoOperationEventArgs.getSource();
        OperateOption option = formOperate.getOption();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        switch (operateKey) {
            // 1新增分录后：设置默认的申报显示方案
            case "newentry":
                // A null result counts as success; only an explicit failure skips the default.
                if (operationResult != null && !operationResult.isSuccess()) {
                    return;
                }
                // The default scheme is the one flagged as default and current version; if none is
                // found, the new row keeps an empty scheme.
                QFilter filter = new QFilter("isdefaultscheme", "=", "1");
                filter.and("iscurrentversion", "=", "1");
                DynamicObject defaultScmDy = DclScmHelper.querySchemeByFilter("hcsi_dcldisplayscm", filter);
                // 没有默认方案 不处理
                if (HRObjectUtils.isEmpty(defaultScmDy)) {
                    return;
                }
                // updateDecDisplayScm writes into the grid's focused row, then the locks are
                // recomputed to cover the row just added.
                updateDecDisplayScm(defaultScmDy.getLong("id"));
                updateLockedCells();
                break;
            // 2删除分录后：变更锁定的单元格状态
            case "deleteentry":
                updateLockedCells();
                break;
            // 2.1是否附加险改0的时候将录入的福利类型清空
            case "donothing_clearwelfaretypemul":
                // option carries "seq", set by clearWelfareTypeMul before it invoked this
                // operation.
                clearCellByField(option, "welfaretypemul");
                break;
            // 2.2申报业务名称重复：清空申报业务名称
            case "donothing_cleardclbusinessname":
                // "seq" here was set by checkRepeatDCLBusinessName.
                clearCellByField(option, "dclbusinessname");
                break;
            default:
                break;
        }
    }

    // 值改变
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        ChangeData[] changeSet;
        // Only the first ChangeData is handled, so a batch change of several rows acts on the
        // first row alone.
        if (args.getChangeSet() == null || args.getChangeSet().length == 0 || (changeSet = args.getChangeSet()) == null
            || changeSet[0] == null) {
            return;
        }

        String propName = args.getProperty().getName();
        switch (propName) {
            case "haswelfaretype":
                // 1是否是附加险01:更新福利类型的必填性
                updateWelfareTypeMulMustInput(changeSet[0]);
                break;
            case "dclbusinessname":
                // 2申报业务名称01：校验申报业务名称重复
                checkRepeatDCLBusinessName(changeSet[0]);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the standard detail view with the scheme form opened in VIEW status for the row's
     * pk id.
     */
    @Override
    public void accept(BeforeF7ViewDetailEvent beforeF7ViewDetailEvent) {
        BasedataEdit control = (BasedataEdit)beforeF7ViewDetailEvent.getSource();
        String fieldKey = control.getFieldKey();

        // 申报显示方案
        if ("dcldisplayscm".equals(fieldKey)) {
            beforeF7ViewDetailEvent.setCancel(true);
            // 查看当前选中的申报显示方案
            showDeclareDisplayScmBaseView(beforeF7ViewDetailEvent.getPkId(), OperationStatus.VIEW);
        }
    }

    // 点击F7
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();

        switch (fieldKey) {
            case "dcldisplayscm":
                // Cancels the standard picker list; the scheme form is opened in ADDNEW status,
                // seeded with the row's current scheme id if one is set.
                event.setCancel(true);
                // 取当前选中的申报显示方案的值
                String decDisplayScmId = getCurrDecDisplayScmId();
                // 显示申报显示方案的基础资料界面
                showDeclareDisplayScmBaseView(decDisplayScmId, OperationStatus.ADDNEW);
                break;
            default:
                break;
        }
    }

    // 1显示申报显示方案的基础资料界面（新建/查看跳转）
    private void showDeclareDisplayScmBaseView(Object decDisplayScmId, OperationStatus operationStatus) {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        // Only a null id or a Long zero is left out; the String id from beforeF7Select is passed
        // whenever it is not null.
        if (decDisplayScmId != null && !Long.valueOf(0L).equals(decDisplayScmId)) {
            formShowParameter.setCustomParam("displaySchmId", "" + decDisplayScmId);
        }
        formShowParameter.setCustomParam("disable_control_title", Boolean.TRUE.toString());
        formShowParameter.setCustomParam("ue_param", Boolean.TRUE.toString());
        // 申报显示方案表单
        formShowParameter.setFormId("hcsi_dcldisplayscm");
        formShowParameter.setStatus(operationStatus);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setHasRight(true);
        // The action id "hcsi_dcldisplayscm" is matched in closedCallBack to apply the chosen
        // scheme.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "hcsi_dcldisplayscm"));
        this.getView().showForm(formShowParameter);
    }

    // 1点击F7-设置当前选中的申报显示方案
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();

        // 如果没选择申报显示方案
        if (returnData == null) {
            return;
        }

        switch (closedCallBackEvent.getActionId()) {
            // 1点击申报显示方案f7
            case "hcsi_dcldisplayscm":
                // The scheme form returns a String map; "displaySchmId" such as "1024" is parsed
                // to 1024L and written into the focused row.
                Map<String, String> data = (Map<String, String>) returnData;
                if (!CollectionUtils.isEmpty(data) && HRStringUtils.isNotEmpty(data.get("displaySchmId"))) {
                    updateDecDisplayScm(Long.parseLong(data.get("displaySchmId")));
                }
                break;
            default:
                break;
        }
    }

    // 2是否是附加险01:更新福利类型的必填性
    private void updateWelfareTypeMulMustInput(ChangeData changeData) {
        // The row is taken from the change's row index, which is 0-based.
        DynamicObject changeEntry = this.getModel().getEntryEntity("entryentity").get(changeData.getRowIndex());
        // String.valueOf turns a null value into "null", so only an explicit "0" takes the
        // clearing branch and a null value recomputes the locks.
        String newValue = String.valueOf(changeData.getNewValue());
        // 是否是附加险选否
        if ("0".equals(newValue)) {
            // 1如果福利类型有录入值则需要清空,2清空后把福利类型变为非必录,3将福利类型的视图清空
            clearWelfareTypeMul(changeEntry, changeData.getRowIndex());
        } else { // 1如果福利类型的是非必填的，则同步变为必填,2并且锁定为可以编辑状态，联动该行的申报业务名称锁定
            updateLockedCells();
        }
    }

    // 2.1是否是附加险改为否后将福利类型的值清空，借用donothing操作
    private void clearWelfareTypeMul(DynamicObject changeEntry, int seq) {
        // A null row ends the method with nothing cleared.
        if(changeEntry == null ){
            return;
        }

        DynamicObjectCollection welfareTypeMul = changeEntry.getDynamicObjectCollection("welfaretypemul");
        // 如果福利类型为空则不需要处理后续逻辑
        if (SITListUtil.isEmpty(welfareTypeMul)) {
            return;
        }

        OperateOption operateOption = OperateOption.create();
        // Despite the key name, the value is the 0-based row index, and clearCellByField uses it
        // directly as the row for setValue.
        operateOption.setVariableValue("seq", String.valueOf(seq));
        // The clear is deferred to afterDoOperation under this operation key.
        getView().invokeOperation("donothing_clearwelfaretypemul", operateOption);
    }

    // 更新锁定的单元格状态
    private void updateLockedCells() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        IFormView view = this.getView();
        // Read once before the loop; on history pages rows with both a name and a modify type get
        // locked.
        boolean hisPage = BaseDataHisHelper.isHisPage(view);

        // 分录为空：跳出方法不需要处理
        if (SITListUtil.isEmpty(entryEntity)) {
            return;
        }

        // Welfare types are enabled unless the flag is "0"; an empty or null flag leaves them
        // enabled.
        for (int i = 0; i < entryEntity.size(); i++) {

            // 是否是附加险
            String hasWelfareType = entryEntity.get(i).getString("haswelfaretype");
            // 申报业务名称
            String dclBusinessName = entryEntity.get(i).getString("dclbusinessname");
            // 申报方式 如果在历史页面查看进行锁定
            String modifyType = entryEntity.get(i).getString("modifytype");

            // 01.1非必录，不可编辑，0否
            if (SITStringUtils.equals("0", hasWelfareType)) {
                view.setEnable(Boolean.FALSE, i, "welfaretypemul");
            } else {
                // 01.2必录，可编辑
                view.setEnable(Boolean.TRUE, i, "welfaretypemul");
            }

            // 历史版本申报业务名称不能修改
            if (hisPage
                && !SITStringUtils.isEmpty(dclBusinessName)
                && ! SITStringUtils.isEmpty(modifyType)) {
                // These two fields are only ever disabled here, never re-enabled, so a row stays
                // locked once both values are present.
                view.setEnable(Boolean.FALSE, i, new String[] {"dclbusinessname", "modifytype"});
            }
        }
    }

    // 2.2校验申报业务名称重复
    private void checkRepeatDCLBusinessName(ChangeData changeData) {
        DynamicObjectCollection ruleEntries = this.getModel().getEntryEntity("entryentity");
        // 其他的申报业务名称（新填写的名称和其他行重复则不允许）
        Set<String> names = Sets.newHashSetWithExpectedSize(16);
        for (int i = 0; i < ruleEntries.size(); i++) {
            if (i == changeData.getRowIndex()) {
                continue;
            }
            String dclBusinessName = ruleEntries.get(i).getString("dclbusinessname");
            if (dclBusinessName == null) {
                continue;
            }
            names.add(dclBusinessName.trim());
        }

        String dclBusinessName = String.valueOf(changeData.getNewValue());
        // Comparison is after trimming, so " A " in one row collides with "A" in another; a blank
        // value is never a duplicate.
        if (dclBusinessName != null && (dclBusinessName = dclBusinessName.trim()).length() > 0
            && names.contains(dclBusinessName)) {
            this.getView().showTipNotification(ResManager.loadKDString("申报业务名称不能重复。", "SocialInsuranceDeclareRuleEdit_0",
                "sit-hcsi-formplugin"));
            OperateOption operateOption = OperateOption.create();
            // The 0-based row index of the changed row is passed under "seq" for clearCellByField.
            operateOption.setVariableValue("seq", String.valueOf(changeData.getRowIndex()));
            this.getView().invokeOperation("donothing_cleardclbusinessname", operateOption);
        }
    }

    // A清空某一行指定字段的值,
    // A.1清空附属险的福利类型(option:welfaretypemul)
    // A.2清空申报业务名称（option:dclbusinessname）,
    private void clearCellByField(OperateOption option, String field) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 没有行号不处理
        if (option.getVariableValue("seq") == null) {
            return;
        }
        // Callers store a 0-based row index here, which is used unchanged as the setValue row.
        Integer seq = Integer.valueOf(option.getVariableValue("seq"));
        switch (field) {
            // 1取消附加险的时候福利类型的值清空，并且设为非必填
            case "welfaretypemul":
                // 暂时挂起模型通知，否则model.setValue会引发PropertyChange事件
                model.beginInit();
                // Without the suspension, this clear would raise propertyChanged for
                // haswelfaretype's dependent field and re-enter the change handling.
                this.getModel().setValue(field, null, seq.intValue());
                // 恢复模型通知
                model.endInit();
                break;
            // 2申报名称重复时清空申报业务名称
            case "dclbusinessname":
                // No suspension here, so clearing the name raises propertyChanged for
                // dclbusinessname again.
                this.getModel().setValue(field, null, seq.intValue());
                break;
            default:
                break;
        }

        // Pushes the cleared value of that one row to the grid before the locks are recomputed.
        this.getView().updateView("entryentity", seq.intValue());
        // 变更锁定的单元格状态
        updateLockedCells();
    }

    // 1点击F7-取当前选中的申报显示方案的值
    private String getCurrDecDisplayScmId() {
        IClientViewProxy viewProxy = getView().getService(IClientViewProxy.class);
        // The scheme applies to the row that has grid focus, not to a selected row.
        int currentRowIndex = viewProxy.getEntryState("entryentity").getFocusRow();
        DynamicObject entryRowEntity =
            getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(currentRowIndex);
        // Reads the id of the referenced scheme as a String for passing to the scheme form.
        return entryRowEntity.getString("dcldisplayscm.id");
    }

    // 设置当前选中的申报显示方案
    private void updateDecDisplayScm(long displayScmId) {
        // A zero id leaves the row's current scheme unchanged.
        if (displayScmId == 0) {
            return;
        }
        IClientViewProxy viewProxy = this.getView().getService(IClientViewProxy.class);
        int currentRowIndex = viewProxy.getEntryState("entryentity").getFocusRow();
        this.getModel().setValue("dcldisplayscm", displayScmId, currentRowIndex);
    }
}
