/*
 * Loads the adjustment grid one page at a time by asking AdjustDataHelper for rows, using the task
 * id and person page id held in the view's page cache. Changing the page size sets a reset flag in
 * the same cache before fetching, so the fetch loads page 1 and then clears the flag. The page
 * actually loaded is then stored as "currentPageIndex".
 */
package kd.sit.hcsi.formplugin.web.cal.adjust.dynamic;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.sit.hcsi.business.caladjust.helper.AdjustDataHelper;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * @description  调整数据子页面动态列列表自定义实现
 */
public class AdjustDataEntryGridControl extends EntryGrid {


    /**
     * 拉取加载数据
     *
     * @param current 当前页
     * @param limit   每页显示数量
     */
    protected boolean onFetchPageData(int current, int limit) {
        IPageCache pageCache = this.getView().getPageCache();
        String isReset = pageCache.get("resetCurrentPageIndex");
        // 需要时重置页码为第一页
        if (SITStringUtils.equals("true", isReset)) {
            current = 1;
            // The flag is removed so only the fetch right after a page-size change jumps back to
            // page 1.
            pageCache.remove("resetCurrentPageIndex");
        }
        // "taskId" must already be in the page cache; if it is absent, parseLong receives null and
        // throws NumberFormatException.
        Long taskId = Long.parseLong(pageCache.get("taskId"));
        String personPageId = pageCache.get("personPageId");
        AdjustDataHelper.loadGridData(taskId, personPageId, this.getModel(), current, limit, this.getView().getPageCache());
        // 更新当前页码到缓存
        pageCache.put("currentPageIndex", current + "");
        return true;
    }

    /**
     * 重写该API，切换分页大小时重置到第一页并重新加载数据。
     */
    @Override
    public void setPageRows(int rows) {
        AbstractGrid.GridState state = this.getEntryState();
        // 需要把页码重置为第一页
        this.getView().getPageCache().put("resetCurrentPageIndex", "true");
        // The current index passed here is overridden to 1 by the reset flag set just above.
        boolean isContinue = this.onFetchPageData(state.getCurrentPageIndex(), rows);
        if (isContinue) {
            // The grid's own page size is updated only after the fetch reports success;
            // onFetchPageData here always returns true.
            super.setPageRows(rows);
        }
    }

    protected IClientViewProxy getClientService() {
        return this.getView().getService(IClientViewProxy.class);
    }
}
