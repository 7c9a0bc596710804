// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/**
 * What to open and how: form number, page ids, open style, custom parameters, close callback, status, caption.
 * A plain value holder; the view side reads it when it opens the form, and the opened view keeps it
 * (IFormView.getFormShowParameter()).
 */
public class FormShowParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String formId;
    private String pageId;
    private String parentPageId;
    private String caption;
    private boolean hasRight;
    private boolean cancelDataRight;
    private boolean showTitle = true;
    private String permissionItemId;
    private String appId;
    private String serviceAppId;
    private String checkRightAppId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private CloseCallBack closeCallBack;
    private OpenStyle openStyle = new OpenStyle();
    private FormConfig formConfig;
    private Map<String, Object> customParams = new LinkedHashMap<String, Object>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    private static final java.util.concurrent.atomic.AtomicInteger GIVEN_PAGE_IDS = new java.util.concurrent.atomic.AtomicInteger();

    /** The page id; asked before the form is shown, a new one is given (as the platform does). */
    public String getPageId() {
        if (pageId == null) {
            pageId = (formId == null ? "page" : formId) + "-p" + GIVEN_PAGE_IDS.incrementAndGet();
        }
        return pageId;
    }

    /** Whether a page id was set or given already (the host names the page otherwise). */
    public boolean hasPageId() {
        return pageId != null;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    /** Whether the opened form skips the data-permission filter. */
    public boolean isCancelDataRight() {
        return cancelDataRight;
    }

    public void setCancelDataRight(boolean cancelDataRight) {
        this.cancelDataRight = cancelDataRight;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }

    public void setPermissionItemId(String permissionItemId) {
        this.permissionItemId = permissionItemId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** App id the form is served under; the opener sets it (defaults to the app id). */
    public String getServiceAppId() {
        return serviceAppId != null ? serviceAppId : appId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    /** App id permission checks are made against; the opener sets it (defaults to the service app id). */
    public String getCheckRightAppId() {
        return checkRightAppId != null ? checkRightAppId : getServiceAppId();
    }

    public void setCheckRightAppId(String checkRightAppId) {
        this.checkRightAppId = checkRightAppId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    /** The form's configuration from its metadata; the view side sets it when it opens the form. */
    public FormConfig getFormConfig() {
        if (formConfig == null) {
            throw new UnsupportedOperationException("stand-in: the form is not opened, so it has no configuration yet");
        }
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    /** The live map of custom parameters. */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /** Adds all the given parameters (existing keys are overwritten). */
    public void setCustomParams(Map<String, Object> params) {
        if (params != null) {
            customParams.putAll(params);
        }
    }
}
