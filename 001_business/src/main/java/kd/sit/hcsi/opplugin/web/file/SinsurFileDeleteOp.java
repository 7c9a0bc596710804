/*
 * Deletes social insurance files that have not been calculated. The validator looks up calculated
 * files by boid for the whole batch at once and refuses matches with the file number in the
 * message. endOperationTransaction deletes the files' data through SinsurFileServiceHelper and
 * then recycles their numbers. After the transaction, certificate use is recomputed for the
 * distinct persons and a success message is set.
 */
package kd.sit.hcsi.opplugin.web.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.hcsi.business.file.SinSurPersonCertCommonHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;

/**
 * 社保档案删除操作插件：已核算的档案不能删除；删除档案及不再有档案的社保人员信息，回收档案编号，重算证件占用
 */
public class SinsurFileDeleteOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(SinsurFileDeleteOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                List<Long> boIds = Arrays.stream(getDataEntities()).map(o -> o.getDataEntity().getLong("boid"))
                        .collect(Collectors.toList());
                // A single lookup covers all boids, so a file is refused when any of its boid's
                // data has been calculated.
                Set<Long> calFileIds = SinsurFileServiceHelper.getAlreadyCalFileIds(boIds);
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject file = dataEntity.getDataEntity();
                    if (calFileIds.contains(file.getLong("boid"))) {
                        // The file number fills the {0} placeholder of the localized text.
                        addErrorMessage(dataEntity, ResManager.loadKDString("社保档案{0}已参与核算，不能删除。",
                                "SinsurFileDeleteOp_0", "sit-hcsi-opplugin", file.getString("number")));
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        // The data entities are copied into a mutable list before being handed to the helpers.
        List<DynamicObject> files = new ArrayList<>(Arrays.asList(args.getDataEntities()));
        List<Long> fileIds = files.stream().map(file -> file.getLong("id")).collect(Collectors.toList());
        LOGGER.info("SinsurFileDeleteOp.endOperationTransaction fileIds: {}", fileIds);
        // The deletion runs before the number recycling, and both happen inside the transaction.
        SinsurFileServiceHelper.deleteFileAll(fileIds);
        SinsurFileServiceHelper.recycleNumbers(files);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        // Person ids are taken from the deleted file objects still held in memory, and each person
        // is recomputed once.
        List<Long> personIds = Arrays.stream(args.getDataEntities()).map(file -> file.getLong("person.id")).distinct()
                .collect(Collectors.toList());
        SinSurPersonCertCommonHelper.calPersonCertByPersonId(personIds);
        // The message is set whenever this step runs.
        getOperationResult().setMessage(ResManager.loadKDString("删除成功。", "SinsurFileDeleteOp_1", "sit-hcsi-opplugin",
                new Object[0]));
    }
}
