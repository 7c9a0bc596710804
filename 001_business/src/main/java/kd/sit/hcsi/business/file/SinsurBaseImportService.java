/*
 * Builds Excel workbooks with Apache POI's streaming SXSSF API for importing social insurance base
 * data. It produces either a template, optionally pre-filled with people from a page-cache id
 * list, or an error-result file that copies the uploaded header and data rows with a message
 * column added in front. The type value "1" selects the layout with per-insurance-type column
 * groups taken from a standard record; any other value selects a fixed nine-column layout. Header
 * and description content is built as a list of rows, each row being a list of cell maps with keys
 * such as index, value, header, color, mustInput, isDropDown and dropDownList, and createCellData
 * renders those maps. Each finished workbook is stored through ExcelHelper.storeFile, whose result
 * is returned, while an Exception is logged and yields an empty string.
 */
package kd.sit.hcsi.business.file;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseImportAddExcelColumnEvent;
import kd.sit.sitbp.business.helper.excel.ExcelHelper;
import kd.sit.sitbp.common.enums.SITShowType;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;

public class SinsurBaseImportService {

    private static final Log logger = LogFactory.getLog(SinsurBaseImportService.class);
    /**
     * Two localized choice strings shared by every header cell flagged isDropDown; createCellData
     * hands this list to setCellValidation as the explicit-list constraint for the insured
     * columns.
     */
    List<String> dropDownList = Arrays.asList(ResManager.loadKDString("是", "SinsurBaseImportService_15", "sit-hcsi-business", new Object[0])
            , ResManager.loadKDString("否", "SinsurBaseImportService_16", "sit-hcsi-business", new Object[0]));


    /**
     * Reads the person id list cached under "sinsurbase_import_userid" and delegates; a missing
     * cache entry gives a null list, which assemblePersonDataList turns into an empty list, so the
     * template is still produced without person rows.
     */
    public String exportExcelTemplate(HRPageCache pageCache, String type, long welfarepayerId, long coanddimrefId, long sinSurStdId, boolean isTemplate) {
        List<Long> personIdList = pageCache.get("sinsurbase_import_userid", List.class);
        return this.exportStdBaseExcelTemplate(personIdList, welfarepayerId, coanddimrefId, sinSurStdId, isTemplate, type);
    }

