// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.impt.common.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.hies.common.dto.AbstractEventArgs;

/** Raised before existing entities are loaded to match imported rows; plug-ins may add filters. */
public class BeforeLoadEntityEventArgs extends AbstractEventArgs {

    private static final long serialVersionUID = 1L;

    private final List<QFilter> commonFilters = new ArrayList<>();

    public BeforeLoadEntityEventArgs(String pageId, String extParams) {
        super(pageId, extParams);
    }

    public List<QFilter> getCommonFilters() {
        return commonFilters;
    }
}
