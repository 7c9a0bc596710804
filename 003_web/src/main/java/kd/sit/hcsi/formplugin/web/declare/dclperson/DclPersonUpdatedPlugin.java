/*
 * Shows three bill lists of social insurance files (added, updated and deleted persons) on tab
 * pages and exports them to an Excel workbook. Each list is restricted to the file ids passed in
 * the custom parameters "addFiles", "updateFiles" and "deleteFiles", plus an optional filter kept
 * in the page cache under the same key. initialize registers this plugin as each list's filter
 * listener, and afterBindData puts each list's row count into its tab caption. The export button
 * checks a permission, then doExport writes one sheet per list and hands the client a download URL
 * from the temp file cache.
 */
package kd.sit.hcsi.formplugin.web.declare.dclperson;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.CheckBoxListColumn;
import kd.bos.list.ComboListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.constants.SocialInsuranceDeclareConstants;
import kd.sit.sitbp.business.appnum.AppHelper;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 申报人员更新列表插件：分页签展示新增、更新、删除人员，并支持引出。
 *
 */
public class DclPersonUpdatedPlugin extends AbstractListPlugin implements SetFilterListener, SelectRowsEventListener, SocialInsuranceDeclareConstants {

	/**
	 * Appended to the generated file name in writeFile, so the saved file is always an xlsx
	 * workbook, which matches the SXSSFWorkbook format.
	 */
	private static final String EXCEL_SUFFIX = ".xlsx";

	private static final Log logger = LogFactory.getLog(DclPersonUpdatedPlugin.class);
	/**
	 * 新增人员sheet名称
	 */
	private static final Supplier<String> addPerson = () ->  ResManager.loadKDString(
			"\u65b0\u589e\u4eba\u5458","DclPersonUpdatedPlugin_0", "sit-hcsi-formplugin",
			new Object[] {});

	/**
	 * 删除人员sheet名称
	 */
	private static final Supplier<String> delPerson = () ->  ResManager.loadKDString(
			"\u5220\u9664\u4eba\u5458","DclPersonUpdatedPlugin_1", "sit-hcsi-formplugin",
			new Object[] {});

	/**
	 * 更新人员sheet名称
	 */
	private static final Supplier<String> updatePerson = () ->  ResManager.loadKDString(
			"\u66f4\u65b0\u4eba\u5458","DclPersonUpdatedPlugin_2", "sit-hcsi-formplugin",
			new Object[] {});

	/**
	 * Control keys of the three bill lists; setFilter switches on BillList.getKey(), so these must
	 * equal the keys of the designed list controls.
	 */
	private static final String ADDBILL = "addbill";

	private static final String UPDATEBILL = "updatebill";

	private static final String DELBILL = "delbill";

	private static final String BTN_CLOSE = "btnclose";

	private static final String BTN_EXPORT = "btnexport";

	private static final String TIP_LABEL = "tiplabelap";

	private static final String TAB = "tabap";

	/**
	 * Tab page keys, also passed to numLabelText to choose which caption text to build.
	 */
	private static final String TAB_ADD = "tabaddap";

	private static final String TAB_UPDATE = "tabupdateap";

	private static final String TAB_DEL = "tabdelap";

	/**
	 * Grid view keys used only to show pagination; export instead finds each grid view through
	 * billList.getListGridViewKey().
	 */
	private static final String ADD_LIST_GRID_VIEW_AP = "addlistgridviewap";

	private static final String UPDATE_LIST_GRID_VIEW_AP = "updatelistgridviewap";

	private static final String DEL_LIST_GRID_VIEW_AP = "dellistgridviewap";

	/**
	 * Every exported sheet is queried through this one helper, so all three lists' rows are read
	 * from hcsi_sinsurfile by the field keys of their columns.
	 */
	private static final HRBaseServiceHelper SINSUR_FILE_HELPER = new HRBaseServiceHelper("hcsi_sinsurfile");


