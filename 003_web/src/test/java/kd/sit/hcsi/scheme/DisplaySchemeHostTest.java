/*
 * Drives the display scheme edit form and its field and sort dialogs through scripted Host.run
 * calls on one seed, then checks the printed output and the data read back. newScheme builds the
 * opening steps every test shares, scheme reloads a saved record by number, and column flattens
 * one field of the entry rows into strings for list comparison.
 */
package kd.sit.hcsi.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The calculation display scheme (hcsi_displayscheme: DisplaySchemeEdit) with its field selection
 * (hcsi_displayschitem: DisplaySchemeSelectFieldPlugin) and ordering (hcsi_fieldsort: DisplaySchemeSortFieldPlugin).
 */
class DisplaySchemeHostTest {

    private static final String SEED = "scheme-task/seed-st.json";
    private static final HRBaseServiceHelper SCHEMES = new HRBaseServiceHelper("hcsi_displayscheme");

    /** A new scheme of org ST-ORG for payer ST-WP1 (row 1 of the payer F7), numbered and named. */
    private static List<String> newScheme(String number, String... more) {
        // The first f7 welfarepayer comes before any org is set, which is what produces the org
        // tip checked in the first test; only after set org and confirm does the second f7 pick
        // payer row 1.
        List<String> lines = new ArrayList<String>(Arrays.asList("form hcsi_displayscheme", "f7 welfarepayer",
                "set org ST-ORG", "confirm yes", "f7 welfarepayer", "select 1", "close", "set number " + number,
                "set name " + number));
        // Extra steps run after the number and name are filled, in the order given.
        lines.addAll(Arrays.asList(more));
        return lines;
    }

    private static DynamicObject scheme(String number) {
        // Reads the database, not the form, so it only sees what an op save stored.
        return SCHEMES.loadDynamicObject(new QFilter("number", "=", number));
    }

