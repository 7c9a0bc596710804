/*
 * Fills default values into social insurance files just before the save transaction runs. The
 * platform passes the batch to beforeExecuteOperationTransaction, which logs how many entities
 * arrived and hands the whole array to SinsurFileServiceHelper in one call.
 */
package kd.sit.hcsi.opplugin.web.file;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;

/**
 * 社保档案保存操作插件：保存前补充档案默认值（档案名称、理论缴纳单位、人员索引ID）
 */
public class SinsurFileSaveOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(SinsurFileSaveOp.class);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        LOGGER.info("SinsurFileSaveOp.beforeExecuteOperationTransaction size: {}", args.getDataEntities().length);
        SinsurFileServiceHelper.setSinSurFileDefaultValue(args.getDataEntities());
    }
}
