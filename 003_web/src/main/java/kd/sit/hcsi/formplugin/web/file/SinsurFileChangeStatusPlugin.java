/*
 * This dialog changes the insured status of a batch of social insurance files. afterBindData fills
 * sinsurstatus and bsed from custom parameters. On do_changesinsurstatus, beforeDoOperation loads
 * the files listed in the "ids" parameter, copies the entered values onto each, and runs
 * do_changesinsurstatusconfirm on hcsi_sinsurfile. On failure it cancels and shows the result,
 * refreshing the parent if some files succeeded. On success it notifies the parent, and
 * afterDoOperation refreshes the parent and closes the dialog.
 */
package kd.sit.hcsi.formplugin.web.file;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;

/**
 * 社保档案参保状态变更
 **/
public class SinsurFileChangeStatusPlugin extends AbstractFormPlugin implements SinsurFileConstants {

    @Override
    public void afterBindData(EventObject args) {
        SinsurFileServiceHelper.setTipsByHrcs(this.getView(), "bsed");
        setCustomParamValue();
    }

    private void setCustomParamValue() {
        String sinsurStatus = (String) getView().getFormShowParameter().getCustomParam("sinsurstatus");
        String bsed = (String) getView().getFormShowParameter().getCustomParam("bsed");
        // Each field is set only when the opener passed it; otherwise the form keeps its default.
        if (sinsurStatus != null) {
            getModel().setValue("sinsurstatus", sinsurStatus);
            getView().updateView("sinsurstatus");
        }
        if (bsed != null) {
            getModel().setValue("bsed", bsed);
            getView().updateView("bsed");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            case "do_changesinsurstatus":
                // 执行参保状态变更
                OperationResult operationResult = doChangeSinsurStatus();
                // Any failure cancels the operation, even when some files succeeded.
                if (!operationResult.isSuccess()) {
                    // 执行失败
                    args.setCancel(true);
                    // 展示错误信息
                    getView().showOperationResult(operationResult);
                    // 如果有成功的刷新页面
                    if (operationResult.getSuccessPkIds().size() >= 1) {
                        // 刷新父页面
                        this.getView().getParentView().invokeOperation("refresh");
                        // The parent's refresh is pushed to its client, because it runs from this
                        // dialog.
                        getView().sendFormAction(this.getView().getParentView());
                    }
                } else {
                    // 成功提示
                    getView().getParentView().showSuccessNotification(operationResult.getMessage());
                }
                break;
            default:
                break;
        }
    }

    private OperationResult doChangeSinsurStatus() {
        String fileIds = (String) getView().getFormShowParameter().getCustomParam("ids");
        // "ids" is a JSON array of file ids; for example, "[1,2]" gives [1L, 2L].
        List<Long> ids = SerializationUtils.fromJsonStringToList(fileIds, Long.class);
        DynamicObject[] fileDys = SinsurFileServiceHelper.queryFile(ids);
        String sinsurStatus = getModel().getDataEntity().getString("sinsurstatus");
        Date bsed = getModel().getDataEntity().getDate("bsed");
        String comment = getModel().getDataEntity().getString("comment");
        // Every loaded file gets the same status, date and comment; nothing is saved until the
        // operation runs.
        for (DynamicObject fileDy : fileDys) {
            fileDy.set("sinsurstatus", sinsurStatus);
            fileDy.set("bsed", bsed);
            fileDy.set("comment", comment);
        }
        OperateOption option = OperateOption.create();
        // The batch size and the changeSinsurStatus flag are passed as option variables to the
        // confirm operation.
        option.setVariableValue("batchop_batchsize", "1000");
        option.setVariableValue("changeSinsurStatus", "true");
        OperationResult operationResult = OperationServiceHelper.executeOperate("do_changesinsurstatusconfirm", "hcsi_sinsurfile", fileDys, option);
        return operationResult;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        switch (args.getOperateKey()) {
            case "do_changesinsurstatus":
                // 刷新父页面
                this.getView().getParentView().invokeOperation("refresh");
                getView().sendFormAction(this.getView().getParentView());
                // The dialog closes only after the parent refresh has been sent.
                this.getView().close();
                break;
            default:
                break;
        }
    }

}
