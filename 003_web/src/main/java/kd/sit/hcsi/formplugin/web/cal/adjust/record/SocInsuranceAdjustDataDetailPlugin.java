/*
 * Shows one adjustment record's detail rows as read-only. Before binding data, it reads the record
 * id that the opening page passed, switches the form to view status and queries the record's entry
 * rows through AdjustDataHelper. It then rebuilds the "entryentity" grid between beginInit and
 * endInit and refreshes the grid on the client. SocInsuranceAdjustDataList in this document is
 * what supplies the id.
 */
package kd.sit.hcsi.formplugin.web.cal.adjust.record;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sit.hcsi.business.caladjust.helper.AdjustDataHelper;

/**
 * 调整记录详情页面插件
 *
 */
public class SocInsuranceAdjustDataDetailPlugin extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        //获取调整记录id
        IFormView iFormView = getView();
        String parentPageId = iFormView.getFormShowParameter().getParentPageId();
        // The key is "id" plus the parent page id, matching the key SocInsuranceAdjustDataList
        // writes with its own page id. The cast expects the focused row's primary key to be a
        // Long.
        Long adjustDataId = (Long) iFormView.getFormShowParameter().getCustomParam("id" + parentPageId);
        // Without an id, no query runs and the status is left unchanged, so the grid keeps its
        // default content.
        if (adjustDataId == null) {
            return;
        }
        //把页面切换到查看态
        getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        //根据调整记录查询详细调整记录信息
        String selectInfo = "entryentity.insuranceitem.id, entryentity.oldvalue, entryentity.newvalue, entryentity.operator.id, "
                + "entryentity.operatetime,entryentity.oldvalueisnull";
        // Every selected field is entry-level, so each returned object is one entry row, read back
        // by the same dotted names in createEntryEntity.
        List<DynamicObject> adjustDataRecordEntryEntity = AdjustDataHelper.queryAdjustDataDetailRecord(selectInfo, AdjustDataHelper.getAdjustDataDetailRecordQFilter(adjustDataId));
        //设置页面字段信息
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        createEntryEntity(adjustDataRecordEntryEntity);
        model.endInit();
        getView().updateView("entryentity");

    }


    /**
     * Clears existing rows first so a second bind does not append duplicates. List index i becomes
     * row index i in the setter, so three records produce rows 0, 1 and 2, created together by one
     * batch call.
     */
    private void createEntryEntity(List<DynamicObject> adjustDataRecordEntryEntity) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("entryentity");
        TableValueSetter vs = new TableValueSetter(new String[0]);
        for (int i = 0; i < adjustDataRecordEntryEntity.size(); i++) {
            vs.set("insuranceitem", adjustDataRecordEntryEntity.get(i).getLong("entryentity.insuranceitem.id"), i);
            //旧值可能为null，需要判断
            Object oldValue = adjustDataRecordEntryEntity.get(i).get("entryentity.oldvalue");
            boolean oldValueIsNull = adjustDataRecordEntryEntity.get(i).getBoolean("entryentity.oldvalueisnull");
            // The flag, not the fetched value, decides: when oldvalueisnull is true the oldvalue
            // cell of that row is left unset.
            if (!oldValueIsNull) {
                vs.set("oldvalue", oldValue, i);
            }
            vs.set("newvalue", adjustDataRecordEntryEntity.get(i).getBigDecimal("entryentity.newvalue"), i);
            vs.set("operator", adjustDataRecordEntryEntity.get(i).getLong("entryentity.operator.id"), i);
            vs.set("operatetime", adjustDataRecordEntryEntity.get(i).getDate("entryentity.operatetime"), i);
        }
        model.batchCreateNewEntryRow("entryentity", vs);

    }


}
