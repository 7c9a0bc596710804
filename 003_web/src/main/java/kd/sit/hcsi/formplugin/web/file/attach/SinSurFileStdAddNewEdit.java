/*
 * Routes events on the add-new edit page to handlers inherited from SinSurFileStdEdit: the
 * sinsurstd picker, changes to bsed, insured and sinsurstd, and saving. When the form is opened
 * with ishispage true, picker and field-change handling is skipped. Save is cancelled while a
 * propertyChangedConfirm page cache entry exists or when validate returns true. Otherwise
 * roundContribution runs and, if it does not cancel, the cached originalData and the file status
 * are passed in the operation options. Message-box answers return through confirmCallBack.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.common.constants.SITBaseConstants;

public class SinSurFileStdAddNewEdit extends SinSurFileStdEdit implements SITBaseConstants {
    /**
     * The ishispage check comes first, so on a history page the standard picker keeps its default
     * behaviour.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Boolean isHisPage = (Boolean) this.getView().getFormShowParameter().getCustomParam("ishispage");
        if (isHisPage != null && isHisPage) {
            return;
        }
        BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = basedataEdit.getKey();
        if (StringUtils.equals("sinsurstd", key)) {
            beforeSinSurStdSelect(beforeF7SelectEvent);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        Boolean isHisPage = (Boolean) this.getView().getFormShowParameter().getCustomParam("ishispage");
        if (isHisPage != null && isHisPage) {
            return;
        }
        ChangeData[] changeSet = e.getChangeSet();
        String fieldKey = e.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        // A propertyChange page cache entry marks a value set by code. It is removed here and that
        // one event is ignored, so restoring sinsurstd after a No answer does not trigger the
        // change handling again.
        if (HRStringUtils.isNotEmpty(this.getPageCache().get("propertyChange"))) {
            this.getPageCache().remove("propertyChange");
            return;
        }
        switch (fieldKey) {
            // Only the first row of the change set is passed on to the handlers.
            case "bsed":
                propertyChangedBsed(changeSet[0], dataEntity);
                break;
            case "insured":
                insuredPropertyChanged(changeSet[0], sinSurFile);
                break;
            case "sinsurstd":
                propertyChangedSinSurStd(changeSet[0], "changeSinSurStd");
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption operateOption = formOperate.getOption();
        String operateKey = formOperate.getOperateKey();
        if (HRStringUtils.equals(operateKey, "save")) {
            if (HRStringUtils.isNotEmpty(this.getPageCache().get("propertyChangedConfirm"))) {
                args.setCancel(true);
                return;
            }
            boolean validate = false;
            // validate runs only on a first save. A save re-invoked from the confirmation carries
            // the callBack variable, which leaves validate false so the checks are skipped.
            if (!operateOption.tryGetVariableValue("callBack", new RefObject<>())) {
                validate = validate(args);
            }
            // roundContribution may cancel the save itself, so the option values are set only when
            // it did not.
            if (!validate) {
                roundContribution(args);
                if (!args.cancel) {
                    operateOption.setVariableValue("originalData", this.getPageCache().get("originalData"));
                    operateOption.setVariableValue("status", this.getModel().getDataEntity().getString("sinsurfile.status"));
                }
            } else {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            // A Yes answer re-invokes save with callBack set to true, which makes
            // beforeDoOperation skip validation.
            case "save":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("callBack","true");
                    this.getView().invokeOperation("save",operateOption);
                }
                break;
            case "deleteSinSurStd":
                deleteSinSurStd(messageBoxClosedEvent);
                break;
            case "changeSinSurStd":
                // On Yes, the entry rows are rebuilt: from history when original data exists,
                // otherwise from the newly chosen standard. On No, the dialog's custom value is
                // written back into sinsurstd. propertyChange is set first so that propertyChanged
                // ignores this reset.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    if (this.getOriginalData() != null) {
                        createHisEntryData();
                    } else {
                        DynamicObject dataEntity = this.getModel().getDataEntity();
                        DynamicObject sinSurStd = dataEntity.getDynamicObject("sinsurstd");
                        createEntryData(sinSurStd);
                    }
                } else {
                    this.getPageCache().put("propertyChange", "false");
                    this.getModel().setValue("sinsurstd", messageBoxClosedEvent.getCustomVaule());
                    this.getView().updateView("sinsurstd");
                }
                break;
            default:
                break;
        }
    }
}
