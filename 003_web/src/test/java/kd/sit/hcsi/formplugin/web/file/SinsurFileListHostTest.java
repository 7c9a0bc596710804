package kd.sit.hcsi.formplugin.web.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;

/**
 * Drives the social-insurance file list as a user would, through the host on the shipped seed: the list
 * (SinsurFileList and the other list plug-ins) shows the seed's files, and the number hyperlink opens the file's
 * base page (hcsi_filebase) with the file's summary.
 */
class SinsurFileListHostTest {

    @Test
    void listShowsTheSeedFilesAndTheNumberLinkOpensTheBasePage() {
        // "link number 1" clicks the number hyperlink of the first shown row.
        String printed = Host.run("seed/seed.json", Arrays.asList("list hcsi_sinsurfile", "link number 1"));

        List<FormView> open = FormRuntime.openViews();
        AbstractListView list = (AbstractListView) open.get(0);
        assertEquals("hcsi_sinsurfile", list.getBillFormId());
        List<Map<String, String>> rows = list.getShownRows();
        // The seed holds two files, shown in number order.
        assertEquals(2, rows.size(), printed);
        assertEquals("SF0001", rows.get(0).get("number"));
        assertEquals("张三", rows.get(0).get("name"));
        assertEquals("上海参保单位", rows.get(0).get("welfarepayer.name"));
        assertEquals("SF0002", rows.get(1).get("number"));
        assertEquals("A", rows.get(1).get("status"));
        assertEquals("外包员工", rows.get(1).get("empgroup.name"));
        // SinsurFileList.beforeCreateListColumns hides these
        assertEquals(Boolean.FALSE, list.getVisibility().get("listoperatecol"));

        // the hyperlink: SinsurFileList cancels the default and opens the configured multi-view page
        FormView base = FormRuntime.current();
        assertNotNull(base);
        assertEquals("hcsi_filebase", base.getFormId());
        FormShowParameter p = base.getFormShowParameter();
        assertEquals(Long.valueOf(800001L), p.getCustomParam("sinsur_file_id"));
        assertEquals(Long.valueOf(600001L), p.getCustomParam("employeeId"));
        assertEquals("C", p.getCustomParam("status"));
        assertEquals("人员社保档案 - 张三", p.getCaption());
        // The base page opens as a child of the list page.
        assertEquals(list.getPageId(), p.getParentPageId());
        // SinsurFileSummaryPlugin fills the summary labels; SinsurFileBasePlugin hides the buttons of an audited file
        assertEquals("张三", ((kd.bos.form.control.Label) base.getControl("name")).getText());
        assertEquals("E001", ((kd.bos.form.control.Label) base.getControl("empnumber")).getText());
        assertEquals("上海", ((kd.bos.form.control.Label) base.getControl("workplacelabelap")).getText());
        assertEquals(Boolean.FALSE, base.getVisibility().get("bar_submit"));
        assertEquals(Boolean.TRUE, base.getVisibility().get("auditlabelap"));

        assertTrue(printed.contains("#1 id=800001 | number=SF0001 | name=张三"), printed);
        assertTrue(printed.contains("opened form hcsi_filebase"), printed);
        assertTrue(printed.contains("labels: name=张三, empnumber=E001"), printed);
    }

    // SinsurFileList.setFilter limits the rows to the employee groups the user may see (a seeded permission)
    @Test
    void listShowsOnlyTheFilesOfPermittedEmployeeGroups() {
        // The user id is set before the run and set back to "0" in finally, so later code on this
        // thread never runs as user 7.
        RequestContext.get().setUserId("7");
        String printed;
        try {
            // The permission row is loaded after the seed and grants user 7 only employee group
            // 300002.
            printed = Host.run("seed/seed.json", Arrays.asList(
                    "call kd.bos.orm.store.SeedLoader.load [\"{'sitbp_userperm':[{'id':1,'user':7,'empgroup':300002}]}\"]",
                    "list hcsi_sinsurfile"));
        } finally {
            RequestContext.get().setUserId("0");
        }
        List<Map<String, String>> rows = ((AbstractListView) FormRuntime.openViews().get(0)).getShownRows();
        // Only SF0002 passes the group filter.
        assertEquals(1, rows.size(), printed);
        assertEquals("SF0002", rows.get(0).get("number"));
    }
}
