// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.formplugin.web;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Runs a list operation on the selected rows in batches (option "batchop_batchsize"), showing a progress form;
 * when all batches are done the operation is invoked again with the option "batchop_completed" = "true".
 */
public class SITOpBatchExecutePlugin extends AbstractFormPlugin {

    /** Takes over the operation of these arguments: cancels it here and runs it in batches. */
    public static void invokeBatchOp(BeforeDoOperationEventArgs args) {
        throw new UnsupportedOperationException("stand-in: issue 5 (view side)");
    }
}
