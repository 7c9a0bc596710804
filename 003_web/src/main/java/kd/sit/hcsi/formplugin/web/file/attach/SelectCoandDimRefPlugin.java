/*
 * Shows, for a chosen effective date, the insurance standards linked to one dimension-relation
 * record of the payer that the caller passes in, and returns the row the user picks to the parent
 * form. Before binding, the date defaults to today and createEntry fills the grid. After binding,
 * the row whose standard matches the caller's standard id is preselected. Changing the date
 * refills the grid, and clearing it empties the grid. On OK, the primary keys of the relation and
 * the standard on the first selected row go back to the parent, and the dialog closes.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;

/**
 * 按生效日期选择参保标准对应关系的动态表单插件
 */
public class SelectCoandDimRefPlugin extends AbstractFormPlugin implements SITBaseConstants {

    /**
     * Each key below names an entry field. WELFARE_PAYER and SIN_SUR_STD also serve as
     * custom-parameter keys of the show parameter, and WELFARE_PAYER is also read as a property of
     * the queried relation record.
     */
    public static final String COAND_DIM_REF = "coanddimref";
    public static final String ENTRY_WELFARE_PAYER = "entrywelfarepayer";
    public static final String WELFARE_PAYER = "welfarepayer";
    public static final String SIN_SUR_STD = "sinsurstd";
    public static final String ENTRY_BSED = "entrybsed";
    public static final String ENTRY_BSLED = "entrybsled";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 缺省生效日期
        Date bsed = new Date();
        this.getModel().setValue("bsed", bsed);
        this.createEntry(bsed);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The custom parameter must be a Long, or this cast throws. A missing or non-positive id
        // leaves the grid without a selection.
        Long sinSurStdId = (Long) this.getView().getFormShowParameter().getCustomParam(SIN_SUR_STD);
        if (sinSurStdId == null || sinSurStdId <= 0L) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int index = 0; index < entryEntity.size(); index++) {
            // Only the first matching row is selected; the loop stops after it.
            if (sinSurStdId == entryEntity.get(index).getLong("sinsurstd.id")) {
                AbstractGrid grid = (AbstractGrid) this.getView().getControl("entryentity");
                grid.selectRows(index);
                break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "bsed":
                // Only the first change in the set is read for the new date.
                Date orignBsed = (Date) changeSet[0].getNewValue();
                if (orignBsed == null) {
                    // A cleared date empties the grid without querying. The rebuild follows the
                    // same init-mode bracket and view refresh as createEntry.
                    AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                    model.beginInit();
                    model.deleteEntryData("entryentity");
                    model.endInit();
                    this.getView().updateView("entryentity");
                } else {
                    // 生效日期
                    this.createEntry(orignBsed);
                }
                break;
            default:
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (HRStringUtils.equals("btnok", key)) {
            // When no row is selected, nothing is returned and the dialog simply closes.
            int currentRowIndex = this.getCurrentRowIndex();
            if (currentRowIndex >= 0) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
                DynamicObject sinSurStd = entryRowEntity.getDynamicObject(SIN_SUR_STD);
                DynamicObject coanddimRef = entryRowEntity.getDynamicObject(COAND_DIM_REF);
                // The map carries the two primary keys under the same keys the entry uses,
                // COAND_DIM_REF and SIN_SUR_STD.
                Map<String, Object> returnData = new HashMap(16);
                returnData.put(COAND_DIM_REF, coanddimRef.getPkValue());
                returnData.put(SIN_SUR_STD, sinSurStd.getPkValue());
                this.getView().returnDataToParent(returnData);
            }
            this.getView().close();
        }
    }

    private int getCurrentRowIndex() {
        // The selection is read from the client-side entry state, not from the model, and only the
        // first selected index is used; -1 signals an empty selection.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        int[] rowIndexs = proxy.getEntryState("entryentity").getSelectedRows();
        if (rowIndexs.length == 0) {
            return -1;
        }
        return rowIndexs[0];
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

    }

    private void createEntry(Date bsed) {
        // The payer id comes from the show parameter and is passed on unchecked, so it may be
        // null.
        Long welfarePayerId = (Long) this.getView().getFormShowParameter().getCustomParam(WELFARE_PAYER);
        DynamicObject dynamicObject = SinSurFileStdServiceHelper.queryCoandDimRef(bsed, welfarePayerId);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The old rows are always deleted first, so each call replaces the grid rather than
        // appending to it.
        model.beginInit();
        model.deleteEntryData("entryentity");
        // When no relation matches the date and payer, the grid is left empty but still refreshed.
        if (dynamicObject == null) {
            model.endInit();
            this.getView().updateView("entryentity");
            return;
        }
        // Columns are registered in the same order as the values in each addRow array below; the
        // two must stay aligned.
        TableValueSetter entry = new TableValueSetter();
        entry.addField(COAND_DIM_REF);
        entry.addField(ENTRY_WELFARE_PAYER);
        entry.addField(SIN_SUR_STD);
        entry.addField(ENTRY_BSED);
        entry.addField(ENTRY_BSLED);
        entry.addField("datastatus");
        entry.addField("creator");
        entry.addField("createtime");
        entry.addField("modifier");
        entry.addField("modifytime");
        DynamicObject welfarePayer = dynamicObject.getDynamicObject(WELFARE_PAYER);
        // The parameter is overwritten with the relation's own effective date, so the rows show
        // that date, not the date the user picked.
        bsed = dynamicObject.getDate("bsed");
        Date bsled = dynamicObject.getDate("bsled");
        String dataStatus = dynamicObject.getString("datastatus");
        Long creator = dynamicObject.getLong("creator.id");
        Date createTime = dynamicObject.getDate("createtime");
        Long modifier = dynamicObject.getLong("modifier.id");
        Date modifyTime = dynamicObject.getDate("modifytime");
        // Each element of the multi-value standard field yields one row. Every row repeats the
        // relation-level values, and only the standard id differs; a relation with three standards
        // gives three rows.
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("mulsinsurstd");
        for (DynamicObject object : dynamicObjectCollection) {
            entry.addRow(new Object[]{
                    dynamicObject.getPkValue(),
                    welfarePayer.getPkValue(),
                    object.getLong("fbasedataid.id"),
                    bsed,
                    bsled,
                    dataStatus,
                    creator,
                    createTime,
                    modifier,
                    modifyTime
            });
        }
        // All rows are created in one batch inside init mode, and then the view is told to redraw
        // the entry.
        model.batchCreateNewEntryRow("entryentity", entry);
        model.endInit();
        this.getView().updateView("entryentity");
    }
}
