/*
 * Builds a workbook description with one sheet per social task. It reads three parameters:
 * "socialTaskMap" (task id to task object), "socialTaskItemMap" (task id to ordered column list)
 * and "fileName". Each sheet is named by the task's "number" field, uses the task id as its data
 * key, and gets one header cell per column in list order. Any exception is logged and the partly
 * built workbook is still returned, possibly without sheets and without ready() having run.
 */
package kd.sit.hcsi.business.cal.export;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.business.helper.excel.model.HeadCellBar;
import kd.sit.sitbp.business.helper.excel.model.HeadCellInfo;
import kd.sit.sitbp.business.helper.excel.model.SheetInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfoGenerator;
import kd.sit.sitbp.business.helper.listpage.ColumnEntity;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitbp.common.util.datatype.DataTypeEnum;

public class SocialDetailWorkbookMultiTaskBillList implements WorkbookInfoGenerator, SITEntityConstants {

    private static final Log LOGGER = LogFactory.getLog(SocialDetailWorkbookMultiTaskBillList.class);

    @Override
    public WorkbookInfo generate(Map<String, Object> param) {
        WorkbookInfo workbookInfo = new WorkbookInfo();
        try {
            // 任务主键与任务对象的映射
            Map<String, DynamicObject> socialTaskMap = (LinkedHashMap) param.get("socialTaskMap");
            // 任务主键与列表字段对象的映射
            Map<String, List<ColumnEntity>> sortedColumnEntitiesGroupByTask = (Map) param.get("socialTaskItemMap");
            String fileName = (String) param.get("fileName");

            workbookInfo.setFileName(fileName);
            List<SheetInfo> sheetInfoList = new ArrayList<>(socialTaskMap.size());
            socialTaskMap.forEach((taskId, socialTask) -> {
                SheetInfo sheetInfo = new SheetInfo();
                // The sheet is added before it is filled, so a task without a column list still
                // produces a sheet with an empty header bar.
                sheetInfoList.add(sheetInfo);
                sheetInfo.setName(socialTask.getString("number"));
                sheetInfo.setDataKey(taskId);

                HeadCellBar headCellBar = new HeadCellBar();
                sheetInfo.setHeadCellBar(headCellBar);

                List<ColumnEntity> columnEntities = null;
                if (sortedColumnEntitiesGroupByTask != null && sortedColumnEntitiesGroupByTask.get(taskId) != null) {
                    columnEntities = sortedColumnEntitiesGroupByTask.get(taskId);
                    int index = 0;
                    for (ColumnEntity columnEntity : columnEntities) {
                        String listFieldKey = columnEntity.getListFieldKey();
                        // 按照新的顺序加序号
                        columnEntity.setSeq(index++);

                        HeadCellInfo headCellInfo = new HeadCellInfo();
                        headCellInfo.setDefaultDesc(columnEntity.getListFieldName());
                        headCellInfo.setValueProp(listFieldKey);
                        DataTypeEnum dataType = columnEntity.getDataType();
                        // A column with a null data type throws here, and the outer catch then
                        // abandons the whole workbook, not just this sheet.
                        headCellInfo.setDataType(dataType.name());
                        if (DataTypeEnum.DATE == dataType) {
                            headCellInfo.setBaseFormat(columnEntity.getDisplayFormatString());
                        } else if (DataTypeEnum.LONG == dataType) {
                            // 长整型字段按文本导出
                            headCellInfo.setDataType(DataTypeEnum.STRING.name());
                            // A LONG column becomes a STRING cell with the spreadsheet text format
                            // "@", so large ids are written as text rather than as rounded
                            // numbers.
                            headCellInfo.setBaseFormat("@");
                        } else {
                            // 其他类型使用列的显示格式
                            headCellInfo.setBaseFormat(columnEntity.getDisplayFormatString());
                        }
                        // Scale is set only when the column has one; otherwise the HeadCellInfo
                        // default is left in place.
                        if (columnEntity.getScale() != null) {
                            headCellInfo.setScale(columnEntity.getScale());
                        }
                        headCellBar.addHeadCellInfos(headCellInfo);
                    }
                }

                LOGGER.info("SocialDetailWorkbookMultiTaskBillList.generate:, taskId is {}, columnEntities is {}", taskId, JSONObject.toJSONString(columnEntities));

            });
            workbookInfo.setSheetInfoList(sheetInfoList);
            // ready() runs only after every sheet has been built.
            workbookInfo.ready();
        } catch (Exception e) {
            LOGGER.error("SocialDetailWorkbookMultiTaskBillList.generate error info: ", e);
        }
        return workbookInfo;
    }
}
