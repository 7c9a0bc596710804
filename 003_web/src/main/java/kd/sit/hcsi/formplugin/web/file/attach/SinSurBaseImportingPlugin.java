/*
 * When the form opens, an uploaded Excel attachment is read and split into header rows and data
 * rows by import type. The header rows are checked against the expected headers from
 * SinsurBaseImportService; for type "1" the description rows are checked first. If the check
 * passes, SinSurFileStdImportService imports the rows. In either case an error workbook, a JSON
 * log record and the result labels are produced. The page cache holds the error file path and the
 * log id, which the two buttons read later in click.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseImportAddExcelColumnEvent;
import kd.sit.hcsi.business.file.HcsiSinsurBaseImportLogHelper;
import kd.sit.hcsi.business.file.SinSurFileStdImportService;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.hcsi.business.file.SinsurBaseImportService;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 参保基数导入  普通表单插件
 */
public class SinSurBaseImportingPlugin extends AbstractFormPlugin {
    private static Log log = LogFactory.getLog(SinSurBaseImportingPlugin.class);

    /**
     * 导入类型对应的表头最大行号
     */
    private static Map<String, Integer> typeHeaderRowMap = new HashMap(2);

    static {
        // A row whose number is at or below the mapped value is treated as a header row. Only
        // types "1" and "2" have an entry, and the map is filled once here and only read
        // afterwards.
        typeHeaderRowMap.put("1", 5);
        typeHeaderRowMap.put("2", 3);
    }

    /**
     * Keys of the two buttons that initialize registers and that click dispatches on.
     */
    private static final String KEY_BTN_ERRORDETAIL = "errordetail";
    private static final String KEY_BTN_VIEWLOG = "viewlog";
    /**
     * 成功数量
     */
    private static final String LABEL_SUCCESSCOUNT = "successcount";
    /**
     * 全部成功
     */
    private static final String LABEL_SUCCESSALL = "successall";
    /**
     * 失败数量
     */
    private static final String LABEL_FAILCOUNT = "failcount";

    @Override
    public void initialize() {
        addClickListeners(KEY_BTN_ERRORDETAIL, KEY_BTN_VIEWLOG);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        // The log id label and the success panel stay hidden until updateRetLabel decides which
        // panel to show.
        view.setVisible(Boolean.FALSE, new String[]{"logid", "successpanel"});
        FormShowParameter params = view.getFormShowParameter();
        String billFormId = (String) params.getCustomParam("BillFormId");
        String billFormName = (String) params.getCustomParam("BillFormName");
        String pageId = params.getPageId();
        String url = (String) params.getCustomParam("url");
        String fullPath = (String)params.getCustomParam("fullPath");
        String type = (String) params.getCustomParam("type");
        // The parameter is turned into text before parsing, so it may arrive either as a number or
        // as a string.
        Long coanddimrefId = Long.parseLong(params.getCustomParam("coanddimrefId") + "");
        Long sinSurStdId = Long.parseLong(params.getCustomParam("sinSurStdId") + "");
        List<Map<Integer, String>> dataHead = Lists.newArrayListWithCapacity(10);
        List<Map<Integer, String>> dataRow = Lists.newArrayListWithCapacity(10);
        HRPageCache pageCache = new HRPageCache(view);
        log.info("start import");
        // The log record is created before the file is read, so every later outcome, including a
        // failed template check, is logged against the same id.
        Object logId = HcsiSinsurBaseImportLogHelper.create(getCacheKey(billFormId, pageId), billFormName);
        readExcelData(url, dataHead, dataRow, type);
        log.info("readExcelData finish");
        doImport(pageCache,dataHead,dataRow,fullPath,coanddimrefId, sinSurStdId,type,logId);
    }

