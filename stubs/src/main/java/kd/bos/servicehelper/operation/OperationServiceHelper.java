// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;

/** Runs an operation of an entity on data entities (see {@link OperationServiceImpl}). */
public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        return OperationServiceImpl.invoke(operationKey, entityNumber, dataEntities, option);
    }
}
