/*
 * Adds export to a list opened as an F7 lookup. A button or a toolbar item keyed btnexport
 * triggers the list's export_from_list_hr operation. registerListener attaches this plugin to the
 * button's clicks, and click and itemClick each call super first, then invoke the same operation.
 */
package kd.sit.hcsi.formplugin.web.common;

import java.util.EventObject;

import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 查询（F7）列表的引出：列表以查找模式打开时没有列表工具栏的引出，
 * 由页面上的引出按钮（或工具栏项）调起列表的引出操作。
 */
public class F7ListExportPlugin extends AbstractListPlugin {

    /**
     * 引出按钮/工具栏项
     */
    protected static final String KEY_BTNEXPORT = "btnexport";

    /**
     * 列表引出操作
     */
    protected static final String OP_EXPORT = "export_from_list_hr";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The button is optional on the page; a page without it exports through its toolbar item.
        Button btnExport = this.getControl(KEY_BTNEXPORT);
        if (btnExport != null) {
            btnExport.addClickListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (KEY_BTNEXPORT.equals(source.getKey())) {
            this.getView().invokeOperation(OP_EXPORT);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Toolbar items arrive here rather than in click, which is why the key is checked in both
        // handlers.
        if (KEY_BTNEXPORT.equals(evt.getItemKey())) {
            this.getView().invokeOperation(OP_EXPORT);
        }
    }
}
