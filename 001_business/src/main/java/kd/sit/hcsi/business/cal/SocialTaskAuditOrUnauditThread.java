/*
 * Processes one batch of audit or unaudit details on a pool thread. SocialInsuranceCalService
 * saves the batch and fills the success file ids and the failed file numbers by task. Under the
 * shared lock, the counts are added to a progress object in SITAppCache, and the failures are
 * merged into the map shared by all batches. An exception marks the whole batch as failed. The
 * latch is counted down in finally, so the waiting caller is released even on errors.
 */
package kd.sit.hcsi.business.cal;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;

public class SocialTaskAuditOrUnauditThread implements Runnable {
	private static final Log logger = LogFactory.getLog(SocialTaskAuditOrUnauditThread.class);

	private RequestContext requestContext;
	private CountDownLatch countDownLatch;
	private List<DynamicObject> detailSplit;
	private String recordId;
	private String opKey;
	private Map<String, List<String>> failFileNumbers;
	private Object lock;
	public static final String KEY_SOCIAL_TASK_AUDIT_PROGRESS = "SocialTaskAuditProgress_%s";

	public SocialTaskAuditOrUnauditThread(RequestContext requestContext, CountDownLatch countDownLatch,
			List<DynamicObject> detailSplit, String recordId, String opKey,
			Map<String, List<String>> failFileNumbers, Object lock) {
		this.requestContext = requestContext;
		this.countDownLatch = countDownLatch;
		this.detailSplit = detailSplit;
		this.recordId = recordId;
		this.opKey = opKey;
		this.failFileNumbers = failFileNumbers;
		this.lock = lock;
	}

	@Override
	public void run() {
		try {
			DynamicObjectCollection detailCollection = new DynamicObjectCollection();
			List<Long> batchSuccessFilevIds = Lists.newArrayListWithExpectedSize(10);
			Map<String, List<String>> batchFailFileNumbers = Maps.newHashMapWithExpectedSize(16);

			SocialInsuranceCalService service = new SocialInsuranceCalService();
			service.addAuditOrUnauditFailListAndSave(opKey, detailSplit.toArray(new DynamicObject[] {}),
					detailCollection, batchFailFileNumbers, batchSuccessFilevIds);

			// Batches end concurrently, so reading, updating and writing the progress object and
			// merging the shared map must not interleave.
			synchronized (lock) {
				// 修改进度
				int failNum = 0;
				for (Entry<String, List<String>> entry : batchFailFileNumbers.entrySet()) {
					List<String> failFileNum = entry.getValue();
					failNum += failFileNum.size();
				}

				SocialTaskAuditProgressDTO socialTaskAuditProgressDTO = getSocialTaskAuditProgressDTO();

				// Without a cached progress object the counts are skipped, but the failures are
				// still merged.
				if (socialTaskAuditProgressDTO != null) {
					socialTaskAuditProgressDTO.setFail(socialTaskAuditProgressDTO.getFail() + failNum);
					socialTaskAuditProgressDTO.setSuccess(socialTaskAuditProgressDTO.getSuccess() + batchSuccessFilevIds.size());
					writeDTOOnAppCache(socialTaskAuditProgressDTO);
				} 
				addAllBatchFailFilevIds(batchFailFileNumbers);
			}
		} catch (Exception e) {
			// The batch was not saved, so every record of it counts as failed under its task number.
			logger.error("Social Task Audit/Unaudit Thread Exception:", e);
			Map<String, List<String>> batchFailFileNumbers = Maps.newHashMapWithExpectedSize(16);
			for (DynamicObject detailDy : detailSplit) {
				batchFailFileNumbers.computeIfAbsent(detailDy.getString("sinsurtask.number"), k -> new ArrayList<>())
						.add(detailDy.getString("sinsurfilev.number"));
			}
			synchronized (lock) {
				SocialTaskAuditProgressDTO socialTaskAuditProgressDTO = getSocialTaskAuditProgressDTO();
				if (socialTaskAuditProgressDTO != null) {
					// Only the fail count rises, by the full batch size; the success count is left
					// unchanged.
					socialTaskAuditProgressDTO.setFail(socialTaskAuditProgressDTO.getFail() + detailSplit.size());
					writeDTOOnAppCache(socialTaskAuditProgressDTO);
				}
				addAllBatchFailFilevIds(batchFailFileNumbers);
			}
		} finally {
			countDownLatch.countDown();
		}

	}

	/**
	 * Both the cache region and the key come from recordId, the key being
	 * "SocialTaskAuditProgress_" plus recordId.
	 */
	private SocialTaskAuditProgressDTO getSocialTaskAuditProgressDTO() {
		ISITAppCache appCache = SITAppCache.get(recordId);
		return appCache.get(String.format(KEY_SOCIAL_TASK_AUDIT_PROGRESS, recordId), SocialTaskAuditProgressDTO.class);
	}

	private void writeDTOOnAppCache(SocialTaskAuditProgressDTO socialTaskAuditProgressDTO) {
		ISITAppCache appCache = SITAppCache.get(recordId);
		appCache.put(String.format(KEY_SOCIAL_TASK_AUDIT_PROGRESS, recordId), socialTaskAuditProgressDTO);
	}

	/**
	 * A task number not yet present takes the batch's own list; an existing one has the batch's
	 * numbers appended to its list.
	 */
	private void addAllBatchFailFilevIds(Map<String, List<String>> batchFailFileNumbers) {
		for (Entry<String, List<String>> entry : batchFailFileNumbers.entrySet()) {
			String key = entry.getKey();
			List<String> value = entry.getValue();
			List<String> list = this.failFileNumbers.get(key);

			if (list == null) {
				this.failFileNumbers.put(key, value);
			} else {
				list.addAll(value);
				this.failFileNumbers.put(key, list);
			}
		}
	}

}
