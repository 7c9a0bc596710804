package kd.sit.hcsi.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Area F job F11 (add): a file's insurance standard added on hcsi_sinsurfilestd (SinSurFileStdAddNewEdit): the
 * standard follows the effective date, a row per welfare type with the standard's limits, rounding on save.
 */
class SinSurFileStdAddTest {

    @Test
    void addStandardWithBasesRoundedByTheStandard() {
        String out = Host.run(SinsurFileJobsTest.SEED, Arrays.asList("form hcsi_sinsurfilestd sinsur_file_id=800007",
                "set bsed 2021-06-01"));
        // the date may not precede the employment: it is put back
        assertTrue(out.contains("tip: 不能早于用工开始日期：【2022-01-01】。"), out);
        assertTrue(out.contains("changed bsed: 2021-06-01 -> \n"), out);
        out = Host.run(SinsurFileJobsTest.SEED, Arrays.asList("form hcsi_sinsurfilestd sinsur_file_id=800007",
                "set bsed 2024-02-01", "set personalcontribution 8000.456 #1",
                "select entryentity 2", "set insured false #2", "op save", "set companycontribution 9000 #1", "op save"));
        // the date brings the payer's only standard and its rows
        assertTrue(out.contains("changed sinsurstd:  -> STD01 上海社保标准"), out);
        assertTrue(out.contains("tip: 养老保险的单位缴费基数未填写。"), out);
        assertTrue(out.contains("tip: 已根据参保标准中设置的舍位方式处理各险种基数。"), out);
        assertTrue(out.contains("operation save: success"), out);
        DynamicObject std = new HRBaseServiceHelper("hcsi_sinsurfilestd").queryOne("sinsurstd,bsed,entryentity.welfaretypeid,"
                + "entryentity.insured,entryentity.personalcontribution,entryentity.personalupperlimit",
                new QFilter[] {new QFilter("sinsurfile", "=", 800007L), new QFilter("iscurrentversion", "=", Boolean.TRUE)});
        assertEquals(740001L, std.getLong("sinsurstd.id"));
        DynamicObject pension = std.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(700001L, pension.getLong("welfaretypeid"));
        assertEquals(0, new BigDecimal("8000").compareTo(pension.getBigDecimal("personalcontribution")));
        assertEquals("30000", pension.getString("personalupperlimit"));
        assertEquals(Boolean.FALSE, std.getDynamicObjectCollection("entryentity").get(1).getBoolean("insured"));
    }
}
