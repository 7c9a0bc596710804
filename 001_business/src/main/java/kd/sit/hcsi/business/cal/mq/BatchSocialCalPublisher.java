/*
 * Sends one parameter map as a message to the "sitcs_batchcal_queue" queue under "sit".
 */
package kd.sit.hcsi.business.cal.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

public class BatchSocialCalPublisher {
    private static final Log log = LogFactory.getLog(BatchSocialCalPublisher.class);
    public static void publishBatchCalMsg(Map<String, Object> param){
        log.info("publishBatchCalMsg start");
        MessagePublisher publisher = null;
        try {
            publisher = MQFactory.get().createSimplePublisher("sit", "sitcs_batchcal_queue");
            publisher.publish(param);
        } catch (Exception e) {
            log.error("send mq error", e);
        } finally {
            // Any publish or connection error is logged and swallowed, so callers get no failure
            // signal. The publisher is still closed here, even after an error.
            if (publisher != null) {
                publisher.close();
            }
        }
        log.info("publishBatchCalMsg end");
    }
}
