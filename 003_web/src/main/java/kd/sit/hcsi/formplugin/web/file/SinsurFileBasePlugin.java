/*
 * This is the base tab plugin of the social insurance file detail page, which coordinates the
 * child pages listed in ALL_EDIT_PAGES. beforeBindData reads the file's status into a custom
 * parameter and shows toolbar items to match it. Before submit, unsubmit or audit, it finds child
 * views that are not in VIEW status. It cancels the operation and names those pages, using the
 * page cache flag "confirm_continue_result" to let one re-invoked operation through. After the
 * operation, it forwards submit, unsubmit or audit to the hcsi_sinsurfile child view inside a
 * transaction, then refreshes. Closing the page refreshes the parent view.
 */
package kd.sit.hcsi.formplugin.web.file;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.common.cache.SITPageCache;

/**
 * 社保档案详情页-基础页签插件
 **/
public class SinsurFileBasePlugin extends AbstractFormPlugin implements SinsurFileConstants {

    /**
     * Toolbar item keys whose visibility setFieldVisibleBaseOnStatus switches by file status.
     */
    private static final String BAR_SUBMIT = "bar_submit";
    private static final String BAR_UNSUBMIT = "bar_unsubmit";
    private static final String BTN_VALIDATE = "validatemap";
    private static final String OP_SUBMIT = "donothing_submit";
    private static final String OP_UNSUBMIT = "donothing_unsubmit";
    private static final String OP_AUDIT = "donothing_validate";
    /**
     * Despite its name, this is matched as an operation key in afterDoOperation.
     */
    private static final String BTN_REFRESH = "donothing_refresh";
    private static final String OP_CLOSE = "donothing_close";

    /**
     * 社保档案所有可编辑的页签
     */
    private static final String[] ALL_EDIT_PAGES = {"hcsi_sinsurfile",
            "hcsi_sinsurperson",
            "hcsi_sinsurfilestd",
    };

    private static final Log log = LogFactory.getLog(SinsurFileBasePlugin.class);

    @Override
    public void beforeBindData(EventObject args) {
        // The opener must supply "sinsur_file_id" as a Long.
        Long fileId = (Long) this.getView().getFormShowParameter().getCustomParam("sinsur_file_id");
        HRBaseServiceHelper salaryFileOrm = new HRBaseServiceHelper("hcsi_sinsurfile");
        DynamicObject fileDy = salaryFileOrm.queryOne(fileId);
        String status = fileDy.getString("status");
        // Caching the show parameter keeps the added "status" for later requests of this page.
        getView().getFormShowParameter().setCustomParam("status", status);
        this.getView().cacheFormShowParameter();
        setFieldVisibleBaseOnStatus(status);
    }

