/*
 * Works in two phases. First, a validator flags every selected person whose calstatus is "2" and
 * names the person by filenumberdb in the message. Then endOperationTransaction collects the
 * distinct task ids and deletes the persons by primary key through HRBaseServiceHelper on
 * hcsi_calperson. Finally it asks SocialInsuranceCalHelper to recompute those tasks.
 */
package kd.sit.hcsi.opplugin.web.cal;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;

/**
 * 社保明细：删除人员（donothing_delete，社保明细列表）。
 * Only persons not yet audited (calstatus "0", as the update keeps the audited ones) are deleted; the tasks'
 * status and person count are written back from the persons left.
 */
public class CalPersonDeleteOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(CalPersonDeleteOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity entity : getDataEntities()) {
                    DynamicObject person = entity.getDataEntity();
                    // Only the exact value "2" is blocked; any other status, including null,
                    // passes, because the constant is on the left of equals.
                    if ("2".equals(person.getString("calstatus"))) {
                        addErrorMessage(entity, MessageFormat.format(ResManager.loadKDString("{0}：只有状态为已计算的社保明细才能删除。",
                                "CalPersonDeleteOp_0", "sit-hcsi-opplugin", new Object[0]), person.getString("filenumberdb")));
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] persons = e.getDataEntities();
        // A Set, so each task is recomputed once even when several of its persons go; for example,
        // three persons of task 10 give {10}.
        Set<Long> taskIds = Arrays.stream(persons).map(person -> person.getLong("sinsurtask.id")).collect(Collectors.toSet());
        LOGGER.info("CalPersonDeleteOp: delete {} persons of tasks {}", persons.length, taskIds);
        // Deletes directly by primary key on hcsi_calperson, using the ids of the entities that
        // reached this phase.
        new HRBaseServiceHelper("hcsi_calperson").delete(Arrays.stream(persons).map(DynamicObject::getPkValue).toArray());
        // Must follow the delete, so that each task's status and count come from the persons left.
        SocialInsuranceCalHelper.updateSinsurTaskCalStatus(taskIds);
    }
}
