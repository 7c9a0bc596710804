// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.mvc.base;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The edit page of a base data (or bill) record. */
public class BaseView extends FormView implements IBillView {

    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    @Override
    public void setBillStatus(BillOperationStatus status) {
        this.billStatus = status;
    }

    /** A new record in the page (operation "new"): afterCreateNewData, bind events. */
    @Override
    protected boolean newData() {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        try {
            model.createNewData(model.getDataEntityType());
        } finally {
            model.endInit();
        }
        billStatus = BillOperationStatus.ADDNEW;
        EventObject event = new EventObject(this);
        for (AbstractFormPlugin plugin : getPlugins()) {
            plugin.afterCreateNewData(event);
        }
        for (AbstractFormPlugin plugin : getPlugins()) {
            plugin.beforeBindData(event);
        }
        for (AbstractFormPlugin plugin : getPlugins()) {
            plugin.afterBindData(event);
        }
        printContent();
        return true;
    }

    /** Loads the record with this primary key into the page (model and controls): afterLoadData, bind events. */
    public void load(Object pkId) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        DynamicObject[] loaded = BusinessDataServiceHelper.load(new Object[] {pkId}, model.getDataEntityType());
        if (loaded == null || loaded.length == 0) {
            showErrorNotification("数据不存在或已被删除: " + getEntityId() + " " + pkId);
            return;
        }
        model.beginInit();
        try {
            model.setDataEntity(model.getDataEntityType(), loaded[0]);
        } finally {
            model.endInit();
        }
        billStatus = BillOperationStatus.EDIT;
        EventObject event = new EventObject(this);
        for (AbstractFormPlugin plugin : getPlugins()) {
            plugin.afterLoadData(event);
        }
        for (AbstractFormPlugin plugin : getPlugins()) {
            plugin.beforeBindData(event);
        }
        for (AbstractFormPlugin plugin : getPlugins()) {
            plugin.afterBindData(event);
        }
        printContent();
    }
}
