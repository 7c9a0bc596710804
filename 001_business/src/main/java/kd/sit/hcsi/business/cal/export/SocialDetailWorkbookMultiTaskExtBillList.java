/*
 * Builds a single-sheet workbook description for the calculation-person export from the parameters
 * "dataKey", "insuredStandards", "columnEntities" and "fileName". The sheet takes the file name as
 * its name and dataKey as its data key. Its header holds one cell per fixed column, in list order,
 * followed by one cell per dynamic insured standard. Any exception is logged and the workbook is
 * returned as far as it got, possibly without sheets and not ready.
 */
package kd.sit.hcsi.business.cal.export;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sit.sitbp.business.helper.excel.model.HeadCellBar;
import kd.sit.sitbp.business.helper.excel.model.HeadCellInfo;
import kd.sit.sitbp.business.helper.excel.model.SheetInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfoGenerator;
import kd.sit.sitbp.business.helper.listpage.ColumnEntity;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.util.datatype.DataTypeEnum;

public class SocialDetailWorkbookMultiTaskExtBillList implements WorkbookInfoGenerator, SITEntityConstants {

    private static final Log LOGGER = LogFactory.getLog(SocialDetailWorkbookMultiTaskExtBillList.class);

    @Override
    public WorkbookInfo generate(Map<String, Object> param) {
        WorkbookInfo workbookInfo = new WorkbookInfo();
        try {
            // 工作表数据key
            String dataKey = (String) param.get("dataKey");
            // Unchecked casts. A null columnEntities list throws in the loop below and is caught,
            // so the workbook is left without sheets.
            List<InsuredStandard> insuredStandards = (List<InsuredStandard>) param.get("insuredStandards");
            // 列表字段对象
            List<ColumnEntity> columnEntities = (List<ColumnEntity>) param.get("columnEntities");
            String fileName = (String) param.get("fileName");

            workbookInfo.setFileName(fileName);
            List<SheetInfo> sheetInfoList = new ArrayList<>(1);
            SheetInfo sheetInfo = new SheetInfo();
            sheetInfoList.add(sheetInfo);
            // The sheet name is the same string as the file name.
            sheetInfo.setName(fileName);
            sheetInfo.setDataKey(dataKey);

            HeadCellBar headCellBar = new HeadCellBar();
            sheetInfo.setHeadCellBar(headCellBar);

            for (ColumnEntity columnEntity : columnEntities) {
                String listFieldKey = columnEntity.getListFieldKey();
                HeadCellInfo headCellInfo = new HeadCellInfo();
                headCellInfo.setDefaultDesc(columnEntity.getListFieldName());
                headCellInfo.setValueProp(listFieldKey);
                DataTypeEnum dataType = columnEntity.getDataType();
                headCellInfo.setDataType(dataType.name());
                // Only DATE and LONG columns get a base format here. Fixed columns also get no
                // scale, unlike in SocialDetailWorkbookMultiTaskBillList.
                if (DataTypeEnum.DATE == dataType) {
                    headCellInfo.setBaseFormat(columnEntity.getDisplayFormatString());
                } else if (DataTypeEnum.LONG == dataType) {
                    // 长整型字段按文本导出
                    headCellInfo.setDataType(DataTypeEnum.STRING.name());
                    headCellInfo.setBaseFormat("@");
                }
                headCellBar.addHeadCellInfos(headCellInfo);
            }


            // 导出动态列表头
            if (insuredStandards != null) {
                LOGGER.info(SerializationUtils.toJsonString(insuredStandards));
                for (InsuredStandard insuredStandard : insuredStandards) {
                    // Uses the same key form as
                    // ExportDetailHelper.convertDynamicItemToColumnEntity: the item id as a
                    // decimal string.
                    String listFieldKey = String.valueOf(insuredStandard.getInsuredItemId());
                    HeadCellInfo headCellInfo = new HeadCellInfo();
                    headCellInfo.setDefaultDesc(insuredStandard.getInsuredItemName());
                    headCellInfo.setValueProp(listFieldKey);
                    Long datatypeId = insuredStandard.getDataTypeId();
                    // 直接内置数字格式
                    headCellInfo.setBaseFormat("0");
                    headCellInfo.setDataType(SitDataTypeEnum.getEnumById(datatypeId).getDataType().name());
                    headCellInfo.setScale(insuredStandard.getScale());
                    headCellBar.addHeadCellInfos(headCellInfo);
                }

            }


            workbookInfo.setSheetInfoList(sheetInfoList);
            // Called only after the fixed and dynamic headers are complete.
            workbookInfo.ready();
        } catch (Exception e) {
            LOGGER.error("SocialDetailWorkbookMultiTaskExtBillList.generate error info: ", e);
        }
        return workbookInfo;
    }
}
