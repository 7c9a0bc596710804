// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.mvc.form;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;

/**
 * One opened form. The plain parts are real: page id, show parameter, model, page cache (shared by page id, see
 * {@link PageCache}), parent view, the controls by key, the return data. Everything the user would see or that
 * runs through the host (showing forms and messages, operations, visibility, refresh) belongs to the view side
 * and is not written yet (issue 5).
 */
public class FormView implements IFormView {

    protected static final String VIEW_SIDE = "stand-in: issue 5 (view side)";

    private String pageId;
    private FormShowParameter formShowParameter;
    private IDataModel model;
    private IPageCache pageCache;
    private IFormView parentView;
    private Container rootControl;
    private final Map<String, Control> controls = new LinkedHashMap<String, Control>();
    private final Map<Class<?>, Object> services = new LinkedHashMap<Class<?>, Object>();
    private Object returnData;

    public FormView() {
    }

    /** Sets up the view of one page: the host calls this when it opens a form. */
    public void initialize(FormShowParameter formShowParameter, IDataModel model) {
        this.formShowParameter = formShowParameter;
        this.pageId = formShowParameter.getPageId();
        this.model = model;
        this.pageCache = new PageCache(pageId);
        SessionManager.getCurrent().put(pageId, this);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return formShowParameter == null ? null : formShowParameter.getFormId();
    }

    @Override
    public String getFormId() {
        return formShowParameter == null ? null : formShowParameter.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void cacheFormShowParameter() {
        SessionManager.getCurrent().putFormShowParameter(pageId, formShowParameter);
    }

    @Override
    public IPageCache getPageCache() {
        if (pageCache == null) {
            pageCache = new PageCache(pageId);
        }
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    /** Registers a control under its key and joins it to this view. */
    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    @Override
    public Container getRootControl() {
        return rootControl;
    }

    public void setRootControl(Container rootControl) {
        this.rootControl = rootControl;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IPageCache.class) {
            return (T) getPageCache();
        }
        return (T) services.get(serviceClass);
    }

    public <T> void putService(Class<T> serviceClass, T service) {
        services.put(serviceClass, service);
    }

    @Override
    public IFormView getParentView() {
        if (parentView == null && formShowParameter != null && formShowParameter.getParentPageId() != null) {
            return SessionManager.getCurrent().getView(formShowParameter.getParentPageId());
        }
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    @Override
    public IFormView getMainView() {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public void sendFormAction(IFormView view) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void setReturnData(Object data) {
        this.returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void showTipNotification(String message) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void showErrorNotification(String message) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void showSuccessNotification(String message) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void showMessage(String message) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customValue) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customValue) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void setEnable(Boolean enabled, String... keys) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void setEnable(Boolean enabled, int row, String... keys) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void updateView() {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void updateView(String key) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void updateView(String key, int row) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void setFormTitle(LocaleString title) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void download(String url) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void createControlIndex(List<Control> controls) {
        for (Control control : controls) {
            addControl(control);
        }
    }

    @Override
    public void addCustomControls(String... keys) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }
}
