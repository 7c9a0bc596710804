// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Network-mutex locks on one data object for one operation (entity, operation key, object id), held in memory for
 * the process. Other lock helpers of the stand-in (MutexServiceHelper) may share this table through require/release.
 */
public class MutexHelper {

    private static final Map<String, String> LOCKS = new ConcurrentHashMap<String, String>();

    private MutexHelper() {
    }

    private static String lockKey(String entityKey, String operationKey, String objectId) {
        return entityKey + "|" + operationKey + "|" + objectId;
    }

    /** Takes the lock for the given holder; false when another holder has it. */
    public static boolean require(String entityKey, String operationKey, String objectId, String holder) {
        String key = lockKey(entityKey, operationKey, objectId);
        String value = holder == null ? "" : holder;
        String previous = LOCKS.putIfAbsent(key, value);
        return previous == null || previous.equals(value);
    }

    public static boolean isLocked(String entityKey, String operationKey, String objectId) {
        return LOCKS.containsKey(lockKey(entityKey, operationKey, objectId));
    }

    /** Releases the lock; true when it was held. */
    public static boolean release(String entityKey, String operationKey, String objectId) {
        return LOCKS.remove(lockKey(entityKey, operationKey, objectId)) != null;
    }
}
