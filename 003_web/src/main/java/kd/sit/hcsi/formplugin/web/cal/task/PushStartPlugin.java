/*
 * Confirmation dialog that starts a push to payroll for selected social insurance data. When btnok
 * is clicked, it checks the push permission and the data right. It then returns the dataIds
 * parameter, with the chosen withhold month and type, to the parent and closes. The page cache
 * flag "pushed" links the click handler and pageRelease. If the dialog is released without a
 * successful confirm, the mutex lock on each task in the taskIds parameter is released.
 */
package kd.sit.hcsi.formplugin.web.cal.task;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;

public class PushStartPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"btnok"});
    }
    @Override
    public void click(EventObject evt) {
        final Control source = (Control)evt.getSource();
        final String key = source.getKey();
        if(SITStringUtils.equals(key,"btnok")){
            boolean hasPerm = SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "2AXKDRPJUQ77",
                    "hcsi_sinsurtask","2/C59RK5DHE3");
            if (!hasPerm){
                String msg = ResManager.loadKDString("无“社保计算”的“推送算薪”权限，请联系管理员。",
                        "PushStartPlugin_0",
                        "sit-hcsi-formplugin",new Object[0]);
                this.getView().showErrorNotification(msg);
                // A missing permission only shows an error; the dialog stays open and no lock is
                // released here.
                return;
            }
            // 刷新判断记录是否已被更改
            boolean ischanged = SITPermissionServiceHelper.checkCancelDataRight(this.getView());
            if (ischanged) {
                return;
            }

            final Date withholddate= this.getModel().getDataEntity().getDate("withholddate");
            final String withholdtype= this.getModel().getDataEntity().getString("withholdtype");
            Map<String, String> data = new HashMap<>(16);
            data.put("dataIds",(String)this.getView().getFormShowParameter().getCustomParam("dataIds"));
            // Only the year and month of the withhold date are sent, in yyyy-MM form.
            data.put("withholddate", SITDateTimeUtils.format(withholddate, "yyyy-MM"));
            data.put("withholdtype", withholdtype);
            // The "pushed" flag tells pageRelease, which runs when the view closes, to leave the
            // mutex locks held.
            this.getPageCache().put("pushed","1");
            this.getView().returnDataToParent(data);
            this.getView().close();
        }
    }
    @Override
    public void pageRelease(EventObject e) {
        // Without the pushed flag the dialog was closed another way, so the locks held under
        // donothing_push are released for each task id in the JSON array.
        if (SITStringUtils.isEmpty(this.getPageCache().get("pushed"))){
            String taskIds=(String)this.getView().getFormShowParameter().getCustomParam("taskIds");
            // An empty or missing taskIds parameter leaves nothing to release.
            if (SITStringUtils.isNotEmpty(taskIds)){
                List<Long> taskIdList= JSON.parseArray(taskIds, Long.class);
                for (Long taskId:taskIdList) {
                    // 释放互斥锁
                    MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), "donothing_push");
                }
            }
        }

    }
}
