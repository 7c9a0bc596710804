// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * A check an operation plug-in adds to its operation: {@link #validate()} looks at the data entities and reports
 * each refused one; a refused entity leaves the operation and its error reaches the operation's validate result.
 */
public abstract class AbstractValidator {

    private String operateKey;
    private OperateOption option;
    private ExtendedDataEntity[] dataEntities;
    private ValidateResultCollection validateResult;

    public abstract void validate();

    /** Called by the operation before {@link #validate()}. */
    public void initialize(String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities,
            ValidateResultCollection validateResult) {
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
        this.validateResult = validateResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.addErrorInfo(new OperateErrorInfo(dataEntity.getBillPkId(), message));
    }
}
