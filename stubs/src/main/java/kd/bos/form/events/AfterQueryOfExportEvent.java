// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

/** Fired after a list export queried its rows; plug-ins may replace the rows (customOrder keeps their order). */
public class AfterQueryOfExportEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private DynamicObject[] queryValues;
    private boolean customOrder;

    public AfterQueryOfExportEvent(Object source) {
        super(source);
    }

    public AfterQueryOfExportEvent(Object source, DynamicObject[] queryValues) {
        super(source);
        this.queryValues = queryValues;
    }

    public DynamicObject[] getQueryValues() {
        return queryValues;
    }

    public void setQueryValues(DynamicObject[] queryValues) {
        this.queryValues = queryValues;
    }

    public void setCustomOrder(boolean customOrder) {
        this.customOrder = customOrder;
    }
}
