/*
 * Export task for the calculation-person list that writes a single sheet made of the list page's
 * fixed columns plus dynamic insurance-item columns. beforePrepareDataBatch fills the inherited
 * state (exportResult, workbookInfo, propMap, selectProperties, desensitizeMap, ignoreProp,
 * combMapMap, exportLogId) that the parent's batch processing reads afterwards. It also removes
 * hidden items from insuredStandards in place. The two overrides ignore their key and return the
 * single sheet's property list and the filtered standards.
 */
package kd.sit.hcsi.business.cal.export;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.data.ExportLogHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.sitbp.business.helper.excel.model.ExportResult;
import kd.sit.sitbp.business.helper.excel.model.HeadCellInfo;
import kd.sit.sitbp.business.helper.excel.model.SheetInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfoGenerator;
import kd.sit.sitbp.business.helper.listpage.ColumnEntity;
import kd.sit.sitbp.business.helper.listpage.ListPageHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

public class SocialDetailDownLoadExtTask extends SocialDetailDownLoadTask {

    /**
     * Serves both as the sheet's data key in the workbook parameters and as the lookup key into
     * propMap.
     */
    public static final String dataKey = "SocialDetailDownLoadExtTask";
    private List<InsuredStandard> insuredStandards;
    /**
     * The list reference is kept as it is, so the removeIf in beforePrepareDataBatch also changes
     * the caller's list.
     */
    public SocialDetailDownLoadExtTask(List<Long> socialTaskIds, IFormView iFormView, List<InsuredStandard> insuredStandards) {
        super(socialTaskIds, iFormView);
        this.insuredStandards = insuredStandards;
    }


    @Override
    protected BaseResult<?> beforePrepareDataBatch() {
        exportResult = new ExportResult(0);

        Map<String, Boolean> userListColumnsVisibleMap = ListPageHelper.getUserListColumnsVisibleMap("hcsi_calperson", false);
        // 移除不需要的动态列名单
        insuredStandards.removeIf(insuredStandard -> Boolean.FALSE.equals(userListColumnsVisibleMap.get(String.valueOf(insuredStandard.getInsuredItemId()))));

        // 获取所有的列
        columnEntities = ListPageHelper.getColumnEntitiesOf("hcsi_calperson");

        // 填充excel工作簿信息
        String date = SITDateTimeUtils.format(new Date(), "MM/dd HH:mm:ss");
        // Whatever the inherited PATTERN matches is removed from the formatted time before it goes
        // into the file name.
        date = PATTERN.matcher(date).replaceAll("").trim();

        // 读取excel配置信息，填充工作簿基本信息
        Map<String, Object> params = new HashMap<>(4);
        params.put("fileName", HCSIErrInfoEnum.CAL_PERSON_EXPORT_FILE_NAME.getErrInfo(date));
        params.put("dataKey", dataKey);
        // 注意这里和 多子任务处理方式不同，这里无法从 workbookInfo 中获取 到具体的列拓展信息
        params.put("insuredStandards", this.insuredStandards);
        params.put("columnEntities", this.columnEntities);
        // These parameter keys are the same ones that
        // SocialDetailWorkbookMultiTaskExtBillList.generate reads. If this returns null, propMap
        // below stays null and getCurTaskPropList would then fail.
        workbookInfo = WorkbookInfoGenerator.generateWith("socialDetailExportExt", params);

        // 将所有的需要导出的字段存入map<sheetCode/dataKey, propList>
        propMap = workbookInfo != null
                ? workbookInfo.getSheetInfoList().stream()
                .collect(Collectors.toMap(SheetInfo::getDataKey, sheetInfo -> sheetInfo.getHeadCellBar().getContentHeadCellInfoList()
                        .stream()
                        .map(HeadCellInfo::getValueProp)
                        .collect(Collectors.toList()))) : null;

        // 将查询列字段加入selectProperties
        // 获取需要查询的列
        List<String> selectPropertyList = columnEntities.stream()
                        .map(ColumnEntity::getListFieldKey)
                        .filter(listFieldKey -> !"fseq".equals(listFieldKey))
                        .collect(Collectors.toList());

        // fseq is left out of the query and is listed in ignoreProp. Dynamic item columns are not
        // part of columnEntities, so they are not added here. The trailing comma is kept, and an
        // empty list leaves selectProperties unchanged.
        if (selectPropertyList.size() > 0) {
            selectProperties = String.join(",", selectPropertyList) + ",";
        }

        // 根据字段顺序加载对应的加密字段信息，返回字段名：脱敏信息
        desensitizeMap = SitDataServiceHelper.generateDesensitizeMap(EntityMetadataCache.getDataEntityType("hcsi_calperson"), selectPropertyList);

        ignoreProp = Sets.newHashSet("fseq");

        // 获取明细字段key与下拉框字段的映射，用于查询明细时设置下拉框的文本值
        List<String> props = columnEntities.stream().filter(ColumnEntity::getComboListColumn)
                                           .map(ColumnEntity::getListFieldKey)
                                           .collect(Collectors.toList());
        // Only combo-list columns are resolved, giving the lookups that turn stored values into
        // display text.
        combMapMap = SitDataServiceHelper.resolveCombAndBooleanValues("hcsi_calperson", props, true);

        // 生成日志（并记录总数）
        exportLogId = ExportLogHelper.create("", "hcsi_calperson", getTotalSize(), "1");
        // Reaching this line means setup succeeded. The export log created just above records
        // getTotalSize() as the row count.
        return BaseResult.success(null);
    }

    @Override
    protected List<String> getCurTaskPropList(String key) {
        // Ignores the key, because the workbook has only one sheet, stored under dataKey.
        return propMap.get(dataKey);
    }

    @Override
    protected List<InsuredStandard> getCurTaskInsuredStandards(String key) {
        // Returns the list that was already filtered in beforePrepareDataBatch, whatever sheet key
        // is passed.
        return this.insuredStandards;
    }
}
