/*
 * Builds the export workbook layout for one declaration record from a parameter map. It reads the
 * record (`recordDy`) and the list columns (`columnEntities`), then makes a single sheet named
 * after the record number. The sheet's header bar starts with a sequence column and then has one
 * header cell per column, each with its caption, property key, data type, format and scale.
 */
package kd.sit.hcsi.business.declare.export;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.sitbp.business.helper.excel.model.HeadCellBar;
import kd.sit.sitbp.business.helper.excel.model.HeadCellInfo;
import kd.sit.sitbp.business.helper.excel.model.SheetInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfoGenerator;
import kd.sit.sitbp.business.helper.listpage.ColumnEntity;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitbp.common.util.datatype.DataTypeEnum;

/**
 * @description: 导出自定义表头
 **/
public class DclPersonWorkbookMultiTaskBillList implements WorkbookInfoGenerator, SITEntityConstants {
    /**
     * Logger for failures in generate; those failures are logged rather than rethrown.
     */
    private static final Log LOGGER = LogFactory.getLog(DclPersonWorkbookMultiTaskBillList.class);

    /**
     * Expects `recordDy` (a DynamicObject) and `columnEntities` (a List of ColumnEntity) in param.
     * If any exception occurs, such as a NullPointerException when recordDy is missing, it is
     * logged and the workbook is returned without ready() having been called.
     */
    @Override
    public WorkbookInfo generate(final Map<String, Object> param) {
        WorkbookInfo workbookInfo = new WorkbookInfo();
        try {
            DynamicObject recordDy = (DynamicObject)param.get("recordDy");
            List<ColumnEntity> columnEntities = (List)param.get("columnEntities");

            // The record number names both the exported file and its only sheet; the record id,
            // read as a string, becomes the sheet's data key.
            String dclRecordNum = recordDy.getString("number");
            workbookInfo.setFileName(dclRecordNum);
            String recordId = recordDy.getString("id");

            SheetInfo sheetInfo = new SheetInfo();
            sheetInfo.setName(dclRecordNum);
            sheetInfo.setDataKey(recordId);
            HeadCellBar headCellBar = new HeadCellBar();
            sheetInfo.setHeadCellBar(headCellBar);
            // The sequence column is added before the loop, so it is always the first header cell.
            // With three columns the header reads fseq, col0, col1, col2.
            setFSeq(headCellBar);
            int index = 0;
            for (ColumnEntity columnEntity : columnEntities) {
                String listFieldKey = columnEntity.getListFieldKey();
                // Writes the position back onto the caller's ColumnEntity objects, numbering them
                // from 0 in list order.
                columnEntity.setSeq(index++);
                HeadCellInfo headCellInfo = new HeadCellInfo();
                headCellInfo.setDefaultDesc(columnEntity.getListFieldName());
                headCellInfo.setValueProp(listFieldKey);
                DataTypeEnum dataType = columnEntity.getDataType();
                headCellInfo.setDataType(dataType.name());
                // Dates and ordinary types keep the column's display format. LONG is rewritten to
                // STRING with format "@", the Excel text format, so long values are written as
                // text rather than as numbers.
                if (DataTypeEnum.DATE == dataType) {
                    //日期字段，设置自定义格式
                    headCellInfo.setBaseFormat(columnEntity.getDisplayFormatString());
                } else if (DataTypeEnum.LONG == dataType) {
                    //长整型按文本导出
                    headCellInfo.setDataType(DataTypeEnum.STRING.name());
                    headCellInfo.setBaseFormat("@");
                } else {
                    headCellInfo.setBaseFormat(columnEntity.getDisplayFormatString());
                }
                // Scale is copied only when the column defines one; otherwise the header cell
                // keeps its default.
                if (columnEntity.getScale() != null) {
                    headCellInfo.setScale(columnEntity.getScale());
                }
                headCellBar.addHeadCellInfos(new HeadCellInfo[] {headCellInfo});
            }
            workbookInfo.setSheetInfoList(Collections.singletonList(sheetInfo));
            // ready() is called only after the sheet list is set, as the last step of a successful
            // build.
            workbookInfo.ready();
        } catch (Exception e) {
            LOGGER.error("DclDetailWorkbookMultiTaskBillList.generate, error info:", e);
        }
        return workbookInfo;
    }

    /**
     * 设置序号列
     *
     * @param headCellBar 表头
     */
    private void setFSeq(HeadCellBar headCellBar) {
        // The sequence header uses the shared localized sequence caption and the property "fseq",
        // typed as INTEGER, with no explicit format.
        HeadCellInfo headCellInfo = new HeadCellInfo();
        headCellInfo.setDefaultDesc(HCSIErrInfoEnum.COMMON_SEQ.getErrInfo());
        headCellInfo.setValueProp("fseq");
        headCellInfo.setDataType(DataTypeEnum.INTEGER.name());
        headCellBar.addHeadCellInfos(new HeadCellInfo[] {headCellInfo});
    }
}
