package kd.sit.hcsi.business.file.attach;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITEntityConstants;

public class SinSurFileBaseHelper implements SITBaseConstants, SITEntityConstants{

	private static final Log LOGGER = LogFactory.getLog(SinSurFileBaseHelper.class);

	/**
	 * 参数校验
	 *
	 * @param params
	 *            参数
	 * @param results
	 *            结果集
	 */
	// 参数校验
	private static void mustInputValidate(List<Map<String, Object>> params, List<Map<Object, Object>> results) {
		// Each param starts as failed and is set to success only after every check passes, so a
		// rejected param never reaches the later save steps.
		loop: for (Map<String, Object> param : params) {
			// The "success" flag is read by the transaction and conflict steps, so it must always
			// be set here, even for rejected params.
			param.put("success", Boolean.FALSE);
			Map<Object, Object> result = new HashMap<>(16);
			Object uniqueCode = param.get("uniqueCode");
			// 参保标准
			Map<String, Object> sinSurFileStd = (Map<String, Object>) param.get("sinSurFileStd");
			// Only the first missing field is reported for each param, and its result is added to
			// results once before moving to the next param.
			if (sinSurFileStd == null) {
				setErrorInfo(result, uniqueCode,
						ResManager.loadKDString("请填写档案关联参保标准信息", "SinSurFileBaseHelper_27", "sit-hcsi-business", new Object[0]),
						227);
				results.add(result);
				continue;
			}
			if (sinSurFileStd.get("sinSurFileId") == null) {
				setErrorInfo(result, uniqueCode,
						ResManager.loadKDString("请填写社保档案ID字段", "SinSurFileBaseHelper_28", "sit-hcsi-business", new Object[0]),
						228);
				results.add(result);
				continue;
			}

			if (sinSurFileStd.get("sinSurStdId") == null) {
				setErrorInfo(result, uniqueCode,
						ResManager.loadKDString("请填写参保标准ID字段", "SinSurFileBaseHelper_29", "sit-hcsi-business", new Object[0]),
						229);
				results.add(result);
				continue;
			}

			if (sinSurFileStd.get("bsed") == null) {
				setErrorInfo(result, uniqueCode,
						ResManager.loadKDString("请填写生效日期字段", "SinSurFileBaseHelper_30", "sit-hcsi-business", new Object[0]),
						230);
				results.add(result);
				continue;
			}
			// 参保信息
			List<Map<String, Object>> sinSurFileBases = (List<Map<String, Object>>) param.get("sinSurFileBases");
			// A null list is rejected, but an empty list passes and leaves the param with no base
			// rows.
			if (sinSurFileBases == null) {
				setErrorInfo(result, uniqueCode,
						ResManager.loadKDString("请填写社保基数设置信息", "SinSurFileBaseHelper_31", "sit-hcsi-business", new Object[0]),
						231);
				results.add(result);
				continue;
			} else {
				for (Map<String, Object> sinSurFileBase : sinSurFileBases) {
					if (sinSurFileBase.get("welfareTypeId") == null) {
						setErrorInfo(result, uniqueCode, ResManager.loadKDString("请填写险种字段", "SinSurFileBaseHelper_32",
								"sit-hcsi-business", new Object[0]), 232);
						results.add(result);
						// This continues the outer loop, so one bad base row rejects the whole
						// param and skips its remaining rows.
						continue loop;
					}
					if (sinSurFileBase.get("bsed") == null) {
						setErrorInfo(result, uniqueCode,
								ResManager.loadKDString("请填写生效日期字段", "SinSurFileBaseHelper_30", "sit-hcsi-business",
										new Object[0]),
								230);
						results.add(result);
						continue loop;
					}
					if (sinSurFileBase.get("insured") == null) {
						setErrorInfo(result, uniqueCode, ResManager.loadKDString("请填写是否参保字段",
								"SinSurFileBaseHelper_33", "sit-hcsi-business", new Object[0]), 233);
						results.add(result);
						continue loop;
					}
					List<Map<String, Object>> inSurAnceProps = (List<Map<String, Object>>) sinSurFileBase.get("insuranceItem");
					if (inSurAnceProps == null) {
						setErrorInfo(result, uniqueCode, ResManager.loadKDString("请填写险种项目信息字段",
								"SinSurFileBaseHelper_34", "sit-hcsi-business", new Object[0]), 234);
						results.add(result);
						continue loop;
					} else {
						for (Map<String, Object> inSurAnceProp : inSurAnceProps) {
							if (inSurAnceProp.get("insurancePropId") == null) {
								String loadKDString = ResManager.loadKDString("请填写险种属性ID字段", "SinSurFileBaseHelper_35", "sit-hcsi-business",
										new Object[0]);
								setErrorInfo(result, uniqueCode, loadKDString, 235);
								results.add(result);
								// This also continues the outer loop, so no further rows of this
								// param are checked.
								continue loop;
							}
						}
					}
				}
			}
			// This is reached only when every check above passed, including params with empty
			// nested lists.
			param.put("success", Boolean.TRUE);
		}

	}