    /**
     * Returns one field of each entryentity row as a string in row order, so booleans compare as
     * "true"/"false"; it works on a loaded record or on a live form's data entity.
     */
    static List<String> column(DynamicObject scheme, String key) {
        List<String> values = new ArrayList<String>();
        for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
            values.add(row.getString(key));
        }
        return values;
    }

    @Test
    void schemeWithChosenFieldsSortFreezeAndHighlightIsSaved() {
        // Six tree nodes are ticked, two are picked again in the sort dialog, then highlight is
        // set, row 2 frozen and row 4 hidden before the save.
        String printed = Host.run(SEED, newScheme("DS-A", "item addfield",
                "check treeviewap namedb filenumberdb calstatus ST-I1 ST-SUM1 person", "op donothing_addfield",
                "click btnsave", "item btnorder", "check treeviewap filenumberdb namedb", "click btn_add",
                "set sort 2 #2", "click btn_confirm", "set ishighlight true", "set highlightcolor #ff0000",
                "select entryentity 2", "set isfreeze true #2", "set ishide true #4", "op save"));

        // The tip comes from the payer f7 opened before the org was set in newScheme.
        assertTrue(printed.contains("tip: 请先选择社保公积金管理组织。"), printed);
        DynamicObject saved = scheme("DS-A");
        assertEquals(880001L, saved.getLong("org.id"));
        assertEquals(880101L, saved.getDynamicObjectCollection("welfarepayer").get(0).getLong("fbasedataid_id"));
        // only the leaves were taken, with the type of their branch (1 person, 2 file, 5 status, 3 item, 4 sum)
        assertEquals(Arrays.asList("namedb", "filenumberdb", "calstatus", "ST-I1", "ST-SUM1"), column(saved, "field"));
        assertEquals(Arrays.asList("1", "2", "5", "3", "4"), column(saved, "fieldtype"));
        // Only the two fields picked in the sort dialog get a non-zero priority; namedb ends with
        // 2, filenumberdb with 1, the rest stay 0.
        assertEquals(Arrays.asList("2", "1", "0", "0", "0"), column(saved, "priority"));
        assertEquals(Arrays.asList("2", "1", "0", "0", "0"), column(saved, "order"));
        // freezing row 2 froze the rows above it
        assertEquals(Arrays.asList("true", "true", "false", "false", "false"), column(saved, "isfreeze"));
        // #4 addresses the fourth entry row, ST-I1, so only it is hidden.
        assertEquals(Arrays.asList("false", "false", "false", "true", "false"), column(saved, "ishide"));
        assertTrue(saved.getBoolean("ishighlight"));
        assertEquals("#ff0000", saved.getString("highlightcolor"));
    }

    @Test
    void defaultTemplateOfAPayerIsReplacedAfterConfirmAndAnOpenedSchemeReactsToEdits() {
        // The first op save comes before any field is added, so it must fail on the empty entry;
        // the field is then added and saved.
        String printed = Host.run(SEED, newScheme("DS-B", "set isdefaulttpl true", "op save", "item addfield",
                "check treeviewap namedb", "op donothing_addfield", "click btnsave", "op save"));
        assertTrue(printed.contains("error: 社保显示方案设置分录不能为空。"), printed);
        // DS-C is also a default template for the same payer, so saving it asks to confirm, and
        // the yes takes the flag from DS-B.
        printed = Host.run(SEED, newScheme("DS-C", "set isdefaulttpl true", "item addfield", "check treeviewap namedb",
                "op donothing_addfield", "click btnsave", "op save", "confirm yes"));

        assertTrue(printed.contains("confirm: 当前所选参保单位部分或全部已存在默认模板，是否确认全部替换成当前模板？"), printed);
        assertFalse(scheme("DS-B").getBoolean("isdefaulttpl"));
        assertTrue(scheme("DS-C").getBoolean("isdefaulttpl"));

        // an existing scheme: switching the highlight on shows the (required) colour field
        printed = Host.run(SEED, Arrays.asList("form hcsi_displayscheme pkid=" + scheme("DS-B").getPkValue(),
                "set ishighlight true"));
        assertTrue(printed.contains("changed ishighlight: false -> true"), printed);
        assertEquals(Boolean.TRUE, FormRuntime.current().getVisibility().get("highlightcolor"));
    }

    // the bound operations run before the plug-in's fix-ups: the sort dialog's remove, toolbar delete and moveup
    @Test
    void removeDeleteAndMoveUpKeepPrioritiesAndTheFrozenBlock() {
        // Trace: three fields added, all ticked in the sort dialog and row 1 removed there; the
        // toolbar then deletes row 1 (namedb), row 1 is frozen and row 2 moved up, leaving
        // calstatus above filenumberdb.
        String printed = Host.run(SEED, newScheme("DS-E", "item addfield", "check treeviewap namedb filenumberdb calstatus",
                "op donothing_addfield", "click btnsave", "item btnorder", "check treeviewap filenumberdb namedb calstatus",
                "click btn_add", "select entryentity 1", "click btn_remove", "click btn_confirm", "select entryentity 1",
                "item delete", "select entryentity 1", "set isfreeze true #1", "select entryentity 2", "item moveup"));
        assertFalse(printed.contains("!!"), printed);
        // No save runs in this script, so the open form's data is checked instead of the database.
        DynamicObject data = FormRuntime.current().getModel().getDataEntity();
        assertEquals(Arrays.asList("calstatus", "filenumberdb"), column(data, "field"), printed);
        assertEquals(Arrays.asList("1", "0"), column(data, "priority"));
        assertEquals(Arrays.asList("true", "true"), column(data, "isfreeze"));
    }

    @Test
    void fieldDialogMovesRemovesFindsAndNeedsAField() {
        // btnsave is clicked before any field is ticked, giving the need-a-field tip; then row 3
        // (calstatus) is moved to row 1 and row 2 (namedb) removed, leaving calstatus,
        // filenumberdb.
        String printed = Host.run(SEED, newScheme("DS-D", "item addfield", "click btnsave",
                "check treeviewap namedb filenumberdb calstatus", "op donothing_addfield",
                "select fieldselectentry 3", "op donothing_moveto", "close {\"clickStatus\":\"ok\",\"rownumber\":1}",
                "select fieldselectentry 2", "op donothing_removefield", "search columnsearchap 档案"));

        // The last step leaves the field dialog as the current view, so its own entry and controls
        // are read.
        FormView dialog = FormRuntime.current();
        assertEquals("hcsi_displayschitem", dialog.getFormShowParameter().getFormId());
        assertTrue(printed.contains("tip: 请添加项目再确定。"), printed);
        List<String> fields = new ArrayList<String>();
        for (DynamicObject row : dialog.getModel().getEntryEntity("fieldselectentry")) {
            fields.add(row.getString("field"));
        }
        assertEquals(Arrays.asList("calstatus", "filenumberdb"), fields);
        // the removed field is unticked; the search selects the matching row
        assertFalse(((kd.bos.form.control.TreeView) dialog.getControl("treeviewap")).getTreeState()
                .getCheckedNodeIds().contains("namedb"));
        // Index 1 of the two rows calstatus, filenumberdb is the filenumberdb row.
        assertEquals(1, ((EntryGrid) dialog.getControl("fieldselectentry")).getSelectRows()[0]);
    }
}
