/*
 * Supplies the declaration-specific behaviour for the display-scheme handler. Default columns are
 * built from the fixed column set, with captions looked up in sitbs_schemecol under 1010_S. Saving
 * checks only the display names in entryentity, and the remaining hooks return fixed values or
 * hand back the row's own data.
 */
package kd.sit.hcsi.formplugin.web.declare.scheme;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.sit.hcsi.business.scheme.constants.RptDisplayConstants;
import kd.sit.hcsi.business.scheme.dto.RptDisplayColumnEntity;
import kd.sit.hcsi.business.scheme.service.AbsDisplayScmService;
import kd.sit.hcsi.formplugin.web.declare.scheme.common.AbsDisplaySchemeHandler;
import kd.sit.hcsi.formplugin.web.declare.scheme.common.IDisplaySchemeHandler;

/**
 * 申报展示方案处理者。
 */
public class DclDisplaySchemeHandler extends AbsDisplaySchemeHandler implements IDisplaySchemeHandler, RptDisplayConstants{

    public DclDisplaySchemeHandler(IFormView formView) {
        super(formView);
    }

    @Override
    public String getReportFormId() {
        return null;
    }

    @Override
    public Map<String, Object> getExtendFieldValue(RptDisplayColumnEntity rowData) {
        return rowData.getCustomParams();
    }

    @Override
    public boolean beforeAddColumns(List<RptDisplayColumnEntity> entities) {
        return true;
    }

    @Override
    public List<RptDisplayColumnEntity> getDefaultColumns() {
        Map<String, String> fieldValAndNameMap = AbsDisplayScmService
                .getFieldValAndNameMap("sitbs_schemecol", "1010_S");
        return this.getDefaultColumns(FIXED_COLUMN_ADDED, fieldValAndNameMap);
    }

    @Override
    public void afterDeleteDisplaySchema(String schemaId) {

    }

    @Override
    public Map<String, List<String>> beforeDoSaveOperation() {
        // The map starts empty, so the early return in validDisplayName never applies here; an
        // empty map on return means no repeated display name was found.
        Map<String, List<String>> errMsgListMap = new HashMap<>(16);
        this.validDisplayName(formView.getModel().getEntryEntity("entryentity"), errMsgListMap);
        return errMsgListMap;
    }

    /**
     * Builds the same list as getDefaultColumns, so addSpecialColumn in the base class appends
     * exactly the fixed columns that the defaults show.
     */
    @Override
    public List<RptDisplayColumnEntity> getAllDefaultColumns() {
        Map<String, String> fieldValAndNameMap = AbsDisplayScmService
                .getFieldValAndNameMap("sitbs_schemecol", "1010_S");
        return this.getDefaultColumns(FIXED_COLUMN_ADDED, fieldValAndNameMap);
    }
}