	// 设置错误信息
	private static void setErrorInfo(Map<Object, Object> result, Object uniqueCode, String message, int errorCode) {
		// The error code is numeric, for example 227 when the standard block is missing or 500 for
		// a failed transaction.
		result.put("uniqueCode", uniqueCode);
		result.put("message", message);
		result.put("errorCode", errorCode);
	}

	// 设置字段信息
	private static void setCreateBaseFiled(DynamicObject dynamicObject) {
		// Creator and modifier are both set to the current user, so a new row starts with matching
		// audit fields.
		long currUserId = RequestContext.get().getCurrUserId();
		dynamicObject.set("creator", currUserId);
		dynamicObject.set("createtime", new Date());
		dynamicObject.set("modifier", currUserId);
		dynamicObject.set("modifytime", new Date());
	}

	// 社保档案修改信息
	private static void setUpdateBaseFiled(DynamicObject dynamicObject) {
		long currUserId = RequestContext.get().getCurrUserId();
		dynamicObject.set("modifier", currUserId);
		dynamicObject.set("modifytime", new Date());
	}

	/**
	 * This runs three writes in one transaction: it changes history for the standards, saves the
	 * bases, then changes history for the bases. Only the first call's outcome goes through
	 * dealOperationResult.
	 */
	private static void excuteHisTransaction(List<Map<String, Object>> params, List<Map<Object, Object>> results,
			List<DynamicObject> hisChangeSinSurFileStds, List<DynamicObject> hisChangeSinSurBases,
			List<DynamicObject> saveAndAuditSinSurBases) {
		TXHandle txHandle = TX.required();
		try {
			dealOperationResult(params, results, SinSurFileStdServiceHelper.hisChangeSinSurBase(hisChangeSinSurFileStds));
			SinSurFileStdServiceHelper.saveDynamicObject(saveAndAuditSinSurBases, "C");
			SinSurFileStdServiceHelper.hisChangeSinSurBase(hisChangeSinSurBases);
			txHandle.commit();
		} catch (Exception exception) {
			LOGGER.error("executeOp error, msg: ", exception);
			txHandle.markRollback();
			for (Map<String, Object> param : params) {
				if ((boolean) param.get("success")) {
					Map<Object, Object> result = new HashMap<>(16);
					Object uniqueCode = param.get("uniqueCode");
					setErrorInfo(result, uniqueCode, exception.getMessage(), 500);
					results.add(result);
				}
			}
			return;
		} finally {
			// Closing in finally releases the handle on commit, on rollback and on the early
			// return.
			txHandle.close();
		}
	}

	private static void executeHisSinSurFileBasesTransaction(List<Map<String, Object>> params,
			List<Map<Object, Object>> results, List<DynamicObject> hisChangeSinSurBases) {
		// This is the same rollback and 500 reporting as above, but only for the history change of
		// the bases.
		TXHandle txHandle = TX.required();
		try {
			SinSurFileStdServiceHelper.hisChangeSinSurBase(hisChangeSinSurBases);
			txHandle.commit();
		} catch (Exception exception) {
			LOGGER.error("executeOp error, msg: ", exception);
			txHandle.markRollback();
			for (Map<String, Object> param : params) {
				if ((boolean) param.get("success")) {
					Map<Object, Object> result = new HashMap<>(16);
					Object uniqueCode = param.get("uniqueCode");
					setErrorInfo(result, uniqueCode, exception.getMessage(), 500);
					results.add(result);
				}
			}
			return;
		} finally {
			txHandle.close();
		}
	}

