/*
 * Exercises the social-insurance file service helpers directly, with each test first running the
 * host on SinsurFileJobsTest.SEED. The builders day, map and base assemble the list-of-map
 * parameters that the helpers take, and one reads a single stored row back. The tests cover saving
 * a file's standard and bases, person records looked up by file and by file version, the licence
 * check, the file-operation helpers, and a history change of bases on an audited file. Each test
 * asserts both the error list that is returned and the current and history rows that are stored.
 */
package kd.sit.hcsi.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.file.SinSurPersonCertCommonHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.business.file.SinsurPersonServiceHelper;
import kd.sit.hcsi.business.file.attach.SinSurFileBaseHelper;

/**
 * The public services other apps call, on the file seed (booted by the host): standards and
 * bases saved for a file, the person records of files, the helpers of the file operations and the licence check.
 */
class SinsurFileServicesTest {

    /**
     * Parses yyyy-MM-dd text to midnight of that day in the default time zone; malformed text
     * throws ParseException, which fails the test.
     */
    static Date day(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    /**
     * Builds a HashMap from alternating key and value arguments, so map("a", 1, "b", 2) gives
     * {a=1, b=2}. Keys must be Strings or the cast throws. An odd argument count throws
     * ArrayIndexOutOfBoundsException at the last key, and a repeated key keeps its last value.
     */
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    /**
     * Builds one welfare type's base entry in the shape the save and change helpers read: two
     * insurance items, property 1010 with the personal value and 1020 with the company value.
     * Either value may be null for a type that is not insured.
     */
    static Map<String, Object> base(long welfareType, Date bsed, boolean insured, String personal, String company) {
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        items.add(map("insurancePropId", 1010L, "insurancePropValue", personal));
        items.add(map("insurancePropId", 1020L, "insurancePropValue", company));
        return map("welfareTypeId", welfareType, "bsed", bsed, "insured", insured, "insuranceItem", items);
    }

    /**
     * Returns the single row that matches every filter, holding only the selected fields; the
     * delete check relies on it giving null when nothing matches.
     */
    static DynamicObject one(String entity, String select, QFilter... filters) {
        return new HRBaseServiceHelper(entity).queryOne(select, filters);
    }

    // SinSurFileBaseHelper.saveSinSurFileStdAndBases: a file's standard and bases (current row and its version)
    @Test
    @SuppressWarnings("unchecked")
    void saveStandardAndBasesOfAFile() throws Exception {
        Host.run(SinsurFileJobsTest.SEED, Collections.<String>emptyList());
        Date bsed = day("2024-03-01");
        List<Map<String, Object>> params = new ArrayList<Map<String, Object>>();
        // u1 is a complete entry: file 800002 gets standard 740001 from 2024-03-01, with type
        // 700001 insured at personal 7000 and company 7500, and type 700002 not insured with no
        // values.
        params.add(map("uniqueCode", "u1", "sinSurFileStd", map("sinSurFileId", 800002L, "sinSurStdId", 740001L, "bsed", bsed),
                "sinSurFileBases", Arrays.asList(base(700001L, bsed, true, "7000", "7500"), base(700002L, bsed, false, null, null))));
        // u2 has no bsed, so it is the entry expected to fail, while the call as a whole still
        // reports success.
        params.add(map("uniqueCode", "u2", "sinSurFileStd", map("sinSurFileId", 800002L, "sinSurStdId", 740001L)));
        Map<String, Object> result = SinSurFileBaseHelper.saveSinSurFileStdAndBases(params);
        assertEquals(Boolean.TRUE, result.get("success"));
        List<Map<Object, Object>> errors = (List<Map<Object, Object>>) result.get("data");
        assertEquals(1, errors.size(), String.valueOf(result)); // only the failed entry is reported
        assertEquals("u2", errors.get(0).get("uniqueCode"));
        // u2 lacks an effective date, and the helper reports that case with code 230 and the
        // matching message.
        assertEquals(230, errors.get(0).get("errorCode"));
        assertEquals("请填写生效日期字段", errors.get(0).get("message"));
        // The file's current standard row must now point to standard 740001.
        assertEquals(740001L, one("hcsi_sinsurfilestd", "sinsurstd", new QFilter("sinsurfile", "=", 800002L),
                new QFilter("iscurrentversion", "=", Boolean.TRUE)).getLong("sinsurstd.id"));
        // The saved bases exist both as the current row and as its history version, and both must
        // carry the same values.
        for (boolean current : new boolean[] {true, false}) {
            DynamicObject pension = one("hcsi_sinsurbase", "insured,status,entryentity.insuranceprop,entryentity.numvalue",
                    new QFilter("sinsurfile", "=", 800002L), new QFilter("welfaretype", "=", 700001L),
                    new QFilter("iscurrentversion", "=", current));
            assertTrue(pension.getBoolean("insured"));
            assertEquals("A", pension.getString("status")); // the file is saved, not audited
            // compareTo is used instead of equals so that a stored scale such as 7500.00 still
            // matches 7500; value reads the amount of property 1020.
            assertEquals(0, new BigDecimal("7500").compareTo(SinSurBaseImportTest.value(pension, 1020L)));
        }
    }

    // SinsurPersonServiceHelper (the history filters apply to the person query): the current record
    // for files, the version for file versions; the licence check refuses
    @Test
    void personOfFilesAndTheLicence() throws Exception {
        Host.run(SinsurFileJobsTest.SEED, Collections.<String>emptyList());
        // The test expects savePerson to leave a non-current version with boid 810001, and the
        // next query reads that version's id.
        SinsurPersonServiceHelper.savePerson(new HRBaseServiceHelper("hcsi_sinsurperson").loadSingle(810001L));
        long version = one("hcsi_sinsurperson", "id", new QFilter("boid", "=", 810001L),
                new QFilter("iscurrentversion", "=", Boolean.FALSE)).getLong("id");
        // Looked up by file id, the helper returns the current person record itself, keyed by that
        // file id.
        assertEquals(810001L, SinsurPersonServiceHelper.getSinsurPersonByFileIds(Arrays.asList(800001L)).get(800001L).getPkValue());
        List<Map<String, Object>> params = new ArrayList<Map<String, Object>>();
        // Each map names a file version and a period end. The helper writes the matching person
        // into the same map under sinsurPerson, so the result is read back from params.
        params.add(map("fileVId", 800001L, "periodEndDate", day("2024-06-30")));
        SinsurPersonServiceHelper.getSinsurPersonByFileVIds(params);
        // For a file version, the match is the history version saved above, not the current
        // record.
        assertEquals(version, ((DynamicObject) params.get(0).get("sinsurPerson")).getPkValue());
        // On the seed's data, the certificate check for this id answers result false.
        Map<String, Object> cert = SinSurPersonCertCommonHelper.verifyCertForApply(Arrays.asList(5101L));
        assertEquals(Boolean.FALSE, cert.get("result"));
    }

    // SinsurFileServiceHelper: helpers of the file operations
    @Test
    void fileOperationHelpers() throws Exception {
        Host.run(SinsurFileJobsTest.SEED, Collections.<String>emptyList());
        DynamicObject file = new HRBaseServiceHelper("hcsi_sinsurfile").loadSingle(800007L);
        // The audit end-operation args carry the loaded file. The helper maps related entity
        // numbers to row ids, and the map must include both the standard and the base entities.
        Map<String, List<Long>> related = SinsurFileServiceHelper.getFileMultiEntityPkIds(
                new kd.bos.entity.plugin.args.EndOperationTransactionArgs("audit", new DynamicObject[] {file}));
        assertTrue(related.containsKey("hcsi_sinsurfilestd") && related.containsKey("hcsi_sinsurbase"), String.valueOf(related));
        // Blanking these three fields lets the test see setSinSurFileDefaultValue fill them again
        // from the file's seeded data.
        file.set("name", null);
        file.set("welfarepayertheory", null);
        file.set("personindexid", 0L);
        SinsurFileServiceHelper.setSinSurFileDefaultValue(new DynamicObject[] {file});
        assertEquals("王五", file.getString("name"));
        assertEquals(400001L, file.getLong("welfarepayertheory.id"));
        assertEquals(5103L, file.getLong("personindexid"));

        // a second file of 王五 at the same place, abandoned then deleted
        DynamicObject second = new HRBaseServiceHelper("hcsi_sinsurfile").loadSingle(800007L);
        // Id 0 and boid 0 make saveOne insert a copy. The returned id is then set as its own boid
        // and saved again, so the copy stands as its own business object.
        second.setPkValue(0L);
        second.set("boid", 0L);
        second.set("number", "SF0099");
        long id = (Long) new HRBaseServiceHelper("hcsi_sinsurfile").saveOne(second);
        second.set("boid", id);
        new HRBaseServiceHelper("hcsi_sinsurfile").saveOne(second);
        // Abandoning puts the copy in status E, and deleteFileAll is then expected to leave no row
        // with its number.
        SinsurFileServiceHelper.abandonFile(Arrays.asList(id));
        assertEquals("E", one("hcsi_sinsurfile", "status", new QFilter("id", "=", id)).getString("status"));
        SinsurFileServiceHelper.deleteFileAll(Arrays.asList(id));
        assertNull(one("hcsi_sinsurfile", "id", new QFilter("number", "=", "SF0099")));
        // 王五 still has SF0007 at that place: his person record stays
        assertEquals(810003L, one("hcsi_sinsurperson", "id", new QFilter("id", "=", 810003L)).getLong("id"));
        // The seeded file 800007 is expected to be absent from the already-calculated ids that the
        // helper returns.
        assertFalse(SinsurFileServiceHelper.getAlreadyCalFileIds(Arrays.asList(800007L)).contains(800007L));
    }

    // SinSurFileBaseHelper.hisChangeSinSurBases: a new version of a welfare type's bases of an audited file
    @Test
    @SuppressWarnings("unchecked")
    void changeBasesOfAnAuditedFile() throws Exception {
        Host.run(SinsurFileJobsTest.SEED, Collections.<String>emptyList());
        HRBaseServiceHelper files = new HRBaseServiceHelper("hcsi_sinsurfile");
        DynamicObject file = files.loadSingle(800007L); // a file of 王五 of its own, saved (A), given its standard
        // This is the same insert-a-copy step as in the helpers test. A bsled of 2999-12-31 gives
        // the copy an end far in the future.
        file.setPkValue(0L);
        file.set("boid", 0L);
        file.set("number", "SF0098");
        file.set("status", "A");
        file.set("sinsurstatus", "normal");
        file.set("bsed", day("2024-01-01"));
        file.set("bsled", day("2999-12-31"));
        long id = (Long) files.saveOne(file);
        file.set("boid", id);
        files.saveOne(file);
        Date bsed = day("2024-04-01");
        List<Map<String, Object>> params = new ArrayList<Map<String, Object>>();
        // The first save gives the copy its standard and uninsured bases for both types from
        // 2024-04-01, while the copy is still saved and not audited.
        params.add(map("uniqueCode", "s", "sinSurFileStd", map("sinSurFileId", id, "sinSurStdId", 740001L, "bsed", bsed),
                "sinSurFileBases", Arrays.asList(base(700001L, bsed, false, null, null), base(700002L, bsed, false, null, null))));
        SinSurFileBaseHelper.saveSinSurFileStdAndBases(params);
        // The copy is audited (status C) only after its bases exist, so the change below works on
        // an audited file.
        file.set("status", "C");
        files.saveOne(file);

        // params is reused, so it is cleared before the change entries are built.
        params.clear();
        // Entry c moves type 700002 to insured from 2024-08-01, at personal 6600 and company 6800;
        // base is called here only for its item list.
        params.add(map("uniqueCode", "c", "sinSurFileBase", map("sinSurFileId", id, "welfareTypeId", 700002L, "bsed",
                day("2024-08-01"), "insured", true, "insuranceItem", base(700002L, null, true, "6600", "6800").get("insuranceItem"))));
        // Entry d has no bsed and no items, and it is the one entry expected in the error list.
        params.add(map("uniqueCode", "d", "sinSurFileBase", map("sinSurFileId", id, "welfareTypeId", 700002L)));
        Map<String, Object> result = SinSurFileBaseHelper.hisChangeSinSurBases(params);
        List<Map<Object, Object>> errors = (List<Map<Object, Object>>) result.get("data");
        assertEquals(1, errors.size(), String.valueOf(result));
        assertEquals("d", errors.get(0).get("uniqueCode"));
        // The current row for type 700002 must now hold the change made by c.
        DynamicObject medical = one("hcsi_sinsurbase", "bsed,insured,entryentity.insuranceprop,entryentity.numvalue",
                new QFilter("sinsurfile", "=", id), new QFilter("welfaretype", "=", 700002L),
                new QFilter("iscurrentversion", "=", Boolean.TRUE));
        assertTrue(medical.getBoolean("insured"), String.valueOf(result));
        assertEquals(0, new BigDecimal("6800").compareTo(SinSurBaseImportTest.value(medical, 1020L)));
        // The version effective from 2024-04-01 is kept as history and closed the day before the
        // change: 2024-08-01 minus one day is 2024-07-31.
        DynamicObject before = one("hcsi_sinsurbase", "bsled,insured", new QFilter("sinsurfile", "=", id),
                new QFilter("welfaretype", "=", 700002L), new QFilter("iscurrentversion", "=", Boolean.FALSE),
                new QFilter("bsed", "=", bsed));
        assertEquals("2024-07-31", new SimpleDateFormat("yyyy-MM-dd").format(before.getDate("bsled")));
    }
}
