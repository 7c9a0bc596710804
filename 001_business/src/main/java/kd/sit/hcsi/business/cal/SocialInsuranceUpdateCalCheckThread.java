/*
 * Checks a batch of social insurance calculation tasks before an update calculation of type "4",
 * then starts that calculation for the tasks that pass. The constructor loads the tasks once. It
 * indexes them by id and collects their payers and their period end dates. run() groups current
 * and historical insurance files by period and payer, and leaves out files of calculation persons
 * with status "2". It then rejects tasks that are missing, closed, without files or without a
 * standard configuration. Counters, totals and results go to an app cache named by the cache UUID,
 * which run() reads "successCount", "failCount" and "pageId" from.
 */
package kd.sit.hcsi.business.cal;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.cal.service.ICalService;
import kd.sit.hcsi.business.cal.service.SinSurCalLaunchMsgHelper;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;

public class SocialInsuranceUpdateCalCheckThread implements Runnable {
	private List<Long> calTaskIdList;
	private Set<Long> welfarePayerIdSet;
	/**
	 * Keyed by period id, with the period end date cut to a day; tasks that share a period share
	 * one entry, so the files are queried once per period.
	 */
	private Map<Long, Date> sinsurPeriodEndDateMap;
	private Map<Long, DynamicObject> calTaskMap;
	/**
	 * Shared with whoever created the same cache UUID; progress counters, totals and the task list
	 * for the calculation are exchanged through it.
	 */
	private IHRAppCache appCache;
	private final String cacheUUID;
	private final SinSurCalLaunchMsgHelper msgHelper = new SinSurCalLaunchMsgHelper();
	private static final Log LOGGER = LogFactory.getLog(SocialInsuranceUpdateCalCheckThread.class);

	public SocialInsuranceUpdateCalCheckThread(String cacheUUID, List<Long> calTaskIdList) {
		this.calTaskIdList = calTaskIdList;
		this.cacheUUID = cacheUUID;
		// The cache name is "socialCalParam_" plus the UUID, so each run has its own cache region.
		this.appCache = HRAppCache.get("socialCalParam_" + cacheUUID);
		HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("hcsi_sinsurtask");
		QFilter filter = new QFilter("id", "in", calTaskIdList);
		DynamicObject[] tasks = taskHelper.queryOriginalArray(
				"id,number,welfarepayer.id,welfarepayer.name,sinsurperiod.id,sinsurperiod.name,sinsurperiod.enddate,taskstatus",
				new QFilter[] { filter });
		this.welfarePayerIdSet = new HashSet(tasks.length);
		this.calTaskMap = new HashMap(tasks.length);
		this.sinsurPeriodEndDateMap = new HashMap(tasks.length);
		for (DynamicObject task : tasks) {
			this.welfarePayerIdSet.add(Long.valueOf(task.getLong("welfarepayer.id")));
			this.calTaskMap.put(Long.valueOf(task.getLong("id")), task);
			// A later task with the same period overwrites the entry, but with the same end date,
			// so nothing is lost.
			this.sinsurPeriodEndDateMap.put(Long.valueOf(task.getLong("sinsurperiod.id")),
					SocialInsuranceCalHelper.getDayDate(task.getDate("sinsurperiod.enddate")));
		}

	}

