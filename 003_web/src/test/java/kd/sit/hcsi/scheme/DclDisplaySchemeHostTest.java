/*
 * Drives the declaration display scheme form and its history list through the host on the
 * scheme-task seed. Each test scripts operations, then checks the stored schemes, the open views
 * and the printed tips. Saving an existing scheme keeps its earlier state as a non-current row
 * with the same boid, so current looks up a name's row with iscurrentversion true. The tests cover
 * creating and re-versioning a scheme, column rules, the single default scheme, limits on
 * deletion, unique names, and an edit lock held by another user.
 */
package kd.sit.hcsi.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;

/**
 * The declaration display scheme form (hcsi_dcldisplayscm: DclDisplaySchemeEdit on AbsDisplaySchemePlugin with
 * DclDisplaySchemeHandler) and its history list (sitbp_dcldisplayscmf7: DclDisplaySchemeList), through the host.
 */
class DclDisplaySchemeHostTest {

    private static final String SEED = "scheme-task/seed-st.json";
    /**
     * Service on the scheme entity, used to read back what the form stored.
     */
    private static final HRBaseServiceHelper SCHEMES = new HRBaseServiceHelper("hcsi_dcldisplayscm");

    /**
     * Copies the lines into a resizable ArrayList, unlike the fixed-size view that Arrays.asList
     * gives.
     */
    private static List<String> script(String... lines) {
        return new ArrayList<String>(Arrays.asList(lines));
    }

    /**
     * Loads the current version of the named scheme; tests expect null when no scheme of that name
     * was saved.
     */
    private static DynamicObject current(String name) {
        return SCHEMES.loadDynamicObject(new QFilter("name", "=", name).and("iscurrentversion", "=", Boolean.TRUE));
    }

    @Test
    void newSchemeIsSavedThenChangedAsANewVersionShownInTheHistoryList() {
        // The scheme is saved with two ticked fields, named on rows 5 and 6. It is then edited,
        // given a description and saved again, after which the tree and the history list are
        // opened, and the second row is selected and viewed.
        String printed = Host.run(SEED, script("form hcsi_dcldisplayscm", "op donothing_add_scm", "set name 证件方案",
                "check treeviewap insuredcompany.name sinsurpersonv.certificatenumber", "op do_addcolumn",
                "set displayname 单位 #5", "op save", "op donothing_edit_scheme", "set description 第二版",
                "set displayname 证件 #6", "op save", "tree schm_tree_view", "op donothing_hisinfo", "select 2",
                "op donothing_viewdetail"));

        DynamicObject scheme = current("证件方案");
        // the handler's fixed columns first, then the two ticked fields with their display names
        assertEquals(Arrays.asList("dclstatus", "sinsurfilev.number", "empnumberdb", "namedb", "insuredcompany.name",
                "sinsurpersonv.certificatenumber"), DisplaySchemeHostTest.column(scheme, "fieldvalue"));
        // The four fixed columns keep empty display names, and only the added fields carry the
        // names that were set.
        assertEquals(Arrays.asList("", "", "", "", "单位", "证件"), DisplaySchemeHostTest.column(scheme, "displayname"));
        assertEquals("第二版", scheme.getString("description"));
        String id = scheme.getString("id");
        assertTrue(printed.contains("tree schm_tree_view: " + id + " 证件方案"), printed);
        // the save of the existing scheme kept its first state as a history version of the same boid
        FormView detail = FormRuntime.current();
        // The detail view's parent is the history list it was opened from.
        AbstractListView history = (AbstractListView) detail.getParentView();
        assertEquals("sitbp_dcldisplayscmf7", history.getFormShowParameter().getFormId());
        boolean oldKept = false;
        for (java.util.Map<String, String> row : history.getShownRows()) {
            assertEquals("证件方案", row.get("name"));
            // The earlier version, saved before the description was set, must appear with
            // datastatus "2" and an empty description.
            oldKept |= "2".equals(row.get("datastatus")) && "".equals(row.get("description"));
        }
        assertTrue(oldKept, printed);
        // The list shows the newest version, carrying the new description, in its first row.
        assertEquals("第二版", history.getShownRows().get(0).get("description"));
        assertEquals(Boolean.FALSE, history.getVisibility().get("toolbarap"));
        // the version picked in the history list is the one shown
        assertEquals(history.getShownRows().get(1).get("id"), detail.getModel().getDataEntity().getString("id"));
    }

    @Test
    void columnsFixedOnesStayTheSelectedOneIsRemovedAndNamesMustDiffer() {
        // Removing fixed row 1 is refused and removing row 6 succeeds. The search for 参保 then
        // selects a row, and giving two rows the same display name makes the save fail.
        String printed = Host.run(SEED, script("form hcsi_dcldisplayscm", "op donothing_add_scm", "set name 列规则方案",
                "check treeviewap insuredcompany.name sinsurpersonv.certificatenumber", "op do_addcolumn",
                "select entryentity 1", "op do_removecolumn", "select entryentity 6", "op do_removecolumn",
                "search col_search 参保", "set displayname 重名 #1", "set displayname 重名 #2", "op save"));

        FormView view = FormRuntime.current();
        assertTrue(printed.contains("tip: 申报状态行不能移除。"), printed);
        // row 6 (证件号码) went, and its tree node was unticked
        assertEquals(Arrays.asList("dclstatus", "sinsurfilev.number", "empnumberdb", "namedb", "insuredcompany.name"),
                DisplaySchemeHostTest.column(view.getModel().getDataEntity(), "fieldvalue"));
        TreeView fields = (TreeView) view.getControl("treeviewap");
        assertFalse(fields.getTreeState().getCheckedNodeIds().contains("sinsurpersonv.certificatenumber"));
        assertTrue(fields.getTreeState().getCheckedNodeIds().contains("insuredcompany.name"));
        // the column search selects the matching row
        assertEquals(4, ((kd.bos.form.control.EntryGrid) view.getControl("entryentity")).getSelectRows()[0]);
        assertTrue(printed.contains("tip: 显示名称[重名]重复。"), printed);
        assertTrue(printed.contains("operation save cancelled by a plug-in"), printed);
        // The cancelled save stored no scheme under this name.
        assertEquals(null, current("列规则方案"));
    }

