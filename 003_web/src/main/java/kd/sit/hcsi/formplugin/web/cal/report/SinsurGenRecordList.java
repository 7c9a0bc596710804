/*
 * List plugin for social insurance generation records. Each packaged row gets a genduration value
 * computed from its start and end times. Clicking the failcount hyperlink opens the generation
 * detail list for that record.
 */
package kd.sit.hcsi.formplugin.web.cal.report;

import java.util.Date;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITEntityConstants;

/**
 * 社保生成记录查询列表插件
 */
public class SinsurGenRecordList extends AbstractListPlugin implements SITBaseConstants, SITEntityConstants{

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		final ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // In lookup mode the method returns without cancelling, so hyperlinks keep their default
        // behavior.
        if (listShowParameter.isLookUp()) {
            return;
        }
        final String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if("failcount".equals(fieldName)){
            args.setCancel(true);
            final IListView view=(IListView)this.getView();
            // The focused row's primary key is turned into a Long through its string form. The
            // page id appends it, so each record gets a distinct detail page id, for example
            // pageId + "bill" + 123.
            final Long reportId = Long.valueOf(String.valueOf(view.getFocusRowPkId()));
            final ListShowParameter pam=SocialInsuranceCalHelper.getSinsurGenDetailForm(reportId);
            pam.setPageId(this.getView().getPageId() + "bill" + reportId);
            this.getView().showForm(pam);
        }
	}

	@Override
    public void packageData(final PackageDataEvent e) {
        final Date startDate=e.getRowData().getDate("starttime");
        final Date endDate=e.getRowData().getDate("endtime");
        final String timeStr= SocialInsuranceCalHelper.getTimeStr(startDate,endDate);
        e.getRowData().set("genduration", timeStr);
    }

}
