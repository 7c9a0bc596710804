/*
 * Holds the shared display-scheme logic that subclasses build on, working through the form view
 * kept in formView. It rejects repeated display names, builds the left field tree from
 * scheme-column entries, and turns a fixed column list into default column entities. It also
 * appends defaults missing from an entry and switches controls between view, edit and read-only
 * layouts. addSpecialColumn calls back into the subclass through getAllDefaultColumns and
 * setExtendFieldValue, so those methods decide which rows are added and which extra fields they
 * get.
 */
package kd.sit.hcsi.formplugin.web.declare.scheme.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.scheme.constants.RptDisplayConstants;
import kd.sit.hcsi.business.scheme.dto.RptDisplayColumnEntity;
import kd.sit.hcsi.business.scheme.helper.DclScmHelper;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 展示方案处理者。
 */
public abstract class AbsDisplaySchemeHandler implements IDisplaySchemeHandler, RptDisplayConstants {

    /**
     * Shared with subclasses, which read the model through it; it is set once in the constructor.
     */
    protected IFormView formView;

    public AbsDisplaySchemeHandler(IFormView iFormView) {
        this.formView = iFormView;
    }


    /**
     * 展示名称的校验
     */
    @Override
    public void validDisplayName(DynamicObjectCollection entryEntity, Map<String, List<String>> errMsgListMap) {
        // If errors were already recorded in the map, this check is skipped and adds nothing.
        if (!CollectionUtils.isEmpty(errMsgListMap)) {
            return;
        }
        Set<String> displayNameSet = new HashSet<>();
        Set<String> repeatDisplayNameSet = new HashSet<>();
        for (DynamicObject dynamicObject : entryEntity) {
            String displayName = dynamicObject.getString("displayname");
            if (HRStringUtils.isEmpty(displayName)) {
                continue;
            }
            // Set.add returns false for a name already seen. For example, names a, b, a, a give
            // the repeat set {a} and one message, not two; matching is exact, so names that differ
            // only in case are distinct.
            if (!displayNameSet.add(displayName)) {
                repeatDisplayNameSet.add(displayName);
            }
        }
        if (!CollectionUtils.isEmpty(repeatDisplayNameSet)) {
            // All repeated names go into a single message under the LEVEL_TIPS key.
            List<String> errMsgList = errMsgListMap.computeIfAbsent("LEVEL_TIPS", key -> new ArrayList<>(entryEntity.size()));
            errMsgList.add(HCSIErrInfoEnum.DECLARE_DISPLAY_SCM_DISPLAY_NAME_REPEATED.getErrInfo(repeatDisplayNameSet));
        }
    }

    @Override
    public List<RptDisplayColumnEntity> getLeftTreeDataList(String number) {
        return this.buildLeftTree(number);
    }

    /**
     * Builds the tree in two passes over the entries of the scheme-column record found by number.
     * The first pass creates one entity per entry, indexed by field value, and collects parentless
     * entries as roots in source order; the second attaches each remaining entry to its parent.
     * For example, A with no parent, B with parent A, and C with parent X that is not present
     * yield roots [A] with A's children [B]; C appears nowhere.
     */
    private List<RptDisplayColumnEntity> buildLeftTree(String number) {
        List<RptDisplayColumnEntity> treeList = new ArrayList<>();
        DynamicObject schemeColumnInfo = DclScmHelper.querySchemeColumnInfo("sitbs_schemecol", number);
        if (HRObjectUtils.isEmpty(schemeColumnInfo)) {
            return treeList;
        }
        DynamicObjectCollection schemeColumnInfoColl = schemeColumnInfo.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(schemeColumnInfoColl)) {
            return treeList;
        }
        Map<String, RptDisplayColumnEntity> tmpFieldValAndRptMap = new HashMap<>(schemeColumnInfoColl.size());
        Map<String, String> fieldValAndParentValMap = new LinkedHashMap<>(schemeColumnInfoColl.size());

