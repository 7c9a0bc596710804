// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.formplugin.web;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.FormRuntime;

/**
 * Runs a list operation on the selected rows in batches (option "batchop_batchsize"), showing a progress form;
 * when all batches are done the operation is invoked again with the option "batchop_completed" = "true".
 * Here the batches run at once (the operation plug-ins of other parts of the product, which would do the work
 * of each batch, are not part of the stand-in); the progress is printed and the final pass is invoked.
 */
public class SITOpBatchExecutePlugin extends AbstractFormPlugin {

    /** Takes over the operation of these arguments: cancels it here and runs it in batches. */
    public static void invokeBatchOp(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        OperateOption option = operate.getOption();
        if (Boolean.parseBoolean(option.getVariableValue("batchop_completed", "false"))) {
            return; // the final pass after the batches goes through
        }
        args.setCancel(true);
        ListSelectedRowCollection rows = args.getListSelectedData() != null ? args.getListSelectedData()
                : operate.getListSelectedData();
        int count = rows == null ? 0 : rows.size();
        int size = Math.max(1, Integer.parseInt(option.getVariableValue("batchop_batchsize", "1000")));
        IFormView view = operate.getView();
        FormRuntime.print("  [" + view.getEntityId() + "] batch operation " + operate.getOperateKey() + ": " + count
                + " row(s) in " + ((count + size - 1) / size) + " batch(es)");
        OperateOption completed = OperateOption.create();
        for (Map.Entry<String, String> variable : option.getVariables().entrySet()) {
            completed.setVariableValue(variable.getKey(), variable.getValue());
        }
        completed.setVariableValue("batchop_completed", "true");
        view.invokeOperation(operate.getOperateKey(), completed);
    }
}
