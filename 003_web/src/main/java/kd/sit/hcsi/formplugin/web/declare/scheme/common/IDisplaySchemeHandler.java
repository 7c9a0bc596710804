/*
 * Declares the contract for display-scheme handlers: building the left field tree, providing
 * default columns, checking rows before save, appending missing default rows and switching the
 * page between view and edit layouts.
 */
package kd.sit.hcsi.formplugin.web.declare.scheme.common;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sit.hcsi.business.scheme.dto.RptDisplayColumnEntity;

/**
 * 展示方案处理者。
 */
public interface IDisplaySchemeHandler {

    /**
     * The base handler uses this argument as the scheme-column number to look up.
     */
    public List<RptDisplayColumnEntity> getLeftTreeDataList(String formId);

    public List<RptDisplayColumnEntity> getDefaultColumns() ;

    public List<RptDisplayColumnEntity> getAllDefaultColumns() ;

    public Map<String, List<String>> beforeDoSaveOperation() ;

    public  Map<String, Object> getExtendFieldValue(RptDisplayColumnEntity rowData);

    public boolean beforeAddColumns(List<RptDisplayColumnEntity> entities);

    public String getReportFormId();


    public void afterDeleteDisplaySchema(String schemaId);

    public void validDisplayName(DynamicObjectCollection entryEntity, Map<String, List<String>> errMsgListMap);

    public void addSpecialColumn(DynamicObjectCollection entryEntities);

    void setExtendFieldValue(DynamicObject entry, RptDisplayColumnEntity rowData);

    /**
     * In the base handler, a null first argument selects the read-only layout.
     */
    void setCustomView(Boolean isRightPageVisible, boolean isBottomBtnVisible);
}
