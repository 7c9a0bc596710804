/*
 * Lists the operations of a social insurance calculation task, each with an operation key, a
 * multilingual name and a permission id. It exposes them through ISocialOperationEnum so that its
 * static lookups can find a constant by key.
 */
package kd.sit.hcsi.common.enums;

import kd.sit.sitbp.common.model.SITI18NParam;

public enum SocialOperationEnum implements ISocialOperationEnum {

    /**
     * Every permission id is "" here. All keys except "import_adjustdata" start with "donothing_"
     * and equal DONOTHING_* strings in SocialInsuranceConstants, so those constants can be passed
     * straight to the lookups.
     */
    OP_EXPORTDETAIL("donothing_exportdetail", new SITI18NParam("引出社保明细", "SocialOperationEnum_0", "sit-hcsi-common"), ""),
    OP_ADJUSTDETAIL("donothing_adjustdetail", new SITI18NParam("调整数据", "SocialOperationEnum_1", "sit-hcsi-common"), ""),
    OP_IMPORT_ADJUSTDATA("import_adjustdata", new SITI18NParam("引入调整数据", "SocialOperationEnum_2", "sit-hcsi-common"), ""),
    OP_AUDIT("donothing_audit", new SITI18NParam("审核", "SocialOperationEnum_3", "sit-hcsi-common"), ""),
    OP_UNAUDIT("donothing_unaudit", new SITI18NParam("反审核", "SocialOperationEnum_4", "sit-hcsi-common"), ""),
    OP_DELETE("donothing_delete", new SITI18NParam("删除人员", "SocialOperationEnum_5", "sit-hcsi-common"), ""),
    OP_PUSH("donothing_push", new SITI18NParam("推送算薪", "SocialOperationEnum_6", "sit-hcsi-common"), ""),
    OP_UNPUSH("donothing_unpush", new SITI18NParam("撤回推送", "SocialOperationEnum_7", "sit-hcsi-common"), ""),
    OP_UPDATECAL("donothing_updatecal", new SITI18NParam("更新人员并计算", "SocialOperationEnum_8", "sit-hcsi-common"), ""),
    OP_CLOSE("donothing_close", new SITI18NParam("关闭任务", "SocialOperationEnum_9", "sit-hcsi-common"), ""),
    OP_CANCEL("donothing_cancel", new SITI18NParam("撤销关闭", "SocialOperationEnum_10", "sit-hcsi-common"), ""),
    OP_DELETE_TASK("donothing_deletetask", new SITI18NParam("删除任务", "SocialOperationEnum_11", "sit-hcsi-common"), "");

    /**
     * 操作key
     */
    private String operationKey = "";
    /**
     * 操作名称
     */
    private SITI18NParam operationName = null;
    /**
     * 权限标准id
     */
    private String permission = "";

    /**
     * @param operationKey  操作key
     * @param operationName 操作名称
     * @param permission    权限标准id
     */
    SocialOperationEnum(String operationKey, SITI18NParam operationName, String permission) {
        this.operationKey = operationKey;
        this.operationName = operationName;
        this.permission = permission;
    }

    @Override
    public String getOperationKey() {
        return operationKey;
    }

    @Override
    public String getOperationName() {
        // Resolves the name through loadKDString on each call instead of returning a stored
        // string.
        return operationName.loadKDString();
    }

    @Override
    public String getPermission() {
        // Returns "" for every constant, never null.
        return permission;
    }
}
