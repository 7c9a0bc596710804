/*
 * Marks declaration persons as declared or undeclared in batches. The validator checks each person
 * against the status of its person row and of its record. endOperationTransaction then writes the
 * new status to all persons and passes the record id from the "dclRecordId" option to
 * DclRecordService. Both steps return early when the "batchop_completed" option is true, so the
 * final pass after the batches neither validates nor writes.
 */
package kd.sit.hcsi.opplugin.web.declare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.hcsi.business.declare.service.DclRecordService;
import kd.sit.hcsi.common.constants.SocialInsuranceDeclareConstants;

/**
 * 社保申报名单：标记申报（donothing_mark_declare）、撤销申报（donothing_undeclare）。
 * The person list runs these in batches (SITOpBatchExecutePlugin): each batch sets the persons' dclstatus and
 * writes the record's status back (DclRecordService.writeBackDclRecordStatus, the record id comes in the option
 * "dclRecordId"); the final pass after the batches ("batchop_completed") only lets the list release its lock.
 */
public class DclPersonOp extends AbstractOperationServicePlugIn implements SocialInsuranceDeclareConstants {

    private static final Log LOGGER = LogFactory.getLog(DclPersonOp.class);

    /**
     * Boolean.parseBoolean turns a missing option (default "false") or any text other than a
     * case-insensitive "true" into false, so only an explicit "true" counts as the completed pass.
     */
    private boolean isBatchCompleted() {
        return Boolean.parseBoolean(getOption().getVariableValue("batchop_completed", String.valueOf(false)));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // On the completed pass no validator is registered, so no person can be refused.
        if (isBatchCompleted()) {
            return;
        }
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Any operation key other than mark-declare is checked as an undeclare.
                boolean markDeclare = DONOTHING_MARK_DECLARE_OP.equals(getOperateKey());
                for (ExtendedDataEntity entity : getDataEntities()) {
                    String personStatus = entity.getDataEntity().getString(DeclarePersonConstants.KEY_DCLSTATUS);
                    DynamicObject record = entity.getDataEntity().getDynamicObject(DeclarePersonConstants.KEY_DCLRECORD);
                    // The branches are exclusive, so each person gets at most one message. When
                    // marking, an obsolete record is reported before the person's own status. An
                    // undeclare is refused if the record is not UNLOCK or the person is not
                    // DECLARED, and both cases give the same message.
                    if (markDeclare && DeclareStatusConstants.OBSOLETE.equals(record.getString(DeclareRecordConstants.KEY_DCLSTATUS))) {
                        addErrorMessage(entity, HCSIErrInfoEnum.DCL_PERSON_MARK_ABANDONMENT_RECORD.getErrInfo());
                    } else if (markDeclare && !DeclareStatusConstants.UNDECLARED.equals(personStatus)) {
                        addErrorMessage(entity, HCSIErrInfoEnum.DCL_PERSON_MARK_DECLARED_ERROR.getErrInfo());
                    } else if (!markDeclare && (!LockStatusConstants.UNLOCK.equals(record.getString(DeclareRecordConstants.KEY_LOCKSTATUS))
                            || !DeclareStatusConstants.DECLARED.equals(personStatus))) {
                        addErrorMessage(entity, HCSIErrInfoEnum.DCL_PERSON_CANCEL_DECLARED_ERROR.getErrInfo());
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        if (isBatchCompleted()) {
            return;
        }
        // The same two-way rule as the validator: mark-declare writes DECLARED, and any other key
        // writes UNDECLARED.
        String dclStatus = DONOTHING_MARK_DECLARE_OP.equals(e.getOperationKey()) ? DeclareStatusConstants.DECLARED
                : DeclareStatusConstants.UNDECLARED;
        for (DynamicObject person : e.getDataEntities()) {
            person.set(DeclarePersonConstants.KEY_DCLSTATUS, dclStatus);
        }
        // The new statuses are set in memory on every person first and then saved in one update
        // call.
        DclRecordHelper.DCL_PERSON_HELPER.update(e.getDataEntities());
        // This requires the option as a decimal number, otherwise the line throws. The person
        // update above has already been issued by then.
        Long dclRecordId = Long.valueOf(getOption().getVariableValue("dclRecordId"));
        // A single record id is used for the whole batch, whichever record each person row points
        // to.
        DclRecordService.writeBackDclRecordStatus(dclRecordId, e.getOperationKey());
        LOGGER.info("DclPersonOp: {} on {} persons of record {}", e.getOperationKey(), e.getDataEntities().length, dclRecordId);
    }
}
