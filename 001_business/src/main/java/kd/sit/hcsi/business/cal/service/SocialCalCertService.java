/*
 * Checks license coverage before a social insurance calculation for a batch of insurance files,
 * and leaves the outcome in resultMap for the caller to read through getResultMsg. checkCert
 * indexes the files by file id and person index id, then queries license details for all persons.
 * It fails if a person with no detail has a file that is not sealed. Otherwise it verifies
 * licenses for the persons that have details and merges the returned message into resultMap,
 * keeping only the most severe level. resultMap persists across calls on one instance.
 */
package kd.sit.hcsi.business.cal.service;

import com.google.common.collect.HashBasedTable;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.sit.sitbp.business.servicehelper.SITCertCommonHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.util.SITStringUtils;

public class SocialCalCertService implements SITBaseConstants {

    /**
     * Severity ranks used by compareInfoLevel, higher being more severe. Types not listed here,
     * such as "ERROR", get no rank.
     */
    private static Map<String, Integer> INFOLEVELMAP = new HashMap<>(4);

    static {

        INFOLEVELMAP.put("FORBIDDEN", 4);
        INFOLEVELMAP.put("EXCEED", 3);
        INFOLEVELMAP.put("WARNING", 2);
        INFOLEVELMAP.put("NORMAL", 1);
    }

    private static final String HCSI_APPID = "2AXKDRPJUQ77";

    /**
     * Holds showMessageType, infoType and messageList, and is overwritten or appended to by the
     * build and handle methods.
     */
    private Map<String, Object> resultMap = new HashMap<>(16);

    public boolean checkCert(DynamicObject[] insuranceFileArray, String formKey) {
        // 没有许可明细的人员，参保档案未封存则无法计算
        HashBasedTable<Long, Long, DynamicObject> fileTable = HashBasedTable.create();
        // Row key is the file id and column key is the person index id, so all files of one person
        // share a column.
        for (DynamicObject insuranceFile : insuranceFileArray) {
            fileTable.put(insuranceFile.getLong("id"), insuranceFile.getLong("person.personindexid"), insuranceFile);
        }
        Set<Long> personIndexIds = fileTable.columnKeySet();
        List<Long> existPidList = new ArrayList<>(personIndexIds.size());
        DynamicObject[] certDetails;
        try {
            // If the query throws, its message becomes the error result and the check fails.
            certDetails = SITCertCommonHelper.queryCertDetail(HCSI_APPID, formKey, new ArrayList<>(personIndexIds));
        } catch(Exception e) {
            buildErrorResultMap(e.getMessage());
            return false;
        }

        for (DynamicObject certDetail : certDetails) {
            existPidList.add(certDetail.getLong("pid"));
        }

        // After this step the set holds only persons with no license detail. For example, persons
        // {1,2,3} with details for {1,3} leave {2}.
        personIndexIds.removeAll(existPidList);

        // A person without a detail blocks the calculation only through a file whose sinsurstatus
        // is not "seal". The first such file found sets the error and returns.
        for (Long pid : personIndexIds) {
            Map<Long, DynamicObject> fileMap = fileTable.column(pid);
            for (Map.Entry<Long, DynamicObject> fileEntry : fileMap.entrySet()) {
                DynamicObject file = fileEntry.getValue();
                if (!"seal".equals(file.getString("sinsurstatus"))) {
                    String error = MessageFormat.format(ResManager.loadKDString("{0}（{1}）许可校验异常，无法计算，请联系系统管理员确认许可信息。",
                            "SocialCalCertService_1", "sit-hcsi-business", new Object[0]), file.getString("person.name"), file.getString("person.number"));

                    buildErrorResultMap(error);

                    return false;
                }
            }
        }

        try {
            // Only persons that have license details are verified. Any exception here is replaced
            // by a generic license error.
            Map<String, Object> calCertResult = SITCertCommonHelper.verifyCert(HCSI_APPID, formKey, existPidList);

            return handleCheckCertResult(calCertResult);
        } catch(Exception e) {
            String error = ResManager.loadKDString("许可校验异常，无法计算，请联系系统管理员确认许可信息。",
                    "SocialCalCertService_0", "sit-hcsi-business", new Object[0]);
            buildErrorResultMap(error);
            return false;
        }
    }

    public Map<String, Object> getResultMsg() {
        return resultMap;
    }

    private boolean handleCheckCertResult(Map<String, Object> certResult) {
        Map<String, Object> msg = (Map<String, Object>)certResult.get("msg");
        Boolean isForbidden = (Boolean)certResult.get("isforbidden");
        // Boolean.valueOf on a String is true only for "true", ignoring case. A null or absent
        // value gives false.
        Boolean needShowMessage = Boolean.valueOf((String)msg.get("showMessage"));
        String message = (String)msg.get("message");
        String infoType = (String)msg.get("infoType");

        // 禁用直接报错退出
        if (isForbidden) {
            String error = ResManager.loadKDString("许可校验异常，无法计算，请联系系统管理员确认许可信息。",
                    "SocialCalCertService_0", "sit-hcsi-business", new Object[0]);
            msg.put("message", error);
            buildResultMap(resultMap, msg);
            return false;
        }

        if (needShowMessage) {
            // For example, if WARNING (2) is stored and EXCEED (3) arrives, the result is negative
            // and the new message replaces the old one. If EXCEED is stored and WARNING arrives,
            // the result is positive and the new message is dropped. Equal levels append the new
            // message unless it is a duplicate.
            int compareResult = compareInfoLevel((String)resultMap.get("infoType"), infoType);
            if (compareResult < 0) {
                // 替换
                buildResultMap(resultMap, msg);
            } else if (compareResult == 0) {
                // 同等级，追加
                List<String> messageList = (List<String>)resultMap.getOrDefault("messageList", new ArrayList<String>(10));
                if (!messageList.contains(message)) {
                    messageList.add(message);
                    resultMap.put("messageList", messageList);
                }
            }
        }

        return true;
    }

    private void buildResultMap(Map<String, Object> resultMap, Map<String, Object> msg) {
        String message = (String)msg.get("message");
        String showMessageType = (String)msg.get("showMessageType");
        String infoType = (String)msg.get("infoType");
        resultMap.put("showMessageType", showMessageType);
        resultMap.put("infoType", infoType);
        List<String> messageList = new ArrayList<>(10);
        messageList.add(message);
        resultMap.put("messageList", messageList);
    }

    /**
     * "ERROR" has no rank, so a later compareInfoLevel treats a stored error as lowest and lets a
     * verification message replace it.
     */
    private void buildErrorResultMap(String error) {
        resultMap.put("showMessageType", "1");
        resultMap.put("infoType", "ERROR");
        List<String> messageList = new ArrayList<>(10);
        messageList.add(error);
        resultMap.put("messageList", messageList);
    }

    /**
     * Returns -1 whenever the first type is empty or unranked, so an empty resultMap is always
     * replaced. It returns 1 when only the second type is unranked.
     */
    private int compareInfoLevel(String infoType1, String infoType2) {
        Integer infoLevel1 = INFOLEVELMAP.get(infoType1);
        Integer infoLevel2 = INFOLEVELMAP.get(infoType2);

        if (SITStringUtils.isEmpty(infoType1) || infoLevel1 == null) {
            return -1;
        } else if (SITStringUtils.isEmpty(infoType2) || infoLevel2 == null) {
            return 1;
        } else {
            return infoLevel1.compareTo(infoLevel2);
        }
    }
}
