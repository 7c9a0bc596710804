/*
 * Replaces the list's built-in export for three operations with the export-progress dialog, one
 * target entity per operation, and leaves the export queries to adjust the rows. When the dialog
 * opens, the entity number and the selected row ids are stored in the page cache, and each export
 * callback reads them back. Before the query, person and file-with-person exports refresh the
 * cached ids and reset the batch counter. After the query, a person export replaces the rows with
 * person records taken 1000 file ids at a time. A file-with-person export instead appends the
 * matching person record to each file row as an entry row, with PRIVACY_MAP fields desensitized.
 */
package kd.sit.hcsi.formplugin.web.file;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.util.SITStringUtils;

public class SinsurFileExportListPlugin extends AbstractListPlugin implements SinsurFileConstants {
	private static final Log logger = LogFactory.getLog(SinsurFileExportListPlugin.class);
	/**
	 * Action id of the close callback registered on the export-progress dialog.
	 */
	private static final String CALLBACK_EXPORT ="callBack_export";
	private final HRBaseServiceHelper fileHelper  = new HRBaseServiceHelper("hcsi_sinsurfile");
	private final HRBaseServiceHelper fileImpHelper = new HRBaseServiceHelper("hcsi_sinsurfile_imp");
	private final HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_sinsurperson");

	/**
	 * Export template id passed to the dialog for each entity number; an entity number missing
	 * from the map is sent as "0".
	 */
	private static final Map<String,String> TEMPLATEID_MAP = new HashMap<>(16);
	/**
	 * Keyed by person field name, each value is "entity.property", split on the dot by
	 * getPrivacyValue to find the metadata property that governs desensitization.
	 */
	public static final Map<String,String> PRIVACY_MAP = new HashMap<>(16);
	/**
	 * Entity metadata cached per entity number, filled on first use by getPrivacyValue so it is
	 * not fetched again for every exported row of this plugin instance.
	 */
	public final Map<String,MainEntityType> mainEntityTypeMap = new HashMap<>(16);

	/**
	 * Entry fields that setPersonData fills itself; its generic copy loop skips them so the
	 * desensitized or renamed values are not overwritten.
	 */
	private static Set<String> areadydealProps = new HashSet<>(16);
	static {
		areadydealProps.add("registertype");
		areadydealProps.add("category");
		areadydealProps.add("sinsuraccount");
		areadydealProps.add("housingfundac");
		areadydealProps.add("commentp");
		areadydealProps.add("bsedp");

		TEMPLATEID_MAP.put("hcsi_sinsurfile_imp","1492790074075512832");
		TEMPLATEID_MAP.put("hcsi_sinsurfile","1492795595725733888");
		TEMPLATEID_MAP.put("hcsi_sinsurperson","1492796983587373056");


		PRIVACY_MAP.put("category","hcsi_sinsurperson.category");
		PRIVACY_MAP.put("sinsuraccount","hcsi_sinsurperson.sinsuraccount");
		PRIVACY_MAP.put("housingfundac","hcsi_sinsurperson.housingfundac");

	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		long startTime = System.currentTimeMillis();
		super.beforeDoOperation(args);
		// Clears any entity number from an earlier export so that the query callbacks use their
		// default path unless one of the cases below sets it again.
		getView().getPageCache().remove("entitynumber");
		FormOperate fo = (FormOperate) args.getSource();
		String operateKey = fo.getOperateKey();
		switch (operateKey) {
		//人员社保档案（按参保地）、Excel（按参保地）
		case "exportlist":
			// The built-in export is cancelled; the dialog opened below runs the export, and its
			// query events reach the callbacks in this class.
			args.setCancel(true);
			showPersonExportDataProgressView("hcsi_sinsurfile");
			break;
		//Excel（按人员+参保地）
		case "exportlistwithperson":
			args.setCancel(true);
			showPersonExportDataProgressView("hcsi_sinsurfile_imp");
			break;
		//Excel（按人员）
		case "exportlistperson":
			args.setCancel(true);
			showPersonExportDataProgressView("hcsi_sinsurperson");
			break;
		default:
			break;
		}
		logger.info(" SinsurFileExportListPlugin run time: {}", System.currentTimeMillis() - startTime);
	}

