/*
 * Handles row clicks in the calculation-person F7 list by cancelling the default click. It then
 * reads "filenumberdb" for all selected calculation persons from hcsi_calperson in one query and
 * writes each value into the matching selected row as its bill number.
 */
package kd.sit.hcsi.formplugin.web.cal.detail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 社保计算人员F7列表插件
 */
public class CalPersonF7List extends AbstractListPlugin implements ItemClickListener {

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		evt.setCancel(true);
		ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
		if (listSelectedRowCollection.size() == 0) {
			return;
		}
		List<Long> calPersonIdList = new ArrayList<>(listSelectedRowCollection.size());
		Long id = null;
		for (ListSelectedRow selectedRow : listSelectedRowCollection) {
			// Going through String turns the primary key into a Long whatever numeric type it
			// holds.
			id = Long.valueOf(String.valueOf(selectedRow.getPrimaryKeyValue()));
			calPersonIdList.add(id);
		}
		// 构造查询条件，查询calperson
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
		QFilter filter = new QFilter("id", "in", calPersonIdList);
		DynamicObjectCollection calPersonList = helper.queryOriginalCollection("id,filenumberdb",
				new QFilter[] { filter });
		// 构造id和单据编号的map，以id为key，单据编号为value
		Map<Long, String> calPersonMap = calPersonList.stream().collect(
				Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getString("filenumberdb"),
						(key1, key2) -> key1));

		for (ListSelectedRow selectedRow : listSelectedRowCollection) {
			id = Long.valueOf(String.valueOf(selectedRow.getPrimaryKeyValue()));
			// A selected id that the query did not return gets a null bill number.
			selectedRow.setBillNo(calPersonMap.get(id));
		}
	}

}
