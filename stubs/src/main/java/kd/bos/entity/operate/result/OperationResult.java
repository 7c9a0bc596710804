// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.operate.result;

import kd.bos.entity.operate.AbstractOperationResult;

/** The result of running an operation on data entities (see {@link AbstractOperationResult}). */
public class OperationResult extends AbstractOperationResult {

    public OperationResult() {
    }
}