	/**
	 * Opens the export-progress dialog as a modal for entitynumber, then caches that number and
	 * the selected row ids for the query callbacks to read. The ids are stored as a JSON string
	 * through putBigObject.
	 */
	private void showPersonExportDataProgressView(String entitynumber) {
		FormShowParameter parentShowParameter = this.getView().getFormShowParameter();
		FormShowParameter formShowParameterExport = new FormShowParameter();
		formShowParameterExport.setFormId("bos_exportdataprogress");
		formShowParameterExport.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameterExport.setCustomParam("ServiceAppId", parentShowParameter.getServiceAppId());
		formShowParameterExport.setCustomParam("fillparent", null);
		formShowParameterExport.setCustomParam("entitynumber", entitynumber);
		String entityName = EntityMetadataCache.getDataEntityType(entitynumber).getDisplayName().toString();
		formShowParameterExport.setCustomParam("entityname", entityName);
		// Each caller in this class passes a key of TEMPLATEID_MAP, so the "0" fallback is not
		// reached from here.
		formShowParameterExport.setCustomParam("templateId", TEMPLATEID_MAP.getOrDefault(entitynumber,"0"));
		formShowParameterExport.setCustomParam("byList", null);
		formShowParameterExport.setCustomParam("EXPORT_LIST_TYPE", "IMPT");
//是否来自单据视图界面
		formShowParameterExport.setCustomParam("billViewExport", Boolean.FALSE);
		formShowParameterExport.setCloseCallBack(new CloseCallBack(this, CALLBACK_EXPORT));
		this.getView().showForm(formShowParameterExport);
		this.getView().getPageCache().put("entitynumber", entitynumber);

		IListView listView = (IListView) getView();
		// This may be empty when nothing is selected; beforeQueryOfExportForPerson replaces the
		// cached list before the person queries use it.
		Object[] ids = listView.getSelectedRows().getPrimaryKeyValues();
		this.getView().getPageCache().putBigObject("selectedRowIds", SerializationUtils.toJsonString(ids));
	}

	@Override
	public void beforeQueryOfExport(BeforeQueryOfExportEvent event) {
		IPageCache pageCache = this.getView().getPageCache();
		String entitynumber = pageCache.get("entitynumber");
		// A plain hcsi_sinsurfile export keeps the default query and cached ids untouched.
		if("hcsi_sinsurfile_imp".equals(entitynumber) || "hcsi_sinsurperson".equals(entitynumber)) {
			beforeQueryOfExportForPerson(event);
		}
	}

	private void beforeQueryOfExportForPerson(BeforeQueryOfExportEvent event) {
		QFilter[] filters = event.getFilters();
		IPageCache pageCache = this.getView().getPageCache();
		String entitynumber = pageCache.get("entitynumber");
		if("hcsi_sinsurperson".equals(entitynumber) || "hcsi_sinsurfile_imp".equals(entitynumber)) {
			BillList billlistap = (BillList)this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
			// With no selection the export covers every file that matches the list's current
			// filters, so the ids are queried again from hcsi_sinsurfile with those same filters.
			if (selectedRows == null || selectedRows.size() == 0) {
				DynamicObjectCollection fileDys = fileHelper.queryOriginalCollection("id", filters);
				List<Long> ids = fileDys.stream().map(fileDy -> fileDy.getLong("id")).collect(Collectors.toList());
				pageCache.putBigObject("selectedRowIds", SerializationUtils.toJsonString(ids));
				// Removing the counter makes queryPersonByBatch start again at batch 0 for this
				// export.
				pageCache.remove("batchs");
			}else {
				Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
				pageCache.putBigObject("selectedRowIds", SerializationUtils.toJsonString(primaryKeyValues));
				pageCache.remove("batchs");
			}
		}
	}

	@Override
	public void afterQueryOfExport(AfterQueryOfExportEvent event) {
		IPageCache pageCache = this.getView().getPageCache();
		String entitynumber = pageCache.get("entitynumber");
		// A person export replaces the queried rows outright, while a file-with-person export
		// keeps the file rows and adds entries to them.
		if("hcsi_sinsurperson".equals(entitynumber)) {
			afterQueryOfExportForPerson(event);
		}else if("hcsi_sinsurfile_imp".equals(entitynumber)) {
			afterQueryOfExportForWithPerson(event);
		}
	}
	/**
	 * Builds the person lookup once for the whole result, then appends to each file row the person
	 * record that shares its person and place of welfare, and writes the same array back to the
	 * event.
	 */
	private void afterQueryOfExportForWithPerson(AfterQueryOfExportEvent event) {
		DynamicObject[] dys = event.getQueryValues();
		Map<String,DynamicObject> personMap =  getPersonMap(dys);
		for (DynamicObject dy : dys) {
			setPersonData(dy,personMap);
		}
		event.setQueryValues(dys);
		event.setCustomOrder(true);
	}