    @Test
    void defaultSchemeReplacesTheOtherDefaultAndDeletingRespectsPresetAndReferences() {
        // Two schemes are saved as default, the second only after confirming that the first loses
        // its default. Seeded schemes 880501 and 880502 are then each offered for deletion, and
        // the scheme list is opened.
        String printed = Host.run(SEED, script("form hcsi_dcldisplayscm", "op donothing_add_scm", "set name 默认甲",
                "set isdefaultscheme true", "op save", "op donothing_add_scm", "set name 默认乙",
                "set isdefaultscheme true", "op save", "confirm yes",
                "node schm_tree_view 880501", "op donothing_delete_scm", "confirm yes",
                "node schm_tree_view 880502", "op donothing_delete_scm", "confirm yes", "list hcsi_dcldisplayscm"));

        assertTrue(printed.contains("confirm: 已存在默认方案，是否要取消之前的默认方案？"), printed);
        assertFalse(current("默认甲").getBoolean("isdefaultscheme"));
        assertTrue(current("默认乙").getBoolean("isdefaultscheme"));
        List<String> listed = new ArrayList<String>(); // new schemes are in force: listed
        ((AbstractListView) FormRuntime.current()).getShownRows().forEach(row -> listed.add(row.get("name")));
        assertTrue(listed.containsAll(Arrays.asList("默认甲", "默认乙")), printed);
        // One seeded scheme is refused as preset data and the other because it is referenced, so
        // both remain.
        assertTrue(printed.contains("tip: 不可删除系统预置数据。"), printed);
        assertTrue(printed.contains("error: 该显示方案存在引用，不允许删除。"), printed);
        assertTrue(SCHEMES.isExists(new QFilter("id", "in", Arrays.asList(880501L, 880502L)).toArray()));

        // a scheme of no rule is deleted once the user confirms
        long id = current("默认乙").getLong("id");
        // The first delete is answered no and leaves the scheme. The second is answered yes and
        // removes every row of its boid.
        printed = Host.run(SEED, script("form hcsi_dcldisplayscm", "node schm_tree_view " + id,
                "op donothing_delete_scm", "confirm no", "op donothing_delete_scm", "confirm yes"));
        assertTrue(printed.contains("success: 删除成功。"), printed);
        assertFalse(SCHEMES.isExists(new QFilter("boid", "=", id).toArray()));
    }

    /**
     * A new scheme under another scheme's name is refused and not stored; under a new name it saves. Renaming it
     * (confirmchange) to another scheme's name is refused too; to a new name it saves a new version.
     */
    @Test
    void nameInUseIsRefused() {
        // A new scheme under seeded scheme 880502's name fails to save, and under a new name it
        // saves. Editing it back to the seeded name fails again, while renaming it to an unused
        // name saves a new version.
        String printed = Host.run(SEED, script("form hcsi_dcldisplayscm", "op donothing_add_scm", "set name 规则引用方案",
                "op save", "set name 离职名单方案", "op save", "op donothing_edit_scheme", "set name 规则引用方案", "op save",
                "set name 离职名单方案二", "op save"));
        assertTrue(printed.contains("operation failed:  | 已存在相同名称的方案，请修改方案名称。"), printed);
        assertTrue(printed.contains("error: 已存在相同名称的方案，请修改方案名称。"), printed);
        // Only seeded scheme 880502 holds that name, so no refused save stored a row under it.
        assertFalse(SCHEMES.isExists(new QFilter("name", "=", "规则引用方案").and("boid", "!=", 880502L).toArray()));
        DynamicObject renamed = current("离职名单方案二");
        // The old name stays on a history row of the renamed scheme's boid.
        assertTrue(SCHEMES.isExists(new QFilter("name", "=", "离职名单方案").and("boid", "=", renamed.getLong("boid"))
                .and("iscurrentversion", "=", Boolean.FALSE).toArray()), printed);
    }

    @Test
    void schemeEditedByAnotherUserCannotBeEdited() {
        // Another user takes the edit lock on scheme 880502 before the host runs, and the user is
        // reset to 0 for the script.
        long id = 880502L;
        RequestContext.get().setUserId("880011");
        MutexServiceHelper.require("hcsi_dcldisplayscm", String.valueOf(id), "donothing_edit_scheme_for_lock");
        RequestContext.get().setUserId("0");
        try {
            String printed = Host.run(SEED, script("form hcsi_dcldisplayscm", "node schm_tree_view " + id,
                    "op donothing_edit_scheme"));
            assertTrue(printed.contains("tip: ‘李管理员’正在PC端编辑该显示方案，请稍后再试或联系系统管理员。"), printed);
            assertTrue(printed.contains("operation donothing_edit_scheme cancelled by a plug-in"), printed);
        } finally {
            // The lock is force-released even when an assertion fails, so it does not carry over
            // into other tests.
            MutexServiceHelper.releaseForce("hcsi_dcldisplayscm", String.valueOf(id), "donothing_edit_scheme_for_lock");
        }
    }
}
