// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.form.operate.MutexHelper;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * Data mutexes: one lock per (entity, data id), taken by an operation so that no other
 * operation runs on the same data meanwhile. Locks live in memory for the whole JVM.
 * The network-controlled operations of an entity are the operations of its metadata
 * ({@code metadata/<entity>.json}, "operations": key -> type, or key -> {"type":..,"name":..}).
 * The locks are the platform's network-control locks of {@link MutexHelper} (entity, operation, data id): a lock
 * released there is released here too.
 */
public final class MutexServiceHelper {

    private static final Map<String, MutexLockInfo> LOCKS = new ConcurrentHashMap<>();

    private MutexServiceHelper() {
    }

    private static String lockKey(String entityNumber, String dataId) {
        return entityNumber + "#" + dataId;
    }

    /** The lock held on the data, dropping one that was released through {@link MutexHelper}. */
    private static MutexLockInfo held(String entityNumber, String dataId) {
        MutexLockInfo held = LOCKS.get(lockKey(entityNumber, dataId));
        if (held != null && !MutexHelper.isLocked(entityNumber, held.getOpKey(), dataId)) {
            LOCKS.remove(lockKey(entityNumber, dataId));
            return null;
        }
        return held;
    }

    /**
     * Takes the lock of the data for the operation. Succeeds when the data is free, or already
     * locked by the same user for the same operation; otherwise fails with the holder's info.
     */
    public static BaseResult<MutexLockInfo> require(String entityNumber, String dataId, String opKey) {
        String userId = RequestContext.get().getUserId();
        MutexLockInfo mine = new MutexLockInfo(entityNumber, dataId, opKey, userId, new Date());
        synchronized (LOCKS) {
            MutexLockInfo held = held(entityNumber, dataId);
            if (held == null) {
                LOCKS.put(lockKey(entityNumber, dataId), mine);
                MutexHelper.require(entityNumber, opKey, dataId, userId);
                return BaseResult.success(mine);
            }
            if (equal(held.getOpKey(), opKey) && equal(held.getUserId(), userId)) {
                return BaseResult.success(held);
            }
            return BaseResult.fail("data " + dataId + " of " + entityNumber + " is locked by operation "
                    + held.getOpKey(), held);
        }
    }

    /** Releases the lock the operation holds on the data; fails when it holds none. */
    public static BaseResult<MutexLockInfo> release(String entityNumber, String dataId, String opKey) {
        synchronized (LOCKS) {
            MutexLockInfo held = held(entityNumber, dataId);
            if (held != null && equal(held.getOpKey(), opKey)) {
                LOCKS.remove(lockKey(entityNumber, dataId));
                MutexHelper.release(entityNumber, opKey, dataId);
                return BaseResult.success(held);
            }
            return BaseResult.fail("operation " + opKey + " holds no lock on data " + dataId + " of " + entityNumber,
                    held);
        }
    }

    /** Releases the lock on the data whoever holds it; fails when the data is not locked. */
    public static BaseResult<MutexLockInfo> releaseForce(String entityNumber, String dataId, String opKey) {
        MutexLockInfo held = LOCKS.remove(lockKey(entityNumber, dataId));
        if (held != null) {
            MutexHelper.release(entityNumber, held.getOpKey(), dataId);
        }
        return held == null ? BaseResult.<MutexLockInfo>fail("data " + dataId + " of " + entityNumber + " is not locked", null)
                : BaseResult.success(held);
    }

    /** The lock held on the data (by any operation): success with its info, or failure with null data. */
    public static BaseResult<MutexLockInfo> getMutexLockInfo(String entityNumber, String dataId, String opKey) {
        MutexLockInfo held = held(entityNumber, dataId);
        return held == null ? BaseResult.<MutexLockInfo>fail("data " + dataId + " of " + entityNumber + " is not locked", null)
                : BaseResult.success(held);
    }

    /**
     * The operation keys of the entity's metadata (empty when it has none); when some operation is marked
     * {"netctrl": true}, only the marked ones (the others, such as refresh, are not network-controlled).
     */
    public static Set<String> getDataEntityNetCtrlOperate(String entityNumber) {
        JSONObject operations = operations(entityNumber);
        if (operations == null) {
            return Collections.<String>emptySet();
        }
        Set<String> marked = new LinkedHashSet<>();
        for (Map.Entry<String, Object> op : operations.entrySet()) {
            if (op.getValue() instanceof JSONObject && ((JSONObject) op.getValue()).getBooleanValue("netctrl")) {
                marked.add(op.getKey());
            }
        }
        return marked.isEmpty() ? new LinkedHashSet<>(operations.keySet()) : marked;
    }

    /** The operation's name from the entity's metadata, else its key. */
    public static String getOperateName(String entityNumber, String opKey) {
        JSONObject operations = operations(entityNumber);
        Object op = operations == null ? null : operations.get(opKey);
        if (op instanceof JSONObject && ((JSONObject) op).getString("name") != null) {
            return ((JSONObject) op).getString("name");
        }
        return opKey;
    }

    private static JSONObject operations(String entityNumber) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = MutexServiceHelper.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream("metadata/" + entityNumber + ".json")) {
            if (in == null) {
                return null;
            }
            java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            JSONObject meta = JSON.parseObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            return meta.getJSONObject("operations");
        } catch (IOException e) {
            throw new IllegalStateException("cannot read metadata of " + entityNumber, e);
        }
    }


    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Drops every lock (for tests and the host's reset). */
    public static void clearAll() {
        for (MutexLockInfo held : LOCKS.values()) {
            MutexHelper.release(held.getEntityNumber(), held.getOpKey(), held.getDataId());
        }
        LOCKS.clear();
    }
}