        for (DynamicObject schemeColumnInfoEntry : schemeColumnInfoColl) {
            RptDisplayColumnEntity rptDisplayColumnEntity = new RptDisplayColumnEntity();
            String fieldVal = schemeColumnInfoEntry.getString("fieldvalue");
            rptDisplayColumnEntity.setDisplayName(schemeColumnInfoEntry.getString("nodename"));
            rptDisplayColumnEntity.setFieldName(schemeColumnInfoEntry.getLocaleString("nodename"));
            rptDisplayColumnEntity.setFieldTreeNodeText(schemeColumnInfoEntry.getString("nodename"));
            rptDisplayColumnEntity.setFieldValue(fieldVal);
            String nodeSite = schemeColumnInfoEntry.getString("nodesite");
            // The source type is set only for number 1020_S, from the first character of nodesite:
            // 1 gives 1, 2 gives 2, and 3 gives 5; any other start leaves it unset.
            if ("1020_S".equals(number) && SITStringUtils.isNotEmpty(nodeSite)) {
                if (nodeSite.startsWith("1")) {
                    rptDisplayColumnEntity.setFieldSourceType("1");
                } else if (nodeSite.startsWith("2")) {
                    rptDisplayColumnEntity.setFieldSourceType("2");
                } else if (nodeSite.startsWith("3")) {
                    rptDisplayColumnEntity.setFieldSourceType("5");
                }
            }
            // A repeated field value overwrites the earlier entity here, so children looked up by
            // that value attach to the last such entity.
            tmpFieldValAndRptMap.put(fieldVal, rptDisplayColumnEntity);

            String parentNodeValue = schemeColumnInfoEntry.getString("parentnodevalue");
            if (HRStringUtils.isEmpty(parentNodeValue)) {
                treeList.add(rptDisplayColumnEntity); // 创建父树形结点
                continue;
            }
            // LinkedHashMap keeps source order, so children appear under a parent in the order the
            // entries are stored.
            fieldValAndParentValMap.put(fieldVal, parentNodeValue);
        }

        for (Map.Entry<String, String> entry : fieldValAndParentValMap.entrySet()) {
            RptDisplayColumnEntity parentRptDisplayColumnEntity = tmpFieldValAndRptMap.get(entry.getValue());
            RptDisplayColumnEntity rptDisplayColumnEntity = tmpFieldValAndRptMap.get(entry.getKey());
            // Entries whose parent value matches no field value are left out of the tree.
            if (parentRptDisplayColumnEntity == null || rptDisplayColumnEntity == null) {
                continue;
            }
            List<RptDisplayColumnEntity> children = parentRptDisplayColumnEntity.getChildren();
            if (children == null) {
                children = new ArrayList<>(10);
            }
            children.add(rptDisplayColumnEntity);
            // setChildren is needed when the list was just created; for an existing list it passes
            // the same list back.
            parentRptDisplayColumnEntity.setChildren(children);
        }