    /**
     * 导入
     */
    private void doImport(HRPageCache pageCache, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow, String fullPath,
                          Long coanddimrefId, long sinSurStdId, String type, Object logId){
        SinsurBaseImportService importService = new SinsurBaseImportService();
        Map<String, String> descMap = new HashMap(2);
        Map<Integer, DynamicObject> columnWelfareTypeIdMap = new HashMap(16);
        Map<String, DynamicObject> sinsurWelfareDyMap = new HashMap<>(16);
        // Only type "1" fills these maps. For other types sinsurWelfareDyMap stays empty, so the
        // three setters below receive null and columnWelfareTypeIdMap stays empty.
        if (SITStringUtils.equals("1",type)) {
            //主表单需要查询参保险种数据
            sinsurWelfareDyMap = importService.assembleSinsurWelfareDyMap(sinSurStdId,coanddimrefId,columnWelfareTypeIdMap);
        }
        // After the import runs, the size of this list is taken as the failure count.
        List<Map<String, String>> errDataList = Collections.synchronizedList(new ArrayList<>(10));
        // Besides returning the expected header code and name lists, this call fills descMap,
        // which checkExcelDesc compares with the sheet's description cells.
        List<List<Map<String,Object>>> headerList = importService.getHeaderListByType(coanddimrefId,sinSurStdId, type,descMap);
        boolean check = checkExcelTemplate(importService, dataHead, dataRow, descMap, headerList, type,errDataList);
        log.info("checkExcelTemplate finish,result:{},errDataList.size:{}",check,errDataList.size());
        // checkExcelTemplate returns false only after adding one error entry, so the import runs
        // exactly when the template check passed.
        if (check || SITListUtil.isEmpty(errDataList)) {
            //校验通过后开始导入
            SinSurFileStdImportService sinSurFileStdImportService = new SinSurFileStdImportService();
            sinSurFileStdImportService.setDataHead(dataHead);
            sinSurFileStdImportService.setDataRows(dataRow);
            sinSurFileStdImportService.setErrDataList(errDataList);
            sinSurFileStdImportService.setColumnWelfareTypeIdMap(columnWelfareTypeIdMap);
            sinSurFileStdImportService.setSinSurStd(sinsurWelfareDyMap.get("sinsurstd"));
            sinSurFileStdImportService.setWelfarePayer(sinsurWelfareDyMap.get("welfarepayer"));
            sinSurFileStdImportService.setCoanddimRef(sinsurWelfareDyMap.get("coandDimref"));
            sinSurFileStdImportService.setImportType(type);
            sinSurFileStdImportService.doImport();
            log.info("import finish.errDataList.size:{}", errDataList.size());
            // The success count is the number of data rows minus the recorded errors; for example,
            // 10 rows with 2 errors report 8 successes and 2 failures.
            genErrDataExcel(pageCache, dataHead, dataRow, errDataList, dataRow.size() - errDataList.size(), fullPath, logId,
                    type, coanddimrefId, sinSurStdId);
            updateRetLabel(pageCache,dataRow.size() - errDataList.size(),errDataList.size(),logId.toString());
        } else {
            //校验不通过直接生成错误数据excel
            genErrDataExcel(pageCache, dataHead, dataRow, errDataList, 0, fullPath, logId, type, coanddimrefId, sinSurStdId);
            // Every data row counts as failed. When the sheet has no data rows, the number of
            // template errors (one) is shown instead, so the failure count is not zero.
            updateRetLabel(pageCache,0,dataRow.size() == 0 ? errDataList.size() : dataRow.size(),logId.toString());
        }
    }

    @Override
    public void click(EventObject evt) {
        String controlKey = ((Control) evt.getSource()).getKey();
        if (KEY_BTN_ERRORDETAIL.equals(controlKey)) {
            HRPageCache pageCache = new HRPageCache(this.getView());
            // This path is set by genErrDataExcel. It is empty when there were no errors, which
            // leads to the notification below.
            String errFilePath = pageCache.get("importErrorFilePath", String.class);
            if (StringUtils.isNotBlank(errFilePath)) {
                this.getView().download(errFilePath);
            }else {
                this.getView().showErrorNotification(ResManager.loadKDString("失败详情文件路径为空，请联系管理员。", "SinSurBaseImportingPlugin_8", "sit-hcsi-formplugin"));
            }
        }else if(KEY_BTN_VIEWLOG.equals(controlKey)){
            HRPageCache pageCache = new HRPageCache(this.getView());
            // The log id was cached by updateRetLabel, and the log form opens read-only on that
            // record in a new main tab.
            String logId = pageCache.get("cache_logid", String.class);
            BaseShowParameter show = new BaseShowParameter();
            show.setFormId("hcsi_surbaseimportlog");//表单标识
            show.setPkId(logId);//主键
            show.setStatus(OperationStatus.VIEW);
            show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(show);
        }
    }

