/*
 * Calls the file change and sync services the way other apps do, then reads the stored records
 * back through the shared `one` query helper. Each test first boots the seed by running the host
 * with an empty script, so no form opens and only the seeded data is loaded. The two change
 * services take a list of parameter maps, each tagged with a caller `uniqueCode`. Their result's
 * "data" lists only the entries that failed, so a test can check that exactly one entry was
 * refused and that the others were written. Dates are compared as yyyy-MM-dd text.
 */
package kd.sit.hcsi.file;

import static kd.sit.hcsi.file.SinsurFileServicesTest.day;
import static kd.sit.hcsi.file.SinsurFileServicesTest.map;
import static kd.sit.hcsi.file.SinsurFileServicesTest.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.file.SyncPersonServiceHelper;
import kd.sit.hcsi.business.file.attach.SinSurFileBaseHelper;

/**
 * The change services other apps call, as they call them (Long ids, Date values, data
 * objects), on the file seed booted by the host: 赵六's files SF0009/SF0010 at payer WP02 (standards STD01/STD02).
 */
class SinsurFileChangeServicesTest {

    /**
     * Formats the date as its day in the JVM's default time zone. The time of day is dropped, so
     * two dates on the same day compare equal as text.
     */
    static String text(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    // hisChangeSinSurFileStdAndBases: SF0009 moves to the pension-only STD02 from 2024-07-01; a base of a welfare
    // type the standard lacks is refused with the module's code 236
    @Test
    @SuppressWarnings("unchecked")
    void changeStandardAndBases() throws Exception {
        // An empty script boots the seed and nothing else, so the service calls below act on the
        // seeded files.
        Host.run(SinsurFileJobsTest.SEED, Collections.<String>emptyList());
        Date bsed = day("2024-07-01");
        List<Map<String, Object>> params = new ArrayList<Map<String, Object>>();
        // Entry "c" moves SF0009 (800009) to STD02 (740002) with a single pension (700001) base.
        // The later check reads 9500, the second amount given here, under property 1020.
        params.add(map("uniqueCode", "c", "sinSurFileStd", map("sinSurFileId", 800009L, "sinSurStdId", 740002L, "bsed", bsed),
                "sinSurFileBases", Arrays.asList(SinsurFileServicesTest.base(700001L, bsed, true, "9000", "9500"))));
        // Entry "e" asks for the same pension-only standard on 800010 but brings a medical
        // (700002) base, so it is the entry expected to be refused.
        params.add(map("uniqueCode", "e", "sinSurFileStd", map("sinSurFileId", 800010L, "sinSurStdId", 740002L, "bsed", bsed),
                "sinSurFileBases", Arrays.asList(SinsurFileServicesTest.base(700002L, bsed, true, "9000", "9500"))));
        Map<String, Object> result = SinSurFileBaseHelper.hisChangeSinSurFileStdAndBases(params);
        // Only failures appear in "data": one entry here means "c" went through.
        List<Map<Object, Object>> errors = (List<Map<Object, Object>>) result.get("data");
        assertEquals(1, errors.size(), String.valueOf(result));
        assertEquals("e", errors.get(0).get("uniqueCode"));
        assertEquals(236, errors.get(0).get("errorCode"));
        // The new standard version is queried among records flagged iscurrentversion false that
        // start exactly on the change date.
        DynamicObject std = one("hcsi_sinsurfilestd", "sinsurstd,bsed", new QFilter("sinsurfile", "=", 800009L),
                new QFilter("iscurrentversion", "=", Boolean.FALSE), new QFilter("bsed", "=", bsed));
        assertEquals(740002L, std.getLong("sinsurstd.id"), String.valueOf(result));
        DynamicObject pension = one("hcsi_sinsurbase", "insured,entryentity.insuranceprop,entryentity.numvalue,entryentity.entryboid",
                new QFilter("sinsurfile", "=", 800009L), new QFilter("welfaretype", "=", 700001L),
                new QFilter("iscurrentversion", "=", Boolean.FALSE), new QFilter("bsed", "=", bsed));
        // `compareTo` is used rather than `equals`, so a stored scale such as 9500.00 still
        // matches 9500.
        assertEquals(0, new BigDecimal("9500").compareTo(SinSurBaseImportTest.value(pension, 1020L)));
        // No medical base was passed for 800009, yet a medical version dated the same day must
        // exist. It is turned uninsured because the new standard lacks that welfare type.
        DynamicObject medical = one("hcsi_sinsurbase", "insured,entryentity.entryboid", new QFilter("sinsurfile", "=", 800009L),
                new QFilter("welfaretype", "=", 700002L), new QFilter("iscurrentversion", "=", Boolean.FALSE),
                new QFilter("bsed", "=", bsed));
        assertFalse(medical.getBoolean("insured")); // STD02 has no medical insurance
        // each entry row of the new versions has its own entry business id
        List<Object> entryBoIds = new ArrayList<Object>();
        // Gathers every row's entryboid from both new bases. A set no smaller than the list proves
        // no id is repeated, not even across the two bases.
        for (DynamicObject base : Arrays.asList(pension, medical)) {
            for (DynamicObject entry : base.getDynamicObjectCollection("entryentity")) {
                entryBoIds.add(entry.get("entryboid"));
            }
        }
        assertEquals(entryBoIds.size(), new HashSet<Object>(entryBoIds).size(), entryBoIds.toString());
    }

    // hisChangeSinSurFileStds (a file without standards is reported, not thrown): SF0010 gets a new
    // standard version with the given description; SF0001 has no standard
    @Test
    @SuppressWarnings("unchecked")
    void changeStandardsOfFiles() throws Exception {
        Host.run(SinsurFileJobsTest.SEED, Collections.<String>emptyList());
        List<Map<String, Object>> params = new ArrayList<Map<String, Object>>();
        // Entry "a" gives a description. Entry "b" names SF0001 (800001), which has no standard
        // and so must be reported rather than thrown.
        params.add(map("uniqueCode", "a", "sinSurFileId", 800010L, "description", "调整说明"));
        params.add(map("uniqueCode", "b", "sinSurFileId", 800001L));
        Map<String, Object> result = SinSurFileBaseHelper.hisChangeSinSurFileStds(params);
        List<Map<Object, Object>> errors = (List<Map<Object, Object>>) result.get("data");
        assertEquals(1, errors.size(), String.valueOf(result));
        assertEquals("b", errors.get(0).get("uniqueCode"));
        // 226 is the code for a file without a standard, distinct from the 236 refusal above.
        assertEquals(226, errors.get(0).get("errorCode"));
        DynamicObject std = one("hcsi_sinsurfilestd", "description,bsed", new QFilter("sinsurfile", "=", 800010L),
                new QFilter("iscurrentversion", "=", Boolean.TRUE));
        assertEquals("调整说明", std.getString("description"));
        // The current version still starts on 2024-01-01: a change given no date moves none.
        assertEquals("2024-01-01", text(std.getDate("bsed")));
    }

    // synchroInfo (the person query is limited to current records): 赵六 joins payer WP01 (上海); his person
    // record moved to 北京, so a file and a 上海 person record are created
    @Test
    @SuppressWarnings("unchecked")
    void synchroniseANewFile() throws Exception {
        Host.run(SinsurFileJobsTest.SEED, Collections.<String>emptyList());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurfile");
        // An unsaved file object is filled as a caller would fill it: payer WP01 (400001),
        // organisation, employee group, status and start date.
        DynamicObject data = helper.generateEmptyDynamicObject();
        data.set("welfarepayer", new HRBaseServiceHelper("sitbs_welfarepayer").loadSingle(400001L));
        data.set("org", new HRBaseServiceHelper("bos_org").loadSingle(100001L));
        data.set("empgroup", new HRBaseServiceHelper("hbss_empgroup").loadSingle(300001L));
        data.set("sinsurstatus", "normal");
        data.set("bsed", day("2024-09-01"));
        // The employee and person are empty objects of the hrpi entities, holding only the fields
        // this sync is given.
        DynamicObject employee = helper.generateEmptyDynamicObject("hrpi_employee");
        employee.set("boid", 600004L);
        employee.set("startdate", day("2023-01-01"));
        employee.set("empnumber", "E004");
        DynamicObject person = helper.generateEmptyDynamicObject("hrpi_person");
        person.set("boid", 500004L);
        person.set("name", "赵六");
        // The sync receives the employee and person lists under "hsas_employee" and
        // "hsas_personhr", wrapped in "apiDataList", with flowType "1".
        Map<String, Object> api = new HashMap<String, Object>();
        api.put("hsas_employee", Arrays.asList(employee));
        api.put("hsas_personhr", Arrays.asList(person));
        Map<String, Object> result = SyncPersonServiceHelper.synchroInfo(data, map("flowType", "1"), map("apiDataList", api));
        // 200 is the success code. The whole result is printed if it is anything else.
        assertEquals(200, result.get("code"), String.valueOf(result));
        // The file is looked up by employee and payer, and its name must come from the supplied
        // person.
        DynamicObject file = one("hcsi_sinsurfile", "name,bsed", new QFilter("employee", "=", 600004L),
                new QFilter("welfarepayer", "=", 400001L));
        assertEquals("赵六", file.getString("name"));
        // A current person record at place 200001 shows a 上海 record was created even though the
        // seeded person moved to 北京.
        assertNotNull(one("hcsi_sinsurperson", "id", new QFilter("employee", "=", 600004L),
                new QFilter("placeofwelfare", "=", 200001L), new QFilter("iscurrentversion", "=", Boolean.TRUE)));
    }
}