    /**
     * Writes a template workbook and returns the stored file's result. Any Exception from building
     * or storing is logged and "" is returned instead, so callers must treat an empty result as
     * failure; Errors that are not Exceptions still propagate.
     */
    private String exportStdBaseExcelTemplate(List<Long> personIdList, long welfarepayerId, long coanddimrefId, long sinSurStdId, boolean isTemplate, String type) {
        String url = "";

        try {
            SXSSFWorkbook wb = new SXSSFWorkbook();
            Throwable primaryError = null;

            try {
                // Removing the first four characters of the yyyyMMdd string leaves MMdd, so the
                // file name carries only month and day.
                String monthDay = SITDateTimeUtils.format(new Date(), "yyyyMMdd").substring(4);
                String exportFileName;
                // Only the exact string "1" selects the standard-plus-base file name; any other
                // value, including null, gets the base-only name.
                if (SITStringUtils.equals("1", type)) {
                    exportFileName = MessageFormat.format(ResManager.loadKDString("添加及更新参保标准及险种基数_引入模板_{0}.xlsx", "SinsurBaseImportService_17", "sit-hcsi-business", new Object[0]), monthDay);
                } else {
                    exportFileName = MessageFormat.format(ResManager.loadKDString("仅更新险种基数_引入模板_{0}.xlsx", "SinsurBaseImportService_0", "sit-hcsi-business", new Object[0]), monthDay);
                }

                List<Map<String, String>> personDataList = this.assemblePersonDataList(personIdList);
                // The uploaded header rows, data rows and error list are passed as null because
                // the template branch of createStdBaseDataSheet never reads them.
                this.createStdBaseDataSheet(wb, personDataList, isTemplate, coanddimrefId, sinSurStdId, type, null, null, null);
                url = ExcelHelper.storeFile(wb, exportFileName);
            } catch (Throwable t) {
                primaryError = t;
                throw t;
            } finally {
                if (wb != null) {
                    if (primaryError != null) {
                        try {
                            wb.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        wb.close();
                    }
                }

            }
        } catch (Exception exception) {
            logger.error("SinsurBaseImportService  error : ", exception);
        }

        return url;
    }

    /**
     * Writes the error-result workbook: dataHead rows are copied from row 0 with their original
     * styling rules, and rows from dataRow are written below them with messages from errDataList.
     * Because coanddimrefId is unboxed when passed on, a null id throws, which the catch below
     * turns into a logged error and an empty result.
     */
    public String genErrDataExcel(List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow, List<Map<String, String>> errDataList, String type, Long coanddimrefId, long sinSurStdId) {
        String url = "";

        try {
            SXSSFWorkbook wb = new SXSSFWorkbook();
            Throwable primaryError = null;

            try {
                String monthDay = SITDateTimeUtils.format(new Date(), "yyyyMMdd").substring(4);
                String exportFileName;
                if (SITStringUtils.equals("1", type)) {
                    exportFileName = MessageFormat.format(ResManager.loadKDString("添加及更新参保标准及险种基数_数据引入失败结果_{0}.xlsx", "SinsurBaseImportService_45", "sit-hcsi-business", new Object[0]), monthDay);
                } else {
                    exportFileName = MessageFormat.format(ResManager.loadKDString("仅更新险种基数_数据引入失败结果_{0}.xlsx", "SinsurBaseImportService_46", "sit-hcsi-business", new Object[0]), monthDay);
                }

                // No person list and isTemplate false sends createStdBaseDataSheet down its error
                // branch.
                this.createStdBaseDataSheet(wb, null, false, coanddimrefId, sinSurStdId, type, dataHead, dataRow, errDataList);
                url = ExcelHelper.storeFile(wb, exportFileName);
            } catch (Throwable t) {
                primaryError = t;
                throw t;
            } finally {
                if (wb != null) {
                    if (primaryError != null) {
                        try {
                            wb.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        wb.close();
                    }
                }

            }
        } catch (Exception exception) {
            logger.error("SinsurBaseImportService_genErrDataExcel_error ", exception);
        }

        return url;
    }

    /**
     * Lays out one sheet. A template gets description rows from row 0, the two header rows at
     * headIndex and person rows from dataIndex. An error file gets the uploaded header rows, which
     * already contain description and header rows, followed by error rows from dataIndex.
     */
    private void createStdBaseDataSheet(SXSSFWorkbook wb, List<Map<String, String>> personDataList, boolean isTemplate, long coanddimrefId, long sinSurStdId, String type, List<Map<Integer, String>> dataHeader, List<Map<Integer, String>> dataRow, List<Map<String, String>> errDataList) {
        SXSSFSheet sheet = wb.createSheet();
        // A window size of -1 keeps every row in memory instead of flushing older rows to disk, so
        // rows created earlier stay accessible while the sheet is built.
        sheet.setRandomAccessWindowSize(-1);
        Map<String, String> descMap = new HashMap(2);
        // descMap is filled only while the type "1" header list is built, so this call must come
        // before assembleStdBaseDescList, which reads the names out of it.
        List<List<Map<String, Object>>> headList = this.getHeaderListByType(coanddimrefId, sinSurStdId, type, descMap);
        List descList;
        int headIndex;
        int dataIndex;
        SinSurFileBaseImportAddExcelColumnEvent sinSurFileBaseImportAddExcelColumnEvent;
        if (SITStringUtils.equals("1", type)) {
            descList = this.assembleStdBaseDescList(descMap);
            // Type "1" layout: four description rows (0-3), header rows 4 and 5, data from row 6.
            // The other layout: two description rows, header rows 2 and 3, data from row 4. The
            // error file and the later import parsing depend on these same offsets.
            headIndex = 4;
            dataIndex = 6;
        } else {
            // headList is handed to SinSurFileStdServiceHelper.addExcelColumn inside the event
            // before column widths are set, so the width loop uses the size of headList's first
            // row as it stands after that call.
            sinSurFileBaseImportAddExcelColumnEvent = new SinSurFileBaseImportAddExcelColumnEvent(headList);
            SinSurFileStdServiceHelper.addExcelColumn(sinSurFileBaseImportAddExcelColumnEvent);
            descList = this.assembleOnlyBaseDescDataList();
            headIndex = 2;
            dataIndex = 4;
        }

        // Row 0 of headList holds the field numbers, so its size is the column count; when the
        // coanddimref record is not found both header rows are empty and no width is set.
        this.setSheetColumnWidth(sheet, ((List)headList.get(0)).size(), isTemplate);
        if (isTemplate) {
            this.writeDescAndHeaderRow(0, sheet, descList, isTemplate, dataHeader, "");
            this.writeDescAndHeaderRow(headIndex, sheet, headList, isTemplate, dataHeader, "");
            List<List<Map<String, Object>>> personList = this.assemblePersonList(personDataList);
            // Persons are written only when assemblePersonDataList found any; otherwise the
            // template ends after the header rows.
            if (!SITListUtil.isEmpty(personList)) {
                this.writeExportPersonData(dataIndex, sheet, personList, isTemplate);
            }
        } else {
            // The uploaded header rows are written from row 0 and styled by type in
            // createErrCellData, and the headIndex offset is not used here.
            this.writeDescAndHeaderRow(0, sheet, headList, isTemplate, dataHeader, type);
            this.writeErrorPersonData(dataRow, dataIndex, sheet, errDataList);
        }

    }

    /**
     * Writes the error rows of the result file. Each output row has the message in column 0 and
     * the uploaded cells shifted right by one. Error maps are keyed by their dataIndex string, and
     * the first entry wins on a duplicate key.
     */
    private void writeErrorPersonData(List<Map<Integer, String>> dataRow, int dataIndex, SXSSFSheet sheet, List<Map<String, String>> errDataList) {
        Map<String, Map<String, String>> errMap = (Map)errDataList.stream().collect(Collectors.toMap((key) -> {
            return key.get("dataIndex");
        }, Function.identity(), (v1, v2) -> {
            return v1;
        }));
        // The style is copied from the header helper and then given a font with colour index 10,
        // the same treatment writeDescAndHeaderRow gives its redColumnStyle.
        CellStyle redColumnStyle = this.getColumnStyle(true, 0, 0, SITShowType.TEXT.getCode(), HorizontalAlignment.GENERAL, sheet.getWorkbook(), (short)9, true);
        Font font = sheet.getWorkbook().createFont();
        font.setColor((short)10);
        redColumnStyle.setFont(font);
        // an error at index "0" applies to every data row
        Map<String, String> errMsgMap = (Map)errMap.get("0");
        if (errMsgMap != null) {
            // A whole-file error with no data rows still produces one row, holding only the
            // message, at dataIndex.
            if (SITListUtil.isEmpty(dataRow)) {
                SXSSFRow errRow = sheet.createRow(dataIndex);
                SXSSFCell cell = errRow.createCell(0);
                cell.setCellValue(errMsgMap.get("errMsg"));
                cell.setCellStyle(redColumnStyle);
            } else {
                // Every uploaded row is repeated with the same whole-file message, on consecutive
                // rows starting at dataIndex.
                Iterator dataRowIterator = dataRow.iterator();

                while(dataRowIterator.hasNext()) {
                    Map<Integer, String> data = (Map)dataRowIterator.next();
                    SXSSFRow row = sheet.createRow(dataIndex);
                    SXSSFCell cell = row.createCell(0);
                    cell.setCellValue(errMsgMap.get("errMsg"));
                    cell.setCellStyle(redColumnStyle);
                    Iterator cellIterator = data.entrySet().iterator();

                    while(cellIterator.hasNext()) {
                        Entry<Integer, String> cellData = (Entry)cellIterator.next();
                        SXSSFCell dataCell = row.createCell(cellData.getKey() + 1);
                        dataCell.setCellValue(cellData.getValue());
                    }

                    ++dataIndex;
                }
            }
        } else {
            Map<String, Map<Integer, String>> dataMap = new HashMap(16);
            // Keys are 1-based Excel row numbers of the upload: with type "1" dataIndex is 6, so
            // the first data row (sheet row 6) gets key "7". assembleErrMap callers must use that
            // same numbering for the error to find its data.
            int index = dataIndex + 1;

            for(Iterator singleIterator = dataRow.iterator(); singleIterator.hasNext(); ++index) {
                Map<Integer, String> single = (Map)singleIterator.next();
                dataMap.put(index + "", single);
            }

            // Only rows that have an error are written, packed onto consecutive sheet rows from
            // dataIndex; their order follows HashMap iteration of errMap rather than the row
            // numbers.
            Iterator errIterator = errMap.entrySet().iterator();

            while(errIterator.hasNext()) {
                Entry<String, Map<String, String>> entry = (Entry)errIterator.next();
                Map<String, String> rowErrMsgMap = (Map)entry.getValue();
                SXSSFRow row = sheet.createRow(dataIndex);
                SXSSFCell errCell = row.createCell(0);
                errCell.setCellValue(rowErrMsgMap.get("errMsg"));
                errCell.setCellStyle(redColumnStyle);
                Map<Integer, String> dataRowMap = (Map)dataMap.get(entry.getKey());
                // An error whose row number has no matching data row is written with the message
                // only.
                if (dataRowMap != null) {
                    Iterator cellDataIterator = dataRowMap.entrySet().iterator();

                    while(cellDataIterator.hasNext()) {
                        Entry<Integer, String> cellData = (Entry)cellDataIterator.next();
                        SXSSFCell cell = row.createCell(cellData.getKey() + 1);
                        cell.setCellValue(cellData.getValue());
                    }
                }

                ++dataIndex;
            }
        }

    }

    /**
     * Builds one error entry for writeErrorPersonData. dataIndex is stored as a string so it
     * matches that method's row-number keys, and the value 0 marks a message that applies to every
     * row; isAll is stored as "1" or "0".
     */
    public Map<String, String> assembleErrMap(int dataIndex, boolean isAll, String fileNumber, String msg) {
        Map<String, String> errMap = new HashMap(4);
        errMap.put("fileNumber", fileNumber);
        errMap.put("errMsg", msg);
        errMap.put("isAll", isAll ? "1" : "0");
        errMap.put("dataIndex", String.valueOf(dataIndex));
        return errMap;
    }

    /**
     * Returns two header rows: row 0 holds the field numbers (header false) and row 1 the display
     * names (header true). Only the type "1" branch writes into descMap.
     */
    public List<List<Map<String, Object>>> getHeaderListByType(long coanddimrefId, long sinSurStdId, String type, Map<String, String> descMap) {
        List headList;
        if (SITStringUtils.equals("1", type)) {
            headList = this.assembleStdBaseHeaderList(coanddimrefId, sinSurStdId, descMap);
        } else {
            headList = this.assembleOnlyBaseHeaderList();
        }

        return headList;
    }

    /**
     * Builds the four type "1" description rows: payer, standard plus the coanddimref id in column
     * 1 of the same row, a title, and the instruction text. A key missing from descMap, as after
     * an unmatched coanddimref, is formatted by MessageFormat as the text "null".
     */
    private List<List<Map<String, Object>>> assembleStdBaseDescList(Map<String, String> descMap) {
        List<List<Map<String, Object>>> descList = new ArrayList(2);
        List<Map<String, Object>> rowList1 = new ArrayList(1);
        List<Map<String, Object>> rowList2 = new ArrayList(1);
        List<Map<String, Object>> rowList3 = new ArrayList(1);
        List<Map<String, Object>> rowList4 = new ArrayList(1);
        Map<String, Object> cellMap11 = new HashMap(2);
        cellMap11.put("index", 0);
        cellMap11.put("value", MessageFormat.format(ResManager.loadKDString("参保单位=“{0}”", "SinsurBaseImportService_42", "sit-hcsi-business", new Object[0]), descMap.get("welFarePayerName")));
        Map<String, Object> cellMap21 = new HashMap(2);
        cellMap21.put("index", 0);
        cellMap21.put("value", MessageFormat.format(ResManager.loadKDString("参保标准=“{0}”", "SinsurBaseImportService_43", "sit-hcsi-business", new Object[0]), descMap.get("sinSurStdName")));
        Map<String, Object> cellMap22 = new HashMap(2);
        cellMap22.put("index", 1);
        cellMap22.put("value", MessageFormat.format(ResManager.loadKDString("关联参保标准=“{0}”", "SinsurBaseImportService_47", "sit-hcsi-business", new Object[0]), descMap.get("coanddimref")));
        Map<String, Object> cellMap31 = new HashMap(2);
        cellMap31.put("index", 0);
        cellMap31.put("value", ResManager.loadKDString("社保基数设置 #", "SinsurBaseImportService_11", "sit-hcsi-business", new Object[0]));
        Map<String, Object> cellMap41 = new HashMap(3);
        cellMap41.put("index", 0);
        // The color flag without a header flag makes createCellData give this cell redColumnStyle.
        cellMap41.put("value", ResManager.loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求\r\n2、红色带星号（*）的字段为必录字段\r\n#SetNULL（启用单元格输入NULL清空字段）\r\n3.当各个险种的是否参保列选择“否”时，不需填写险种的个人缴费基数、单位缴费基数", "SinsurBaseImportService_44", "sit-hcsi-business", new Object[0]));
        cellMap41.put("color", Boolean.TRUE);
        rowList1.add(cellMap11);
        rowList2.add(cellMap21);
        rowList2.add(cellMap22);
        rowList3.add(cellMap31);
        rowList4.add(cellMap41);
        descList.add(rowList1);
        descList.add(rowList2);
        descList.add(rowList3);
        descList.add(rowList4);
        return descList;
    }

    /**
     * Builds the type "1" headers: four fixed columns, then four columns (insured, personal base,
     * company base, remarks) for each insurance type in the standard's entry order. For example,
     * two insurance types give 4 + 8 = 12 columns, with the first type in columns 4-7 and the
     * second in 8-11. If the coanddimref record is not found, two empty rows are returned and
     * descMap is left untouched.
     */
    private List<List<Map<String, Object>>> assembleStdBaseHeaderList(long coanddimrefId, long sinSurStdId, Map<String, String> descMap) {
        List<List<Map<String, Object>>> headerList = new ArrayList(2);
        List<Map<String, Object>> numberList = new ArrayList(10);
        List<Map<String, Object>> nameList = new ArrayList(10);
        List<String> fixedNumberList = Arrays.asList("sinsurfile.number", "name", "empnumber", "bsed");
        List<String> fixedNameList = this.assembleFixedNameList();
        List<String> numberAfterFixList = Arrays.asList("insured", "personalcontribution", "companycontribution", "remarks");
        List<String> nameAfterFixList = Arrays.asList(ResManager.loadKDString("是否参保", "SinsurBaseImportService_18", "sit-hcsi-business", new Object[0]), ResManager.loadKDString("个人缴费基数", "SinsurBaseImportService_19", "sit-hcsi-business", new Object[0]), ResManager.loadKDString("单位缴费基数", "SinsurBaseImportService_20", "sit-hcsi-business", new Object[0]), ResManager.loadKDString("备注", "SinsurBaseImportService_21", "sit-hcsi-business", new Object[0]));
        headerList.add(numberList);
        headerList.add(nameList);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_coanddimref");
        QFilter filter = new QFilter("id", "=", coanddimrefId);
        DynamicObject sinSurStdObj = helper.queryOne("welfarepayer.name,datastatus", new QFilter[]{filter});
        if (sinSurStdObj == null) {
            return headerList;
        } else {
            helper = new HRBaseServiceHelper("sitbs_sinsurstd");
            DynamicObject sinSurStd = helper.queryOne("id,name,stdentryentity.insurtype", sinSurStdId);
            DynamicObjectCollection sinsurstdObjs = sinSurStd.getDynamicObjectCollection("stdentryentity");
            descMap.put("welFarePayerName", sinSurStdObj.getString("welfarepayer.name"));
            descMap.put("sinSurStdName", sinSurStd.getString("name"));
            // The coanddimref value put here is the record id turned into a string, not a name.
            descMap.put("coanddimref", coanddimrefId + "");
            descMap.put("dataStatus", sinSurStdObj.getString("datastatus"));
            // The fixed columns have to be added before the insurance groups because
            // addSinSurStdColumn starts each group at the current size of numberList.
            this.assembleFixNumberNameList(numberList, nameList, fixedNumberList, fixedNameList);
            if (!SITListUtil.isEmpty(sinsurstdObjs)) {
                Iterator stdIterator = sinsurstdObjs.iterator();

                while(stdIterator.hasNext()) {
                    DynamicObject stdobj = (DynamicObject)stdIterator.next();
                    String number = stdobj.getString("insurtype.number");
                    String name = stdobj.getString("insurtype.name");
                    this.addSinSurStdColumn(number, name, numberList, nameList, numberAfterFixList, nameAfterFixList);
                }
            }

            return headerList;
        }
    }

    /**
     * Appends one insurance group to both header rows, with the group's base column taken from
     * numberList's current size. Both lists must therefore be the same length on entry. Number
     * cells read "<insurtype number>.<field>" and name cells read "<insurtype name>.<label>".
     */
    private void addSinSurStdColumn(String number, String name, List<Map<String, Object>> numberList, List<Map<String, Object>> nameList, List<String> tempNumberList, List<String> tempNameList) {
        int index = numberList.size();

        Map columnMap;
        for(int i = 0; i < tempNumberList.size(); ++i) {
            columnMap = new HashMap(2);
            columnMap.put("index", i + index);
            columnMap.put("value", number + "." + tempNumberList.get(i));
            columnMap.put("header", Boolean.FALSE);
            numberList.add(columnMap);
        }

        for(int j = 0; j < tempNameList.size(); ++j) {
            columnMap = new HashMap(4);
            columnMap.put("index", j + index);
            columnMap.put("value", name + "." + tempNameList.get(j));
            columnMap.put("header", Boolean.TRUE);
            // Only the first column of each group, the insured column, is required and gets the
            // two-value drop-down.
            if (j == 0) {
                columnMap.put("color", Boolean.TRUE);
                columnMap.put("mustInput", Boolean.TRUE);
                columnMap.put("isDropDown", Boolean.TRUE);
                columnMap.put("dropDownList", this.dropDownList);
            }

            nameList.add(columnMap);
        }

    }

    /**
     * Writes the four fixed columns into both header rows, at indexes 0-3.
     */
    private void assembleFixNumberNameList(List<Map<String, Object>> numberList, List<Map<String, Object>> nameList, List<String> fixedNumberList, List<String> fixedNameList) {
        int i;
        Map fixedNumberMap;
        for(i = 0; i < fixedNumberList.size(); ++i) {
            fixedNumberMap = new HashMap(2);
            fixedNumberMap.put("index", i);
            fixedNumberMap.put("value", fixedNumberList.get(i));
            fixedNumberMap.put("header", Boolean.FALSE);
            numberList.add(fixedNumberMap);
        }

        for(i = 0; i < fixedNameList.size(); ++i) {
            fixedNumberMap = new HashMap(2);
            fixedNumberMap.put("index", i);
            fixedNumberMap.put("value", fixedNameList.get(i));
            fixedNumberMap.put("header", Boolean.TRUE);
            // Columns 0 and 3, the file number and the effective date, are flagged as required,
            // which gives them the asterisk and the coloured header style.
            if (i == 0 || i == 3) {
                fixedNumberMap.put("color", Boolean.TRUE);
                fixedNumberMap.put("mustInput", Boolean.TRUE);
            }

            nameList.add(fixedNumberMap);
        }

    }


    private List<String> assembleFixedNameList() {
        List<String> list = Arrays.asList(ResManager.loadKDString("社保档案.档案编号", "SinsurBaseImportService_1", "sit-hcsi-business", new Object[0]),
                ResManager.loadKDString("姓名", "SinsurBaseImportService_2", "sit-hcsi-business", new Object[0]),
                ResManager.loadKDString("工号", "SinsurBaseImportService_3", "sit-hcsi-business", new Object[0]),
                ResManager.loadKDString("生效日期", "SinsurBaseImportService_6", "sit-hcsi-business", new Object[0]));
        return list;
    }

    /**
     * Turns each person into three cells at columns 0-2 (file number, name, employee number);
     * every other column of the row is left blank for the user to fill in.
     */
    private List<List<Map<String, Object>>> assemblePersonList(List<Map<String, String>> personDataList) {
        List<List<Map<String, Object>>> personList = new ArrayList(personDataList.size());
        if (!SITListUtil.isEmpty(personDataList)) {
            Iterator personIterator = personDataList.iterator();

            while(personIterator.hasNext()) {
                Map<String, String> person = (Map)personIterator.next();
                List<Map<String, Object>> rowList = new ArrayList(3);
                Map<String, Object> numberMap = new HashMap(2);
                numberMap.put("index", 0);
                numberMap.put("value", person.get("number"));
                Map<String, Object> nameMap = new HashMap(2);
                nameMap.put("index", 1);
                nameMap.put("value", person.get("name"));
                Map<String, Object> empNumberMap = new HashMap(2);
                empNumberMap.put("index", 2);
                empNumberMap.put("value", person.get("empnumber"));
                rowList.add(numberMap);
                rowList.add(nameMap);
                rowList.add(empNumberMap);
                personList.add(rowList);
            }
        }

        return personList;
    }

    /**
     * Writes one sheet row per person starting at startIndex. Outside a template each cell moves
     * right by one to leave column 0 for a message.
     */
    private void writeExportPersonData(int startIndex, SXSSFSheet sheet, List<List<Map<String, Object>>> personDataList, boolean isTemplate) {
        Iterator personDataIterator = personDataList.iterator();

        while (personDataIterator.hasNext()) {
            List<Map<String, Object>> personData = (List)personDataIterator.next();
            SXSSFRow row = sheet.createRow(startIndex);
            Iterator cellDataIterator = personData.iterator();

            while (cellDataIterator.hasNext()) {
                Map<String, Object> cellData = (Map)cellDataIterator.next();
                int cellIndex = (Integer) cellData.get("index");
                SXSSFCell cell = row.createCell(isTemplate ? cellIndex : cellIndex + 1);
                cell.setCellValue((String) cellData.get("value"));
            }

            ++startIndex;
        }

    }

    /**
     * Builds the base-only headers: nine fixed columns, with required flags on 0, 3, 4 and 5 (file
     * number, insurance type name, effective date, insured) and the drop-down on the insured
     * column 5.
     */
    private List<List<Map<String, Object>>> assembleOnlyBaseHeaderList() {
        List<List<Map<String, Object>>> headerList = new ArrayList(10);
        List<Map<String, Object>> numberRowList = new ArrayList(10);
        List<Map<String, Object>> nameRowList = new ArrayList(10);
        List<String> numberList = Arrays.asList("sinsurfile.number", "name", "empnumber", "welfaretype.name", "bsed", "insured", "personalcontribution", "companycontribution", "remarks");
        List<Integer> mustInputColumn = Arrays.asList(0, 3, 4, 5);
        List<Integer> isDropDownColumn = Collections.singletonList(5);
        List<String> nameList = this.assembleOnlyBaseHeaderNameList();

        int j;
        Map nameCellMap;
        for(j = 0; j < numberList.size(); ++j) {
            nameCellMap = new HashMap(3);
            nameCellMap.put("index", j);
            nameCellMap.put("value", numberList.get(j));
            nameCellMap.put("header", Boolean.FALSE);
            numberRowList.add(nameCellMap);
        }

        for(j = 0; j < nameList.size(); ++j) {
            nameCellMap = new HashMap(4);
            nameCellMap.put("index", j);
            nameCellMap.put("value", nameList.get(j));
            nameCellMap.put("header", Boolean.TRUE);
            if (mustInputColumn.contains(j)) {
                nameCellMap.put("color", Boolean.TRUE);
                nameCellMap.put("mustInput", Boolean.TRUE);
            }

            if (isDropDownColumn.contains(j)) {
                nameCellMap.put("isDropDown", Boolean.TRUE);
                nameCellMap.put("dropDownList", this.dropDownList);
            }

            nameRowList.add(nameCellMap);
        }

        headerList.add(numberRowList);
        headerList.add(nameRowList);
        return headerList;
    }

    /**
     * Display names in the same order as the field numbers in assembleOnlyBaseHeaderList; the two
     * lists are matched by position.
     */
    private List<String> assembleOnlyBaseHeaderNameList() {
        List<String> nameList = Arrays.asList(ResManager.loadKDString("社保档案.档案编号", "SinsurBaseImportService_1", "sit-hcsi-business", new Object[0]),
                ResManager.loadKDString("姓名", "SinsurBaseImportService_2", "sit-hcsi-business", new Object[0]),
                ResManager.loadKDString("工号", "SinsurBaseImportService_3", "sit-hcsi-business", new Object[0]),
                ResManager.loadKDString("险种.名称", "SinsurBaseImportService_5", "sit-hcsi-business", new Object[0]),
                ResManager.loadKDString("生效日期", "SinsurBaseImportService_6", "sit-hcsi-business", new Object[0]),
                ResManager.loadKDString("是否参保", "SinsurBaseImportService_7", "sit-hcsi-business", new Object[0]),
                ResManager.loadKDString("个人缴费基数", "SinsurBaseImportService_8", "sit-hcsi-business", new Object[0]),
                ResManager.loadKDString("单位缴费基数", "SinsurBaseImportService_9", "sit-hcsi-business", new Object[0]),
                ResManager.loadKDString("备注", "SinsurBaseImportService_10", "sit-hcsi-business", new Object[0]));
        return nameList;
    }

    /**
     * Writes description or header rows. Template rows come from descList and are placed
     * consecutively from startIndex. Error-file rows come from dataHeader, are always placed from
     * row 0, and are styled by createErrCellData.
     */
    private void writeDescAndHeaderRow(int startIndex, SXSSFSheet sheet, List<List<Map<String, Object>>> descList, boolean isTemplate, List<Map<Integer, String>> dataHeader, String type) {
        CellStyle columnStyle = this.getColumnStyle(true, 0, 0, SITShowType.TEXT.getCode(), HorizontalAlignment.GENERAL, sheet.getWorkbook(), (short)9, true);
        CellStyle headerColumnStyle = this.getColumnStyle(true, 0, 0, SITShowType.TEXT.getCode(), HorizontalAlignment.GENERAL, sheet.getWorkbook(), (short)22, true);
        CellStyle redHeaderColumnStyle = this.getColumnStyle(true, 0, 0, SITShowType.TEXT.getCode(), HorizontalAlignment.GENERAL, sheet.getWorkbook(), (short)22, true);
        CellStyle redColumnStyle = this.getColumnStyle(true, 0, 0, SITShowType.TEXT.getCode(), HorizontalAlignment.GENERAL, sheet.getWorkbook(), (short)9, true);
        // A single font with colour index 10 is shared by the two red styles; only those two
        // styles get it, and the others keep the workbook default font.
        Font font = sheet.getWorkbook().createFont();
        font.setColor((short)10);
        redColumnStyle.setFont(font);
        redHeaderColumnStyle.setFont(font);
        // These are the template's required columns after the one-column shift of the error file.
        // For type "1", fixed columns 0 and 3 become 1 and 4, and the insured columns 4, 8, 12, 16
        // and 20 become 5, 9, 13, 17 and 21, which covers up to five insurance types. Base-only
        // columns 0, 3, 4 and 5 become 1, 4, 5 and 6.
        List<Integer> stdAndBaseRedColumns = Arrays.asList(1, 4, 5, 9, 13, 17, 21);
        List<Integer> baseOnlyRedColumns = Arrays.asList(1, 4, 5, 6);
        if (isTemplate) {
            Iterator rowIterator = descList.iterator();

            while(rowIterator.hasNext()) {
                List<Map<String, Object>> rowData = (List)rowIterator.next();
                SXSSFRow row = sheet.createRow(startIndex);
                this.createCellData(sheet, isTemplate, columnStyle, headerColumnStyle, redHeaderColumnStyle, redColumnStyle, rowData, row);
                ++startIndex;
            }
        } else {
            for(int i = 0; i < dataHeader.size(); ++i) {
                SXSSFRow row = sheet.createRow(i);
                Map<Integer, String> cellMap = (Map)dataHeader.get(i);
                this.createErrCellData(type, headerColumnStyle, redHeaderColumnStyle, redColumnStyle, stdAndBaseRedColumns, baseOnlyRedColumns, i, row, cellMap);
            }
        }

    }

    /**
     * Copies one uploaded header row into the error file and styles it by its position in the
     * template layout. For type "1", row 3 (instructions) and row 5 (display names) get styles;
     * for type "2", rows 1 and 3 do. Cells in any other row, and rows of other types, keep no
     * style.
     */
    private void createErrCellData(String type, CellStyle headerColumnStyle, CellStyle redHeaderColumnStyle, CellStyle redColumnStyle, List<Integer> stdAndBaseRedColumns, List<Integer> baseOnlyRedColumns, int rowIndex, SXSSFRow row, Map<Integer, String> cellMap) {
        Iterator cellEntryIterator = cellMap.entrySet().iterator();

        while(true) {
            while(cellEntryIterator.hasNext()) {
                Entry<Integer, String> cellEntry = (Entry)cellEntryIterator.next();
                // column 0 of the error file holds the error message, data is shifted right by one
                SXSSFCell cell = row.createCell(cellEntry.getKey() + 1);
                cell.setCellValue(cellEntry.getValue());
                if (SITStringUtils.equals("1", type)) {
                    if (rowIndex == 3) {
                        cell.setCellStyle(redColumnStyle);
                    } else if (rowIndex == 5) {
                        // The lookup uses the shifted column index, which is why the red column
                        // lists already include the +1.
                        if (stdAndBaseRedColumns.contains(cellEntry.getKey() + 1)) {
                            cell.setCellStyle(redHeaderColumnStyle);
                        } else {
                            cell.setCellStyle(headerColumnStyle);
                        }
                    }
                } else if (SITStringUtils.equals("2", type)) {
                    if (rowIndex == 1) {
                        cell.setCellStyle(redColumnStyle);
                    } else if (rowIndex == 3) {
                        if (baseOnlyRedColumns.contains(cellEntry.getKey() + 1)) {
                            cell.setCellStyle(redHeaderColumnStyle);
                        } else {
                            cell.setCellStyle(headerColumnStyle);
                        }
                    }
                }
            }

            return;
        }
    }

    /**
     * Renders one row of cell maps. Required cells get a leading "*". The header flag chooses
     * between the header and plain styles, and the color flag then replaces that choice with the
     * matching red style. Drop-down cells also get a list validation on their column.
     */
    private void createCellData(SXSSFSheet sheet, boolean isTemplate, CellStyle columnStyle, CellStyle headerColumnStyle, CellStyle redHeaderColumnStyle, CellStyle redColumnStyle, List<Map<String, Object>> rowData, SXSSFRow row) {
        Iterator cellDataIterator = rowData.iterator();

        while(true) {
            while(true) {
                while(cellDataIterator.hasNext()) {
                    Map<String, Object> cellData = (Map)cellDataIterator.next();
                    int cellIndex = (Integer) cellData.get("index");
                    // The column comes from the cell map's index, plus one outside a template to
                    // match the error file's message column.
                    SXSSFCell cell = row.createCell(isTemplate ? cellIndex : cellIndex + 1);
                    String value;
                    if (cellData.get("mustInput") != null && (Boolean) cellData.get("mustInput")) {
                        value = "*" + cellData.get("value");
                    } else {
                        value = (String) cellData.get("value");
                    }

                    cell.setCellValue(value);
                    if (cellData.get("header") != null && (Boolean) cellData.get("header")) {
                        cell.setCellStyle(headerColumnStyle);
                    } else {
                        cell.setCellStyle(columnStyle);
                    }

                    if (cellData.get("color") != null && (Boolean) cellData.get("color")) {
                        if (cellData.get("header") != null && (Boolean) cellData.get("header")) {
                            cell.setCellStyle(redHeaderColumnStyle);
                        } else {
                            cell.setCellStyle(redColumnStyle);
                        }
                    }

                    if (cellData.get("isDropDown") != null && (Boolean) cellData.get("isDropDown")) {
                        setCellValidation(sheet, cell, (List) cellData.get("dropDownList"));
                    }
                }

                return;
            }
        }
    }

    /**
     * Restricts the cell's column, from the row below the header cell down to 0-based row 10000,
     * to the given values. Rows past 10000 get no list.
     */
    private static void setCellValidation(Sheet sheet, Cell cell, List<String> dropDownVals) {
        DataValidationHelper helper = sheet.getDataValidationHelper();
        int lastCellNum = cell.getColumnIndex();
        CellRangeAddressList addressList = new CellRangeAddressList(cell.getRowIndex() + 1, 10000, lastCellNum, lastCellNum);
        DataValidationConstraint constraint = helper.createExplicitListConstraint(dropDownVals.toArray(new String[dropDownVals.size()]));
        DataValidation dataValidation = helper.createValidation(constraint, addressList);
        // The XSSF and non-XSSF branches set the drop-down-arrow flag differently, and only the
        // XSSF branch turns on the error box for invalid entries.
        if (dataValidation instanceof XSSFDataValidation) {
            dataValidation.setSuppressDropDownArrow(true);
            dataValidation.setShowErrorBox(true);
        } else {
            dataValidation.setSuppressDropDownArrow(false);
        }

        sheet.addValidationData(dataValidation);
    }

    /**
     * Writes a name/value pair in columns 0 and 1, or in 1 and 2 when isErr leaves column 0 free,
     * with both cells using the given style.
     */
    private void addRowInfo(boolean isErr, int index, SXSSFSheet sheet, String value, String name, CellStyle taskDescColumnStyle) {
        SXSSFRow row = sheet.createRow(index);
        SXSSFCell nameCell = row.createCell(isErr ? 1 : 0);
        SXSSFCell valueCell = row.createCell(isErr ? 2 : 1);
        nameCell.setCellValue(name);
        valueCell.setCellValue(value);
        nameCell.setCellStyle(taskDescColumnStyle);
        valueCell.setCellStyle(taskDescColumnStyle);
    }

    /**
     * Creates a new cell style for each call. With isTmpl, only DATE gets a date format and
     * everything else is formatted as text. Without it, AMOUNT gets a decimal pattern from
     * precision and NUM one from scale. All styles get a solid fill in colorIndex, justified
     * vertical alignment and the hidden flag, and hair borders when needBoard is true.
     */
    public static CellStyle getColumnStyle(boolean isTmpl, int precision, int scale, String columnType, HorizontalAlignment alignment, SXSSFWorkbook wb, short colorIndex, boolean needBoard) {
        CellStyle headColumnStyle = wb.createCellStyle();
        DataFormat dataFormat = wb.createDataFormat();
        short format;
        String amountFormat;
        if (!isTmpl) {
            if (SITStringUtils.equals(SITShowType.DATE.getCode(), columnType)) {
                format = dataFormat.getFormat("yyyy-MM-dd");
            } else if (SITStringUtils.equals(SITShowType.AMOUNT.getCode(), columnType)) {
                amountFormat = getAmountFormat(precision);
                format = dataFormat.getFormat(amountFormat);
            } else if (SITStringUtils.equals(SITShowType.NUM.getCode(), columnType)) {
                amountFormat = getAmountFormat(scale);
                format = dataFormat.getFormat(amountFormat);
            } else {
                format = dataFormat.getFormat("text");
            }
        } else if (SITStringUtils.equals(SITShowType.DATE.getCode(), columnType)) {
            format = dataFormat.getFormat("yyyy-MM-dd");
        } else {
            format = dataFormat.getFormat("text");
        }

        headColumnStyle.setDataFormat(format);
        if (needBoard) {
            headColumnStyle.setBorderBottom(BorderStyle.HAIR);
            headColumnStyle.setBorderTop(BorderStyle.HAIR);
            headColumnStyle.setBorderLeft(BorderStyle.HAIR);
            headColumnStyle.setBorderRight(BorderStyle.HAIR);
        }

        headColumnStyle.setFillForegroundColor(colorIndex);
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headColumnStyle.setAlignment(alignment);
        headColumnStyle.setVerticalAlignment(VerticalAlignment.JUSTIFY);
        headColumnStyle.setHidden(true);
        return headColumnStyle;
    }

    /**
     * Builds a decimal pattern with one zero per place: 2 gives "0.00" and 0 or a negative value
     * gives "0".
     */
    private static String getAmountFormat(int precision) {
        StringBuilder format = new StringBuilder("0");
        if (precision > 0) {
            format.append('.');

            for(int i = 0; i < precision; ++i) {
                format.append('0');
            }
        }

        return format.toString();
    }

    /**
     * Builds the two base-only description rows: a title in row 0, and in row 1 the instruction
     * text at column 0 plus a note at column 6. The note carries no flags, so it gets the plain
     * column style, and it sits two rows above the personal-base header at column 6.
     */
    private List<List<Map<String, Object>>> assembleOnlyBaseDescDataList() {
        List<List<Map<String, Object>>> descList = new ArrayList(2);
        List<Map<String, Object>> rowList1 = new ArrayList(2);
        List<Map<String, Object>> rowList2 = new ArrayList(3);
        Map<String, Object> cellMap11 = new HashMap(2);
        cellMap11.put("index", 0);
        cellMap11.put("value", ResManager.loadKDString("社保基数设置 #", "SinsurBaseImportService_11", "sit-hcsi-business", new Object[0]));
        rowList1.add(cellMap11);
        Map<String, Object> cellMap21 = new HashMap(2);
        cellMap21.put("index", 0);
        cellMap21.put("value", ResManager.loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求\r\n2、红色带星号（*）的字段为必录字段\r\n#SetNULL（启用单元格输入NULL清空字段）", "SinsurBaseImportService_12", "sit-hcsi-business", new Object[0]));
        cellMap21.put("color", Boolean.TRUE);
        Map<String, Object> cellMap23 = new HashMap(2);
        cellMap23.put("index", 6);
        cellMap23.put("value", ResManager.loadKDString("选择“否”时，不需填写险种的个人缴费基数、单位缴费基数", "SinsurBaseImportService_14", "sit-hcsi-business", new Object[0]));
        rowList2.add(cellMap21);
        rowList2.add(cellMap23);
        descList.add(rowList1);
        descList.add(rowList2);
        return descList;
    }

    /**
     * Column widths are in 1/256ths of a character, so 2048 is 8 characters: 40 for the first two
     * columns, 32 for the listed columns and 24 for the rest. The listed indexes 5,6, 9,10 and so
     * on are the personal and company base columns of up to five insurance groups in the type "1"
     * layout, and the same list is applied to the other type.
     */
    private void setSheetColumnWidth(SXSSFSheet sheet, int columnSize, boolean isTemplate) {
        List<Integer> list = Arrays.asList(5, 6, 9, 10, 13, 14, 17, 18, 21, 22);
        int columnWidth = 2048;
        int i;
        if (isTemplate) {
            for(i = 0; i < columnSize; ++i) {
                if (i != 0 && i != 1) {
                    if (list.contains(i)) {
                        sheet.setColumnWidth(i, columnWidth * 4);
                    } else {
                        sheet.setColumnWidth(i, columnWidth * 3);
                    }
                } else {
                    sheet.setColumnWidth(i, columnWidth * 5);
                }
            }
        } else {
            // The error file has one extra leading message column, so it gets the widest width and
            // the loop runs through columnSize with each template index shifted by one.
            sheet.setColumnWidth(0, columnWidth * 5);

            for(i = 1; i <= columnSize; ++i) {
                if (i != 1 && i != 2) {
                    if (list.contains(i - 1)) {
                        sheet.setColumnWidth(i, columnWidth * 4);
                    } else {
                        sheet.setColumnWidth(i, columnWidth * 3);
                    }
                } else {
                    sheet.setColumnWidth(i, columnWidth * 5);
                }
            }
        }

    }

    /**
     * Loads file number, name and employee number for the given ids from hcsi_sinsurfile. A null
     * or empty id list returns an empty list without querying, ids that match no record are simply
     * absent, and rows follow the query's order rather than the id list's order.
     */
    private List<Map<String, String>> assemblePersonDataList(List<Long> personIdList) {
        if (SITListUtil.isEmpty(personIdList)) {
            return new ArrayList(0);
        } else {
            List<Map<String, String>> personDataList = new ArrayList(personIdList.size());
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurfile");
            QFilter filter = new QFilter("id", "in", personIdList);
            DynamicObjectCollection objs = helper.queryOriginalCollection("number,name,employee.empnumber", new QFilter[]{filter});
            if (!SITListUtil.isEmpty(objs)) {
                Iterator objIterator = objs.iterator();

                while(objIterator.hasNext()) {
                    DynamicObject dyObj = (DynamicObject)objIterator.next();
                    Map<String, String> data = new HashMap(3);
                    data.put("number", dyObj.getString("number"));
                    data.put("name", dyObj.getString("name"));
                    data.put("empnumber", dyObj.getString("employee.empnumber"));
                    personDataList.add(data);
                }
            }

            return personDataList;
        }
    }

    /**
     * Loads the coanddimref (payer and dates) and the standard, and returns them under the keys
     * "sinsurstd", "welfarepayer" and "coandDimref". It also fills columnWelfareTypeIdMap with the
     * template column where each insurance type's group starts. For example, with two types,
     * column 4 maps to the first type and column 8 to the second, matching the insured columns
     * built by assembleStdBaseHeaderList before any error-file shift.
     */
    public Map<String, DynamicObject> assembleSinsurWelfareDyMap(Long sinSurStdId, Long coanddimrefId, Map<Integer, DynamicObject> columnWelfareTypeIdMap) {
        Map<String, DynamicObject> map = new HashMap(2);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_coanddimref");
        QFilter filter = new QFilter("id", "=", coanddimrefId);
        DynamicObject coandDimref = helper.queryOne("welfarepayer,bsed,bsled", new QFilter[]{filter});
        helper = new HRBaseServiceHelper("sitbs_sinsurstd");
        DynamicObject sinSurStd = helper.queryOne("id,name,stdentryentity.insurtype", sinSurStdId);
        map.put("sinsurstd", sinSurStd);
        map.put("welfarepayer", coandDimref.getDynamicObject("welfarepayer"));
        map.put("coandDimref", coandDimref);
        DynamicObjectCollection sinsurstdObjs = sinSurStd.getDynamicObjectCollection("stdentryentity");
        // each insurance type occupies four columns after the fixed columns
        int columnIndex = 4;
        if (!SITListUtil.isEmpty(sinsurstdObjs)) {
            Iterator stdIterator = sinsurstdObjs.iterator();

            while(stdIterator.hasNext()) {
                DynamicObject stdobj = (DynamicObject)stdIterator.next();
                columnWelfareTypeIdMap.put(columnIndex, stdobj.getDynamicObject("insurtype"));
                columnIndex += 4;
            }
        }

        return map;
    }
}
