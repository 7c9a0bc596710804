// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.fileservice.LocalFileStore;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The platform's list export (form bos_exportdataprogress, opened by a list with the custom param "entitynumber"):
 * once the page is shown, the rows chosen on the list (else the list's filter) of that entity are read (an entity kept
 * in another table than the list's starts with none), the list's plug-ins may change the filter (beforeQueryOfExport)
 * and the rows (afterQueryOfExport), and the rows are written to a workbook, one line per row and entry row (a column
 * per field, entry fields as "entry.field"), which the user downloads.
 */
public class ExportDataProgressPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        // the export starts once the page is shown (after the list has handed over its export state)
        kd.bos.mvc.FormRuntime.later(this::export);
    }

    private void export() {
        IFormView parent = getView().getParentView();
        String entity = (String) getView().getFormShowParameter().getCustomParam("entitynumber");
        if (!(parent instanceof AbstractListView) || entity == null) {
            return;
        }
        AbstractListView list = (AbstractListView) parent;
        List<QFilter> filters = new ArrayList<QFilter>();
        Object[] picked = list.getSelectedRows().getPrimaryKeyValues();
        if (picked.length > 0) {
            filters.add(new QFilter("id", "in", Arrays.asList(picked)));
        } else {
            filters.addAll(list.buildFilter().getQFilters());
        }
        BeforeQueryOfExportEvent before = new BeforeQueryOfExportEvent(list, filters.toArray(new QFilter[0]));
        for (AbstractFormPlugin p : list.getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeQueryOfExport(before);
            }
        }
        DynamicObject[] rows = EntityMetadataCache.getDataEntityType(list.getBillFormId()).getAlias().equals(
                EntityMetadataCache.getDataEntityType(entity).getAlias())
                ? BusinessDataServiceHelper.load(entity, "id", before.getFilters()) : new DynamicObject[0];
        AfterQueryOfExportEvent after = new AfterQueryOfExportEvent(list, rows);
        for (AbstractFormPlugin p : list.getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).afterQueryOfExport(after);
            }
        }
        getView().download(write(entity, after.getQueryValues()));
    }

    private static String write(String entity, DynamicObject[] rows) {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet(entity);
            List<String> head = new ArrayList<String>();
            int n = 0;
            for (DynamicObject row : rows) {
                List<DynamicObject> lines = new ArrayList<DynamicObject>();
                String entry = null;
                for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                    if (p instanceof EntryProp && !row.getDynamicObjectCollection(p.getName()).isEmpty()) {
                        entry = p.getName();
                        lines.addAll(row.getDynamicObjectCollection(entry));
                    }
                }
                if (lines.isEmpty()) {
                    lines.add(null);
                }
                for (DynamicObject line : lines) {
                    Row r = sheet.createRow(++n);
                    cells(r, head, "", row);
                    if (line != null) {
                        cells(r, head, entry + ".", line);
                    }
                }
            }
            Row titles = sheet.createRow(0);
            for (int c = 0; c < head.size(); c++) {
                titles.createCell(c).setCellValue(head.get(c));
            }
            book.write(out);
            return LocalFileStore.save("tempfile/export/" + entity + "-" + System.nanoTime() + ".xlsx",
                    new ByteArrayInputStream(out.toByteArray()));
        } catch (IOException ex) {
            throw new IllegalStateException("export of " + entity + " failed: " + ex, ex);
        }
    }

    private static void cells(Row r, List<String> head, String prefix, DynamicObject o) {
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            Object v = o.get(p.getName());
            if (p instanceof EntryProp || p.getName().endsWith("_id") || v == null) {
                continue;
            }
            if (v instanceof DynamicObject) {
                DynamicObject d = (DynamicObject) v;
                v = d.getDynamicObjectType().getProperty("number") != null ? d.get("number") : d.getPkValue();
            } else if (v instanceof java.util.Date) {
                v = new java.text.SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) v);
            }
            String key = prefix + p.getName();
            int c = head.indexOf(key);
            if (c < 0) {
                head.add(key);
                c = head.size() - 1;
            }
            r.createCell(c).setCellValue(String.valueOf(v));
        }
    }
}
