// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.impt.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.HRImportEngine;

/**
 * Plug-in of the HR import start page, opened by an "importdata_hr" operation with the parameters "importEntity"
 * and "importPlugin" (the {@link HRImportPlugin}); the import's own plug-ins of the page follow this one in the
 * page's metadata, whose "importFields" names template columns that are not fields of the entity (e.g. a memo).
 * After the page is bound the pipeline's afterLoadStartPage runs for the page the import was started from;
 * {@value #KEY_DOWNLOAD} gives the template, an upload control ({@value #KEY_UPLOAD} or {@value #KEY_UPLOAD_AP})
 * takes the workbook, {@value #KEY_OK} runs the import ({@link HRImportEngine}) and shows the result. The page cache
 * holds "import_taskPKid" (the run) and "currentStatus" (importing / completed).
 */
public class HRImportStartPlugin extends AbstractFormPlugin implements UploadListener {

    public static final String KEY_OK = "btnok";
    public static final String KEY_UPLOAD = "btnupload";
    public static final String KEY_UPLOAD_AP = "uploadap";
    public static final String KEY_DOWNLOAD = "btndownload";
    private static final String CACHE_FILE = "import_fileurl";
    private static int runs;

    private HRImportEngine engine;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(KEY_OK, KEY_DOWNLOAD);
        for (String key : new String[] {KEY_UPLOAD, KEY_UPLOAD_AP}) {
            Control upload = getView().getControl(key);
            if (upload instanceof Image) {
                ((Image) upload).addUploadListener(this);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter show = getView().getFormShowParameter();
        String pluginClass = (String) show.getCustomParam("importPlugin");
        HRImportPlugin plugin;
        try {
            plugin = (HRImportPlugin) Class.forName(pluginClass, true, Thread.currentThread().getContextClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException ex) {
            throw new IllegalStateException("cannot create HR import plug-in " + pluginClass + ": " + ex, ex);
        }
        List<String> fields = new ArrayList<String>();
        if (getView() instanceof FormView && ((FormView) getView()).getMeta() != null
                && ((FormView) getView()).getMeta().json != null
                && ((FormView) getView()).getMeta().json.getJSONArray("importFields") != null) {
            for (Object f : ((FormView) getView()).getMeta().json.getJSONArray("importFields")) {
                fields.add(String.valueOf(f));
            }
        }
        engine = new HRImportEngine(show.getParentPageId(), (String) show.getCustomParam("importEntity"), plugin, fields);
        engine.loadStartPage();
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (urls != null && urls.length > 0 && urls[0] != null) {
            getPageCache().put(CACHE_FILE, urls[0].toString());
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = evt.getSource() instanceof Control ? ((Control) evt.getSource()).getKey() : null;
        if (KEY_DOWNLOAD.equals(key)) {
            getView().download(engine.writeTemplate());
        } else if (KEY_OK.equals(key)) {
            String url = getPageCache().get(CACHE_FILE);
            if (url == null || url.isEmpty()) {
                getView().showErrorNotification("请先上传引入文件。");
                return;
            }
            synchronized (HRImportStartPlugin.class) {
                getPageCache().put("import_taskPKid", String.valueOf(++runs));
            }
            getPageCache().put("currentStatus", "importing");
            String tag = "  [" + getView().getEntityId() + "] ";
            FormRuntime.print(tag + "import of " + engine.getEntityNumber() + " from " + url.substring(url.lastIndexOf('/') + 1));
            HRImportEngine.Result result;
            try {
                result = engine.run(url);
            } catch (java.io.UncheckedIOException | org.apache.poi.UnsupportedFileFormatException ex) {
                getPageCache().put("currentStatus", "completed");
                getView().showErrorNotification("引入文件无法读取：" + ex.getMessage());
                return;
            }
            getPageCache().put("currentStatus", "completed");
            if (result.getSubmitOp() != null) {
                FormRuntime.print(tag + "submit operation: " + result.getSubmitOp());
            }
            result.show(getView(), tag);
            Map<String, Object> returnData = new HashMap<String, Object>();
            returnData.put("total", result.getTotal());
            returnData.put("success", result.getSuccess());
            returnData.put("failed", result.getFailed());
            returnData.put("errorfile", result.getErrorFileUrl());
            getView().returnDataToParent(returnData);
        }
    }
}
