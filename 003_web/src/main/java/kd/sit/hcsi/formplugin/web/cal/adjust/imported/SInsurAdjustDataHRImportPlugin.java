/*
 * Import plugin hooks for adjusting social insurance calculation data of one insurance task. The
 * start page hook packs the task id, its welfare type ids, the insured standard version ids and
 * the list page id into Base64 ext params. Later hooks read these back through getExtParamMap,
 * which also builds the insurance item map, keyed by item number, when it is missing and writes it
 * back into the ext params. That item map supplies the extra decimal header columns and is handed
 * to the custom validator. A cache entry keyed by the list page id plus "isImportAdjustData" is
 * shared with the start page plugin: afterInitContext sets the running flag, and
 * afterImportComplete clears it, force-releases the task mutex if the import ran in the
 * background, and refreshes the list.
 */
package kd.sit.hcsi.formplugin.web.cal.adjust.imported;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hies.common.dto.AbstractEventArgs;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterImportCompleteArgs;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.sit.hcsi.business.cal.service.InsuranceStandardService;
import kd.sit.hcsi.business.caladjust.constants.AdjustDataConstants;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.hcsi.common.vo.InsuranceItemVo;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.enums.DataRoundEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;

import org.apache.commons.lang3.StringUtils;

public class SInsurAdjustDataHRImportPlugin implements HRImportPlugin {

	private static final Log log = LogFactory.getLog(SInsurAdjustDataHRImportPlugin.class);

	private static final String ADJUST_DATA_OP_KEY = SocialOperationEnum.OP_IMPORT_ADJUSTDATA.getOperationKey();
	private static final String PARENT_PAGE_ID = "parentPageId";

