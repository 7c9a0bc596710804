// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.dataentity.OperateOption;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

/**
 * One opened form (page) as the plug-ins see it. Implemented by the view side (kd.bos.mvc.form.FormView):
 * it owns the model, the page cache, the controls (created from the form's metadata "controls", each given its key
 * and this view), the show parameter it was opened with, and it records what the user would see
 * (notifications, confirms, opened forms, visibility/enabled states, downloads).
 */
public interface IFormView {

    String getPageId();

    /** The form number (entity id) of this view. */
    String getEntityId();

    String getFormId();

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    /** Stores the (changed) show parameter back with the page so later requests see it. */
    void cacheFormShowParameter();

    IPageCache getPageCache();

    /** The control with this key (created from the form metadata), or null. */
    <T extends Control> T getControl(String key);

    Container getRootControl();

    /** Services of the view: IClientViewProxy, IPageCache, ... */
    <T> T getService(Class<T> serviceClass);

    IFormView getParentView();

    /** The main (portal) view that holds this page. */
    IFormView getMainView();

    /** Another open view by its page id, or null. */
    IFormView getView(String pageId);

    /** Pushes the pending UI changes of the given view to the client. */
    void sendFormAction(IFormView view);

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object data);

    void setReturnData(Object data);

    Object getReturnData();

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void showOperationResult(OperationResult result);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showFieldTip(FieldTip fieldTip);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customValue);

    void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack);

    void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps);

    void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customValue);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enabled, String... keys);

    void setEnable(Boolean enabled, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void setFormTitle(LocaleString title);

    void download(String url);

    /** Registers controls added at run time so getControl finds them. */
    void createControlIndex(List<Control> controls);

    void addCustomControls(String... keys);

    void updateControlMetadata(String key, Map<String, Object> metadata);
}
