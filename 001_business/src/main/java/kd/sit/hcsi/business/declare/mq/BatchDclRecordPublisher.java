/*
 * Sends one batch-declaration parameter map as a message to the
 * "kd.sit.sitcs.sitcs_batchdcl_queue" queue of the "sit" region, logging the start and the end.
 */
package kd.sit.hcsi.business.declare.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

public class BatchDclRecordPublisher {
	private static final Log log = LogFactory.getLog(BatchDclRecordPublisher.class);
	/**
	 * 批量申报：发送消息到队列
	 */
	public static void publishBatchDclRecordMsg(Map<String, Object> param) {
		log.info("BatchDclRecordPublisher.publishBatchDclRecordMsg start");
		// The publisher is created inside the try, so a failure to create it is logged the same
		// way as a failure to send. The finally block closes it only when it was created, and
		// exceptions are not rethrown to the caller.
		MessagePublisher mqPublisher = null;
		try {
			mqPublisher = MQFactory.get().createSimplePublisher("sit", "kd.sit.sitcs.sitcs_batchdcl_queue");
			mqPublisher.publish(param);
		} catch (Exception e) {
			log.error("BatchDclRecordPublisher.publishBatchDclRecordMsg, send mq error", e);
		} finally {
			if (mqPublisher != null) {
				mqPublisher.close();
			}
		}
		log.info("BatchDclRecordPublisher.publishBatchDclRecordMsg: end");
	}
}