	private static void excuteHisTransaction(List<Map<String, Object>> params, List<Map<Object, Object>> results,
			List<DynamicObject> hisChangeSinSurFileStds) {
		TXHandle txHandle = TX.required();
		try {
			dealOperationResult(params, results, SinSurFileStdServiceHelper.hisChangeSinSurBase(hisChangeSinSurFileStds));
			txHandle.commit();
		} catch (Exception exception) {
			LOGGER.error("executeOp error, msg: ", exception);
			txHandle.markRollback();
			for (Map<String, Object> param : params) {
				if ((boolean) param.get("success")) {
					Map<Object, Object> result = new HashMap<>(16);
					Object uniqueCode = param.get("uniqueCode");
					setErrorInfo(result, uniqueCode, exception.getMessage(), 500);
					results.add(result);
				}
			}
			return;
		} finally {
			txHandle.close();
		}

	}

	/**
	 * This rebuilds personIndexSinSurBases from the rows about to be saved. It then drops every
	 * file whose base clashes with an insured period. On return, saveSinSurFileStds and
	 * saveSinSurBases hold only what may be stored.
	 */
	private static void validateCurrentParamsInsuredFile(List<Map<String, Object>> params,
			List<Map<Object, Object>> results, Map<Object, DynamicObject> sinSurFileMap,
			Map<Long, Map<String, List<DynamicObject>>> personIndexSinSurBases, List<DynamicObject> saveSinSurFileStds,
			List<DynamicObject> saveSinSurBases, Map<Object, DynamicObject> welfareTypeMap) {
		// 按照不同的人员任职经历Id匹配不同的参保信息
		personIndexSinSurBases.clear();
		Map<Long, List<DynamicObject>> sinSurFileByPersonIndexId = new HashMap<>();
		for (DynamicObject dynamicObject : saveSinSurFileStds) {
			List<DynamicObject> sinSurFilesTemp = sinSurFileByPersonIndexId.computeIfAbsent(dynamicObject.getLong(
					"sinsurfile.personindexid"),
					k -> new ArrayList<>());

			// The list holds the file objects taken from sinSurFileMap, looked up by each
			// standard's file id.
			sinSurFilesTemp.add(sinSurFileMap.get(dynamicObject.getLong("sinsurfile.id")));

		}
		Map<Long, List<DynamicObject>> sinSurBaseMaps = new HashMap<>(saveSinSurBases.size());
		for (DynamicObject dynamicObject : saveSinSurBases) {
			List<DynamicObject> sinSurBases = sinSurBaseMaps.computeIfAbsent(dynamicObject.getLong("sinsurfile.id"),
					k -> new ArrayList<>());
			sinSurBases.add(dynamicObject);
		}
		Map<Long, List<DynamicObject>> sinSurFileStdMaps = new HashMap<>(saveSinSurFileStds.size());
		for (DynamicObject dynamicObject : saveSinSurFileStds) {
			List<DynamicObject> sinSurFileStds = sinSurFileStdMaps.computeIfAbsent(dynamicObject.getLong(
					"sinsurfile.id"),
					k -> new ArrayList<>());
			sinSurFileStds.add(dynamicObject);
		}
		// 不同的任职经历id存放不同的参保信息，将参保信息，按照不同的人员任职经历进行分组。
		for (Map.Entry<Long, List<DynamicObject>> entry : sinSurFileByPersonIndexId.entrySet()) {
			Long personIndexId = entry.getKey();
			Map<String, List<DynamicObject>> map = new HashMap<>();
			List<DynamicObject> sinSurFilesTemp = entry.getValue();
			if (sinSurFilesTemp != null) {
				for (DynamicObject dynamicObject : sinSurFilesTemp) {
					// Only the current version of a file contributes bases, and they are found by
					// its boid.
					if (dynamicObject.getBoolean("iscurrentversion")) {
						List<DynamicObject> sinSurBases = sinSurBaseMaps.get(dynamicObject.getLong("boid"));
						if (sinSurBases == null) {
							sinSurBases = new ArrayList<>(10);
						}
						// 社保档案参保信息
						List<DynamicObject> allSinSurFileSinSurBases = map.computeIfAbsent("hcsi_sinsurbase",
								k -> new ArrayList<>());
						allSinSurFileSinSurBases.addAll(sinSurBases);
					}
				}
				// 社保档案
				map.put("hcsi_sinsurfile", sinSurFilesTemp);
			}
			// Each person index maps to two groups: "hcsi_sinsurbase" with the pending bases and
			// "hcsi_sinsurfile" with the files.
			personIndexSinSurBases.put(personIndexId, map);
		}
		// 险种校验，筛选出可用的参保基数，得到最终可入库的对象
		Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = sinSurBaseMaps.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Long, List<DynamicObject>> next = iterator.next();
			List<DynamicObject> value = next.getValue();
			for (DynamicObject dynamicObject : value) {
				Date bsed = dynamicObject.getDate("bsed");
				Date bsled = dynamicObject.getDate("bsled");
				DynamicObject insuredSinSurBase = SinSurFileStdServiceHelper.validateWelfareTypeInsuredFile(bsed,
						dynamicObject.getDynamicObject("sinsurfile"), personIndexSinSurBases,
						dynamicObject.getLong("welfaretype.id"), bsled);
				// A non-null return is an existing insured base that overlaps in the same period.
				// The file's bases and standards are then both dropped, so neither is saved alone.
				if (insuredSinSurBase != null) {
					// 移除参保信息
					iterator.remove();
					// 移除该社保档案的参保标准
					sinSurFileStdMaps.remove(next.getKey());
					Map<Object, Object> result = new HashMap<>(16);
					for (Map<String, Object> param : params) {
						if (!(boolean) param.get("success")) {
							continue;
						}
						Map<String, Object> sinSurFileStd = (Map<String, Object>) param.get("sinSurFileStd");
						Long sinSurFileId = (Long) sinSurFileStd.get("sinSurFileId");
						// The error goes only to the first successful param whose file id matches
						// this file.
						if (sinSurFileId.equals(next.getKey())) {
							Object uniqueCode = param.get("uniqueCode");
							setErrorInfo(result, uniqueCode,
									MessageFormat.format(
											ResManager.loadKDString("档案编号{0}：{1}在社保档案{2}同时间段内已传入参保信息，不可重复参保",
													"SinSurFileBaseHelper_43", "sit-hcsi-business", new Object[0]),
											dynamicObject.getString("sinsurfile.number"),
											welfareTypeMap.get(dynamicObject.getLong("welfaretype")).getString("name"),
											insuredSinSurBase.getString("number")),
									216);
							results.add(result);
							break;
						}
					}
					// Once one base of a file conflicts, the file's other bases are not checked,
					// because the whole entry is already removed.
					break;
				}
			}
		}
		// The caller's lists are refilled from the filtered maps, so removed files disappear from
		// them.
		saveSinSurFileStds.clear();
		saveSinSurBases.clear();
		for (List<DynamicObject> value : sinSurFileStdMaps.values()) {
			saveSinSurFileStds.addAll(value);
		}
		for (List<DynamicObject> value : sinSurBaseMaps.values()) {
			saveSinSurBases.addAll(value);
		}
	}

	/**
	 * This adds the insurance type id of every standard entry to the given set. Duplicates
	 * collapse because the target is a Set.
	 */
	private static void getSinSurStdInsurTypeId(Set<Long> allWelfareTypeIds, DynamicObject[] sinSurStds) {
		for (DynamicObject sinSurStd : sinSurStds) {
			DynamicObjectCollection stdentryentity = sinSurStd.getDynamicObjectCollection("stdentryentity");
			for (DynamicObject dynamicObject : stdentryentity) {
				allWelfareTypeIds.add(dynamicObject.getLong("insurtype.id"));
			}
		}
	}

	private static Map<Long, Map<String, List<DynamicObject>>> queryPersonIndexSinSurBases(
			Map<Long, List<DynamicObject>> sinSurStdSinSurFileMap, Map<Object, DynamicObject> sinSurStdMap) {
		Map<Long, Map<String, List<DynamicObject>>> result = new HashMap<>(sinSurStdSinSurFileMap.size());
		for (Map.Entry<Long, List<DynamicObject>> entrySet : sinSurStdSinSurFileMap.entrySet()) {
			Long sinSurStdId = entrySet.getKey();
			// Every standard id key must be present in sinSurStdMap, or the next line dereferences
			// null.
			DynamicObject sinSurStd = sinSurStdMap.get(sinSurStdId);
			List<Long> welfareTypeIds = new ArrayList<>(10);
			DynamicObjectCollection stdentryentity = sinSurStd.getDynamicObjectCollection("stdentryentity");
			for (DynamicObject dynamicObject : stdentryentity) {
				welfareTypeIds.add(dynamicObject.getLong("insurtype.id"));
			}
			List<DynamicObject> sinSurFiles = entrySet.getValue();
			// Results are merged by person index id. If the same key appears for two standards,
			// the later one replaces the earlier one.
			result.putAll(SinSurFileStdImportServiceHelper.queryPersonIndexSinSurBases(sinSurFiles, welfareTypeIds));
		}
		return result;
	}

}
