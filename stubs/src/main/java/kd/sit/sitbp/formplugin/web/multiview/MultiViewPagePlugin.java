// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.formplugin.web.multiview;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sit.sitbp.business.multiview.CombinePageCfgCacheService;
import kd.sit.sitbp.common.cache.SITPageCache;

/**
 * The salary/insurance apps' multi-view page (a person's file shown as one page of several views). It opens
 * the views of its configuration ("cfgid": the "toppage" rows' "formid", in tab order) that the page's
 * "relateFileIds" ({entity number: record id}) names inside the page, in view status, with the row's "name" as
 * their "pageName", and keeps their page ids under "pageids" ({entity number: page id}) in the page cache, where
 * the module's plug-ins of the page look them up. A view whose entity has no record yet is not shown. Named first
 * in the page's metadata "plugins", before the module's plug-ins of the page.
 */
public class MultiViewPagePlugin extends AbstractFormPlugin {

    @Override
    @SuppressWarnings("unchecked")
    public void afterBindData(EventObject e) {
        FormShowParameter parent = getView().getFormShowParameter();
        Map<String, String> ids = (Map<String, String>) parent.getCustomParam("relateFileIds");
        Map<String, String> open = new SITPageCache(getView()).get("pageids", Map.class);
        if (open != null) {
            // the page is bound again (refresh): its views reload their records
            for (String pageId : open.values()) {
                IFormView child = getView().getView(pageId);
                if (child != null) {
                    child.invokeOperation("refresh");
                }
            }
            return;
        }
        if (ids == null) {
            return;
        }
        Map<String, String> pageIds = new LinkedHashMap<String, String>();
        Object cfgId = parent.getCustomParam("cfgid");
        Map<String, Object> cfg = CombinePageCfgCacheService.getInstance().getCfg(Long.valueOf(String.valueOf(cfgId)));
        for (Object top : JSON.parseObject((String) cfg.get("PageJson")).getJSONArray("toppage")) {
            String entity = ((Map<String, String>) top).get("formid");
            String id = ids.get(entity);
            BaseShowParameter p = new BaseShowParameter();
            p.setFormId(entity);
            p.getOpenStyle().setShowType(ShowType.InContainer);
            p.getOpenStyle().setTargetKey(entity + "flex");
            p.setCustomParams(new LinkedHashMap<String, Object>(parent.getCustomParams()));
            if (id == null || id.isEmpty()) {
                continue;
            }
            p.setPkId(Long.valueOf(id));
            p.setStatus(OperationStatus.VIEW);
            Map<String, String> pageName = new LinkedHashMap<String, String>();
            pageName.put("zh_CN", ((Map<String, String>) top).get("name"));
            p.setCustomParam("pageName", pageName);
            getView().showForm(p);
            pageIds.put(entity, p.getPageId());
        }
        new SITPageCache(getView()).put("pageids", pageIds);
    }
}