	@Override
	public void run() {
		LOGGER.info("start to check update cal");
		Table<Long, Long, List<DynamicObject>> currentFileTable = HashBasedTable.create();
		Table<Long, Long, List<DynamicObject>> hisFileTable = HashBasedTable.create();
		boolean isDependonOnTheoryPayer = SocialInsuranceCalHelper.isDependonOnTheoryPayer();
		// Files are grouped by the theoretical payer or the actual payer, depending on this
		// setting; tasks are always looked up by their own "welfarepayer.id", so the setting
		// decides which files a task sees.
		final String welfarePayerIdKey = isDependonOnTheoryPayer ? "welfarepayertheory.id" : "welfarepayer.id";
		Iterator periodIterator = this.sinsurPeriodEndDateMap.entrySet().iterator();

		while (periodIterator.hasNext()) {
			Entry<Long, Date> entry = (Entry) periodIterator.next();
			final Long sinsurPeriodId = entry.getKey();
			List<DynamicObject> allHisFileList = new ArrayList(10);
			// Besides returning the current files, the call fills allHisFileList with historical
			// files for the same payers and end date.
			DynamicObject[] currentFiles = SocialInsuranceCalHelper.getCurrentFiles(entry.getValue(),
					this.welfarePayerIdSet, allHisFileList, "2");
			List fileList;
			for (DynamicObject currentFile : currentFiles) {
				Long welfarePayerId = currentFile.getLong(welfarePayerIdKey);
				fileList = (List) currentFileTable.get(sinsurPeriodId, welfarePayerId);
				if (fileList == null) {
					fileList = new ArrayList(10);
					currentFileTable.put(sinsurPeriodId, welfarePayerId, fileList);
				}

				fileList.add(currentFile);
			}

			Iterator hisFileIterator = allHisFileList.iterator();

			while (hisFileIterator.hasNext()) {
				DynamicObject hisFile = (DynamicObject) hisFileIterator.next();
				Long welfarePayerId = hisFile.getLong(welfarePayerIdKey);
				fileList = (List) hisFileTable.get(sinsurPeriodId, welfarePayerId);
				if (fileList == null) {
					fileList = new ArrayList(10);
					hisFileTable.put(sinsurPeriodId, welfarePayerId, fileList);
				}

				fileList.add(hisFile);
			}
		}

		// Filled as an output parameter by collectAuditFileIdSetMap with tasks that have any
		// calculation person whose status is not "2".
		Set<Long> needDeleteTaskSet = new HashSet(this.calTaskIdList.size());
		Map<Long, Set<Long>> auditFileIdSetMap = this.collectAuditFileIdSetMap(needDeleteTaskSet);
		Map<String, Object> resultMap = new HashMap(16);
		List<Long> successTaskIdList = new ArrayList(this.calTaskIdList.size());
		List<Long> failTaskIdList = new ArrayList(this.calTaskIdList.size());
		Map<Long, Set<Long>> calTaskToFileMap = new HashMap(this.calTaskIdList.size());
		int fileCount = 0;

		int addSuccessCount;
		for (int index = 0; index < this.calTaskIdList.size(); ++index) {
			Long calTaskId = this.calTaskIdList.get(index);
			DynamicObject calTask = this.calTaskMap.get(calTaskId);
			addSuccessCount = 0;
			// Starts as one failure so every early exit reports fail +1; the success path flips it
			// to 0 and the success count to 1 before reporting.
			int addFailCount = 1;
			String errorMsg;
			// A task id with no task row, or status "1" (closed), fails without any file checks; only a
			// closed task gets a message.
			if (calTask == null || "1".equals(calTask.getString("taskstatus"))) {
				if (calTask != null) {
					errorMsg = CalApiResultErrInfoEnum.CAL_TASK_CLOSED.getErrInfo(calTask.getString("number"));
					this.msgHelper.addMessage(this.cacheUUID, errorMsg);
				}
				failTaskIdList.add(calTaskId);
				// The page total is written only while handling the last task in the list, and
				// only if some task passed, whatever the last task's own outcome; the same check
				// is repeated in each branch.
				if (index == this.calTaskIdList.size() - 1 && !CollectionUtils.isEmpty(successTaskIdList)) {
					SocialInsuranceCalHelper.writeProgressTotalInfo(this.appCache.get("pageId", String.class),
							this.cacheUUID, fileCount, "donothing_updatecal", successTaskIdList.size());
				}

				this.updateProgress(addSuccessCount, addFailCount);
			} else {
				Long sinsurPeriodId = calTask.getLong("sinsurperiod.id");
				Long welfarePayerId = calTask.getLong("welfarepayer.id");
				String sinsurPeriodName = calTask.getString("sinsurperiod.name");
				String welfarePayerName = calTask.getString("welfarepayer.name");
				List<DynamicObject> currentFileList = (List) currentFileTable.get(sinsurPeriodId, welfarePayerId);
				List<DynamicObject> hisFileList = (List) hisFileTable.get(sinsurPeriodId, welfarePayerId);
				// files of already audited calculation persons are left out
				Set<Long> fileIdSet = auditFileIdSetMap.getOrDefault(calTaskId, new HashSet(0));
				if (!CollectionUtils.isEmpty(currentFileList)) {
					// Current files are matched on "id" but historical files on "boid", because
					// the audited set holds the "sinsurfilev.boid" of calculation persons.
					currentFileList = (List) currentFileList.stream()
							.filter((file) -> !fileIdSet.contains(file.getLong("id")))
							.collect(Collectors.toList());
				}

				if (!CollectionUtils.isEmpty(hisFileList)) {
					hisFileList = (List) hisFileList.stream()
							.filter((file) -> !fileIdSet.contains(file.getLong("boid")))
							.collect(Collectors.toList());
				}

				// With no historical files left, a task with no entry in needDeleteTaskSet fails;
				// a task with an entry passes with both lists empty, and so goes to the
				// calculation with an empty file set.
				if (CollectionUtils.isEmpty(hisFileList)) {
					if (!needDeleteTaskSet.contains(calTaskId)) {
						String errMsg = CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_TASK
								.getErrInfo(new Object[] { calTask.getString("number"), welfarePayerName,
										sinsurPeriodName });
						this.msgHelper.addMessage(this.cacheUUID, errMsg);
						failTaskIdList.add(calTaskId);
						if (index == this.calTaskIdList.size() - 1 && !CollectionUtils.isEmpty(successTaskIdList)) {
							SocialInsuranceCalHelper.writeProgressTotalInfo(
									this.appCache.get("pageId", String.class), this.cacheUUID, fileCount,
									"donothing_updatecal", successTaskIdList.size());
						}

						this.updateProgress(addSuccessCount, addFailCount);
						continue;
					}

					currentFileList = new ArrayList(0);
					hisFileList = new ArrayList(0);
				}

				// A certificate failure on any task stops the whole run: the result map and flag
				// are cached, every task's lock is released, and no totals are written or
				// calculation started.
				if (SocialInsuranceCalHelper.checkCertInvalidForView(
						currentFileList.toArray(new DynamicObject[currentFileList.size()]),
						resultMap)) {
					this.appCache.put("resultMap", resultMap);
					this.appCache.put("isCheckCertFail", Boolean.TRUE);
					this.releaseLock(this.calTaskIdList);
					return;
				}

				if (!CollectionUtils.isEmpty(hisFileList)) {
					Set<String> errorNameSet = new HashSet(16);
					Date endDate = this.sinsurPeriodEndDateMap.get(sinsurPeriodId);
					Map<Long, PreCalCfgDTO> preCalCfgDTOMap = SocialInsuranceCalHelper.getPreCalCfgDTOMap(hisFileList,
							endDate, errorNameSet);
					// An empty configuration map means no standard was found for any file; the
					// collected names are joined with '、', for example "A、B".
					if (preCalCfgDTOMap.size() == 0) {
						StringBuilder welfarePayerNameBuilder = new StringBuilder();
						Iterator errorNameIterator = errorNameSet.iterator();

						while (errorNameIterator.hasNext()) {
							String errorName = (String) errorNameIterator.next();
							if (welfarePayerNameBuilder.length() > 0) {
								welfarePayerNameBuilder.append('、');
							}

							welfarePayerNameBuilder.append(errorName);
						}

						String errMsg = CalApiResultErrInfoEnum.NOT_EXISTS_STANDARD_FOR_TASK
								.getErrInfo(new Object[] { calTask.getString("number"),
										welfarePayerNameBuilder.toString(), sinsurPeriodName });
						LOGGER.info("checkStandar fail");
						this.msgHelper.addMessage(this.cacheUUID, errMsg);
						this.updateProgress(addSuccessCount, addFailCount);
						failTaskIdList.add(calTaskId);
						if (index == this.calTaskIdList.size() - 1 && !CollectionUtils.isEmpty(successTaskIdList)) {
							SocialInsuranceCalHelper.writeProgressTotalInfo(
									this.appCache.get("pageId", String.class), this.cacheUUID, fileCount,
									"donothing_updatecal", successTaskIdList.size());
						}

						continue;
					}
				}

				// Maps the task to the "id" of each remaining historical file; the calculation
				// service receives this map through extendParams.
				calTaskToFileMap.put(calTaskId, (Set) hisFileList.stream().map((hisFile) -> {
					return hisFile.getLong("id");
				}).collect(Collectors.toSet()));
				successTaskIdList.add(calTaskId);
				// fileCount sums the historical files of passing tasks only, for example 3 tasks
				// with 10, 0 and 4 files give 14.
				fileCount += hisFileList.size();
				if (index == this.calTaskIdList.size() - 1 && !CollectionUtils.isEmpty(successTaskIdList)) {
					SocialInsuranceCalHelper.writeProgressTotalInfo(this.appCache.get("pageId", String.class),
							this.cacheUUID, fileCount, "donothing_updatecal", successTaskIdList.size());
				}

				++addSuccessCount;
				--addFailCount;
				this.updateProgress(addSuccessCount, addFailCount);
			}
		}

		// Only failing tasks lose their locks here; passing tasks keep them going into the
		// calculation.
		if (!CollectionUtils.isEmpty(failTaskIdList)) {
			this.releaseLock(failTaskIdList);
		}

		this.appCache.put("calType", "4");
		this.appCache.put("fileCount", fileCount);
		this.appCache.put("totalTaskCount", this.calTaskIdList.size());
		this.appCache.put("successTaskCount", successTaskIdList.size());
		// Derived rather than counted, so tasks with a missing row count too: 5 tasks with 3
		// passes give 2.
		this.appCache.put("failTaskCount", this.calTaskIdList.size() - successTaskIdList.size());
		if (!CollectionUtils.isEmpty(successTaskIdList)) {
			this.appCache.put("calTaskIdList", successTaskIdList);
		}

		LOGGER.info("end to check update cal");
		if (CollectionUtils.isEmpty(successTaskIdList)) {
			return;
		}

		LOGGER.info("start to update cal");
		Map<String, Object> extendParams = new HashMap(1);
		extendParams.put("calTaskToFileMap", calTaskToFileMap);
		extendParams.put("recordId", cacheUUID);
		// Calculation type "4" and the page id from the cache select the service; the task ids are
		// handed over as a LinkedHashSet built from the map's keys.
		ICalService calService = SocialInsuranceCalService.calServiceFactory(
				this.appCache.get("pageId", String.class), null, null, "4",
				new LinkedHashSet(calTaskToFileMap.keySet()), extendParams);
		// With no service returned, the check results stay in the cache but no calculation runs.
		if (calService != null) {
			calService.updatePersonAndCal();
		}

	}

