/*
 * Checks that social insurance files created by ExtFileApiService.syncFileAndPersonInfo are found
 * by the employee query and by the person-index task, and that a request without a start date is
 * refused with code F016. The first test runs all three over one file. The sync writes the new
 * file id back into the vo, and the query must return that id with employee 9021 and status C. The
 * scheduled task must then copy the person's index id onto the file row.
 */
package kd.sit.hcsi.business.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.store.SeedLoader;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.sit.hcsi.business.task.SinsurFilePersonIndexIdUpdateTask;
import kd.sit.hcsi.common.vo.SinFilePersonVo;

/** Files and persons made by the sync service, read back by the query service and the person-index task. */
public class ExtFileApiServiceDataTest {

    /**
     * Seed rows are linked by id: employee 9021 points at person 9011, and payer 9041 belongs to
     * place 9031. Person 9011's personindexid 5011 is the value the index task must copy onto the
     * file.
     */
    private static final String SEED = "{"
            + "\"bos_org\":[{\"id\":9001,\"number\":\"T-ORG\",\"name\":\"org\"}],"
            + "\"hrpi_person\":[{\"id\":9011,\"boid\":9011,\"iscurrentversion\":true,\"number\":\"P1\",\"name\":\"Li\",\"personindexid\":5011}],"
            + "\"hrpi_employee\":[{\"id\":9021,\"boid\":9021,\"iscurrentversion\":true,\"empnumber\":\"T-E1\",\"person\":9011,\"startdate\":\"2020-01-01\"}],"
            + "\"sitbs_placeofwelfare\":[{\"id\":9031,\"number\":\"T-PW\",\"name\":\"pw\"}],"
            + "\"sitbs_welfarepayer\":[{\"id\":9041,\"number\":\"T-WP\",\"name\":\"wp\",\"placeofwelfare\":9031}],"
            + "\"hbss_empgroup\":[{\"id\":9051,\"number\":\"T-EG\"}],"
            + "\"bd_country\":[{\"id\":9061,\"number\":\"T-CN\"}]}";

    @Test
    public void syncCreatesFilesThatQueryAndIndexTaskSee() throws Exception {
        SeedLoader.load(SEED);
        SinFilePersonVo vo = new SinFilePersonVo();
        // Each number set here matches a seeded number field: T-E1 is the employee, T-ORG the org,
        // T-EG the group, T-WP the payer and T-CN the country.
        vo.setEmpNumber("T-E1");
        vo.setOrgNumber("T-ORG");
        vo.setEmpgroupNumber("T-EG");
        vo.setWelfarepayerNumber("T-WP");
        vo.setManageregionNumber("T-CN");
        vo.setSinsurstatus("seal"); // a sealed file needs no licence: its audit passes the refusing licence stand-in
        vo.setBsed(new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-01"));
        vo.setBsedp(vo.getBsed());
        // Because an audit is requested, the checks below expect status C on both the file and its
        // person record.
        vo.setGenerateAudit(true);
        List<SinFilePersonVo> vos = new ArrayList<SinFilePersonVo>(Collections.singletonList(vo));

        Map<String, Object> sync = new ExtFileApiService().syncFileAndPersonInfo(vos);
        System.out.println("syncFileAndPersonInfo -> " + sync);
        // The whole result map is the failure message, so a refused sync shows its error details.
        assertEquals(Boolean.TRUE, sync.get("success"), String.valueOf(sync));
        // Read after the sync, which fills in the id of the created file.
        Long fileId = vo.getFileId();

        Map<String, Object> param = new HashMap<String, Object>();
        // The query takes employee ids under the employees key, here only the seeded employee.
        param.put("employees", Collections.singletonList(9021L));
        Map<String, Object> found = SinsurFileQueryServiceHelper.querySinsurFileBoByEmp(param);
        System.out.println("querySinsurFileBoByEmp -> " + found);
        List<?> data = (List<?>) found.get("data");
        assertEquals(1, data.size(), String.valueOf(found));
        Map<?, ?> file = (Map<?, ?>) data.get(0);
        assertEquals(fileId, file.get("id"));
        assertEquals(9021L, file.get("employee_id"));
        assertEquals("C", file.get("status"));
        // the person record is audited with its file
        assertEquals(1, count("select count(*) c from t_hcsi_sinsurperson where femployeeid = 9021 and fstatus = 'C' and fiscurrentversion = true"));

        // Registers the ids so that the task, given t-pidx, runs under the known job j-pidx; the
        // last assertion expects that job to be disabled after one run.
        new ScheduleManager().registerTask(new TaskInfo("t-pidx", "j-pidx", "s-pidx"));
        SinsurFilePersonIndexIdUpdateTask task = new SinsurFilePersonIndexIdUpdateTask();
        task.setTaskId("t-pidx");
        task.execute(null, new HashMap<String, Object>());
        assertEquals(1, count("select count(*) c from t_hcsi_sinsurfile where fid = " + fileId + " and fpersonindexid = 5011"));
        assertTrue(!new ScheduleManager().isJobEnabled("j-pidx"));
    }

    @Test
    public void fileWithoutBsedIsRefusedWithItsOwnCode() {
        // Only the employee and payer numbers are set, and bsed is left null. T-E2 is in no seed
        // row, yet the first reported error must be F016.
        SinFilePersonVo vo = new SinFilePersonVo();
        vo.setEmpNumber("T-E2");
        vo.setWelfarepayerNumber("T-WP");
        Map<String, Object> r = new ExtFileApiService().syncFileAndPersonInfo(new ArrayList<SinFilePersonVo>(Collections.singletonList(vo)));
        assertEquals("F016", ((Map<?, ?>) ((List<?>) r.get("errorInfos")).get(0)).get("errorCode"), String.valueOf(r));
    }

    /**
     * Runs a count query aliased c on the sit route. A count without grouping returns exactly one
     * row, so a single next is enough.
     */
    private static long count(String sql) {
        DataSet ds = DB.queryDataSet("test", DBRoute.of("sit"), sql);
        return ds.next().getLong("c");
    }
}
