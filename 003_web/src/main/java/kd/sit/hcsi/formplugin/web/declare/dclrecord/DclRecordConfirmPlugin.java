/*
 * Dialog in which the user picks how a declaration should be handled. It opens only when it has a
 * parent page, and preselects "update". On OK it returns the chosen value to the parent under the
 * radio field key and closes. If nothing is chosen, it shows a tip and stays open.
 */
package kd.sit.hcsi.formplugin.web.declare.dclrecord;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Button;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.common.constants.SocialInsuranceDeclareConstants;

/**
 * 参保申报订单列表：选择申报处理方式并返回给父页面
 */
public class DclRecordConfirmPlugin extends AbstractFormPlugin implements SocialInsuranceDeclareConstants {

    /**
     * 确定按钮
     */
    private static final String BTN_OK = "btnok";

    /**
     * 申报处理方式
     */
    private static final String KEY_RADIOGROUPFIELD = "radiogroupfield";

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        String parentPageId = args.getFormShowParameter().getParentPageId();
        // Cancelling here keeps the dialog from opening on its own, since returnDataToParent needs
        // a parent page to receive the result.
        if (HRStringUtils.isEmpty(parentPageId)) {
            args.setCancel(true);
        }
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // Preselecting "update" means a user who just clicks OK returns that value.
        this.getModel().setValue(KEY_RADIOGROUPFIELD, "update");
    }

    /**
     * 控件点击事件
     *
     * @param evt 事件源
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast to Button works because only the OK button is registered as a click source.
        Button source = (Button) evt.getSource();
        if (BTN_OK.equals(source.getKey())) {
            String radioStr = this.getModel().getDataEntity().getString(KEY_RADIOGROUPFIELD);
            if (StringUtils.isEmpty(radioStr)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一种处理方式。", "SInsurDeclareConfirmPlugin_0", "sit-hcsi-formplugin", new Object[0]));
                return;
            }
            Map<String, String> result = new HashMap<>(16);
            result.put(KEY_RADIOGROUPFIELD, radioStr);
            // The parent reads the choice under the key radiogroupfield; the map holds only that
            // one entry.
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }
}
