// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.orm.query.QFilter;

/** Fired before a list export queries its rows; carries the export filters. */
public class BeforeQueryOfExportEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private QFilter[] filters;

    public BeforeQueryOfExportEvent(Object source) {
        super(source);
    }

    public BeforeQueryOfExportEvent(Object source, QFilter[] filters) {
        super(source);
        this.filters = filters;
    }

    public QFilter[] getFilters() {
        return filters;
    }
}