    /**
     * Shows the counts and keeps the log id for the view-log button. The success-all label
     * receives the same number as the success count.
     */
    private void updateRetLabel(HRPageCache pageCache,int successCnt, int failCnt, String logId) {
        Label success = this.getView().getControl(LABEL_SUCCESSCOUNT);
        Label successAll = this.getView().getControl(LABEL_SUCCESSALL);
        Label fail = this.getView().getControl(LABEL_FAILCOUNT);
        Label logIdLabel = this.getView().getControl("logid");
        success.setText("" + successCnt);
        successAll.setText("" + successCnt);
        fail.setText("" + failCnt);
        logIdLabel.setText(logId);
        pageCache.put("cache_logid",logId);
        // With no failures the panel flexpanelap4 is hidden and the success panel is shown.
        // Otherwise only the success panel stays hidden.
        if (failCnt == 0){
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap4"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"successpanel"});
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"successpanel"});
        }
    }

    /**
     * 生成错误数据excel
     */
    private void genErrDataExcel(HRPageCache pageCache, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow, List<Map<String, String>> errDataList, int successCnt, String fullPath, Object logId, String type, Long coanddimrefId, long sinSurStdId) {
        SinsurBaseImportService importService = new SinsurBaseImportService();
        String errPath = "";
        // The error workbook is built only when there are errors. An empty path is still cached,
        // so a path from an earlier run cannot remain.
        if (errDataList.size() > 0) {
            errPath = importService.genErrDataExcel(dataHead, dataRow, errDataList,type,coanddimrefId,sinSurStdId);
        }
        pageCache.put("importErrorFilePath", errPath);
        // The failure count is derived rather than taken from errDataList; on the failed-check
        // path successCnt is 0, so every data row counts as failed.
        int errSize = dataRow.size() - successCnt;
        Map<String, Object> dataMap = new HashMap<>(16);
        Map<String,Object> infoMap = new HashMap<>(16);
        String errMsg = assembleErrMsg(errDataList, errSize, type);
        infoMap.put("errFile", errPath);
        infoMap.put("srcFile",fullPath);
        infoMap.put("failed", errSize);
        infoMap.put("total",dataRow.size());
        infoMap.put("errMsg",errMsg);
        dataMap.put("complete", Boolean.TRUE);
        dataMap.put("info",infoMap);
        // The record stored is {"complete":true,"info":{errFile,srcFile,failed,total,errMsg}},
        // logged together with the total and failed counts.
        HcsiSinsurBaseImportLogHelper.logAll(logId, JSON.toJSONString(dataMap),dataRow.size(),errSize);
    }

    /**
     * Builds one line per error, each prefixed with its row label, and joins the lines with CRLF.
     */
    private String assembleErrMsg(List<Map<String, String>> errDataList, int errSize, String type) {
        StringBuilder sb = new StringBuilder();
        String indexMsg = ResManager.loadKDString("第{0}行 ","SinSurBaseImportingPlugin_1", "sit-hcsi-formplugin");
        if (SITListUtil.isEmpty(errDataList)) {
            return sb.toString();
        } else {
            // A single entry flagged isAll applies to all failed rows. It is repeated once per
            // row, numbering from the first data row of the sheet: row 7 for type "1", row 5 otherwise.
            if (errDataList.size() == 1 && SITStringUtils.equals("1", errDataList.get(0).get("isAll"))) {
                String errMsg = errDataList.get(0).get("errMsg");
                int index = SITStringUtils.equals("1", type) ? 7 : 5;
                // For example, with errSize 3 and type "1" the result is the lines for rows 7, 8
                // and 9, each followed by the same message.
                for (int i = 0; i < errSize; i++) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    // MessageFormat formats the Integer with locale grouping, so in most locales
                    // row 1000 appears as "1,000".
                    sb.append(MessageFormat.format(indexMsg, index)).append(errMsg);
                    index++;
                }
            } else {
                for (Map<String, String> map : errDataList) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    // Each entry supplies its own dataIndex, and that value is used as the row
                    // label unchanged.
                    sb.append(MessageFormat.format(indexMsg, map.get("dataIndex"))).append(map.get("errMsg"));
                }
            }
        }
        return sb.toString();
    }

    /**
     * 校验Excel表格
     */
    private boolean checkExcelTemplate(SinsurBaseImportService importService, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow, Map<String, String> descMap,
                                       List<List<Map<String, Object>>> headerList, String type, List<Map<String, String>> errDataList) {
        // Checks stop at the first failure, so this method adds at most one error entry. For type
        // "1" the description check runs first and also guarantees at least six header rows, which
        // checkHeaderNumberAndName then reads at indexes 4 and 5.
        if (SITStringUtils.equals("1",type)){
            String errMsg = checkExcelDesc(descMap,dataHead);
            if (!SITStringUtils.isEmpty(errMsg)){
                errDataList.add(importService.assembleErrMap(0,true,"",errMsg));
                return false;
            }
        }
        String checkMsg = checkHeaderNumberAndName(dataHead, headerList, type);
        if (!SITStringUtils.isEmpty(checkMsg)){
            errDataList.add(importService.assembleErrMap(0,true,"",checkMsg));
            return false;
        }
        return true;
    }

    /**
     * 校验表格描述
     *
     */
    private String checkExcelDesc(Map<String, String> descMap, List<Map<Integer, String>> dataHead) {
        String errMsg = "";
        // The description requires at least six header rows with text in the first cell of rows 0
        // and 1. Otherwise the generic template error is returned and the checks below are
        // skipped.
        if (dataHead.size() >= 6 && dataHead.get(0) != null && !SITStringUtils.isEmpty(dataHead.get(0).get(0))
                && dataHead.get(1) != null && !SITStringUtils.isEmpty(dataHead.get(1).get(0))) {
            String welfareNameStr = dataHead.get(0).get(0);
            String sinsurStdNameStr = dataHead.get(1).get(0);
            String coanddimrefStr = dataHead.get(1).get(1);
            // Each text is taken between the curly quotes “ and ”. A cell without both quotes in
            // that order is reported as a template error.
            if (!hasQuotedText(welfareNameStr) || !hasQuotedText(sinsurStdNameStr) || !hasQuotedText(coanddimrefStr)) {
                return ResManager.loadKDString("引入模板有误，请按照下载的模板填写并引入。","SinSurBaseImportingPlugin_0","sit-hcsi-formplugin");
            }
            // For example, a cell 'unit “ABC” here' yields ABC. indexOf finds the first of each
            // quote, and hasQuotedText ensures that the closing quote comes after the opening one,
            // so substring gets a valid range.
            String welfareName = welfareNameStr.substring(welfareNameStr.indexOf('“') + 1, welfareNameStr.indexOf('”'));
            String sinsurStdName = sinsurStdNameStr.substring(sinsurStdNameStr.indexOf('“') + 1, sinsurStdNameStr.indexOf('”'));
            String coanddimref = coanddimrefStr.substring(coanddimrefStr.indexOf('“') + 1, coanddimrefStr.indexOf('”'));
            // Each failed comparison overwrites errMsg, so only the last one is reported. Priority
            // runs from payer name, to standard name, to the related name, and the deleted-version
            // status "-2" takes precedence over all of them.
            if (!SITStringUtils.equals(welfareName,descMap.get("welFarePayerName"))){
                errMsg = MessageFormat.format(ResManager.loadKDString("填写的参保单位：“{0}”与所选的参保单位：“{1}”不符，请检查后重新填写。","SinSurBaseImportingPlugin_2","sit-hcsi-formplugin"),welfareName,descMap.get("welFarePayerName"));
            }
            if (!SITStringUtils.equals(sinsurStdName,descMap.get("sinSurStdName"))){
                errMsg = MessageFormat.format(ResManager.loadKDString("填写的参保标准：“{0}”与所选的参保标准：“{1}”不符，请检查后重新填写。","SinSurBaseImportingPlugin_3","sit-hcsi-formplugin"),sinsurStdName,descMap.get("sinSurStdName"));
            }
            if (!SITStringUtils.equals(coanddimref,descMap.get("coanddimref"))){
                errMsg = MessageFormat.format(ResManager.loadKDString("填写的关联参保标准：“{0}”与所选的关联参保标准：“{1}”不符，请检查后重新填写。","SinSurBaseImportingPlugin_6","sit-hcsi-formplugin"),coanddimref,descMap.get("coanddimref"));
            }
            if (SITStringUtils.equals("-2",descMap.get("dataStatus"))) {
                errMsg = ResManager.loadKDString("引入选择的参保单位关联参保标准版本已删除，请检查。", "SinSurBaseImportingPlugin_7","sit-hcsi-formplugin");
            }
        }else {
            errMsg = ResManager.loadKDString("引入模板有误，请按照下载的模板填写并引入。","SinSurBaseImportingPlugin_0","sit-hcsi-formplugin");
        }
        return errMsg;
    }

    /**
     * Returns false for null and when the first closing quote does not come after the first
     * opening quote; "“”" passes and yields an empty name.
     */
    private static boolean hasQuotedText(String str) {
        int start = str == null ? -1 : str.indexOf('“');
        return start >= 0 && str.indexOf('”') > start;
    }

    /**
     * 校验表头内容和代码
     *
     */
    private String checkHeaderNumberAndName(List<Map<Integer, String>> excelHeaderList,
                                            List<List<Map<String, Object>>> headerDataList, String type) {
        // Index 0 of headerDataList holds the expected codes and index 1 the expected names, each
        // as a list of maps whose "value" is compared.
        List<Map<String, Object>> headerNumberList = headerDataList.get(0);
        List<Map<String, Object>> headerNameList = headerDataList.get(1);
        Map<Integer, String> excelHeaderNumberMap;
        Map<Integer, String> excelHeaderNameMap;
        // Type "1" reads header rows 4 and 5, whose presence checkExcelDesc has already ensured.
        // Other types fire the add-column event on the expected headers and then need at least
        // four header rows, reading rows 2 and 3.
        if (SITStringUtils.equals("1", type)){
            excelHeaderNumberMap = excelHeaderList.get(4);
            excelHeaderNameMap = excelHeaderList.get(5);
        }else {
            SinSurFileBaseImportAddExcelColumnEvent sinSurFileBaseImportAddExcelColumnEvent = new SinSurFileBaseImportAddExcelColumnEvent(headerDataList);
            SinSurFileStdServiceHelper.addExcelColumn(sinSurFileBaseImportAddExcelColumnEvent);
            if (excelHeaderList.size() < 4) {
                return ResManager.loadKDString("引入模板有误，请按照下载的模板填写并引入。","SinSurBaseImportingPlugin_0","sit-hcsi-formplugin");
            }
            excelHeaderNumberMap = excelHeaderList.get(2);
            excelHeaderNameMap = excelHeaderList.get(3);
        }
        // 校验表头代码
        String errMsg = checkHeader(headerNumberList,excelHeaderNumberMap);
        if (!SITStringUtils.isEmpty(errMsg)){
            return errMsg;
        }
        // 校验表头名称
        errMsg = checkHeader(headerNameList,excelHeaderNameMap);
        if (!SITStringUtils.isEmpty(errMsg)){
            return errMsg;
        }
        return errMsg;
    }

    /**
     * Returns an empty string on success. A null sheet header row gives the empty-header message.
     */
    private String checkHeader(List<Map<String, Object>> headerDataList, Map<Integer, String> excelHeaderMap) {
        String errMsg = "";
        if (excelHeaderMap == null){
            errMsg = ResManager.loadKDString("表头为空，请按照下载的模板填写并引入。","SinSurBaseImportingPlugin_3","sit-hcsi-formplugin");
            return errMsg;
        }
        // Only columns present in the sheet are compared, so expected columns missing from the
        // sheet pass. A column index beyond headerDataList's size is reported as a wrong header.
        for (Map.Entry<Integer, String> entry : excelHeaderMap.entrySet()){
            Integer index = entry.getKey();
            String value = entry.getValue();
            // A leading "*" is stripped before the comparison but kept in the error text. For
            // example, "*amount" in column 2 is compared as "amount" with the value at index 2 of
            // the expected list.
            String name = value.startsWith("*") ? value.substring(1) : value;
            Map<String, Object> dataMap = index < headerDataList.size() ? headerDataList.get(index) : null;
            // The expected value is turned into text, so a missing "value" becomes the text "null"
            // and matches no ordinary header.
            if (dataMap == null || !SITStringUtils.equals(dataMap.get("value") + "",name)){
                errMsg = MessageFormat.format(ResManager.loadKDString("表头“{0}”有误，请按照下载的模板填写并引入。","SinSurBaseImportingPlugin_5","sit-hcsi-formplugin"),value);
                return errMsg;
            }
        }
        return errMsg;
    }

    /**
     * 读取excel数据
     * @param url 附件路径
     * @param dataHead 标题行
     * @param dataRow 数据行
     * @param type 导入类型
     */
    public void readExcelData(String url, final List<Map<Integer, String>> dataHead, final List<Map<Integer, String>> dataRow, final String type) {
        // Try-with-resources closes the attachment stream even when parsing fails.
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = service.getInputStream(url)) {
            ExcelReader excelReader = new ExcelReader();
            SheetHandler sheetHandler = new SheetHandler() {
                public void handleRow(ParsedRow row) {
                    Map<Integer, String> data = row.getData();
                    // Rows with no cell data are skipped, so positions in dataHead and dataRow can
                    // differ from sheet row numbers when the sheet has blank rows.
                    if (data != null && data.size() > 0) {
                        //行号不超过该导入类型的表头最大行号时归为表头
                        if (row.getRowNum() <= typeHeaderRowMap.get(type)) {
                            dataHead.add(data);
                        } else {
                            dataRow.add(data);
                        }
                    }
                }
            };
            excelReader.read(in, sheetHandler);
        } catch (Throwable ex) {
            log.error(ex);
        }
    }

    private String getCacheKey(String formId, String pageid) {
        String cacheKey = String.format("IMPORT_%s_%s", formId, pageid);
        // The key has the form IMPORT_formId_pageId and is cut to at most 50 characters, so two
        // keys that differ only after that point become the same.
        return cacheKey.substring(0, Math.min(cacheKey.length(), 50));
    }
}
