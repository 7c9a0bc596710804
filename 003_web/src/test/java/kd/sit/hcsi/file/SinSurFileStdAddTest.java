package kd.sit.hcsi.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * A file's insurance standard added on hcsi_sinsurfilestd (SinSurFileStdAddNewEdit): the
 * standard follows the effective date, a row per welfare type with the standard's limits, rounding on save, the rows
 * saved as the file's bases (SinSurFileStdSaveOp); and changed after audit (SinSurFileStdHisChangeEdit).
 */
class SinSurFileStdAddTest {

    @Test
    void addStandardWithBasesRoundedByTheStandard() {
        // Each Host.run boots SEED again, so the refused date in this run does not carry into the
        // next one.
        String out = Host.run(SinsurFileJobsTest.SEED, Arrays.asList("form hcsi_sinsurfilestd sinsur_file_id=800007",
                "set bsed 2021-06-01"));
        // the date may not precede the employment: it is put back
        assertTrue(out.contains("tip: 不能早于用工开始日期：【2022-01-01】。"), out);
        // The refused date is cleared, not moved to the employment start: nothing follows the
        // arrow.
        assertTrue(out.contains("changed bsed: 2021-06-01 -> \n"), out);
        // Row 1 is the pension base (700001) and row 2 the medical base (700002). The first save
        // is meant to fail because row 1 has no company figure. Only the second save, after 9000
        // is set, succeeds.
        out = Host.run(SinsurFileJobsTest.SEED, Arrays.asList("form hcsi_sinsurfilestd sinsur_file_id=800007",
                "set bsed 2024-02-01", "set personalcontribution 8000.456 #1",
                "select entryentity 2", "set insured false #2", "op save", "set companycontribution 9000 #1", "op save"));
        // the date brings the payer's only standard and its rows
        assertTrue(out.contains("changed sinsurstd:  -> STD01 上海社保标准"), out);
        // This refusal comes from the first save. The second save's success is asserted below.
        assertTrue(out.contains("tip: 养老保险的单位缴费基数未填写。"), out);
        // The rounding notice comes with the save. The figure entered on the page is 8000.456, not
        // what gets stored.
        assertTrue(out.contains("tip: 已根据参保标准中设置的舍位方式处理各险种基数。"), out);
        assertTrue(out.contains("operation save: success"), out);
        // the standard and the page's rows as the file's bases, audited with the audited file; the rows are not stored
        DynamicObject std = new HRBaseServiceHelper("hcsi_sinsurfilestd").queryOne("sinsurstd,status,entryentity.welfaretypeid",
                new QFilter[] {new QFilter("sinsurfile", "=", 800007L), new QFilter("iscurrentversion", "=", Boolean.TRUE)});
        assertEquals(740001L, std.getLong("sinsurstd.id"));
        assertEquals("C", std.getString("status"));
        // The standard keeps no entry rows. The rows live only as hcsi_sinsurbase records, so an
        // empty collection here is expected.
        assertEquals(0, std.getDynamicObjectCollection("entryentity").size());
        DynamicObject pension = SinSurBaseImportTest.base(800007L, 700001L, true);
        // Rounding by STD01: 8000.456 entered becomes 8000 on the base.
        assertEquals(0, new BigDecimal("8000").compareTo(SinSurBaseImportTest.value(pension, 1010L)));
        // The base starts on the standard's date, not the employment start.
        assertEquals("2024-02-01", SinsurFileChangeServicesTest.text(pension.getDate("bsed")));
        assertEquals("C", pension.getString("status"));
        assertEquals(Boolean.FALSE, SinSurBaseImportTest.base(800007L, 700002L, true).getBoolean("insured"));
        // the file's page shows them again, once
        out = Host.run(SinsurFileJobsTest.SEED, Arrays.asList("list hcsi_sinsurfile",
                "link number " + SinsurFileJobsTest.row("hcsi_sinsurfile", "SF0007"), "in hcsi_sinsurfilestd rows"));
        // The rows are rebuilt from the bases (id=0, never a stored row id). "(2)" makes sure each
        // base shows once after reopening. The open end is 2999-12-31.
        assertTrue(out.contains("entryentity rows (2):\n    #1 id=0 | welfaretype=养老保险 | welfaretypeid=700001 | "
                + "entrybsed=2024-02-01 | entrybsled=2999-12-31 | insured=true | personalcontribution=8000 | companycontribution=9000"), out);
    }

    /** Change after audit: each row's base gets a new version from the new date, the old one ends the day before. */
    @Test
    void changeAfterAuditGivesTheBasesNewVersions() {
        // pkid together with relateFileIds opens the existing audited standard 820009 of file
        // 800009. "confirm yes" answers the prompt the date change raises, and "select 2" picks
        // the second standard in the lookup.
        String out = Host.run(SinsurFileJobsTest.SEED, Arrays.asList("form hcsi_sinsurfilestd pkid=820009 sinsur_file_id=800009 "
                + "relateFileIds={\"hcsi_sinsurfile\":\"800009\",\"hcsi_sinsurfilestd\":\"820009\"}", "op modifyafteraudit",
                "set bsed 2024-09-01", "confirm yes", "f7 sinsurstd", "select 2", "close", "set personalcontribution 8800.4 #1",
                "set companycontribution 9300.6 #1", "op saveafteraudit"));
        // saveafteraudit, not save, is what versions the bases; the steps below depend on it.
        assertTrue(out.contains("operation saveafteraudit: success"), out);
        DynamicObject pension = SinSurBaseImportTest.base(800009L, 700001L, true);
        // The current version keeps the base's id 830009. The earlier state is stored as a
        // non-current record with boid 830009.
        assertEquals(830009L, pension.getPkValue());
        assertEquals("2024-09-01", SinsurFileChangeServicesTest.text(pension.getDate("bsed")));
        // 9300.6 keeps its fraction after saveafteraudit.
        assertEquals(0, new BigDecimal("9300.6").compareTo(SinSurBaseImportTest.value(pension, 1020L)));
        DynamicObject old = new HRBaseServiceHelper("hcsi_sinsurbase").queryOne("bsled", new QFilter[] {
            new QFilter("boid", "=", 830009L), new QFilter("iscurrentversion", "=", Boolean.FALSE), new QFilter("bsed", "<", pension.getDate("bsed"))});
        // The old version ends the day before the new date: 2024-09-01 gives 2024-08-31.
        assertEquals("2024-08-31", SinsurFileChangeServicesTest.text(old.getDate("bsled")));
        // STD02 has no medical insurance: its base is insured up to 2024-08-31, then uninsured
        DynamicObject medical = SinSurBaseImportTest.base(800009L, 700002L, true);
        assertEquals("2024-09-01", SinsurFileChangeServicesTest.text(medical.getDate("bsed")));
        assertFalse(medical.getBoolean("insured"));
        // The medical base's business id is 830029. Its old version must still be insured and
        // close on 2024-08-31.
        DynamicObject insured = new HRBaseServiceHelper("hcsi_sinsurbase").queryOne("bsled,insured", new QFilter[] {
            new QFilter("boid", "=", 830029L), new QFilter("iscurrentversion", "=", Boolean.FALSE), new QFilter("bsed", "<", medical.getDate("bsed"))});
        assertEquals("2024-08-31", SinsurFileChangeServicesTest.text(insured.getDate("bsled")));
        assertTrue(insured.getBoolean("insured"));
    }
}