    private void setFieldVisibleBaseOnStatus(String status) {
        // A null status throws here, because switching on a null String fails. Any value other
        // than A, B, C or E leaves the items as designed.
        switch (status) {
            case "A":
                this.getView().setVisible(Boolean.TRUE, BAR_SUBMIT);
                this.getView().setVisible(Boolean.FALSE, BAR_UNSUBMIT);
                this.getView().setVisible(Boolean.FALSE, BTN_VALIDATE);
                break;
            case "B":
                this.getView().setVisible(Boolean.FALSE, BAR_SUBMIT);
                this.getView().setVisible(Boolean.TRUE, BAR_UNSUBMIT);
                this.getView().setVisible(Boolean.TRUE, BTN_VALIDATE);
                break;
            case "C":
                this.getView().setVisible(Boolean.FALSE, BAR_SUBMIT);
                this.getView().setVisible(Boolean.FALSE, BAR_UNSUBMIT);
                this.getView().setVisible(Boolean.FALSE, BTN_VALIDATE);
                break;
            case "E":
                this.getView().setVisible(Boolean.FALSE, BAR_SUBMIT);
                this.getView().setVisible(Boolean.FALSE, BAR_UNSUBMIT);
                this.getView().setVisible(Boolean.FALSE, BTN_VALIDATE);
                break;
            default: {
                break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Submit, unsubmit and audit are checked for unsaved child pages.
        if (!OP_SUBMIT.equals(operateKey) && !OP_UNSUBMIT.equals(operateKey) && !OP_AUDIT.equals(operateKey)) {
            return;
        }
        // A child page counts as unsaved when its show parameter status is anything but VIEW.
        Map<String, IFormView> childFormView = getChildFormView();
        List<String> unSavedPage = unSavedPage(childFormView);
        if (!CollectionUtils.isEmpty(unSavedPage)) {
            // 二次弹窗时
            Object continueResult = this.getView().getPageCache().get("confirm_continue_result");
            if ("1".equals(continueResult)) {
                // 直接操作，不再弹二次弹窗
                this.getView().getPageCache().remove("confirm_continue_result");
            } else {
                // The operation is cancelled while any child page is unsaved.
                args.setCancel(true);
                StringBuilder query = new StringBuilder();
                String split = ResManager.loadKDString("、", "SinsurFileBasePlugin_1", "sit-hcsi-formplugin");
                for (String page : unSavedPage) {
                    query.append(LocaleString.fromMap((Map<String, String>) childFormView.get(page).getFormShowParameter().getCustomParam("pageName"))).append(split);
                }
                // This drops the trailing separator. For example, pages A and B give "A、B、", which
                // becomes "A、B". The list is non-empty here, so at least one separator was
                // appended.
                query.delete(query.length() - split.length(), query.length());
                if (OP_AUDIT.equals(operateKey) || OP_SUBMIT.equals(operateKey) || OP_UNSUBMIT.equals(operateKey)) {
                    // The tip lists the unsaved pages in a message chosen by operation key.
                    this.getView().showTipNotification(getTipNotification(operateKey, query));
                } else {
                    // 自定义按钮，从操作元数据中取操作名称
                    MetadataService metadataService = ServiceFactory.getService(MetadataService.class);
                    String operateStr = metadataService.loadEntityOperationMeta("hcsi_filebase", operateKey);
                    Map<String, Object> operateStrMap = (Map<String, Object>) SerializationUtils.fromJsonString(operateStr, Map.class);
                    Map<String, String> operateNameMap = (Map<String, String>) operateStrMap.get("name");
                    String opName = LocaleString.fromMap(operateNameMap).toString();

                    Map<Integer, String> btnNameMaps = new HashMap<>();
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "SinsurFileBasePlugin_2", "sit-hcsi-formplugin"));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接{0}", "SinsurFileBasePlugin_3", "sit-hcsi-formplugin", opName));
                    // 需要二次弹窗，没保存时进行保存提示
                    MessageBoxOptions options = MessageBoxOptions.OKCancel;
                    String msg = ResManager.loadKDString("检测到以下页面您有更改内容，是否不保存直接{0}？\r\n若不保存，将丢失这些更改。", "SinsurFileBasePlugin_4", "sit-hcsi-formplugin", opName);
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirm_continue:" + operateKey, this);

                    msg = msg.replace("\\\\r\\\\n", "\r\n");
                    this.getView().showConfirm(msg, query.toString(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the Yes button continues; any other result leaves the operation cancelled.
        if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
            return;
        }
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (callBackId.startsWith("confirm_continue:")) {
            // The original operation key is recovered from the callback id. For example,
            // "confirm_continue:donothing_submit" gives "donothing_submit".
            String operateKey = callBackId.substring("confirm_continue:".length());
            // The flag is stored before re-invoking, so beforeDoOperation sees it on the repeated
            // call.
            this.getView().getPageCache().put("confirm_continue_result", "1");
            this.getView().invokeOperation(operateKey);
        }
    }

    /**
     * Returns null for any key other than the three operation keys.
     */
    private String getTipNotification(String operateKey, StringBuilder query) {
        String msg = null;
        switch (operateKey) {
            case OP_AUDIT:
                msg = ResManager.loadKDString("{0}页面没有保存，不能进行审核操作。", "SinsurFileBasePlugin_5", "sit-hcsi-formplugin", query);
                break;
            case OP_SUBMIT:
                msg = ResManager.loadKDString("{0}页面没有保存，不能进行提交操作。", "SinsurFileBasePlugin_6", "sit-hcsi-formplugin", query);
                break;
            case OP_UNSUBMIT:
                msg = ResManager.loadKDString("{0}页面没有保存，不能进行撤销操作。", "SinsurFileBasePlugin_7", "sit-hcsi-formplugin", query);
                break;
            default:
                break;
        }
        return msg;
    }

    private List<String> unSavedPage(Map<String, IFormView> childViewMap) {
        // Each entry is a page number taken from the child view map, not a page id.
        List<String> unsavedPages = new ArrayList<>(10);
        childViewMap.forEach((pageNumber, view) -> {
            OperationStatus viewStatus = view.getFormShowParameter().getStatus();
            if (viewStatus != OperationStatus.VIEW) {
                unsavedPages.add(pageNumber);
            }
        });
        return unsavedPages;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        Map<String, IFormView> childViewMap = getChildFormView();

        switch (opKey) {
            case OP_SUBMIT:
                // Submit, unsubmit and audit are performed on the hcsi_sinsurfile child view, not
                // on this form.
                invokeSalaryFileOp(childViewMap, "submit");
                break;
            case OP_UNSUBMIT:
                invokeSalaryFileOp(childViewMap, "unsubmit");
                break;
            case OP_AUDIT:
                invokeSalaryFileOp(childViewMap, "audit");
                break;
            case BTN_REFRESH: {
                FormShowParameter showParameter = getView().getFormShowParameter();
                long fileId = (Long) showParameter.getCustomParam("sinsur_file_id");
                HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
                QFilter qFilter = new QFilter("id", "=", fileId);
                DynamicObject fileDyObj = fileHelper.loadDynamicObject(qFilter);
                // This rebuilds the related record ids for the file, so the refresh uses current
                // ids.
                Map<String, String> relateFileIds = SinsurFileServiceHelper.queryAllFileRelatedPkId(fileDyObj);
                showParameter.setCustomParam("relateFileIds", relateFileIds);

                // The parameter is cached before refresh so the refresh reads the new
                // "relateFileIds".
                this.getView().cacheFormShowParameter();
                this.getView().invokeOperation("refresh");
                break;
            }
            case OP_CLOSE: {
                this.getView().invokeOperation("close");
                break;
            }
            default:
                break;
        }

    }

    /**
     * 操作检查
     */
    private boolean commonCheck(Map<String, IFormView> childViewMap, String operateKey) {
        return true;
    }

    /**
     * 操作社保档案，包括提交、撤销、审核
     *
     * @param childViewMap 子页面集合
     * @param opName       操作名
     */
    private void invokeSalaryFileOp(Map<String, IFormView> childViewMap, String opName) {
        // When the file child page is not open, nothing is invoked and no refresh happens.
        IFormView salaryFileView = childViewMap.get("hcsi_sinsurfile");
        if (null == salaryFileView) {
            return;
        }
        boolean isValidateSucess = true;
        // TX.required runs the child's operation in a transaction; marking rollback undoes its
        // changes on failure.
        try (TXHandle requiredNew = TX.required()) {
            try {
                OperationResult operationResult = salaryFileView.invokeOperation(opName);
                if (operationResult.isSuccess()) {
                    // On success, the result is shown only when it asks to be shown and has a
                    // message.
                    if (operationResult.isShowMessage() && operationResult.getMessage() != null) {
                        this.getView().showOperationResult(operationResult);
                    }
                } else {
                    isValidateSucess = false;
                    requiredNew.markRollback();
                    this.getView().showOperationResult(operationResult);
                }
            } catch (Exception ex) {
                // Exceptions are logged and reported as a generic failure notice, and the
                // transaction is rolled back.
                log.info("failure of submit file -> error message : ", ex);
                this.getView().showErrorNotification(ResManager.loadKDString("操作失败。", "SinsurFileBasePlugin_0", "swc-hsas-formplugin"));
                isValidateSucess = false;
                requiredNew.markRollback();
            }
        } finally {
            // The page refreshes only after success, so a failure message is not replaced.
            if (isValidateSucess) {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 获取子表单集合
     *
     * @return
     */
    private Map<String, IFormView> getChildFormView() {
        // The page cache must hold "pageids", a map from page number to page id; without it,
        // pageIdMap is null and the loop throws.
        SITPageCache pageCache = new SITPageCache(this.getView());
        Map<String, String> pageIdMap = pageCache.get("pageids", Map.class);
        Map<String, IFormView> childViewMap = new HashMap<>();
        for (String pageNumber : ALL_EDIT_PAGES) {
            IFormView baseView = this.getView().getView(pageIdMap.get(pageNumber));
            // Pages whose id does not resolve to an open view are left out of the map.
            if (baseView != null) {
                childViewMap.put(pageNumber, baseView);
            }
        }
        return childViewMap;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // 刷新父页面
        if (getView().getParentView() != null) {
            // The parent may show data changed here, so it is refreshed first.
            getView().getParentView().invokeOperation("refresh");
            // sendFormAction is needed because the refresh runs on another view.
            getView().sendFormAction(this.getView().getParentView());
        }
    }

}
