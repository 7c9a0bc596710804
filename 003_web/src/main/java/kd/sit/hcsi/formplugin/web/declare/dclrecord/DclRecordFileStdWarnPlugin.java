/*
 * Warning dialog about declaration bases. After a successful cancel or show-detail operation, it
 * returns opResult "0" or "1" to the parent page and closes. When the result is null or failed, or
 * for any other operation, it does nothing and stays open.
 */
package kd.sit.hcsi.formplugin.web.declare.dclrecord;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 参保申报订单列表：申报基数预警提示框
 */
public class DclRecordFileStdWarnPlugin extends AbstractFormPlugin {

    /**
     * 取消按钮标识
     * 当点击取消按钮时，返回父页面值：0
     */
    private static final String OP_DONOTHING_CANCEL = "donothing_cancel";
    /**
     * 详情按钮标识
     * 点击详情按钮时，返回父页面值：1
     */
    private static final String OP_DONOTHING_SHOW_DETAIL = "donothing_show_detail";


    /**
     * 操作执行后处理
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A null or failed result returns early, so the parent never receives an answer for it.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = args.getOperateKey();
        Map<String, String> returnData = new HashMap<>(1);
        // The parent tells the two buttons apart only by opResult: "0" means cancel and "1" means
        // show detail.
        switch (operateKey) {
            case OP_DONOTHING_CANCEL:
                returnData.put("opResult", "0");
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;
            case OP_DONOTHING_SHOW_DETAIL:
                returnData.put("opResult", "1");
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;
            default:
                break;
        }
    }
}
