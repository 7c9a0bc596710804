/*
 * Runs each upgrade task through the host's task command on the shared seed and checks both its
 * data change and the printed line saying its job and schedule were disabled. Results are read
 * back through HRBaseServiceHelper, direct SQL on the index catalog, or the printed output of list
 * and form commands.
 */
package kd.sit.hcsi.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.store.Database;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The one-off upgrade tasks, each run by the host's scheduler on the scheme and task seed: each changes what it names and then
 * disables its own job and schedule. (SinsurFilePersonIndexIdUpdateTask is covered in 001_business.)
 */
class UpgradeTasksHostTest {

    private static final String SEED = "scheme-task/seed-st.json";
    /**
     * A script line is this prefix plus the task's simple class name.
     */
    private static final String TASKS = "task kd.sit.hcsi.business.task.";
    private static final String DISABLED = "done; its job disabled, its schedule disabled";

    @Test
    void calPersonTaskCopiesFileNumberNameAndEmployeeNumber() {
        String printed = Host.run(SEED, Arrays.asList(TASKS + "SinsurCalPersonFieldDataUpdateTask",
                "list hcsi_calperson"));

        assertTrue(printed.contains("SinsurCalPersonFieldDataUpdateTask " + DISABLED), printed);
        DynamicObject person = new HRBaseServiceHelper("hcsi_calperson").loadSingle(881101L);
        assertEquals("ST-F1", person.getString("filenumberdb"));
        assertEquals("赵六", person.getString("namedb"));
        assertEquals("ST-E1", person.getString("empnumberdb"));
        assertTrue(printed.contains("id=881101 | filenumberdb=ST-F1 | namedb=赵六 | empnumberdb=ST-E1"), printed);
    }

    @Test
    void fileIndexTaskDropsTheOldIndexAndCreatesTheNewOne() {
        // An empty script first brings up the seeded host, then the old index is created with
        // plain SQL so the task has one to drop.
        Host.run(SEED, Arrays.<String>asList());
        Database.get().execute("CREATE INDEX IF NOT EXISTS IDX_HSAS_SALARYFILE_FBOID ON T_HCSI_SINSURFILE (FBOID)");

        String printed = Host.run(SEED, Arrays.asList(TASKS + "SinsurFileIndexUpdateTask"));

        assertTrue(printed.contains("SinsurFileIndexUpdateTask " + DISABLED), printed);
        // The catalog is queried by index name for this table; the old name must be gone and the
        // new one present once.
        String sql = "SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = ? AND KSQL_TABNAME = 'T_HCSI_SINSURFILE'";
        assertEquals(0, Database.get().query(sql, "IDX_HSAS_SALARYFILE_FBOID").size());
        assertEquals(1, Database.get().query(sql, "IDX_HCSI_SINSURFILE_FBOID").size());
    }

    @Test
    void taskOrgTaskFillsTheOrgFromThePayerAndDisablesItselfEvenWithNothingLeft() {
        // The task runs twice with the task form opened between, so the second run finds no task
        // left without an org.
        String printed = Host.run(SEED, Arrays.asList(TASKS + "SinsurTaskOrgIdUpdateTask",
                "form hcsi_sinsurtask pkid=881001", TASKS + "SinsurTaskOrgIdUpdateTask"));

        HRBaseServiceHelper tasks = new HRBaseServiceHelper("hcsi_sinsurtask");
        assertEquals(880001L, tasks.loadSingle(881001L).getLong("org.id"));
        // a task that has its org keeps it
        assertEquals(880002L, tasks.loadSingle(881002L).getLong("org.id"));
        assertTrue(printed.contains("org=ST-ORG ST组织"), printed);
        // the second run finds nothing to fill and still disables itself
        assertEquals(2, printed.split("SinsurTaskOrgIdUpdateTask " + DISABLED, -1).length - 1, printed);
    }
}