        return treeList;
    }

    /**
     * 拿到默认列
     */
    public List<RptDisplayColumnEntity> getDefaultColumns(Collection<String> fixedColumns, Map<String, String> fieldValAndNameMap) {
        // Creates one entity per fixed column, in the collection's iteration order, and marks each
        // as default. The tree text comes from fieldValAndNameMap, so a column missing from the
        // map gets null; the display name is not set here.
        List<RptDisplayColumnEntity> defaultColumns = new ArrayList<>(fixedColumns.size());
        for (String fixedColumn : fixedColumns) {
            RptDisplayColumnEntity rptDisplayColumnEntity = new RptDisplayColumnEntity();
            String fieldTreeNodeText = fieldValAndNameMap.get(fixedColumn);
            rptDisplayColumnEntity.setFieldTreeNodeText(fieldTreeNodeText);
            rptDisplayColumnEntity.setFieldValue(fixedColumn);
            rptDisplayColumnEntity.setIsDefault(true);
            defaultColumns.add(rptDisplayColumnEntity);
        }
        return defaultColumns;
    }

    @Override
    public void addSpecialColumn(DynamicObjectCollection entryEntities) {
        // Holds the field values already in the entry, so each default column is added at most
        // once.
        Set<String> entityDataSet = new HashSet<>(16);
        for (DynamicObject entity : entryEntities) {
            entityDataSet.add(entity.getString("fieldvalue"));
        }
        List<RptDisplayColumnEntity> specialList = this.getAllDefaultColumns();
        if (CollectionUtils.isEmpty(specialList)) {
            return;
        }
        // New rows are numbered after the rows already there (seq is 1-based); e.g. two defaults
        // missing from an empty entry get 1 and 2.
        int entrySeq = entryEntities.size() + 1;
        for (RptDisplayColumnEntity rowData : specialList) {
            if (entityDataSet.contains(rowData.getFieldValue())) {
                continue;
            }
            DynamicObject entry = entryEntities.addNew();
            entry.set("seq", entrySeq++);
            entry.set("displayname", rowData.getDisplayName());
            entry.set("fieldname", rowData.getFieldTreeNodeText());
            entry.set("fieldvalue", rowData.getFieldValue());
            // Subclasses fill extra fields of the new row here; the base implementation does
            // nothing.
            this.setExtendFieldValue(entry, rowData);
        }
    }

    @Override
    public void setExtendFieldValue(DynamicObject entry, RptDisplayColumnEntity rowData) {

    }

    @Override
    public void setCustomView(Boolean isRightPageVisible, boolean isBottomBtnVisible) {
        // Applies the right-page layout first, then the bottom buttons. When the bottom buttons
        // are hidden, their settings for the edit_scheme and view_versions controls override those
        // made by the right-page step.
        this.setRightPageBy(isRightPageVisible);
        this.setBottomButton(isBottomBtnVisible);
    }

    /**
     * 右侧页面是添加方案页面还是自定义布局页面
     *
     * @param isRightPageVisible 是否右侧页面可见
     */
    private void setRightPageBy(Boolean isRightPageVisible) {
        // A null flag selects a read-only layout: edit, save and cancel controls are hidden, the
        // view panel is shown, header fields are disabled and the view grid is emptied.
        if (isRightPageVisible == null) {
            formView.setVisible(Boolean.FALSE, "save_icon", "save_lb", "cancel_icon", "cancel_lb", "edit_scheme_icon",
                    "edit_scheme_lb", "view_versions_icon", "view_versions_lb", "edit_flex_panel_ap");
            formView.setVisible(Boolean.TRUE, "view_flex_panel_ap");
            formView.setEnable(Boolean.FALSE, "name", "description", "isdefaultscheme", "isshowinbaseview");
            AbstractFormDataModel model = (AbstractFormDataModel) this.formView.getModel();
            // The delete runs between beginInit and endInit, and updateView then refreshes the
            // emptied grid on the client.
            model.beginInit();
            model.deleteEntryData("entryentityview");
            model.endInit();
            this.formView.updateView("entryentityview");
        } else {
            // 右侧展示页
            formView.setEnable(!isRightPageVisible, "view_flex_panel_ap");
            formView.setVisible(!isRightPageVisible, "edit_scheme_icon", "edit_scheme_lb", "view_versions_icon",
                    "view_versions_lb", "view_flex_panel_ap");
            formView.setEnable(Boolean.FALSE, "fieldnameview", "displaynameview", "isdefaultview", "isshowinbaseview");
            // 右侧编辑页
            formView.setEnable(isRightPageVisible, "edit_flex_panel_ap");
            formView.setEnable(isRightPageVisible, "name", "description", "isdefaultscheme", "isshowinbase");
            formView.setVisible(isRightPageVisible, "save_icon", "save_lb", "cancel_icon", "cancel_lb", "edit_flex_panel_ap");
        }
    }

    /**
     * 设置自定义级别的按钮可见性
     *
     * @param isVisible 是否可见
     */
    private void setBottomButton(Boolean isVisible) {
        // Hiding the bottom buttons also hides and disables the scheme edit, add and delete
        // buttons, while the version buttons are forced visible and enabled.
        if (!isVisible) {
            formView.setVisible(Boolean.FALSE, "btn_save", "btn_cancel", "edit_scheme_icon", "edit_scheme_lb",
                    "btn_add_scm", "btn_delete_scm");
            formView.setEnable(Boolean.FALSE, "btn_save", "btn_cancel", "edit_scheme_icon", "edit_scheme_lb", "btn_add_scm", "btn_delete_scm");
            formView.setVisible(Boolean.TRUE, "view_versions_icon", "view_versions_lb");
            formView.setEnable(Boolean.TRUE, "view_versions_icon", "view_versions_lb");
        }
        // Save and cancel follow the flag and close takes its opposite, so only one of the two
        // sets is offered.
        formView.setVisible(isVisible, "btn_save", "btn_cancel");
        formView.setEnable(isVisible, "btn_save", "btn_cancel");
        formView.setVisible(!isVisible, "btn_close");
        formView.setEnable(!isVisible, "btn_close");
    }

}