	/**
	 * Adds the deltas to the cached totals; the values are unboxed, so both keys must already be
	 * in the cache.
	 */
	private void updateProgress(int addSuccessCount, int addFailCount) {
		int successCount = this.appCache.get("successCount", Integer.class) + addSuccessCount;
		int failCount = this.appCache.get("failCount", Integer.class) + addFailCount;
		this.appCache.put("successCount", successCount);
		this.appCache.put("failCount", failCount);
	}

	/**
	 * Reads every calculation person of the listed tasks. Status "2" adds the person's file "boid"
	 * to that task's set, and any other status marks the task in needDeleteTaskSet. An empty query
	 * returns an empty map and leaves the set unchanged.
	 */
	private Map<Long, Set<Long>> collectAuditFileIdSetMap(Set<Long> needDeleteTaskSet) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
		QFilter filter = new QFilter("sinsurtask.id", "in", this.calTaskIdList);
		DynamicObjectCollection calPersons = helper.queryOriginalCollection("sinsurtask.id,sinsurfilev.boid,calstatus",
				new QFilter[] { filter });
		if (CollectionUtils.isEmpty(calPersons)) {
			return new HashMap(0);
		} else {
			Map<Long, Set<Long>> auditFileIdSetMap = new HashMap(this.calTaskIdList.size());
			Iterator calPersonIterator = calPersons.iterator();

			while (calPersonIterator.hasNext()) {
				DynamicObject calPerson = (DynamicObject) calPersonIterator.next();
				if ("2".equals(calPerson.getString("calstatus"))) {
					Set<Long> fileIdSet = auditFileIdSetMap
							.computeIfAbsent(calPerson.getLong("sinsurtask.id"), (key) -> {
								return new HashSet(16);
							});
					fileIdSet.add(calPerson.getLong("sinsurfilev.boid"));
				} else {
					needDeleteTaskSet.add(calPerson.getLong("sinsurtask.id"));
				}
			}

			return auditFileIdSetMap;
		}
	}

	/**
	 * Releases the "hcsi_sinsurtask" mutex of each given task under the "donothing_updatecal"
	 * operation key.
	 */
	private void releaseLock(Collection<Long> taskIdSet) {
		taskIdSet.forEach((taskId) -> {
			MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), "donothing_updatecal");
		});
	}
}
