// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.formplugin.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.mvc.FormRuntime;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Runs a list operation on the selected rows in batches (option "batchop_batchsize"), showing a progress form;
 * when all batches are done the operation is invoked again with the option "batchop_completed" = "true".
 * Here the batches run at once, each through the operation service on its rows (the entity's operation plug-ins
 * do the work); each batch's result is printed as the progress form shows it, then the final pass is invoked.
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
        String entity = view instanceof IListView ? ((IListView) view).getBillFormId() : view.getEntityId();
        FormRuntime.print("  [" + view.getEntityId() + "] batch operation " + operate.getOperateKey() + ": " + count
                + " row(s) in " + ((count + size - 1) / size) + " batch(es)");
        List<Object> pks = count == 0 ? new ArrayList<Object>() : Arrays.asList(rows.getPrimaryKeyValues());
        for (int from = 0; from < count; from += size) {
            DynamicObject[] data = BusinessDataServiceHelper.load(pks.subList(from, Math.min(from + size, count)).toArray(),
                    EntityMetadataCache.getDataEntityType(entity));
            OperationResult result = OperationServiceHelper.executeOperate(operate.getOperateKey(), entity,
                    data, copy(option));
            StringBuilder line = new StringBuilder("  [" + view.getEntityId() + "] batch " + (from / size + 1) + ": "
                    + result.getSuccessPkIds().size() + " done");
            for (IOperateInfo error : result.getAllErrorOrValidateInfo()) {
                line.append(" | ").append(error.getMessage());
            }
            FormRuntime.print(line.toString());
        }
        OperateOption completed = copy(option);
        completed.setVariableValue("batchop_completed", "true");
        view.invokeOperation(operate.getOperateKey(), completed);
    }

    private static OperateOption copy(OperateOption option) {
        OperateOption copy = OperateOption.create();
        for (Map.Entry<String, String> variable : option.getVariables().entrySet()) {
            copy.setVariableValue(variable.getKey(), variable.getValue());
        }
        return copy;
    }
}
