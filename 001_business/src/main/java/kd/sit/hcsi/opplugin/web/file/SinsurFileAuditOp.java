/*
 * Audits social insurance files after a permission check on their persons. The validator calls
 * verifyCert once for all files, refuses files whose person index id is in the fail list, and
 * keeps the message in certMessage when the result asks for it to be shown.
 * endOperationTransaction audits the related entities of each type.
 * afterExecuteOperationTransaction recomputes certificate use for the distinct persons and, if
 * certMessage was set, puts it into the operation message. certMessage is instance state written
 * by the validator and read after the transaction.
 */
package kd.sit.hcsi.opplugin.web.file;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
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
 * 社保档案审核操作插件：校验人员许可，审核档案关联的社保人员信息、社保基数设置和缴费基数，审核后重算证件占用
 */
public class SinsurFileAuditOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(SinsurFileAuditOp.class);

    /**
     * 列表和表单识别许可提示的标记
     */
    private static final String CERT_WARN = "sinsurfilecertwarn";

    /**
     * 许可校验要展示的提示，审核后随操作结果返回
     */
    private String certMessage;

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                List<DynamicObject> files = Arrays.stream(getDataEntities()).map(ExtendedDataEntity::getDataEntity)
                        .collect(Collectors.toList());
                // The result map is cast without checks. It must hold failList as a set of Long,
                // message as a String and msg as a map of String to String.
                Map<String, Object> certResult = SinSurPersonCertCommonHelper.verifyCert(files);
                Set<Long> failList = (Set<Long>) certResult.get("failList");
                String message = (String) certResult.get("message");
                // 许可校验不通过的人员，其档案不能审核
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    // Files are matched on person.personindexid, not on the person id used after
                    // the transaction.
                    if (failList.contains(dataEntity.getDataEntity().getLong("person.personindexid"))) {
                        addErrorMessage(dataEntity, message);
                    }
                }
                Map<String, String> msg = (Map<String, String>) certResult.get("msg");
                // certMessage is kept whenever showMessage is "true", even if no file failed.
                if ("true".equals(msg.get("showMessage"))) {
                    certMessage = message;
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        Map<String, List<Long>> relatedPkIds = SinsurFileServiceHelper.getFileMultiEntityPkIds(args);
        LOGGER.info("SinsurFileAuditOp.endOperationTransaction relatedPkIds: {}", relatedPkIds);
        relatedPkIds.forEach((entityId, pkIds) -> {
            // Entity types with no related ids are skipped, so auditFileRelatedData is never
            // called with an empty list.
            if (!pkIds.isEmpty()) {
                SinsurFileServiceHelper.auditFileRelatedData(entityId, pkIds);
            }
        });
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        // Each person is recomputed once, even if several of their files were audited.
        List<Long> personIds = Arrays.stream(args.getDataEntities()).map(file -> file.getLong("person.id")).distinct()
                .collect(Collectors.toList());
        SinSurPersonCertCommonHelper.calPersonCertByPersonId(personIds);
        if (certMessage != null) {
            // The marker is joined to the message with no separator.
            getOperationResult().setMessage(CERT_WARN + certMessage);
        }
    }
}
