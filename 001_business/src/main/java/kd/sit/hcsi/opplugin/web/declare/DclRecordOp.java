/*
 * Checks and applies lock, unlock and abandonment on declaration records.
 * beforeExecuteOperationTransaction runs check on each record and records any message against its
 * pk. endOperationTransaction then changes every record in memory and saves them all with one
 * update. Abandonment sets the obsolete status and rewrites the name. Any other key sets
 * lockstatus, with LOCKED only for the lock key.
 */
package kd.sit.hcsi.opplugin.web.declare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.hcsi.common.constants.SocialInsuranceDeclareConstants;

/**
 * 社保申报名单记录：锁定（donothing_lock）、撤销锁定（donothing_unlock）、废弃（donothing_abandonment）。
 * Lock and unlock set lockstatus (a locked record is not updated again); abandonment sets dclstatus "D" and
 * frees the record's name ("名称-已废弃"), so the person list refuses to update it.
 */
public class DclRecordOp extends AbstractOperationServicePlugIn implements SocialInsuranceDeclareConstants {

    private static final Log LOGGER = LogFactory.getLog(DclRecordOp.class);

    /**
     * The same key is compared in both check and endOperationTransaction.
     */
    private static final String DONOTHING_ABANDONMENT = "donothing_abandonment";

    /**
     * The record list skips the validators (ignoreValidation): the checks are made here, a refused record leaves the
     * operation with its message.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // check returns only the first failing message for a record, so each record gets at most
        // one error entry.
        for (DynamicObject record : e.getDataEntities()) {
            String error = check(e.getOperationKey(), record);
            if (error != null) {
                getOperationResult().addErrorInfo(new OperateErrorInfo(record.getPkValue(), error));
            }
        }
    }

    private static String check(String operateKey, DynamicObject record) {
        // Only the exact LOCKED value counts as locked; null or any other value is treated as
        // unlocked.
        boolean locked = LockStatusConstants.LOCKED.equals(record.getString(DeclareRecordConstants.KEY_LOCKSTATUS));
        String dclStatus = record.getString(DeclareRecordConstants.KEY_DCLSTATUS);
        // operateKey must not be null, because a switch on a null String throws
        // NullPointerException.
        switch (operateKey) {
            case DONOTHING_LOCK:
                // 未锁定且申报状态为已申报/空
                boolean declaredOrEmpty = dclStatus == null || dclStatus.trim().isEmpty()
                        || DeclareStatusConstants.DECLARED.equals(dclStatus) || DeclareStatusConstants.EMPTY.equals(dclStatus);
                // Example: an unlocked record with status " " passes because trim leaves it empty.
                // A locked record fails whatever its status. An unlocked record fails with any
                // status other than blank, DECLARED or EMPTY.
                return !locked && declaredOrEmpty ? null : HCSIErrInfoEnum.DCL_RECORD_LOCK_CHECKED_ERROR.getErrInfo();
            case DONOTHING_UNLOCK:
                return locked ? null : HCSIErrInfoEnum.DCL_RECORD_UNLOCK_CHECKED_ERROR.getErrInfo();
            case DONOTHING_ABANDONMENT:
                // The order matters. An already obsolete record gets ERROR_3 even if it is locked,
                // and the database query below runs only for records that are neither obsolete nor
                // locked.
                if (DeclareStatusConstants.OBSOLETE.equals(dclStatus)) {
                    return HCSIErrInfoEnum.DCL_RECORD_DISCARD_CHECKED_ERROR_3.getErrInfo();
                }
                if (locked) {
                    return HCSIErrInfoEnum.DCL_RECORD_DISCARD_CHECKED_ERROR_1.getErrInfo();
                }
                // 无申报名单或申报名单全部为未申报
                QFilter declaredFilter = new QFilter(DeclarePersonConstants.KEY_DCLRECORD, "=", record.getLong("id"))
                        .and(DeclarePersonConstants.KEY_DCLSTATUS, "!=", DeclareStatusConstants.UNDECLARED);
                // A record with no persons passes. A single person whose status is not UNDECLARED
                // blocks abandonment.
                return DclRecordHelper.DCL_PERSON_HELPER.isExists(declaredFilter.toArray())
                        ? HCSIErrInfoEnum.DCL_RECORD_DISCARD_CHECKED_ERROR_2.getErrInfo() : null;
            default:
                // Keys without a case are not checked at all.
                return null;
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] records = e.getDataEntities();
        for (DynamicObject record : records) {
            if (DONOTHING_ABANDONMENT.equals(e.getOperationKey())) {
                record.set(DeclareRecordConstants.KEY_DCLSTATUS, DeclareStatusConstants.OBSOLETE);
                // The old name goes into the message template to form the new name. Obsolete
                // records are refused above, so an already renamed name is not wrapped again.
                record.set("name", HCSIErrInfoEnum.DCL_RECORD_DISCARD_NAME.getErrInfo(record.getString("name")));
            } else {
                // Any key other than lock, including unlock, sets UNLOCK.
                record.set(DeclareRecordConstants.KEY_LOCKSTATUS,
                        DONOTHING_LOCK.equals(e.getOperationKey()) ? LockStatusConstants.LOCKED : LockStatusConstants.UNLOCK);
            }
        }
        DclRecordHelper.DCL_RECORD_HELPER.update(records);
        LOGGER.info("DclRecordOp: {} on {} records", e.getOperationKey(), records.length);
    }
}
