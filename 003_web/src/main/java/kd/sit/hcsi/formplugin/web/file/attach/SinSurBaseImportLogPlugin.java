/*
 * Drives the import-log detail form. The JSON summary in the data field is parsed to fill the file
 * name, success and failure counts, error message and the paths of the source and error files. The
 * error-export link and log panel are shown only when there are failures. Clicking the links
 * downloads the stored paths, and the suspend button writes a flag into the application cache.
 * Elapsed time is computed as in the list plugin, and the data-change check on close is switched
 * off so the values set here cause no prompt.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.mvc.list.AbstractListView;

/**
 * @description: 导入日志插件
 */
public class SinSurBaseImportLogPlugin extends AbstractBillPlugIn {

    @Override
    public void initialize() {
        // Both keys are labels that act as download links in click.
        this.addClickListeners("exporterrfile");//导出错误文件按钮
        this.addClickListeners("filename");//文件名
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        // The labels are rebuilt from the stored JSON after every bind.
        String jsonData = (String) this.getModel().getValue("data");
        refreshByData(jsonData);

        String importstatus = (String) this.getModel().getValue("importstatus");
        // The suspend button is hidden only when importstatus equals "1".
        if ("1".equals(importstatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btnsuspend"});
        }
    }

    @Override
    public void afterLoadData(EventObject eventObject) {
        // The paging panel stays visible only when this form was opened from the list of its own
        // bill; see parentIsCurBillListView.
        if (!parentIsCurBillListView()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"pagepanel"});
        }
        String jsonData = (String) this.getModel().getValue("data");
        if (StringUtils.isBlank(jsonData)) {
            return;
        }
        // A blank data field skips both the parsing and the elapsed-time calculation.
        JSONObject data = JSON.parseObject(jsonData);
        this.getModel().setValue("data", data);
        Date createTime = (Date) this.getModel().getValue("createtime");
        Date finishTime = (Date) this.getModel().getValue("modifytime");
        this.getModel().setValue("usetime", this.getUseTime(createTime, finishTime));
    }


    private void refreshByData(String jsonData) {
        // With no JSON, the error-export link is hidden and blanked, and the other labels are left
        // as they are.
        if (StringUtils.isBlank(jsonData)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"exporterrfile"});
            Label exportErrFileLabel = (Label) this.getView().getControl("exporterrfile");
            exportErrFileLabel.setText("");
            return;
        }
        IDataModel model = this.getModel();
        JSONObject JsonDataObj = JSON.parseObject(jsonData);
        JSONObject info = JsonDataObj.getJSONObject("info");
        // The summary must have an info object with total and failed, or parsing throws.
        int total = Integer.parseInt(info.get("total").toString());
        int failed = Integer.parseInt(info.get("failed").toString());
        String srcFile = (String) info.get("srcFile");
        // Only the part after the last slash is shown, so "a/b/c.xlsx" gives "c.xlsx"; a path with
        // no slash is shown whole, because lastIndexOf returns -1.
        String filename = srcFile.substring(srcFile.lastIndexOf('/') + 1);
        Label fileName = (Label) this.getView().getControl("filename");
        Label succeedcount = (Label) this.getView().getControl("succeedcount");
        Label failedcount = (Label) this.getView().getControl("failedcount");

        fileName.setText(filename); //文件名
        // The success count is derived rather than stored: with total 10 and failed 3, it shows 7.
        succeedcount.setText(String.valueOf(total - failed)); //成功
        failedcount.setText(String.valueOf(failed)); //失败

        // The file paths are copied into model fields so that click can later download them.
        model.setValue("errfile", info.get("errFile"));
        model.setValue("importfile", info.get("srcFile"));
        model.setValue("total", total);
        model.setValue("failed", failed);
        // With no failures, the error link and the log panel are both hidden.
        if (failed == 0) {//全部成功
            this.getView().setVisible(Boolean.FALSE, new String[]{"exporterrfile", "logsflex"});
            Label errfileName = (Label) this.getView().getControl("exporterrfile");
            errfileName.setText("");
        } else {
            //显示导出错误数据及错误信息
            this.getView().setVisible(Boolean.TRUE, new String[]{"exporterrfile", "logsflex"});
            Label errfileName = (Label) this.getView().getControl("exporterrfile");
            errfileName.setText(ResManager.loadKDString("导出错误数据", "CalResultCoverImportLogPlugin_0", "swc-hsas-formplugin"));
            Object errMsg = info.get("errMsg");
            // The error message label is set only when the summary carries errMsg; otherwise it
            // keeps its previous text.
            if (errMsg != null) {
                Label errMsgLabel = (Label) this.getView().getControl("errmsg1");
                errMsgLabel.setText(errMsg.toString());
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        // The form is marked unchanged and the labels are redrawn from the JSON before any
        // operation runs.
        model.setDataChanged(false);
        String jsonData = (String) model.getValue("data");
        refreshByData(jsonData);
    }


    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // The values written by refreshByData and afterLoadData would otherwise count as unsaved
        // changes when the form closes.
        event.setCheckDataChange(false);
        super.beforeClosed(event);
    }

    @Override
    public void click(EventObject evt) {
        //导出错误文件
        if ("exporterrfile".equals(((Control) evt.getSource()).getKey())) {
            String errFilePath = (String) this.getModel().getValue("errfile");
            // A blank path makes the click do nothing instead of trying a download.
            if (StringUtils.isBlank(errFilePath)) {
                return;
            }
            this.getView().download(errFilePath);
        } else if ("filename".equals(((Control) evt.getSource()).getKey())) {
            String importFilePath = (String) this.getModel().getValue("importfile");
            if (StringUtils.isBlank(importFilePath)) {
                return;
            }
            this.getView().download(importFilePath);
        }
    }

    /**
     * The suspend button looks up the bill form id from the parent view's MainEntityId parameter,
     * resolves that form's app, and stores an IMPT_SUSPEND_ key for that form in the app's cache.
     * Only the write happens here.
     */
    public void itemClick(ItemClickEvent evt) {
        //中断导入
        if ("btnsuspend".equals(evt.getItemKey())) {
            //获取单据formid
            String billFormId = (String) this.getView().getParentView().getFormShowParameter().getCustomParam("MainEntityId");
            //判断应用id
            String appId = EntityMetadataCache.getDataEntityType(billFormId).getAppId();
            //设置中断
            AppCache.get(appId).put("IMPT_SUSPEND_" + billFormId, "IMPT_SUSPEND" + billFormId);
        }
    }

    /**
     * 计算耗时
     *
     * @param createtime 开始时间
     * @param finishTime 完成时间
     */
    private String getUseTime(Date createtime, Date finishTime) {
        // Same formatting as in the list plugin: whole seconds split into hours, minutes and
        // seconds, one second for a gap under a second, and empty when either time is null.
        String secondDes = ResManager.loadKDString("秒", "ImportLogPlugin_2", "bos-form-business");
        String minuteDes = ResManager.loadKDString("分钟", "ImportLogPlugin_3", "bos-form-business");
        String hourDes = ResManager.loadKDString("小时", "ImportLogPlugin_4", "bos-form-business");
        String useTime = "1" + secondDes;
        if (null != createtime && null != finishTime) {
            //将时间的单位统一转换为秒
            long between = (finishTime.getTime() - createtime.getTime()) / 1000L;
            if (between == 0) {
                return useTime;
            }
            StringBuilder sb = new StringBuilder();
            long hour = between / (60 * 60);
            long minute = (between % (60 * 60)) / 60;
            long second = between % 60;
            if (hour != 0) {
                sb.append(hour).append(hourDes);
                sb.append(minute).append(minuteDes);
                sb.append(second).append(secondDes);
            } else if (minute != 0) {
                sb.append(minute).append(minuteDes);
                sb.append(second).append(secondDes);
            } else {
                sb.append(second).append(secondDes);
            }
            useTime = sb.toString();
        } else {
            useTime = "";
        }
        return useTime;
    }

    /**
     * 父页面是否为本单据的列表，不是则隐藏pagepanel。
     */
    private boolean parentIsCurBillListView() {
        // Returns true only when the parent view is a list whose bill form id equals this view's
        // entity id. Any other parent, including none, gives false.
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        String formId = view.getEntityId();
        if (parentView instanceof AbstractListView) {
            String parentBillId = ((IListView) parentView).getBillFormId();
            if (StringUtils.equals(formId, parentBillId)) {
                return true;
            }
        }
        return false;
    }
}
