// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** Runs an entity operation (save, submit, audit, delete, ...) on data entities in this process. */
public class OperationServiceImpl {

    public OperationServiceImpl() {
    }

    /** Runs the operation of this key on the entities (all of one entity type) and reports the result. */
    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        throw new UnsupportedOperationException("stand-in: issue 4 (data side)");
    }
}