	private void setPersonData(DynamicObject fileDy, Map<String,DynamicObject> personMap) {
		// The key joins the person id and the place-of-welfare id as strings and must be built the
		// same way as in getPersonMap; for example person 101 at place 7 gives "1017" on both
		// sides. A file row with no match is left without a new entry.
		String key = fileDy.getString("person.id")+fileDy.getString("welfarepayer.placeofwelfare.id");
		DynamicObject personDy	= personMap.get(key);
		if(personDy == null)
			return;
		// Creates an empty row of the hcsi_sinsurperson entry; it is added to the file row only
		// after all of its fields are set.
		DynamicObject personEntry = fileImpHelper.generateEmptyEntryDynamicObject("hcsi_sinsurperson");
		personEntry.set("registertype", personDy.get("registertype"));
		Object privacyValueCategory = getPrivacyValue(personDy.get("category"),"category",personDy);
		personEntry.set("category",privacyValueCategory);
		Object privacyValueSinsuraccount = getPrivacyValue(personDy.get("sinsuraccount"),"sinsuraccount",personDy);
		personEntry.set("sinsuraccount",privacyValueSinsuraccount);
		Object privacyValueHousingfundac = getPrivacyValue(personDy.get("housingfundac"),"housingfundac",personDy);
		personEntry.set("housingfundac",privacyValueHousingfundac);
		// The person fields bsed and comment go into the entry fields bsedp and commentp, which is
		// why those names are in areadydealProps.
		personEntry.set("bsedp",personDy.get("bsed"));
		personEntry.set("commentp",personDy.get("comment"));
		// Every other entry field is copied from the person record under the same name.
		Map<String, IDataEntityProperty> fields = ((EntryType) personEntry.getDynamicObjectType()).getFields();
		for (String field : fields.keySet()) {
			if(!areadydealProps.contains(field)) {
				personEntry.set(field, personDy.get(field));
			}
		}
		fileDy.getDynamicObjectCollection("hcsi_sinsurperson").add(personEntry);
	}

	/**
	 * Returns dataVal unchanged when field has no PRIVACY_MAP entry. Otherwise it loads the
	 * entity's metadata, or takes it from mainEntityTypeMap, and finds the property. For a
	 * base-data property it swaps the referenced object for its display-property value. It then
	 * passes the value through desensitization with the current language and the "EXPORT" scene.
	 */
	private Object getPrivacyValue(Object dataVal, String field, DynamicObject dataObj) {
		Object desensitizeValue= dataVal;
		String privacyInfo = PRIVACY_MAP.get(field);
		if(SITStringUtils.isNotEmpty(privacyInfo)){
			String[] privacyInfoArr = privacyInfo.split("\\.");
			String entityId = privacyInfoArr[0];
			String key = privacyInfoArr[1];
			MainEntityType mainEntityType = mainEntityTypeMap.get(entityId);
			if (mainEntityType == null) {
				mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
				mainEntityTypeMap.put(entityId, mainEntityType);
			}
			IDataEntityProperty property = mainEntityType.findProperty(key);
			if (property instanceof BasedataProp && desensitizeValue != null) {
				desensitizeValue = ((DynamicObject) desensitizeValue).get(((BasedataProp) property).getDisplayProp());
			}
			desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(property, Lang.get().toString(), "EXPORT",
					dataObj, desensitizeValue);
		}
		return desensitizeValue;
	}

	/**
	 * Indexes the person records for the given file rows by person id joined with place-of-welfare
	 * id; if two records share a key, the later one wins.
	 */
	private Map<String,DynamicObject> getPersonMap(DynamicObject[] files) {
		Map<String,DynamicObject> personMap = new HashMap<>(16);
		DynamicObject[] dys = queryPerson(files);
		for (DynamicObject dy : dys) {
			String key = dy.getString("person.id")+dy.getString("placeofwelfare.id");
			personMap.put(key,dy);
		}
		return personMap;
	}


	/**
	 * Each call gives the export the person records for the next slice of cached file ids, as
	 * tracked by the "batchs" counter.
	 */
	private void afterQueryOfExportForPerson(AfterQueryOfExportEvent event) {
		DynamicObject[] dys = queryPersonByBatch();
		event.setQueryValues(dys);
		event.setCustomOrder(true);
	}

