/*
 * Collects message strings per record id in the "hcsi" application cache so that an
 * operation-result form can show them later. addMessage appends to the cached list while holding a
 * distributed lock for that record. findMessage, hasMessage and showMessage read the list without
 * the lock, and clearMessage drops the entry.
 */
package kd.sit.hcsi.business.cal.service;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.IFormView;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;

/**
 * 提示信息持有类
 */
public class SinSurCalLaunchMsgHelper {

    public void addMessage(String recordId, CalApiResultErrInfoEnum msg, Object... param) {
        String msgStr = msg.getErrInfo(param);
        addMessage(recordId, msgStr);
    }

    public void addMessage(String recordId, String msg) {
        // The lock covers the whole get-append-put sequence, so two writers for the same record
        // cannot both read the old list and lose one message; try-with-resources releases it.
        try (DLock dLock = DLock.create(lockKey(recordId))) {
            dLock.lock();

            String cacheKey = cacheKey(recordId);
            IAppCache cache = cache();
            java.util.List<String> msgList = cache.get(cacheKey, List.class);
            if (msgList == null) {
                msgList = Lists.newArrayList(msg);
            } else {
                msgList.add(msg);
            }
            // The appended list must be put back, because the whole list is stored again under the
            // key.
            cache.put(cacheKey, msgList);
        }

    }

    public void showMessage(String recordId, String operateName, String title, IFormView formView) {
        List<String> messageList = findMessage(recordId);
        // With no stored messages, or an empty list, no form is opened.
        if (CollectionUtils.isEmpty(messageList)) {
            return;
        }
        formView.showForm(SITShowFormServiceHelper.getOperationResultParameter(operateName, title, messageList));
    }

    public boolean hasMessage(String recordId) {
        // A list is only stored with at least one entry, so this is true from the first addMessage
        // until clearMessage.
        return findMessage(recordId) != null;
    }

    public java.util.List<String> findMessage(String recordId) {
        return cache().get(cacheKey(recordId), List.class);
    }

    public void clearMessage(String recordId) {
        cache().remove(cacheKey(recordId));
    }

    private String cacheKey(String recordId) {
        return "SinSurCalLaunchMsgHelper_CK_" + recordId;
    }

    private String lockKey(String recordId) {
        return "SinSurCalLaunchMsgHelper_DL_" + recordId;
    }

    private static IAppCache cache() {
        return AppCache.get("hcsi");
    }
}
