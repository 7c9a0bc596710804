/*
 * Splits audit or unaudit detail records into batches of 500 and runs each batch on a fixed pool
 * of five threads. It then blocks until all batches finish and returns the failed file numbers
 * grouped by task number. Each worker gets the caller's request context and the shared latch. It
 * also gets the shared failure map and one lock object, which guards that map and the cached
 * progress.
 */
package kd.sit.hcsi.business.cal;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.sit.sitbp.common.util.SITListUtil;

public class SocialTaskAuditOrUnauditService {
	private static final Log logger = LogFactory.getLog(SocialTaskAuditOrUnauditService.class);
	private String recordId;
	private String opKey;
	private static final int batchSize = 500;
	/**
	 * Static, so all instances share one pool and at most five batches run at a time across calls.
	 */
	private static final ThreadPool SocialTaskAuditORUnauditThreadPool = ThreadPools
			.newFixedThreadPool("SocialTaskAuditORUnauditThreadPool", 5);
	private List<DynamicObject> detailDys;
	private Map<String, List<String>> failFileNumbers;
	private static final String KEY_SOCIAL_TASK_AUDIT_PROGRESS = "SocialTaskAuditProgress_%s";

	public SocialTaskAuditOrUnauditService(List<DynamicObject> detailDys, String recordId, String opKey) {
		this.detailDys = detailDys;
		this.recordId = recordId;
		this.opKey = opKey;
		this.failFileNumbers = Maps.newHashMapWithExpectedSize(16);
	}

	public Map<String, List<String>> auditOrUnauditDetailByMultiThread() {

		// For example 1,200 details give batches of 500, 500 and 200, and the latch counts 3.
		List<List<DynamicObject>> detailDysSplits = SITListUtil.split(detailDys, batchSize);
		CountDownLatch countDownLatch = new CountDownLatch(detailDysSplits.size());
		// Taken on the calling thread and passed to every worker.
		RequestContext requestContext = RequestContext.get();
		Object lock = new Object();

		detailDysSplits.forEach(detailSplit -> {
			SocialTaskAuditOrUnauditThread socialTaskAuditOrUnauditThread = new SocialTaskAuditOrUnauditThread(
					requestContext, countDownLatch, detailSplit, recordId, opKey, failFileNumbers, lock);
			SocialTaskAuditORUnauditThreadPool.execute(socialTaskAuditOrUnauditThread);

		});

		try {
			// Waits until every batch has counted down, so the map is complete when returned and no
			// thread adds to it afterwards.
			countDownLatch.await();
			logger.info("SocialTaskAuditOrUnauditService.auditOrUnauditDetailByMultiThread, opKey is {}, all batches done",
					opKey);

		} catch (InterruptedException e) {
			// After an interruption the map is returned as it stands, which may lack batches still
			// running.
			logger.error("Details audit error:", opKey, e);
		}

		return failFileNumbers;

	}
}