	@Override
	public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
		// The page id of the start event names the calculation person list page; if its view is
		// not found, nothing is stored and later hooks see an empty ext param map.
		IFormView calPersonListView = SessionManager.getCurrent().getViewNoPlugin(args.getPageId());
		if (calPersonListView != null) {
			List<Long> insuredStandardVIds = InsuranceStandardService.getInsurStdVIdsOfCalPerson(calPersonListView.getFormShowParameter().getCustomParams());
			Long taskId = (Long) calPersonListView.getFormShowParameter().getCustomParam("taskId");
    		// Collect the welfare type ids of the insurance task
    		HRBaseServiceHelper helper = HRBaseServiceHelper.create("hcsi_sinsurtask");
    		DynamicObject taskDy = helper.loadSingle(taskId);
    		DynamicObjectCollection mulInsurTypes =taskDy.getDynamicObjectCollection("welfaretype");
			// Each welfare type row of the multi-select field gives its base data id through
			// fbasedataid_id.
			Set<Long> welfareTypeIdSet = mulInsurTypes.stream()
					.map(welfareTypeIdDy -> welfareTypeIdDy.getLong("fbasedataid_id"))
					.collect(Collectors.toSet());
			Map<String, Object> extParamMap = new HashMap<>(16);
			// taskId and the standard version ids are stored only when the task has welfare types;
			// otherwise later lookups of "taskId" return null.
			if (!welfareTypeIdSet.isEmpty()) {
				extParamMap.put("insurTypeIds",welfareTypeIdSet);
				extParamMap.put("insuredStandardVIds",insuredStandardVIds);
				extParamMap.put("taskId",taskId);
			}
			// Remember the list page so it can be refreshed after import
			extParamMap.put(PARENT_PAGE_ID, args.getPageId());
			// Only a string travels through the import framework, so getExtParamMap(String)
			// reverses this Base64 serialization.
			String extParams = SerializationUtils.serializeToBase64(extParamMap);
			args.setExtParams(extParams);
		}
	}

	/**
	 * Adds a decimal column to the template header for each insurance item.
	 */
	@Override
	public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {

		// This call also builds the item map lazily and rewrites the ext params of args.
		Map<String, InsuranceItemVo> itemInfoMap = getSInsuranceItemDys(args);
		if (itemInfoMap.isEmpty()) {
			return;
		}
		List<ExportHeaderWriterFormat> headerWriterFormats = args.getHeaderWriterFormats();
		// Every header block gets the same item columns appended, in map order (group number, then
		// item number).
		headerWriterFormats.forEach(header -> {
			for (Map.Entry<String, InsuranceItemVo> insuranceItemEntry : itemInfoMap.entrySet()) {
				String number = insuranceItemEntry.getKey();
				String name = (insuranceItemEntry.getValue()).getName();
				header.getFields().add(number);
				Map<String, Object> property = new HashMap<>(10);
				property.put("DisplayName", name);
				property.put("InputType", "decimal");
				Map<String, Integer> decimalMap = new HashMap<>(2);
				// The template column uses a fixed scale of 10; the item's own scale and rounding
				// stay in InsuranceItemVo.
				decimalMap.put("scale", 10);
				property.put("DecimalFormat", decimalMap);
				property.put("PropType", null);
				property.put("MustInput", false);
				property.put("InputDesc", HCSIErrInfoEnum.ADJUST_DATA_IMPORT_EXT_FIELD_DESC.getErrInfo());
				header.getProperties().put(number, property);
			}
			// Example: after 3 item columns are added, a following block that started at column 8
			// now starts at column 11.
			if (CollectionUtils.isNotEmpty(header.getNext())) {
				// Following header blocks are shifted right by the number of item columns added.
				header.getNext().forEach(exportHeaderWriterFormat ->
						exportHeaderWriterFormat.setStartColNumber(exportHeaderWriterFormat.getStartColNumber() + itemInfoMap.size())
				);
			}
		});
	}

	/**
	 * Insurance item columns are not entity fields, so they are excluded from template validation.
	 */
	@Override
	public void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
		// With null no task or permission narrowing is applied, so every item with an adjustable
		// data source is excluded, which covers any set the header could have added.
		Set<String> ignoreValidateFields = getItemInfoMap(null).keySet();
		Map<String, List<String>> ignoreValidateMap = new HashMap<>(1);
		ignoreValidateMap.put("hcsi_calperson", new ArrayList<>(ignoreValidateFields));
		args.setIgnoreValidateMap(ignoreValidateMap);
	}

	/**
	 * Rejects templates that contain the same field more than once.
	 */
	@Override
	public void afterTemplateValidate(AfterTemplateValidateEventArgs args) {
		Map<String, Collection<String>> entityFields = args.getEntityFields();
		Collection<String> fields = entityFields.getOrDefault("hcsi_calperson", Collections.emptyList());
		// add returns false on a second occurrence; fields [a, b, a, c, b] give repeated {a, b},
		// joined with the COMMON_CHINA_COMMA separator.
		Set<String> lastFields = new LinkedHashSet<>(fields.size());
		Set<String> repeatedFields = fields.stream()
				.filter(field -> !lastFields.add(field))
				.collect(Collectors.toCollection(LinkedHashSet::new));
		String repeatedFieldStr = String.join(HCSIErrInfoEnum.COMMON_CHINA_COMMA.getErrInfo(), repeatedFields);
		// An empty joined string means no field repeats, so no error is set.
		if (repeatedFieldStr.length() > 0) {
			args.setErrorMsg(HCSIErrInfoEnum.ADJUST_DATA_IMPORT_FIELD_REPEATED.getErrInfo(repeatedFieldStr));
		}
	}

	/**
	 * Marks in the cache of the list page that an adjust data import is running.
	 */
	@Override
	public void afterInitContext(AfterInitContextArgs args) {
		// Without a list page id, neither the running flag nor the submit operation is set.
		String parentPageId = (String) getExtParamMap(args).get(PARENT_PAGE_ID);
		if (parentPageId == null) {
			return;
		}
		ISITAppCache importAdjustDataCache;
		try {
			// A cache failure is only logged, so the import still proceeds and the submit
			// operation is still set.
			importAdjustDataCache = SITAppCache.get(parentPageId + "isImportAdjustData");
			importAdjustDataCache.put("isImportAdjustData", true);
		} catch (Exception ex) {
			log.error("SInsurAdjustDataHRImportPlugin.afterDoOperation: get importAdjustDataCache error and info is ", ex);
		}
		args.setSubmitOP("donothing_import_adjust_data");
	}

	@Override
	public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
		Map<String, Object> extParamMap = getExtParamMap(args);
		// Data rule permission checks are replaced by the empty validator; the custom validator
		// receives the ext param map, which by now contains itemInfoMap.
		args.setValidator(ValidatorEnum.DATA_RULE_PERM_VALIDATOR, new IgnoreDataRulePermValidator());
		args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new SInsurAdjustDataValidator(extParamMap));
	}

	/**
	 * Only loads calculation persons of the current task.
	 */
	@Override
	public void beforeLoadEntity(BeforeLoadEntityEventArgs args) {
		// Restricts loaded calculation persons to the task; taskId is null here when the task had
		// no welfare types.
		Object taskId = getExtParamMap(args).get("taskId");
		QFilter filter = new QFilter("sinsurtask", "=", taskId);
		args.getCommonFilters().add(filter);
	}

	@Override
	public void afterImportComplete(AfterImportCompleteArgs args) {
		// The mutex release and flag removal come before the list page refresh.
		releaseMutexLock(args);
		String parentPageId = (String) getExtParamMap(args).get(PARENT_PAGE_ID);
		IFormView calPersonListView = SessionManager.getCurrent().getViewNoPlugin(parentPageId);
		if (calPersonListView != null) {
			calPersonListView.invokeOperation("refresh");
		}
		log.info("SInsurAdjustDataHRImportPlugin.afterImportComplete: begin.");
	}

	/**
	 * Reads the ext params and adds the insurance item map to them once.
	 */
	private Map<String, Object> getExtParamMap(AbstractEventArgs args) {
		// The first call for given ext params queries the items and re-serializes; later calls
		// with the updated ext params return the stored map without querying.
		String extParams = args.getExtParams();
		Map<String, Object> extParamMap = getExtParamMap(extParams);
		Map<String, InsuranceItemVo> itemInfoMap = (Map<String, InsuranceItemVo>) extParamMap.get("itemInfoMap");
		// An empty result is stored as a non-null empty map, so an empty item set is not queried
		// again either.
		if (itemInfoMap != null) {
			return extParamMap;
		}
		itemInfoMap = getItemInfoMap(extParamMap);
		extParamMap.put("itemInfoMap", itemInfoMap);
		extParams = SerializationUtils.serializeToBase64(extParamMap);
		args.setExtParams(extParams);
		return extParamMap;
	}

	private Map<String, InsuranceItemVo> getSInsuranceItemDys(AbstractEventArgs args) {
		return (Map<String, InsuranceItemVo>) getExtParamMap(args).getOrDefault("itemInfoMap", Collections.emptyMap());
	}

	/**
	 * Insurance items whose data source allows adjustment, keyed by number.
	 */
	private Map<String, InsuranceItemVo> getItemInfoMap(Map<String, Object> extParamMap) {
		HRBaseServiceHelper helper = HRBaseServiceHelper.create("sitbs_insuranceitem");
		// Only items whose insurance type data source is one of ADJUST_DATA_SRC qualify.
		QFilter filter = new QFilter("insurancetypeattr.datasrc", "in", AdjustDataConstants.ADJUST_DATA_SRC);
		if (extParamMap != null) {
			// Item ids found on the task's authorized persons take priority; when none are
			// available the items are narrowed by welfare type group instead.
			Optional<Collection<Long>> itemIdsOp = getInsuranceItemIds(extParamMap.get("taskId"));
			if (itemIdsOp.isPresent()) {
				filter.and("id", "in", itemIdsOp.get());
			} else {
				Set<Long> welfareTypeIdSet = (Set<Long>) extParamMap.getOrDefault("insurTypeIds", Collections.emptySet());
				filter.and("group", "in", welfareTypeIdSet);
			}
		}
		// The query sorts by group number then item number, and the LinkedHashMap keeps this
		// order, which fixes the column order.
		List<DynamicObject> itemDys = helper.queryOriginalCollection("id,name,number,dataround.id,datatype.id,dataprecision.scale,group.currency.amtprecision",
				filter.toArray(), "group.number asc,number asc");
		if (itemDys == null || itemDys.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<String, InsuranceItemVo> itemInfoMap = new LinkedHashMap<>(itemDys.size());
		for (DynamicObject itemDy : itemDys) {
			long dataTypeId = itemDy.getLong("datatype.id");
			int itemScale = itemDy.getInt("dataprecision.scale");
			int typeScale = itemDy.getInt("group.currency.amtprecision");
			// Amount items use the currency precision of the insurance type
			Integer scale = (SitDataTypeEnum.AMOUNT.getId() == dataTypeId) ? typeScale : itemScale;
			long roundId = itemDy.getLong("dataround.id");
			Integer round = DataRoundEnum.roundById(roundId);
			InsuranceItemVo insuranceItemVo = new InsuranceItemVo(itemDy.getLong("id"), itemDy.getString("name"), itemDy.getString("number"), round, scale);
			// Items sharing a number overwrite earlier ones, keeping the last in query order.
			itemInfoMap.put(itemDy.getString("number"), insuranceItemVo);
		}
		return itemInfoMap;
	}

	/**
	 * Adjustable insurance item ids of the authorized calculation persons of the task.
	 */
	private Optional<Collection<Long>> getInsuranceItemIds(Object taskId) {
		List<QFilter> authorizedCalPersonQFilters = SITPermissionServiceHelper.getAuthorizedDataRuleQFilter("2AXKDRPJUQ77",
				"hcsi_calperson", "47150e89000000ac");
		// No data rule filters means no per-person narrowing, and the caller falls back to welfare
		// type groups.
		if (authorizedCalPersonQFilters == null || authorizedCalPersonQFilters.size() == 0) {
			return Optional.empty();
		}
		QFilter filter = new QFilter("sinsurtask", "=", taskId);
		// Each data rule filter is ANDed onto the task filter.
		authorizedCalPersonQFilters.forEach(filter::and);
		HRBaseServiceHelper helper = HRBaseServiceHelper.create("hcsi_calperson");
		int calPersonSize = helper.count("hcsi_calperson", filter.toArray());
		// Only narrow down by person entries when there are at most 1000 persons
		if (calPersonSize > 1000 || calPersonSize <= 0) {
			return Optional.empty();
		}
		filter.and("entryentity.datasrc", "in", AdjustDataConstants.ADJUST_DATA_SRC);
		// One row comes back per entry row, so the same item id can appear many times.
		DynamicObjectCollection calPersonDys = helper.queryOriginalCollection("entryentity.insuranceitem.id,entryentity.datasrc", filter.toArray());
		if (calPersonDys == null || calPersonDys.size() <= 0) {
			return Optional.empty();
		}
		// The data source check is repeated per row, and the Set removes duplicate item ids across
		// persons.
		Set<Long> itemIds = calPersonDys.stream()
				.filter(calPersonDy -> AdjustDataConstants.ADJUST_DATA_SRC.contains(calPersonDy.getString("entryentity.datasrc")))
				.map(calPersonDy -> calPersonDy.getLong("entryentity.insuranceitem.id"))
				.collect(Collectors.toSet());
		if (itemIds.size() <= 0) {
			return Optional.empty();
		}
		return Optional.of(itemIds);
	}

	private Map<String, Object> getExtParamMap(String extParams) {
		Map<String, Object> extParamMap;
		// A null or empty string yields a fresh mutable HashMap, so callers can put into it.
		if (!StringUtils.isEmpty(extParams)) {
			extParamMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(extParams);
		} else {
			extParamMap = new HashMap<>(16);
		}
		return extParamMap;
	}

	/**
	 * Releases the task mutex if the import was sent to run in the background.
	 */
	private void releaseMutexLock(AbstractEventArgs args) {
		Map<String, Object> extParamMap = getExtParamMap(args);
		Object taskId = extParamMap.get("taskId");
		String parentPageId = (String) extParamMap.get(PARENT_PAGE_ID);
		log.info("SInsurAdjustDataHRImportPlugin.releaseMutexLock: begin.");
		if (parentPageId != null) {
			try {
				ISITAppCache importAdjustDataCache = SITAppCache.get(parentPageId + "isImportAdjustData");
				// The running flag is removed first, so when the start page is released later its
				// pageRelease releases the mutex itself.
				importAdjustDataCache.remove("isImportAdjustData");
				// importTaskRunBack is set by the start page's beforeClosed when the import was
				// sent to the background; that page closed while the flag was set, so the mutex is
				// released here instead.
				if (Boolean.TRUE.equals(importAdjustDataCache.get("importTaskRunBack", Boolean.class))) {
					MutexServiceHelper.releaseForce("hcsi_sinsurtask", String.valueOf(taskId), ADJUST_DATA_OP_KEY);
					importAdjustDataCache.clear();
					log.info("SInsurAdjustDataHRImportPlugin.releaseMutexLock: end.");
				}
			} catch (Exception ex) {
				log.error("SInsurAdjustDataHRImportPlugin.releaseMutexLock: releaseMutexLock error and info is ", ex);
			}
		}
	}

}
