/*
 * Saves file insurance standards and, when the page passes the original data option, turns the
 * page's entry rows into social insurance base records. beforeExecuteOperationTransaction sets
 * status from the option. For page saves it also moves each standard's entry rows into pageRows
 * and empties the entry, so the standard is saved without them. endOperationTransaction builds one
 * base per stashed row, puts the rows back into the entry, and either his-changes or saves all
 * bases in one call. pageRows is instance state that links the two events, so they must run on the
 * same plugin instance with the same entity objects.
 */
package kd.sit.hcsi.opplugin.web.file;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.hcsi.common.vo.FileSinSurBaseVo;
import kd.sit.hcsi.common.vo.FileSinSurStdVo;

/**
 * 档案参保标准、社保基数设置保存操作插件：按操作参数 status 的状态保存（C 为保存并审核）。
 * 参保标准页面的保存（带 originalData）把页面分录的每行写为档案的社保基数：保存时新增（或更新该行、该险种原有的基数），
 * 审核后变更时为该基数生成新版本（无基数的新增），新参保标准不含的险种生成未参保版本；分录是基数在页面上的展示，不存于参保标准。
 */
public class SinSurFileStdSaveOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(SinSurFileStdSaveOp.class);

    private static final String STATUS = "status";

    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * 页面保存时各参保标准的分录行
     */
    private final Map<DynamicObject, List<DynamicObject>> pageRows = new IdentityHashMap<>(4);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        // When the option is absent the status is null, and a null or empty status leaves the
        // entity's status field unchanged.
        String status = getOption().getVariableValue(STATUS, null);
        // Only whether the option is present is used here; its JSON is parsed later in
        // endOperationTransaction.
        boolean fromPage = getOption().tryGetVariableValue(SinSurFileStdServiceHelper.ORIGINAL_DATA, new RefObject<>());
        for (DynamicObject dataEntity : args.getDataEntities()) {
            if (HRStringUtils.isNotEmpty(status)) {
                dataEntity.set(STATUS, status);
            }
            if (fromPage) {
                DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);
                // The copy is taken before the clear below, so the stashed list keeps the rows.
                pageRows.put(dataEntity, new ArrayList<>(rows));
                rows.clear();
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        // An empty map means no page save, so nothing is created.
        if (pageRows.isEmpty()) {
            return;
        }
        // Only the saveafteraudit key selects versioning; every other key saves or updates bases
        // directly.
        boolean hisChange = "saveafteraudit".equals(args.getOperationKey());
        // 页面打开时档案在原参保标准下的基数，按险种
        FileSinSurStdVo originalData = SerializationUtils.fromJsonString(
                getOption().getVariableValue(SinSurFileStdServiceHelper.ORIGINAL_DATA), FileSinSurStdVo.class);
        // A missing original, or one without bases, becomes an empty map. No boid is then borrowed
        // and no uninsured version is created.
        Map<Long, FileSinSurBaseVo> originalBases = originalData == null || originalData.getFileSinSurBaseVos() == null
                ? new HashMap<>(0) : originalData.getFileSinSurBaseVos();
        HRBaseServiceHelper sinSurBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        List<DynamicObject> sinSurBases = new ArrayList<>(10);
        for (DynamicObject sinSurFileStd : args.getDataEntities()) {
            List<DynamicObject> rows = pageRows.get(sinSurFileStd);
            // The insurance items for all of this standard's row welfare types are queried once,
            // before the rows are processed.
            Map<Long, Map<Long, DynamicObject>> insuranceItemMap = SinSurFileStdImportServiceHelper.queryInsuranceItem(
                    rows.stream().map(row -> row.getLong(SinSurFileStdServiceHelper.WELFARE_TYPE_ID)).collect(Collectors.toList()));
            for (DynamicObject row : rows) {
                DynamicObject sinSurBase = SinSurFileStdServiceHelper.createNewSinSurBase(sinSurBaseServiceHelper,
                        sinSurFileStd, row, insuranceItemMap);
                long boId = row.getLong(SinSurFileStdServiceHelper.ENTRY_BO_ID);
                long pkValue = row.getLong(SinSurFileStdServiceHelper.ENTRY_PK_VALUE);
                FileSinSurBaseVo originalBase = originalBases.get(row.getLong(SinSurFileStdServiceHelper.WELFARE_TYPE_ID));
                // Example: a row with boid 0 for welfare type 7, where the original holds a base
                // with pk 1001 for type 7. Both boid and pkValue become 1001, so that base is
                // reused instead of a new one being created.
                if (boId == 0L && originalBase != null && originalBase.getPkValue() != null) {
                    boId = originalBase.getPkValue();
                    pkValue = boId;
                }
                // A boid of 0 with no original base leaves the new object as a brand-new base.
                if (boId != 0L) {
                    // 审核后变更生成该险种基数的新版本，否则更新该基数
                    sinSurBase.set("boid", boId);
                    // On a normal save the pk is set too, so saving updates that base. In
                    // versioning only the boid is set, so a new version of that base is produced.
                    if (!hisChange) {
                        sinSurBase.setPkValue(pkValue);
                    }
                }
                sinSurBases.add(sinSurBase);
            }
            if (hisChange) {
                addUninsuredVersions(sinSurBaseServiceHelper, sinSurFileStd, rows, originalBases, sinSurBases);
            }
            // 分录仍是页面上的展示
            sinSurFileStd.getDynamicObjectCollection(ENTRY_ENTITY).addAll(rows);
        }
        LOGGER.info("SinSurFileStdSaveOp.endOperationTransaction {} bases: {}", args.getOperationKey(), sinSurBases.size());
        if (hisChange) {
            // All bases of all standards are passed in one call, including the uninsured copies.
            SinSurFileStdServiceHelper.hisChangeSinSurBase(sinSurBases);
        } else {
            // The status option is read again here and may be null.
            SinSurFileStdServiceHelper.saveDynamicObject(sinSurBases, getOption().getVariableValue(STATUS, null));
        }
    }

    /**
     * 新参保标准不含的险种：原基数自参保标准新的生效日期起生成未参保的新版本，原版本至前一天止
     */
    private static void addUninsuredVersions(HRBaseServiceHelper sinSurBaseServiceHelper, DynamicObject sinSurFileStd,
            List<DynamicObject> rows, Map<Long, FileSinSurBaseVo> originalBases, List<DynamicObject> sinSurBases) {
        Set<Long> rowWelfareTypeIds = rows.stream().map(row -> row.getLong(SinSurFileStdServiceHelper.WELFARE_TYPE_ID))
                .collect(Collectors.toSet());
        for (Map.Entry<Long, FileSinSurBaseVo> originalBase : originalBases.entrySet()) {
            // Welfare types that still have a row are skipped, and so are originals without a pk.
            if (rowWelfareTypeIds.contains(originalBase.getKey()) || originalBase.getValue().getPkValue() == null) {
                continue;
            }
            DynamicObject copySinSurBase = sinSurBaseServiceHelper.generateEmptyDynamicObject();
            // The full stored base is loaded and copied into a fresh object. The standard link is
            // then cleared, and the dates are taken from the new standard.
            HRDynamicObjectUtils.copy(sinSurBaseServiceHelper.loadSingle(originalBase.getValue().getPkValue()), copySinSurBase);
            copySinSurBase.set("sinsurstd", null);
            copySinSurBase.set("bsed", sinSurFileStd.get("bsed"));
            copySinSurBase.set("bsled", sinSurFileStd.get("bsled"));
            copySinSurBase.set(SinSurFileStdServiceHelper.INSURED, Boolean.FALSE);
            copySinSurBase.set("description", ResManager.loadKDString("该时间段内档案使用的参保标准不存在此险种。",
                    "SinSurFileStdSaveOp_0", "sit-hcsi-opplugin", new Object[0]));
            for (DynamicObject entry : copySinSurBase.getDynamicObjectCollection(ENTRY_ENTITY)) {
                // Each entry's value is cleared, so the uninsured version carries no amounts.
                entry.set(SinSurFileStdServiceHelper.NUM_VALUE, null);
            }
            sinSurBases.add(copySinSurBase);
        }
    }
}