	/**
	 * Maps each employee on the given files to the set of places of welfare found on those files.
	 * It then queries person records for those employees, excluding status "E" and with the
	 * history filter added. Only records whose place is in their employee's set are kept: if
	 * employee 5 has files at places 1 and 2, that employee's person record at place 3 is dropped.
	 */
	private DynamicObject[] queryPerson(DynamicObject[] files) {
		List<Long> fileids = Arrays.stream(files).map(file -> file.getLong("id")).collect(Collectors.toList());
		DynamicObject[] fileDys = fileHelper.query("employee.id,welfarepayer.placeofwelfare.id",new QFilter("id","in",fileids).toArray());
		Map<Long,Set<Long>> employeePlaceMap = new HashMap<>(16);
		for (DynamicObject fileDy : fileDys) {
			// getOrDefault returns a new set the first time an employee appears, and the put
			// stores it so later files of that employee add to the same set.
			Set<Long> palceSet =	employeePlaceMap.getOrDefault(fileDy.getLong("employee.id"),new HashSet<>(16));
			palceSet.add(fileDy.getLong("welfarepayer.placeofwelfare.id"));
			employeePlaceMap.put(fileDy.getLong("employee.id"),palceSet);
		}

		QFilter employeeFilter = new QFilter("employee", "in", employeePlaceMap.keySet());
		QFilter statusFilter = new QFilter("status", "!=", "E");
		// The helper adds its condition to employeeFilter, the same object that is then passed to
		// the query.
		BaseDataHisHelper.addHisCurrFilter(employeeFilter);
		DynamicObject[] persons = personHelper.query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurperson"), new QFilter[] {employeeFilter,statusFilter});
		List<DynamicObject> personList = Arrays.stream(persons).filter(person -> employeePlaceMap.get(person.getLong("employee.id")) !=null
				&& employeePlaceMap.get(person.getLong("employee.id")).contains(person.getLong("placeofwelfare.id"))).collect(Collectors.toList());
		return personList.toArray(new DynamicObject[0]);
	}
	/**
	 * Reads the cached ids and takes the slice for the current batch number, 1000 ids per batch.
	 * It looks up persons for that slice with the same employee and place matching as queryPerson,
	 * then stores the next batch number. With 2500 ids, three calls cover 0–999, 1000–1999 and
	 * 2000–2499.
	 */
	private DynamicObject[] queryPersonByBatch() {
		IPageCache pageCache =  this.getView().getPageCache();
		String selectedRowIdStr = pageCache.getBigObject("selectedRowIds");
		List<Long> selectedRowIds = SerializationUtils.fromJsonStringToList(selectedRowIdStr, Long.class);
		int batchNum = 0;
		String batchs = pageCache.get("batchs");
		if(SITStringUtils.isNotEmpty(batchs)){
			batchNum =  Integer.parseInt(batchs);
		}

		int startIndex = batchNum * 1000;
		int endIndex = (batchNum + 1)*1000;
		// Caps the end at the list size so the last batch can be shorter than 1000.
		endIndex = endIndex < selectedRowIds.size() ? endIndex : selectedRowIds.size();
		List<Long> batchIds = selectedRowIds.subList(startIndex,endIndex);

		DynamicObject[] fileDys = fileHelper.query("employee.id,welfarepayer.placeofwelfare.id",new QFilter("id","in",batchIds).toArray());
		Map<Long,Set<Long>> employeePlaceMap = new HashMap<>(16);
		for (DynamicObject fileDy : fileDys) {
			Set<Long> palceSet =	employeePlaceMap.getOrDefault(fileDy.getLong("employee.id"),new HashSet<>(16));
			palceSet.add(fileDy.getLong("welfarepayer.placeofwelfare.id"));
			employeePlaceMap.put(fileDy.getLong("employee.id"),palceSet);
		}

		QFilter employeeFilter = new QFilter("employee", "in", employeePlaceMap.keySet());
		QFilter statusFilter = new QFilter("status", "!=", "E");
		BaseDataHisHelper.addHisCurrFilter(employeeFilter);
		DynamicObject[] persons = personHelper.query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurperson"), new QFilter[] {employeeFilter,statusFilter});
		List<DynamicObject> personList = Arrays.stream(persons).filter(person -> employeePlaceMap.get(person.getLong("employee.id")) !=null
				&& employeePlaceMap.get(person.getLong("employee.id")).contains(person.getLong("placeofwelfare.id"))).collect(Collectors.toList());
		// Storing the next batch number lets the following afterQueryOfExport call continue where
		// this one stopped.
		pageCache.put("batchs",String.valueOf(batchNum+1));
		return personList.toArray(new DynamicObject[0]);
	}

	/**
	 * Both file hooks are overridden with empty bodies and add no handling of their own.
	 */
	@Override
	public void beforeExportFile(BeforeExportFileEvent event) {
	}

	@Override
	public void afterExportFile(ExportFileEvent event) {
	}
}
