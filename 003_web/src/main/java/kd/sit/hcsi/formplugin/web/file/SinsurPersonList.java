/*
 * Sets up the person insurance file list. Before columns are built, it hides the same three
 * controls as the file list. On each filter pass it logs the filter list and hands it, with the
 * view, to BaseDataHisHelper, without adding any employee-group restriction.
 */
package kd.sit.hcsi.formplugin.web.file;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.history.BaseDataHisHelper;

/**
 * 人员参保档案
 */
public class SinsurPersonList extends AbstractListPlugin implements SinsurFileConstants {
    private static final Log LOGGER = LogFactory.getLog(SinsurPersonList.class);

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        getView().setVisible(false, "deletehisbtn", "confirmchange", "listoperatecol");

    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        LOGGER.info("------------SinsurPersonList.setFilter-----------------setFilterEvent.getQFilters：{}", setFilterEvent.getQFilters());
        BaseDataHisHelper.removeDefaultHRQFilter(getView(), setFilterEvent.getQFilters());
    }
}