	@Override
	public void initialize() {
		super.initialize();
		//绑定事件
		BillList addBill = (BillList) getControl(ADDBILL);
		BillList updateBill = (BillList) getControl(UPDATEBILL);
		BillList delBill = (BillList) getControl(DELBILL);
		// Registering as SetFilterListener makes each list call setFilter below, which adds the id
		// restriction; without it a list would show files beyond those passed in.
		addBill.addSetFilterListener(this);
		updateBill.addSetFilterListener(this);
		delBill.addSetFilterListener(this);
		addBill.addListRowClickListener(this);
		updateBill.addListRowClickListener(this);
		delBill.addListRowClickListener(this);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTN_CLOSE, BTN_EXPORT);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		BillList addBill = (BillList) getControl(ADDBILL);
		BillList updateBill = (BillList) getControl(UPDATEBILL);
		BillList delBill = (BillList) getControl(DELBILL);
		addBill.setIndexMode(true);
		updateBill.setIndexMode(true);
		delBill.setIndexMode(true);
		ListGridView addGridView = getControl(ADD_LIST_GRID_VIEW_AP);
		ListGridView updateGridView = getControl(UPDATE_LIST_GRID_VIEW_AP);
		ListGridView delGridView = getControl(DEL_LIST_GRID_VIEW_AP);
		addGridView.setPaginationHide(false);
		updateGridView.setPaginationHide(false);
		delGridView.setPaginationHide(false);
		addBill.setQueryType("0");
		updateBill.setQueryType("0");
		delBill.setQueryType("0");
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		BillList addBill = (BillList) getControl(ADDBILL);
		BillList updateBill = (BillList) getControl(UPDATEBILL);
		BillList delBill = (BillList) getControl(DELBILL);
		// 页签显示各列表人数
		int addCount = addBill.queryBillDataCount();
		int updateCount = updateBill.queryBillDataCount();
		int delCount = delBill.queryBillDataCount();
		((TabPage) getControl(TAB_ADD)).setText(numLabelText(addCount, TAB_ADD));
		((TabPage) getControl(TAB_UPDATE)).setText(numLabelText(updateCount, TAB_UPDATE));
		((TabPage) getControl(TAB_DEL)).setText(numLabelText(delCount, TAB_DEL));

	}

	/**
	 * 过滤
	 */
	@Override
	public void setFilter(SetFilterEvent event) {
		// The event comes from whichever of the three lists is querying; its key selects the
		// custom parameter and page cache entry to use.
		BillList billList = (BillList) event.getSource();
		String billKey = billList.getKey();
		switch (billKey) {
		case ADDBILL:
			//拿到参保档案ID过滤
			JSONArray addJsonArray = (JSONArray)this.getView().getFormShowParameter().getCustomParam("addFiles");
			// Round-trips the JSONArray through its JSON text so the elements become Long values
			// for the "in" filter.
			List<Long> addFileVIds = JSONObject.parseArray(addJsonArray.toJSONString(),Long.class);
			QFilter fileIdFilter = new QFilter("id", "in", addFileVIds);
			// The cached text is parsed with QFilter.of and added beside the id filter; when the
			// entry is absent only the id restriction applies.
			String addFilter = this.getView().getPageCache().get("addFiles");
			if(addFilter != null) {
				QFilter qFilter = QFilter.of(addFilter);
				event.getQFilters().add(qFilter);
			}
			event.getQFilters().add(fileIdFilter);
			break;
		case UPDATEBILL:
			//拿到参保档案ID过滤
			JSONArray updateJsonArray = (JSONArray)this.getView().getFormShowParameter().getCustomParam("updateFiles");
			List<Long> updateFileVIds = JSONObject.parseArray(updateJsonArray.toJSONString(),Long.class);
			String updateFilters = this.getView().getPageCache().get("updateFiles");
			if(updateFilters != null) {
				QFilter qFilter = QFilter.of(updateFilters);
				event.getQFilters().add(qFilter);
			}
			QFilter updateFilter = new QFilter("id", "in", updateFileVIds);
			event.getQFilters().add(updateFilter);
			break;
		case DELBILL:
			//拿到参保档案ID过滤
			JSONArray delJsonArray = (JSONArray)this.getView().getFormShowParameter().getCustomParam("deleteFiles");
			List<Long> delFileVIds = JSONObject.parseArray(delJsonArray.toJSONString(),Long.class);
			QFilter delFilter = new QFilter("id", "in", delFileVIds);
			String delFilters = this.getView().getPageCache().get("deleteFiles");
			if(delFilters != null) {
				QFilter qFilter = QFilter.of(delFilters);
				event.getQFilters().add(qFilter);
			}
			event.getQFilters().add(delFilter);
			break;
		default:
			break;
		}
	}

	/**
	 * 点击事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Starts as "0", which matches no case, so clicks from sources that are neither buttons
		// nor containers do nothing past super.click.
		String apKey = "0";
		Object source = evt.getSource();
		if (source instanceof Button) {
			// 按钮点击事件
			Button button = (Button) source;
			apKey = button.getKey();
		} else if (source instanceof Container) {
			// 页签点击事件
			Container container = (Container) source;
			apKey = container.getKey();
		}

		BillList addBill = (BillList) getControl(ADDBILL);
		BillList updateBill = (BillList) getControl(UPDATEBILL);
		BillList delBill = (BillList) getControl(DELBILL);
		// Only the export button has a case; the close button is registered for clicks but falls
		// through to default here.
		switch (apKey) {
			case BTN_EXPORT:
				String appNumber = AppHelper.getAppNumberById(this.getView().getFormShowParameter().getCheckRightAppId());
				// Checks the current user's right on hcsi_dclrecord within the app resolved from
				// the check-right app id; without it the user sees an error, a log entry is
				// written, and nothing is exported.
				if (!SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), appNumber, "hcsi_dclrecord", "4730fc9f000004ae")) {
					this.getView().showErrorNotification(HCSIErrInfoEnum.DCL_RECORD_WITHOUT_FILE_EXP_EXPORT_PERM.getErrInfo());
					SITLogServiceHelper.addLog(this.getView().getFormShowParameter().getCheckRightAppId(), "hcsi_dclpersonupdated", HCSIErrInfoEnum.COMMON_EXPORT_OP.getErrInfo(), HCSIErrInfoEnum.DCL_RECORD_WITHOUT_FILE_EXP_EXPORT_PERM.getErrInfo());
					return;
				}
				// The order add, delete, update must match sheetNames below, because doExport
				// pairs lists and sheet names by index.
				List<BillList> billLists = new ArrayList<>(10);
				billLists.add(addBill);
				billLists.add(delBill);
				billLists.add(updateBill);

				List<String> sheetNames = new ArrayList<>(10);
				sheetNames.add(addPerson.get());
				sheetNames.add(delPerson.get());
				sheetNames.add(updatePerson.get());
				//excel导出
				doExport(billLists, sheetNames);
				break;
			default:
				break;

		}

	}

	/**
	 * 关闭事件
	 */
	@Override
	public void pageRelease(EventObject event) {
		super.pageRelease(event);
	}

	/**
	 * excel导出
	 */
	private void doExport(List<BillList> billLists, List<String> sheetNames) {
		// SXSSFWorkbook streams rows to temporary storage, so it is closed on both exit paths: the
		// no-data return and the finally after writing.
		SXSSFWorkbook wb = new SXSSFWorkbook();
		boolean isHaveData = false;
		// Every list gets a sheet with a header even when its query is empty; isHaveData turns
		// true once any list returns rows, so the tip and early return happen only when all three
		// are empty.
		for (int i = 0; i < billLists.size(); i++) {
			BillList billList = billLists.get(i);
			SXSSFSheet sheet = wb.createSheet(sheetNames.get(i));
			Map<String, Tuple<String, Boolean>> fieldInfoMap = getListFieldKeyAndAndCaption(billList);
			writerHeader(sheet, wb, fieldInfoMap.values());
			// 拼接过滤条件
			List<QFilter> filters = getQFiltersBy(billList);
			// 查询结果
			String selectSql = String.join(",", fieldInfoMap.keySet());
			DynamicObject[] dynamicObjects = SINSUR_FILE_HELPER.query(selectSql, filters.toArray(new QFilter[0]));
			if (dynamicObjects != null && dynamicObjects.length > 0 ) {
				isHaveData = true;
				// A fresh cell style is created for each sheet that has data and shared by all of
				// that sheet's content cells.
				writerContent(sheet, wb.createCellStyle(), dynamicObjects, fieldInfoMap);
			}

		}

		if (!isHaveData) {
			try {
				wb.close();
			} catch (IOException e) {
				logger.error("hcsi_dclpersonupdated export wb close error", e);
			}
			this.getView().showTipNotification(ResManager.loadKDString("\u6682\u65e0\u6570\u636e\u53ef\u4ee5\u5f15\u51fa\u3002", "DclPersonUpdatedPlugin_9",
					"sit-hcsi-formplugin", new Object[] {}));
			return;
		}
		// Stays null when writing fails; the error is only logged, and then no download action is
		// sent and no success log is added.
		String exportUrl = null;
		try {
			exportUrl = writeFile(wb);
		} catch (IOException e) {
			logger.error("hcsi_dclpersonupdated export error", e);
		} finally {
			try {
				wb.close();
			} catch (IOException e) {
				logger.error("hcsi_dclpersonupdated export wb close error", e);
			}
		}

		IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
		if (exportUrl != null) {
			// 导出成功，添加动作：下载
			clientViewProxy.addAction("download", exportUrl);
			String opName = ResManager.loadKDString("\u5f15\u51fa", "DclPersonUpdatedPlugin_3", "sit-hcsi-formplugin",
					new Object[] {});
			String msg = ResManager.loadKDString("\u5f15\u51fa\u66f4\u65b0\u5185\u5bb9\u6210\u529f", "DclPersonUpdatedPlugin_4", "sit-hcsi-formplugin", new Object[] {});
			// The success log is written against the parent view, not this list form.
			SITLogServiceHelper.addLog(this.getView().getParentView(), opName, msg);
		}

	}

	/**
	 * Builds an ordered map from list field key to (caption, isComboOrCheckbox), skipping the
	 * "fseq" column; if two columns share a field key, the later caption replaces the earlier one
	 * but keeps the first position.
	 */
	private Map<String, Tuple<String, Boolean>> getListFieldKeyAndAndCaption(BillList billList) {
		ListGridView listGridView = getControl(billList.getListGridViewKey());
		List<Control> items = listGridView.getItems();
		Map<String, Tuple<String, Boolean>> fieldKeyAndCaptionMap = new LinkedHashMap<>(items.size());
		for (Control control : items) {
			ListColumn listColumn = (ListColumn) control;
			if (HRStringUtils.equals(listColumn.getListFieldKey(), "fseq")) {
				continue;
			}
			// Marks combo and checkbox columns, whose stored values writerContent translates into
			// display text.
			Boolean isComboListColumn = (control instanceof ComboListColumn) || (control instanceof CheckBoxListColumn);
			Tuple<String, Boolean> captionAndIsColumn = new Tuple<>(listColumn.getCaption().getLocaleValue(), isComboListColumn);
			fieldKeyAndCaptionMap.put(listColumn.getListFieldKey(), captionAndIsColumn);
		}
		return fieldKeyAndCaptionMap;

	}

	/**
	 * Selected rows take precedence and replace the list's filter: selecting rows with ids 5 and 9
	 * exports just those two rows, even if the list's current filter would match more. With no
	 * selection, the list's current filter parameters are used.
	 */
	private List<QFilter> getQFiltersBy(BillList billList) {
		List<QFilter> qFilters;
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (selectedRows == null || selectedRows.isEmpty()) {
			qFilters = billList.generalFilterParameter().getQFilters();
		} else {
			List<Long> selectedRowIds = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
			qFilters = Collections.singletonList(new QFilter("id", "in", selectedRowIds));
		}
		return qFilters;
	}

	/**
	 * 写入excel，返回下载地址。
	 *
	 * @param wb
	 * @throws IOException
	 */
	private String writeFile(SXSSFWorkbook wb) throws IOException {
		// 获取申报记录名
		Object dclRecordId = this.getView().getFormShowParameter().getCustomParam("dclRecordId");

		// Reads the declaration record's name for the file name; if no record matches, an empty
		// name is used.
		DynamicObject dclRecordDy =  HRBaseServiceHelper.create("hcsi_dclrecord").queryOriginalOne("name", new QFilter("id", "=", dclRecordId).toArray());

		ByteArrayOutputStream outStream = null;
		ByteArrayInputStream inStream = null;
		String url;
		try {
			outStream = new ByteArrayOutputStream();
			wb.write(outStream);
			outStream.flush();
			inStream = new ByteArrayInputStream(outStream.toByteArray());
			String dclRecordName = dclRecordDy == null ? "" : dclRecordDy.getString("name");
			// Gives a ten-digit month-day-hour-minute-second stamp with no year, so exports made
			// in the same second get the same name.
			SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
			String dateStr = format.format(new Date());
			// The resource pattern takes the record name as {0} and the timestamp as {1}; the
			// suffix is added after formatting.
			String fileName =  MessageFormat.format(ResManager.loadKDString("{0}\u66f4\u65b0\u540d\u5355_{1}", "DclPersonUpdatedPlugin_5",
					"sit-hcsi-formplugin", new Object[] {}), dclRecordName, dateStr) + EXCEL_SUFFIX; // 文件名称
			// The whole workbook is buffered in memory before being handed to the temp file cache
			// with a 10 * 1000 timeout argument; the returned URL is what the client downloads.
			url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream,
					10 * 1000);
		} finally {
			// Both byte-array streams are closed in finally, even if the write or the save throws.
			if (null != outStream) {
				outStream.close();
			}
			if (null != inStream) {
				inStream.close();
			}
		}
		return url;
	}

	/**
	 * Header style: thin borders on all sides, a solid 25% grey fill, no wrapping, and text
	 * centred both ways.
	 */
	private CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
		CellStyle headColumnStyle = wb.createCellStyle();
		headColumnStyle.setWrapText(false);
		headColumnStyle.setBorderBottom(BorderStyle.THIN);
		headColumnStyle.setBorderBottom(BorderStyle.THIN);
		headColumnStyle.setBorderTop(BorderStyle.THIN);
		headColumnStyle.setBorderLeft(BorderStyle.THIN);
		headColumnStyle.setBorderRight(BorderStyle.THIN);
		headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
		headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);


		headColumnStyle.setAlignment(HorizontalAlignment.CENTER);
		headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);

		headColumnStyle.setHidden(false);
		return headColumnStyle;
	}


	/**
	 * 写抬头
	 *
	 * @param sheet
	 * @param wb
	 */
	private void writerHeader(SXSSFSheet sheet, SXSSFWorkbook wb, Collection<Tuple<String, Boolean>> fieldInfo) {
		CellStyle cellStyle = getHeadColumnStyle(wb);
		// Row 0 holds the header; writerContent starts data at row 1.
		SXSSFRow headRow = getRow(sheet, 0);
		int index = 0;
		for (Tuple<String, Boolean> tuple : fieldInfo) {
			createCell(headRow, index, cellStyle).setCellValue(tuple.item1);
			// Multiplies each column's current width by 4; since the sheet is new, the result is
			// four times the default width.
			sheet.setColumnWidth(index, sheet.getColumnWidth(index) * 4); // 调整列宽
			++index;
		}
	}


	/**
	 * Creates the cell and applies the style in one step, so every header and content cell gets a
	 * style.
	 */
	private static SXSSFCell createCell(SXSSFRow row, int column, CellStyle style) {
		SXSSFCell cell = row.createCell(column);
		cell.setCellStyle(style);
		return cell;
	}

	/**
	 * The props list holds only the combo and checkbox field keys; resolveCombAndBooleanValues
	 * returns, per such field, a map from stored value text to display text.
	 */
	private void writerContent(SXSSFSheet sheet, CellStyle style, DynamicObject[] dynamicObjects, Map<String, Tuple<String, Boolean>> fieldInfoMap) {
		style.setWrapText(false);
		List<String> props = fieldInfoMap.entrySet().stream()
				.filter(item -> Boolean.TRUE.equals(item.getValue().item2))
				.map(Map.Entry::getKey)
				.collect(Collectors.toList());
		Map<String, Map<String, String>> combMapMap = SitDataServiceHelper.resolveCombAndBooleanValues("hcsi_sinsurfile", props, true);

		for (int i = 0; i < dynamicObjects.length; i++) {
			DynamicObject entityDy = dynamicObjects[i];
			// Shifted by one because row 0 is the header, so object i lands in sheet row i + 1.
			SXSSFRow contentRow = getRow(sheet, i + 1);
			int j = 0;
			for (Map.Entry<String, Tuple<String, Boolean>> entry : fieldInfoMap.entrySet()) {
				String fieldKey = entry.getKey();
				// Every field is written as text read with getString, whatever its type.
				String value = entityDy.getString(fieldKey);
				Map<String, String> combMap = combMapMap.get(fieldKey);
				// Only translatable fields have a map; for them the cell shows the looked-up
				// display text instead of the stored value, and plain fields keep the raw string.
				if (combMap != null) {
					value = combMap.get(String.valueOf(value));
				}
				createCell(contentRow, j, style).setCellValue(value);
				++j;
			}
		}
	}

	/**
	 * Returns the existing row if the sheet already has one at this index; otherwise it creates
	 * it.
	 */
	private static SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
		SXSSFRow row = sheet.getRow(rowIndex);
		if (null == row) {
			row = sheet.createRow(rowIndex);
		}
		return row;
	}

	/**
	 * 组合标签文本。
	 */
	private LocaleString numLabelText(int total, String label) {
		// MessageFormat formats the int with locale number grouping, so a total of 1234 appears as
		// "1,234" in the caption; an unknown label falls back to the add-tab text.
		switch (label) {
			case TAB_ADD:
				return new LocaleString(
						MessageFormat.format(ResManager.loadKDString("\u65b0\u589e{0}\u4eba", "DclPersonUpdatedPlugin_6",
								"sit-hcsi-formplugin", new Object[] {}), total));
			case TAB_UPDATE:
				return new LocaleString(
						MessageFormat.format(ResManager.loadKDString("\u66f4\u65b0{0}\u4eba", "DclPersonUpdatedPlugin_7",
								"sit-hcsi-formplugin", new Object[] {}), total));
			case TAB_DEL:
				return new LocaleString(
						MessageFormat.format(ResManager.loadKDString("\u5220\u9664{0}\u4eba", "DclPersonUpdatedPlugin_8",
								"sit-hcsi-formplugin", new Object[] {}), total));
			default:
				return new LocaleString(
						MessageFormat.format(ResManager.loadKDString("\u65b0\u589e{0}\u4eba", "DclPersonUpdatedPlugin_6",
								"sit-hcsi-formplugin", new Object[] {}), total));
		}


	}


}
