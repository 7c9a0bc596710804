// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.impt.BillImporter;
import kd.bos.mvc.FormRuntime;

/**
 * Plug-in of the platform's import start form: the user uploads the workbook through the upload control
 * ({@value #KEY_UPLOAD}), picks the options, and the OK button ({@value #KEY_OK}) runs the import of the entity
 * named by the form's "BillFormId" parameter through the batch import plug-in named by "ImportPlugin"
 * ({@link BillImporter}). The result is shown on the form and returned to the parent when the form closes.
 */
public class ImportStartPlugin extends AbstractFormPlugin implements UploadListener {

    public static final String KEY_OK = "btnok";
    public static final String KEY_UPLOAD = "btnupload";
    private static final String CACHE_FILE = "import_fileurl";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        if (getView().getControl(KEY_OK) != null) {
            addClickListeners(KEY_OK);
        }
        Control upload = getView().getControl(KEY_UPLOAD);
        if (upload instanceof Image) {
            ((Image) upload).addUploadListener(this);
        }
    }

    /** Keeps the uploaded file's url for the run. */
    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (urls != null && urls.length > 0 && urls[0] != null) {
            getPageCache().put(CACHE_FILE, urls[0].toString());
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (!(source instanceof Control) || !KEY_OK.equals(((Control) source).getKey())) {
            return;
        }
        String url = getPageCache().get(CACHE_FILE);
        if (url == null || url.isEmpty()) {
            getView().showErrorNotification("请先上传引入文件。");
            return;
        }
        FormShowParameter p = getView().getFormShowParameter();
        String entity = (String) p.getCustomParam("BillFormId");
        String pluginClass = (String) p.getCustomParam("ImportPlugin");
        if (entity == null || pluginClass == null) {
            getView().showErrorNotification("引入的实体或引入插件未指定（BillFormId / ImportPlugin）。");
            return;
        }
        BillImporter.BatchRunner plugin;
        try {
            plugin = (BillImporter.BatchRunner) Class.forName(pluginClass, true, Thread.currentThread().getContextClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            getView().showErrorNotification("引入插件无法创建：" + pluginClass + "（" + e + "）");
            return;
        }
        String tag = "  [" + getView().getEntityId() + "] ";
        FormRuntime.print(tag + "import of " + entity + " from " + url.substring(url.lastIndexOf('/') + 1));
        BillImporter.Result result;
        try {
            result = BillImporter.run(url, entity, plugin);
        } catch (java.io.UncheckedIOException | org.apache.poi.UnsupportedFileFormatException e) {
            getView().showErrorNotification("引入文件无法读取：" + e.getMessage());
            return;
        }
        result.show(getView(), tag);
        Map<String, Object> returnData = new HashMap<String, Object>();
        returnData.put("entity", entity);
        returnData.put("total", result.getTotal());
        returnData.put("success", result.getSuccess());
        returnData.put("failed", result.getFailed());
        returnData.put("errorfile", result.getErrorFileUrl());
        getView().returnDataToParent(returnData);
    }
}
