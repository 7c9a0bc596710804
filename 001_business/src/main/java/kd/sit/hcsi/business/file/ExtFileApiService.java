/*
 * Synchronizes a batch of external SinFilePersonVo records into hcsi_sinsurfile files and
 * hcsi_sinsurperson persons, and registers base and standard data for those files through
 * SinSurFileBaseHelper. syncFileAndPersonInfo runs three phases in order. First, queryBaseData
 * checks the required fields, resolves each record to an employee id, and loads existing files,
 * persons and number-keyed lookup maps. Next, groupFile fills a new or existing file and person
 * for each record and sorts them into save, update, versioning and audit maps. Keys are
 * "employeeId|welfarepayer number" for files and "employeeId|place number" for persons. Last,
 * updateFile runs the operations and service calls in one transaction. At every phase, a failing
 * record gets a reason and error code, is added to failVos and is taken out of the maps, so later
 * steps skip it. All of this state sits in instance fields that are never cleared, so each batch
 * needs a fresh instance.
 */
package kd.sit.hcsi.business.file;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.file.attach.SinSurFileBaseHelper;
import kd.sit.hcsi.common.vo.SinFilePersonVo;
import kd.sit.sitbp.business.coderule.CodeRuleHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 批量同步社保档案和人员接口
 * 外部调用
 *
 */
public class ExtFileApiService {

    private static final Log LOGGER = LogFactory.getLog(ExtFileApiService.class);

    /**
     * 是否使用新接口逻辑
     */
    private boolean isNewInterface = false;

    /**
     * Must be called before syncFileAndPersonInfo. True makes queryBaseData require a non-zero
     * employeeId on every record, and the result lists then report employeeId. False requires an
     * empNumber, which is resolved to an employee id, and the result lists then report empNumber.
     */
    public void setNewInterface(boolean newInterface) {
        isNewInterface = newInterface;
    }

    /**
     * 工号=>集合（根据人员表bsed和档案）
     */
    private Map<String, List<DynamicObject>> empNumberEmployeeMap = new HashMap<>(16);

    /**
     * 人员id =》人员
     */
    private Map<Long, DynamicObject> employeeMap = new HashMap<>(16);

    /**
     * 人员id=》参保单位=》档案
     */
    private Map<Long, Map<String, List<DynamicObject>>> empWelNumberFileMap = new HashMap<>(16);

    /**
     * 人员id=>【工作地】=>人员信息
     */
    private Map<Long, Map<String, List<DynamicObject>>> empPlacenumberPersonMap = new HashMap<>(16);

    /**
     * 户口性质
     */
    private Map<String, DynamicObject> numberCategoryMap = new HashMap<>(16);

    /**
     * 户籍类型
     */
    private Map<String, DynamicObject> numberRegistertypeMap = new HashMap<>(16);

    /**
     * 社保管理组织
     */
    private Map<String, DynamicObject> numberorgMap = new HashMap<>(16);

    /**
     * 参保单位 参保单位=>参保单位
     */
    private Map<String, DynamicObject> numberWelfarepayerMap = new HashMap<>(16);
    /**
     * 社保管理属地
     */
    private Map<String, DynamicObject> numberManageregionMap = new HashMap<>(16);

    /**
     * 参保单位=>工作地
     */
    private Map<String, DynamicObject> welnumberPlaceofwelfareMap = new HashMap<>(16);

    /**
     * 人员组
     */
    private Map<String, DynamicObject> numberEmpgroupMap = new HashMap<>(16);
    /**
     * 唯一key= 员工id|参保单位 =》vo
     */
    private Map<String, SinFilePersonVo> fileKeyVoMap = new HashMap<>(16);

    /**
     * 工作地=》参保单位编码集合
     */
    private Map<String, List<String>> palceNunberWelNumberMap = new HashMap<>(16);

    /**
     * 需要保存的档案 唯一key= 员工id|参保单位 =》档案
     */
    private Map<String, DynamicObject> filesSave = new HashMap<>(10);
    /**
     * 需要修改的档案 唯一key= 员工id|参保单位 =》档案
     */
    private Map<String, DynamicObject> filesUpdate = new HashMap<>(10);
    /**
     * 需要保存并且提交的档案 唯一key= 员工id|参保单位 =》档案
     */
    private Map<String, DynamicObject> newFilesAduit = new HashMap<>(10);
    /**
     * 需要修改并且产生新版本的档案 唯一key= 员工id|参保单位 =》档案
     */
    private Map<String, DynamicObject> oldFiles = new HashMap<>(10);

    /**
     * 需要保存的参保人员 唯一key = 员工id|工作地 =>人员
     */
    private Map<String, DynamicObject> personSave = new HashMap<>(10);
    /**
     * 需要修改的参保人员 唯一key = 员工id|工作地 =>人员
     */
    private Map<String, DynamicObject> personUpdate = new HashMap<>(10);
    /**
     * 需要生成历史版本的人员 唯一key = 员工id|工作地 =>人员
     */
    private Map<String, DynamicObject> oldPserson = new HashMap<>(10);

    /**
     * 档案id=》静态化的数据集
     */
    private Map<Long, DynamicObject> fileIdFileMap = new HashMap<>(10);
    /**
     * 人员id=》静态化的数据集
     */
    private Map<Long, DynamicObject> personIdpersonMap = new HashMap<>(10);

    /**
     * 所有错误信息集合（档案人员一个人可能对应多个vo，多个vo只用一个错误消息）
     */
    private Set<SinFilePersonVo> failVos = new HashSet<>(16);

    /**
     * 调用基数服务参数list，
     */
    private List<Map<String, Object>> saveBaseStdParams = new ArrayList<>(10);
    /**
     * 调用基数服务参数list，
     */
    private List<Map<String, Object>> changeBaseStdParams = new ArrayList<>(10);
    /**
     * 调用基数服务参数list，
     */
    private List<Map<String, Object>> baseParams = new ArrayList<>(10);
    /**
     * 调用基数服务参数list，
     */
    private List<Map<String, Object>> stdParams = new ArrayList<>(10);

    /**
     * 处理入口
     *
     * @param vos
     * @return
     */
    public Map<String, Object> syncFileAndPersonInfo(List<SinFilePersonVo> vos) {
        // The three phases must run in this order, because each one reads maps filled by the one
        // before. An exception from any phase is caught here and turned into an ERROR result that
        // carries the exception message and no data, so the caller never sees the exception
        // itself. Before rethrowing, updateFile has already marked its transaction for rollback.
        try {
            //1.查询所需数据
            queryBaseData(vos);
            //2.对需要新增的档案，修改的档案，新增的人员，修改的人员，新增并且需要生成历史版本的人员档案进行分组
            groupFile(vos);

            //3.持久化，并调用基数服务保存基数和档案
            //4.调用三个处理逻辑都是在本方法内，失败的也会记录到failVos中
            //5.调用存在的弊端，因为有1对多的情况，一个vo（对应一个人员以及对应的多个档案）对应的结果修改成功了，但是因为和他相关的另一个vo修改失败了。此时前一个vo谎报了修改成功
            updateFile();

            //5.加入错误信息，和成功信息以及给result添加状态信息
            Map<String, String> failMap = failVos.stream().collect(Collectors.toMap(SinFilePersonVo::getEmpNumber, SinFilePersonVo::getReason, (x, y) -> y));
            // The call counts as successful only when failVos is empty. The failure map is keyed
            // by empNumber; when two failed records share an empNumber, the later reason
            // overwrites the earlier one.
            Map<String, Object> resultMap = BaseResult.packageResult(failVos.size() == 0, ResultStatusEnum.INFO.getCode(),  failVos.size() == 0 ? "success" : "fail", failMap);
            // Adds the successInfos and errorInfos lists to the same map that packageResult
            // returned.
            addResultInfos(vos, resultMap);
            return resultMap;
        } catch (Exception e) {
            // Only exceptions reach this point. Records that failed validation or an operation are
            // reported through failVos and the normal result instead.
            LOGGER.error(e);
            return BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(), e.getMessage(), null);
        }
    }

    /**
     * 把成功的信息和结果集信息添加到result中
     *
     * @param vos
     * @param resultMap
     */
    private void addResultInfos(List<SinFilePersonVo> vos, Map<String, Object> resultMap) {
        // A record counts as a success when it is still in vos and has no reason. Records that
        // failed in queryBaseData or groupFile were removed from vos by their iterators. Records
        // that failed later, inside updateFile, remain in vos but carry a reason, so this check
        // leaves them out.
        List<Map<String, Object>> successInfos = new ArrayList<>(10);
        for (SinFilePersonVo vo : vos) {
            if (SITStringUtils.isEmpty(vo.getReason())) {
                Map<String, Object> successInfo = new HashMap<>(16);
                successInfo.put("fileId", vo.getFileId());
                // The identifier written depends on the interface mode, the same way the input
                // records were identified in queryBaseData.
                if (isNewInterface) {
                    successInfo.put("employeeId", vo.getEmployeeId());
                } else {
                    successInfo.put("empNumber", vo.getEmpNumber());
                }
                successInfo.put("welfarepayerNumber", vo.getWelfarepayerNumber());
                successInfos.add(successInfo);
            }
        }
        resultMap.put("successInfos", successInfos);

        // Error entries come from failVos, which is a HashSet, so they do not follow the input
        // order.
        List<Map<String, Object>> errorInfos = new ArrayList<>(10);
        for (SinFilePersonVo failVo : failVos) {
            Map<String, Object> errorInfo = new HashMap<>(16);
            errorInfo.put("errorCode", failVo.getErrorCode());
            errorInfo.put("reason", failVo.getReason());
            // This flag is true only when the failure came from a base or standard service result,
            // which calls setFileFail with true. Validation and operation failures leave it false.
            errorInfo.put("isStdOrBaseErr", failVo.isStdOrBaseErr());
            if (isNewInterface) {
                errorInfo.put("employeeId", failVo.getEmployeeId());
            } else {
                errorInfo.put("empNumber", failVo.getEmpNumber());
            }
            errorInfo.put("welfarepayerNumber", failVo.getWelfarepayerNumber());
            errorInfos.add(errorInfo);
        }
        resultMap.put("errorInfos", errorInfos);
    }

    /**
     * 操作人员和档案（要在一个事务里），失败的记录到failVos中
     * 流程顺序：
     * 1.执行人员、档案的保存及变更前校验操作
     * 2.保存需要修改的和新增的档案、人员
     * 3.对需要生成历史版本的档案、人员执行变更保存
     * 4.调用基数服务保存、变更基数，失败的记录到failVos中
     * 5.提交并审核需要审核的档案
     */
    private void updateFile() {
        // TX.required gives one transaction around every operation and every base service call.
        // Failures that are only recorded in failVos do not throw, so they do not roll back the
        // transaction: the records that passed are still committed. Only an exception marks the
        // transaction for rollback before it is rethrown, and the handle is closed in every case.
        TXHandle txHandle = TX.required();
        try {
            //1
            doPersonOp(personSave.values().toArray(new DynamicObject[0]), "donothing_savevalidator");
            doPersonOp(oldPserson.values().toArray(new DynamicObject[0]), "donothing_saveafterauditvalidator");

            doFileOp(filesSave.values().toArray(new DynamicObject[0]), "donothing_savevalidator");
            doFileOp(oldFiles.values().toArray(new DynamicObject[0]), "donothing_saveafterauditvalidator");
            //2
            doFileOp(filesUpdate.values().toArray(new DynamicObject[0]), "save");
            List<DynamicObject> newFiles = getNewFile();
            doFileOp(newFiles.toArray(new DynamicObject[0]), "save");

            doPersonOp(personUpdate.values().toArray(new DynamicObject[0]), "save");

            // This works the same way as for files: personUpdate is saved first, and getNewPersons
            // adds only the keys that are in personSave but not in personUpdate.
            List<DynamicObject> newPersons = getNewPersons();
            doPersonOp(newPersons.toArray(new DynamicObject[0]), "save");
            //3
            doFileOp(oldFiles.values().toArray(new DynamicObject[0]), "saveafteraudit");
            doPersonOp(oldPserson.values().toArray(new DynamicObject[0]), "saveafteraudit");
            //4
            saveBaseStd();
            changeBaseStd();
            changeBase();
            changeStd();
            //5
            auditFile();
        } catch (Exception e) {
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
    }

    /**
     * 获取新增的人员
     *
     * @return
     */
    private List<DynamicObject> getNewPersons() {
        // Returns the personSave values whose keys are not in personUpdate. Example: personSave
        // has "1|P1" and "2|P1", personUpdate has "1|P1", and the result is only the person under
        // "2|P1".
        List<DynamicObject> newPersons = new ArrayList<>();
        for (Map.Entry<String, DynamicObject> entry : personSave.entrySet()) {
            if (!personUpdate.containsKey(entry.getKey())) {
                newPersons.add(entry.getValue());
            }
        }
        return newPersons;
    }

    /**
     * 获取新增的档案
     *
     * @return
     */
    private List<DynamicObject> getNewFile() {
        // Returns the filesSave values whose keys are not in filesUpdate, which are the newly
        // created files. Existing status "A" files are in both maps and are already saved from
        // filesUpdate.
        List<DynamicObject> newFiles = new ArrayList<>();
        for (Map.Entry<String, DynamicObject> entry : filesSave.entrySet()) {
            if (!filesUpdate.containsKey(entry.getKey())) {
                newFiles.add(entry.getValue());
            }
        }
        return newFiles;
    }

    /**
     * 变更档案标准
     */
    private void changeStd() {
        // The vo is looked up by the same "employeeId|welfarepayer number" key that queryBaseData
        // used to fill fileKeyVoMap, so every oldFiles key has a matching record. The parameters
        // already contain the file id written by delBaseData.
        for (Map.Entry<String, DynamicObject> entry : oldFiles.entrySet()) {
            String key = entry.getKey();
            SinFilePersonVo sinFilePersonVo = fileKeyVoMap.get(key);
            if (sinFilePersonVo.getStdParams() != null) {
                stdParams.add(sinFilePersonVo.getStdParams());
            }
        }
        // The service is called only when at least one record supplied standard parameters. Errors
        // are mapped back to files by delBaseResult.
        if (stdParams.size() > 0) {
            Map<String, Object> result = SinSurFileBaseHelper.hisChangeSinSurFileStds(stdParams);
            delBaseResult(result);
        }
    }

    /**
     * 变更基数
     */
    private void changeBase() {
        // Each record can contribute several base entries, so they are all added to one list and
        // sent in a single call.
        for (Map.Entry<String, DynamicObject> entry : oldFiles.entrySet()) {
            String key = entry.getKey();
            SinFilePersonVo sinFilePersonVo = fileKeyVoMap.get(key);
            if (sinFilePersonVo.getBaseParams() != null) {
                baseParams.addAll(sinFilePersonVo.getBaseParams());
            }
        }
        if (baseParams.size() > 0) {
            Map<String, Object> result = SinSurFileBaseHelper.hisChangeSinSurBases(baseParams);
            Object data = result.get("data");
            String jsonstr = JSON.toJSONString(data);
            // The data part of the result is round-tripped through a JSON string so it can be read
            // as a list of maps, whatever type the service returned. Every entry in that list is
            // handled as an error for its file.
            List<Map<Object, Object>> results = JSON.parseObject(jsonstr, new TypeReference<List<Map<Object, Object>>>() {
            }, new Feature[0]);
            if (results != null) {
                for (Map<Object, Object> resultItem : results) {
                    String uniqueCode = String.valueOf(resultItem.get("uniqueCode"));
                    // Base entries use "fileId#welfareTypeId" as their uniqueCode, set in
                    // delBaseData, so the file id is the text before the last '#'. Example:
                    // "1001#5" gives file 1001.
                    Long fileId = Long.valueOf(uniqueCode.substring(0, uniqueCode.lastIndexOf('#')));
                    DynamicObject file = fileIdFileMap.get(fileId);

                    String reason = (String) resultItem.get("message");
                    String errCode = String.valueOf(resultItem.get("errorCode"));

                    // fileIdFileMap holds the filesSave and oldFiles objects indexed at the end of
                    // groupFile. The employee id and welfarepayer number are read from the file to
                    // rebuild the file key for setFileFail.
                    String employeeId = file.getString("employee.id");
                    String welNumber = file.getString("welfarepayer.number");
                    setFileFail(employeeId, welNumber, reason, errCode, true);
                }
            }
        }
    }

    /**
     * 保存档案标准和基数
     */
    private void saveBaseStd() {
        // filesSave contains both new files and existing status "A" files, so both kinds get their
        // base and standard data saved here. Status "C" files are handled by the change methods
        // instead.
        for (Map.Entry<String, DynamicObject> entry : filesSave.entrySet()) {
            String key = entry.getKey();
            SinFilePersonVo sinFilePersonVo = fileKeyVoMap.get(key);
            if (sinFilePersonVo.getBaseStdParams() != null) {
                saveBaseStdParams.add(sinFilePersonVo.getBaseStdParams());
            }
        }
        if (saveBaseStdParams.size() > 0) {
            Map<String, Object> result = SinSurFileBaseHelper.saveSinSurFileStdAndBases(saveBaseStdParams);
            delBaseResult(result);
        }
    }

    /**
     * 变更档案标准和基数
     */
    private void changeBaseStd() {
        // Collects the combined base-and-standard parameters for the status "C" files and sends
        // them in one change call. The resulting errors are mapped back through delBaseResult.
        for (Map.Entry<String, DynamicObject> entry : oldFiles.entrySet()) {
            String key = entry.getKey();
            SinFilePersonVo sinFilePersonVo = fileKeyVoMap.get(key);
            if (sinFilePersonVo.getBaseStdParams() != null) {
                changeBaseStdParams.add(sinFilePersonVo.getBaseStdParams());
            }
        }
        if (changeBaseStdParams.size() > 0) {
            Map<String, Object> result = SinSurFileBaseHelper.hisChangeSinSurFileStdAndBases(changeBaseStdParams);
            delBaseResult(result);
        }
    }

    /**
     * 提交并审核档案，并处理结果
     */
    private void auditFile() {
        // Submit runs first, on the in-memory objects. A file that fails here is removed from
        // newFilesAduit by setFileOpErr, so its id is not collected in the loop below.
        doFileOp(newFilesAduit.values().toArray(new DynamicObject[0]), "submit");
        List<Long> fileIds = new ArrayList<>(newFilesAduit.size());
        for (Map.Entry<String, DynamicObject> filesAduitEntry : newFilesAduit.entrySet()) {
            DynamicObject value = filesAduitEntry.getValue();
            fileIds.add(value.getLong("id"));
        }
        // The submitted files are reloaded from the database by id. This way the audit operation
        // runs on the data as it is stored after submit, not on the objects held in memory.
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        DynamicObject[] auditFiles = fileHelper.query(
                BaseDataHisHelper.getSelectProperties("hcsi_sinsurfile"),
                new QFilter("id", "in", fileIds).toArray());

        doFileOp(auditFiles, "audit");
    }

    /**
     * 处理基数服务的返回值，把错误信息记录到failvos中
     *
     * @param result
     */
    private void delBaseResult(Map<String, Object> result) {
        // Used for the calls whose uniqueCode is the plain file id set by delBaseData, for example
        // "1001", which becomes 1001. Every returned entry is recorded as a base or standard error
        // for its file, through setFileFail with the flag set to true.
        Object data = result.get("data");
        String jsonstr = JSON.toJSONString(data);
        List<Map<Object, Object>> results = JSON.parseObject(jsonstr, new TypeReference<List<Map<Object, Object>>>() {
        }, new Feature[0]);
        if (results != null) {
            for (Map<Object, Object> resultItem : results) {
                Long fileId = Long.valueOf(String.valueOf(resultItem.get("uniqueCode")));
                DynamicObject file = fileIdFileMap.get(fileId);
                String reason = (String) resultItem.get("message");

                String employeeId = file.getString("employee.id");
                String welNumber = file.getString("welfarepayer.number");
                String errCode = String.valueOf(resultItem.get("errorCode"));
                setFileFail(employeeId, welNumber, reason, errCode, true);
            }
        }
    }

    /**
     * 执行操作
     *
     * @param opName
     * @param dys
     * @return
     */
    public static OperationResult executeOp(String opName, DynamicObject[] dys) {
        // Shared by doPersonOp and doFileOp. It builds one OperateOption with the ishasright and
        // isimport variables set, and runs the named operation locally on the whole array in a
        // single call.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("isimport", "1");
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperationResult operationResult = opImpl.localInvokeOperation(opName, dys, operateOption);
        return operationResult;
    }

    /**
     * 操作人员 ，处理异常
     *
     * @param persons
     * @param opName
     */
    private void doPersonOp(DynamicObject[] persons, String opName) {
        // An empty array returns without invoking the operation, which avoids an operation call on
        // an empty batch.
        if (persons.length == 0) {
            return;
        }
        OperationResult operationResult = executeOp(opName, persons);

        // On failure, each error or validation info is mapped to its person through the primary
        // key. New persons already carry the id assigned in groupFile, so their keys resolve
        // through personIdpersonMap as well.
        if (!operationResult.isSuccess()) {
            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo operateInfo : operateInfos) {
                // personIdpersonMap holds every person in personSave and oldPserson. personUpdate
                // entries are also in personSave, so each person sent to an operation can be
                // found.
                long pkId = Long.parseLong(String.valueOf(operateInfo.getPkValue()));
                String message = operateInfo.getMessage();
                setPersonFail(message, pkId);
            }

            // When the operation fails without per-row infos but does return a message, every
            // person in the batch is failed with that message.
            String msg = operationResult.getMessage();
            if (CollectionUtils.isEmpty(operateInfos) && StringUtils.isNotEmpty(msg)) {
                for (DynamicObject dy : persons) {
                    setPersonFail(msg, dy.getLong("id"));
                }
            }
        }
    }

    /**
     * 操作档案  ，处理异常
     *
     * @param files
     * @param opName
     */
    private void doFileOp(DynamicObject[] files, String opName) {
        // Both null and empty arrays return without invoking the operation.
        if (files == null || files.length == 0) {
            return;
        }

        OperationResult operationResult = executeOp(opName, files);

        // Each error info is turned into a file failure through setFileOpErr, which may escalate
        // it to a person failure. When there are no row infos but there is a message, the whole
        // batch fails with that message.
        if (!operationResult.isSuccess()) {
            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo operateInfo : operateInfos) {
                String message = operateInfo.getMessage();
                long pkId = Long.parseLong(String.valueOf(operateInfo.getPkValue()));
                setFileOpErr(message, pkId);
            }

            String msg = operationResult.getMessage();
            if (CollectionUtils.isEmpty(operateInfos) && StringUtils.isNotEmpty(msg)) {
                for (DynamicObject dy : files) {
                    setFileOpErr(msg, dy.getLong("id"));
                }
            }
        }
    }

    /**
     * 处理操作档案错误，保存到failVos中
     *
     * @param message
     * @param pkId
     */
    private void setFileOpErr(String message, long pkId) {
        // A file error is escalated to the person at the file's place of welfare, if that person
        // is being saved or versioned. Failing the person then fails all of the employee's files
        // at that place. If no such person exists, only this file fails, with code F000. Example:
        // employee 7 and welfarepayer W1, whose place is P1, give the person key "7|P1".
        DynamicObject file = fileIdFileMap.get(pkId);
        String employeeId = file.getString("employee.id");
        String welNumber = file.getString("welfarepayer.number");
        DynamicObject place = welnumberPlaceofwelfareMap.get(welNumber);
        // A welfarepayer without a place gives a key ending in "|null". No registered person has
        // such a key, so the failure stays on the file.
        String palceNuber = place == null ? null : place.getString("number");
        String personKey = employeeId + '|' + palceNuber;
        DynamicObject person = personSave.get(personKey);
        if (person == null) {
            person = oldPserson.get(personKey);
        }
        if (person != null) {
            setPersonFail(message, person.getLong("id"));
        } else {
            setFileFail(employeeId, welNumber, message, "F000", false);
        }

    }

    /**
     * The file key is removed from all four file maps, so no later operation, base call or audit
     * touches the file. The record stays in vos; addResultInfos leaves it out of the successes
     * because of the reason set here. When no record matches the key, the file is only removed
     * from the maps.
     */
    private void setFileFail(String employeeId, String welNumber, String message, String errCode, boolean isBaseErr) {
        String fileKey = employeeId + '|' + welNumber;
        filesSave.remove(fileKey);
        filesUpdate.remove(fileKey);
        oldFiles.remove(fileKey);
        newFilesAduit.remove(fileKey);
        SinFilePersonVo sinFilePersonVo = fileKeyVoMap.get(fileKey);
        if (sinFilePersonVo != null) {
            sinFilePersonVo.setReason(message);
            sinFilePersonVo.setErrorCode(errCode);
            sinFilePersonVo.setStdOrBaseErr(isBaseErr);
            failVos.add(sinFilePersonVo);
        }
    }

    /**
     * 移除人员，对应的档案
     *
     * @param message
     * @param pkId
     */
    private void setPersonFail(String message, long pkId) {
        // Removes the person from the three person maps. It then fails the employee's file for
        // every welfarepayer in this batch whose place of welfare is the person's place. Example:
        // place P1 maps to [W1, W2], so for employee 7 the keys "7|W1" and "7|W2" both fail with
        // code F000.
        DynamicObject person = personIdpersonMap.get(pkId);
        String employeeId = person.getString("employee.id");
        String palceNumber = person.getString("placeofwelfare.number");
        List<String> welNumbers = palceNunberWelNumberMap.get(palceNumber);

        // The key is built from the person's own fields rather than from a record, because only
        // the person's id is known here.
        personSave.remove(getPersonKey(null,person));
        personUpdate.remove(getPersonKey(null,person));
        oldPserson.remove(getPersonKey(null,person));

        for (String welNumber : welNumbers) {
            setFileFail(employeeId, welNumber, message, "F000", false);
        }

    }

    /**
     * 分组做各种处理（失败的记录到failVos中）
     * 1.避免多次调用基数表，所以先分组，其中所有新增的和修改并且生成历史的档案以及人员都是本集合静态化的（数据直接参与逻辑处理）
     * 2.对需要处理人员的数据进行逻辑处理
     * 3.对不需要处理人员，则对新增的档案，更新的档案进行分组
     *
     * @param vos
     */
    private void groupFile(List<SinFilePersonVo> vos) {
        // At most two new objects are created per record, one file and one person, so twice the
        // record count in ids is enough. The counter i moves forward only when an object is
        // actually created. Example: 3 records reserve 6 ids.
        long[] personIds = ID.genLongIds(vos.size() * 2);
        int i = 0;
        // An explicit iterator is used so that helpers can drop the current record from vos with
        // iterator.remove when it fails.
        for (Iterator<SinFilePersonVo> iterator = vos.iterator(); iterator.hasNext(); ) {
            SinFilePersonVo vo = iterator.next();
            String welfarepayerNumber = vo.getWelfarepayerNumber();
            Long employeeId = vo.getEmployeeId();
            Map<String, List<DynamicObject>> welnumberFileMap = empWelNumberFileMap.get(employeeId);
            Map<String, List<DynamicObject>> placeNumberPersonMap = empPlacenumberPersonMap.get(employeeId);

            DynamicObject file = null;
            // Uses the first existing file found for this employee and welfarepayer. Files with
            // status "E" were already left out by the query.
            if (welnumberFileMap != null) {
                List<DynamicObject> files = welnumberFileMap.get(welfarepayerNumber);
                if (files != null && files.size() > 0) {
                    file = files.get(0);
                }
            }
            if (file != null) {
                String fileStatus = file.getString("status");
                // With isNew false, the existing file keeps its org, person, employee and
                // welfarepayer, and its number is only filled in when it is empty.
                boolean isFileOK = setFileFyProp(failVos, iterator, vo, file,false);
                if (!isFileOK) {
                    continue;
                }
                // The existing file's status decides where it goes. "C" goes to oldFiles for a new
                // version. "A" goes to both filesSave and filesUpdate, plus newFilesAduit when the
                // record asks for an audit. Any other status fails the record with F003.
                // putIfAbsent keeps the first object registered under each key.
                if (SITStringUtils.equals(fileStatus, "C")) {
                    oldFiles.putIfAbsent(getFileKey(vo,null),file);
                } else if (SITStringUtils.equals(fileStatus, "A")) {
                    if (vo.isGenerateAudit()) {
                        newFilesAduit.putIfAbsent(getFileKey(vo,null),file);
                        filesSave.putIfAbsent(getFileKey(vo,null),file);
                        filesUpdate.putIfAbsent(getFileKey(vo,null),file);
                    } else {
                        filesSave.putIfAbsent(getFileKey(vo,null),file);
                        filesUpdate.putIfAbsent(getFileKey(vo,null),file);
                    }
                } else {
                    vo.setReason(ResManager.loadKDString("已存在档案，且为已提交", "ExtFileApiService_3", "sit-hcsi-business"));
                    vo.setErrorCode("F003");
                    failVos.add(vo);
                    iterator.remove();
                    continue;
                }
            } else {
                // The new file gets a reserved id before it is saved. This lets fileIdFileMap, the
                // operation results and the base parameters all refer to it. The status "A" is set
                // only after its fields pass validation.
                HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
                file = fileHelper.generateEmptyDynamicObject();
                file.set("id", personIds[i++]);
                boolean isFileOK = setFileFyProp(failVos, iterator, vo, file,true);
                if (!isFileOK) {
                    continue;
                }
                file.set("status", "A");
                if (vo.isGenerateAudit()) {
                    newFilesAduit.putIfAbsent(getFileKey(vo,null),file);
                    filesSave.putIfAbsent(getFileKey(vo,null),file);
                } else {
                    filesSave.putIfAbsent(getFileKey(vo,null),file);
                }
            }
            // Writes the file id into the record's base and standard parameters. This has to
            // happen after the file id is fixed and before updateFile builds its service calls.
            delBaseData(vo, file);
            DynamicObject person = null;
            // The matching person is found by employee and by the place of welfare of the record's
            // welfarepayer. There is none when the welfarepayer was not loaded or the employee has
            // no person at that place.
            if (placeNumberPersonMap != null) {
                DynamicObject place = welnumberPlaceofwelfareMap.get(welfarepayerNumber);
                if (place != null) {
                    List<DynamicObject> persons = placeNumberPersonMap.get(place.getString("number"));
                    if (persons != null && persons.size() > 0) {
                        person = persons.get(0);
                    }
                }
            }
            // An existing person with status "C" goes to oldPserson, and one with status "A" goes
            // to personSave and personUpdate. A person with any other status is filled in but put
            // into no map.
            if (vo.isDealPerson()) {
                if (person != null) {
                    String personStatus = person.getString("status");
                    if(!setPersonDyProp(vo,person,iterator)){
                        continue;
                    }
                    if (SITStringUtils.equals(personStatus, "C")) {
                        oldPserson.putIfAbsent(getPersonKey(vo,null),person);
                    } else if (SITStringUtils.equals(personStatus, "A")) {
                        person.set("status","A");
                        personSave.putIfAbsent(getPersonKey(vo,null), person);
                        personUpdate.putIfAbsent(getPersonKey(vo,null), person);
                    }
                } else {
                    // A new person takes the next reserved id and is registered only in
                    // personSave.
                    HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_sinsurperson");
                    person = personHelper.generateEmptyDynamicObject();
                    person.set("id", personIds[i++]);
                    if (!setPersonDyProp(vo, person,iterator)) {
                        continue;
                    }
                    person.set("status", "A");
                    personSave.putIfAbsent(getPersonKey(vo,null),person);
                }
            } else {
                // When the record does not ask for person handling, an existing person is still
                // required. Without one, the record fails with F008 and its file is dropped from
                // every file map.
                if (!vo.isDealPerson()) {
                    if (person == null) {
                        setPersonFail(iterator, vo, ResManager.loadKDString("不处理人员，但是系统不存在人员", "ExtFileApiService_8", "sit-hcsi-business"), "F008");
                        continue;
                    }
                }
            }
        }
        // Indexes the persons and files by id so that operation and service errors, which report
        // only ids, can be mapped back. Every object sent to an operation is in one of these four
        // maps: personUpdate lies inside personSave, and both filesUpdate and newFilesAduit lie
        // inside filesSave.
        for (Map.Entry<String, DynamicObject> personEntry : personSave.entrySet()) {
            personIdpersonMap.put(personEntry.getValue().getLong("id"), personEntry.getValue());
        }
        for (Map.Entry<String, DynamicObject> personEntry : oldPserson.entrySet()) {
            personIdpersonMap.put(personEntry.getValue().getLong("id"), personEntry.getValue());
        }
        for (Map.Entry<String, DynamicObject> fileEntry : filesSave.entrySet()) {
            fileIdFileMap.put(fileEntry.getValue().getLong("id"), fileEntry.getValue());
        }
        for (Map.Entry<String, DynamicObject> fileEntry : oldFiles.entrySet()) {
            fileIdFileMap.put(fileEntry.getValue().getLong("id"), fileEntry.getValue());
        }
    }

    /**
     * 处理人员出错
     *
     * @param iterator
     * @param vo
     * @param reason
     * @param errCode
     */
    private void setPersonFail(Iterator<SinFilePersonVo> iterator, SinFilePersonVo vo, String reason, String errCode) {
        // Used while grouping is still running. It marks the record, removes it from vos through
        // the iterator and drops its file key from the four file maps. It does not touch the
        // person maps.
        vo.setReason(reason);
        vo.setErrorCode(errCode);
        failVos.add(vo);
        iterator.remove();
        String fileKey = getFileKey(vo,null);
        filesSave.remove(fileKey);
        filesUpdate.remove(fileKey);
        newFilesAduit.remove(fileKey);
        oldFiles.remove(fileKey);
    }

    /**
     * 把档案id写入基数、档案标准的参数中
     *
     * @param vo
     * @param file
     */
    private void delBaseData(SinFilePersonVo vo, DynamicObject file) {
        // Puts the file id into every service parameter. The combined and standard parameters use
        // the plain id as their uniqueCode. Each base entry uses "id#welfareTypeId", for example
        // file 1001 with welfare type 5 giving "1001#5". The response handlers parse these codes
        // to find the file again. A base entry without sinSurFileBase gets no uniqueCode.
        if (vo.getBaseStdParams() != null) {
            Map<String, Object> baseStdParams = vo.getBaseStdParams();
            baseStdParams.put("uniqueCode", file.getLong("id"));
            Map sinSurFileStd = (Map) baseStdParams.get("sinSurFileStd");
            if (sinSurFileStd != null) {
                sinSurFileStd.put("sinSurFileId", file.getLong("id"));
            }
        }
        if (vo.getStdParams() != null) {
            Map<String, Object> stdParams = vo.getStdParams();
            stdParams.put("sinSurFileId", file.getLong("id"));
            stdParams.put("uniqueCode", file.getLong("id"));
        }
        if (vo.getBaseParams() != null) {
            List<Map<String, Object>> baseParams = vo.getBaseParams();
            for (Map<String, Object> baseParam : baseParams) {
                Map<String, Object> sinSurFileBase = (Map) baseParam.get("sinSurFileBase");
                if (sinSurFileBase != null) {
                    sinSurFileBase.put("sinSurFileId", file.getLong("id"));
                    baseParam.put("uniqueCode", file.getLong("id") + "#" + sinSurFileBase.get("welfareTypeId"));
                }
            }
        }
    }

    /**
     * 获取档案唯一key
     *
     * @param vo
     * @param file 优先使用vo
     * @return
     */
    private String getFileKey(SinFilePersonVo vo, DynamicObject file) {
        // Builds "employeeId|welfarepayer number", for example "7|W1". Built from a file, it has
        // the same format, which is how setFileFail finds the keys registered from records.
        if (vo != null) {
            return vo.getEmployeeId().toString() + '|' + vo.getWelfarepayerNumber();
        } else {
            return file.getString("employee.id") + '|' + file.getString("welfarepayer.number");
        }
    }

    /**
     * 获取人员唯一key
     *
     * @param vo
     * @param person 优先使用vo
     * @return
     */
    private String getPersonKey(SinFilePersonVo vo, DynamicObject person) {
        // Builds "employeeId|place number", for example "7|P1". It returns an empty string when
        // the record's welfarepayer has no known place of welfare.
        if (vo != null) {
            DynamicObject palce = welnumberPlaceofwelfareMap.get(vo.getWelfarepayerNumber());
            if (palce == null) {
                return "";
            }
            return vo.getEmployeeId().toString() + '|' + palce.getString("number");
        }
        return person.getString("employee.id") + '|' + person.getString("placeofwelfare.number");
    }

    /**
     * 封装档案字段，failVos记录失败的
     *
     * @param failVos
     * @param iterator
     * @param vo
     * @param file
     */
    private boolean setFileFyProp(Set<SinFilePersonVo> failVos, Iterator<SinFilePersonVo> iterator, SinFilePersonVo vo, DynamicObject file,boolean isNew) {
        // The checks run in a fixed order and the first one that fails wins: org F004, employee
        // F005, person group F006, welfarepayer F007, management region F009, insurance status
        // F012, effective date F014. A failing record is added to failVos and removed from vos.
        // The file id is set on the record first, so every record carries it.
        vo.setFileId(file.getLong("id"));
        String orgNumber = vo.getOrgNumber();
        DynamicObject org = numberorgMap.get(orgNumber);
        if (org == null) {
            vo.setReason(ResManager.loadKDString("社保公积金管理组织不存在", "ExtFileApiService_4", "sit-hcsi-business"));
            vo.setErrorCode("F004");
            failVos.add(vo);
            iterator.remove();
            return false;
        }
        // The org is set only on new files, and it is checked on every call.
        if (isNew) {
            file.set("org", org);
        }
        Long employeeId = vo.getEmployeeId();
        DynamicObject employee = employeeMap.get(employeeId);
        if (employee == null) {
            vo.setReason(ResManager.loadKDString("工号对应的企业人不存在", "ExtFileApiService_5", "sit-hcsi-business"));
            vo.setErrorCode("F005");
            failVos.add(vo);
            iterator.remove();
            return false;
        }
        if (isNew) {
            file.set("person", employee.getDynamicObject("person"));
            file.set("employee", employee);
        }

        String fileNumber = vo.getFileNumber();
        // Takes the record's file number. If that is empty and the file is new, a number is
        // generated by CodeRuleHelper for the org's id. The number is only written when the file
        // has none yet, so an existing file keeps its number.
        if (SITStringUtils.isEmpty(fileNumber) && isNew) {
            fileNumber = CodeRuleHelper.getNumber(file, org.getString("id"));
        }
        String objnumber = file.getString("number");
        if (SITStringUtils.isEmpty(objnumber)){
            file.set("number", fileNumber);
        }

        String empgroupNumber = vo.getEmpgroupNumber();
        DynamicObject empgroup = numberEmpgroupMap.get(empgroupNumber);
        if (empgroup == null) {
            vo.setReason(ResManager.loadKDString("人员组不存在", "ExtFileApiService_6", "sit-hcsi-business"));
            vo.setErrorCode("F006");
            failVos.add(vo);
            iterator.remove();
            return false;
        }
        // Fields set without an isNew check, such as this one, overwrite the values of an existing
        // file too.
        file.set("empgroup", empgroup);

        String welfarepayerNumber = vo.getWelfarepayerNumber();
        DynamicObject welfarepayer = numberWelfarepayerMap.get(welfarepayerNumber);
        if (welfarepayer == null) {
            vo.setReason(ResManager.loadKDString("参保单位不存在", "ExtFileApiService_7", "sit-hcsi-business"));
            vo.setErrorCode("F007");
            failVos.add(vo);
            iterator.remove();
            return false;
        }
        if (isNew) {
            file.set("welfarepayer", welfarepayer);
        }

        String manageregionNumber = vo.getManageregionNumber();
        DynamicObject manageregion = numberManageregionMap.get(manageregionNumber);
        if (manageregion == null) {
            vo.setReason(ResManager.loadKDString("社保管理属地不存在", "ExtFileApiService_9", "sit-hcsi-business"));
            vo.setErrorCode("F009");
            failVos.add(vo);
            iterator.remove();
            return false;
        }
        file.set("manageregion", manageregion);

        String sinsurstatus = vo.getSinsurstatus();
        if (SITStringUtils.isEmpty(sinsurstatus)) {
            vo.setReason(ResManager.loadKDString("参保状态不能为空", "ExtFileApiService_12", "sit-hcsi-business"));
            vo.setErrorCode("F012");
            failVos.add(vo);
            iterator.remove();
            return false;
        }
        file.set("sinsurstatus", sinsurstatus);
        Date bsed = vo.getBsed();
        if (bsed == null) {
            vo.setReason(ResManager.loadKDString("档案生效时间不能为空", "ExtFileApiService_14", "sit-hcsi-business"));
            vo.setErrorCode("F014");
            failVos.add(vo);
            iterator.remove();
            return false;
        }
        file.set("bsed", bsed);

        file.set("isescrowstaff", vo.getIsescrowstaff());

        // This welfarepayer is looked up in the same map as the actual one, because queryBaseData
        // queries both sets of numbers together. A missing or unknown number sets the field to
        // null and does not fail the record.
        String welfarepayertheoryNumber = vo.getWelfarepayertheoryNumber();
        DynamicObject welfarepayertheory = numberWelfarepayerMap.get(welfarepayertheoryNumber);
        file.set("welfarepayertheory", welfarepayertheory);
        file.set("comment", vo.getFileComment());

        file.set("bsled", null);

        Map<String, Object> fileExtparams = vo.getFileExtparams();
        MainEntityType dataEntityType = (MainEntityType) file.getDataEntityType();
        // Extra parameters are set by property name. For a base-data property, a DynamicObject
        // value is used as it is. Any other value is treated as an id and wrapped in an empty
        // object of that base entity type. Properties that are not base data get the raw value.
        if (fileExtparams != null) {
            for (Map.Entry<String, Object> extParamEntry : fileExtparams.entrySet()) {
                String key = extParamEntry.getKey();
                DynamicProperty property = dataEntityType.getProperty(key);
                if (property instanceof BasedataProp) {
                    if (extParamEntry.getValue() instanceof DynamicObject) {
                        file.set(key, extParamEntry.getValue());
                        continue;
                    }
                    DynamicObject baseObj = HRBaseServiceHelper.create(((BasedataProp) property).getBaseEntityId()).generateEmptyDynamicObject();
                    baseObj.set("id", extParamEntry.getValue());
                    file.set(key, baseObj);
                } else {
                    file.set(key, extParamEntry.getValue());
                }
            }
        }
        return true;
    }

    /**
     * 封装人员数据
     *
     * @param vo
     * @param person
     * @param iterator
     * @return
     */
    private boolean setPersonDyProp(SinFilePersonVo vo, DynamicObject person, Iterator<SinFilePersonVo> iterator) {
        // The employee lookup always succeeds here, because setFileFyProp rejected records without
        // a known employee earlier in the same loop. Household register type and category are
        // optional but must exist when given (F010, F011). The person effective date is required
        // (F013). Failures go through setPersonFail, which also drops the record's file.
        Long employeeId = vo.getEmployeeId();
        DynamicObject employee = employeeMap.get(employeeId);
        person.set("employee", employee);
        person.set("person", employee.getDynamicObject("person"));

        if (SITStringUtils.isNotEmpty(vo.getRegistertypeNumber())) {
            if (numberRegistertypeMap.get(vo.getRegistertypeNumber()) == null) {
                setPersonFail(iterator, vo, ResManager.loadKDString("户籍类型不存在。", "ExtFileApiService_10", "sit-hcsi-business"), "F010");
                return false;
            }
        }
        if (SITStringUtils.isNotEmpty(vo.getCategoryNumber())) {
            if (numberCategoryMap.get(vo.getCategoryNumber()) == null) {
                setPersonFail(iterator, vo, ResManager.loadKDString("户口性质不存在。", "ExtFileApiService_11", "sit-hcsi-business"), "F011");
                return false;
            }
        }
        person.set("registertype", numberRegistertypeMap.get(vo.getRegistertypeNumber()));
        // The person's place of welfare comes from the record's welfarepayer, the same place used
        // to build the person key.
        person.set("placeofwelfare", welnumberPlaceofwelfareMap.get(vo.getWelfarepayerNumber()));
        person.set("category", numberCategoryMap.get(vo.getCategoryNumber()));
        person.set("sinsuraccount", vo.getSinsuraccount());
        person.set("housingfundac", vo.getHousingfundac());
        Date bsed = vo.getBsedp();
        if (bsed == null) {
            setPersonFail(iterator, vo, ResManager.loadKDString("人员生效日期不能为空", "ExtFileApiService_13", "sit-hcsi-business"), "F013");
            return false;
        }

        person.set("bsed", vo.getBsedp());
        person.set("comment", vo.getPersonComment());

        person.set("bsled", null);

        // Extra person parameters follow the same rules as the file's: a DynamicObject value is
        // used directly, other base-data values become an object holding that id, and plain
        // properties get the raw value.
        Map<String, Object> personExtparams = vo.getPersonExtparams();
        MainEntityType dataEntityType = (MainEntityType) person.getDataEntityType();
        if (personExtparams != null) {
            for (Map.Entry<String, Object> extParamEntry : personExtparams.entrySet()) {
                String key = extParamEntry.getKey();
                DynamicProperty property = dataEntityType.getProperty(key);
                if (property instanceof BasedataProp) {
                    if (extParamEntry.getValue() instanceof DynamicObject) {
                        person.set(key, extParamEntry.getValue());
                        continue;
                    }
                    DynamicObject baseObj = HRBaseServiceHelper.create(((BasedataProp) property).getBaseEntityId()).generateEmptyDynamicObject();
                    baseObj.set("id", extParamEntry.getValue());
                    person.set(key, baseObj);
                } else {
                    person.set(key, extParamEntry.getValue());
                }
            }
        }
        return true;
    }

    /**
     * 查询所需数据
     *
     * @param vos
     */
    private void queryBaseData(List<SinFilePersonVo> vos) {
        // The first pass checks the identifier (F015 or F001), the welfarepayer (F002) and the
        // file effective date (F016), and removes any failing record. Every other number is
        // collected only when it is non-empty. Each resulting set is then queried once, rather
        // than once per record.
        Set<String> orgNumbers = new HashSet<>(16);
        Set<String> empgroupNumbers = new HashSet<>(16);
        Set<String> empNumbers = new HashSet<>(vos.size());
        Set<Long> employeeIds = new HashSet<>(vos.size());
        Set<String> welfarepayerNumbers = new HashSet<>(16);
        Set<String> welfarepayertheoryNumbers = new HashSet<>(16);
        Set<String> registertypeNumbers = new HashSet<>(16);
        Set<String> categoryNumbers = new HashSet<>(16);
        Set<String> manageregionNumbers = new HashSet<>(16);
        for (Iterator<SinFilePersonVo> iterator = vos.iterator(); iterator.hasNext(); ) {
            SinFilePersonVo vo = iterator.next();
            if (isNewInterface) {
                Long employeeId = vo.getEmployeeId();
                // A null id and an id of 0 both count as missing.
                if (employeeId == null || employeeId == 0) {
                    vo.setReason(ResManager.loadKDString("企业人ID不能为空", "ExtFileApiService_15", "sit-hcsi-business"));
                    vo.setErrorCode("F015");
                    failVos.add(vo);
                    iterator.remove();
                    continue;
                }
                employeeIds.add(employeeId);
            } else {
                String empNumber = vo.getEmpNumber();
                if (SITStringUtils.isEmpty(empNumber)) {
                    vo.setReason(ResManager.loadKDString("工号不能为空", "ExtFileApiService_1", "sit-hcsi-business"));
                    vo.setErrorCode("F001");
                    failVos.add(vo);
                    iterator.remove();
                    continue;
                }
                empNumbers.add(empNumber);
            }
            String welfarepayerNumber = vo.getWelfarepayerNumber();
            if (SITStringUtils.isEmpty(welfarepayerNumber)) {
                vo.setReason(ResManager.loadKDString("实际参保单位不能为空", "ExtFileApiService_2", "sit-hcsi-business"));
                vo.setErrorCode("F002");
                failVos.add(vo);
                iterator.remove();
                continue;
            }
            Date bsed = vo.getBsed();
            if (bsed == null) {
                vo.setReason(ResManager.loadKDString("档案生效日期不能为空", "ExtFileApiService_16", "sit-hcsi-business"));
                vo.setErrorCode("F016");
                failVos.add(vo);
                iterator.remove();
                continue;
            }

            welfarepayerNumbers.add(welfarepayerNumber);
            if (SITStringUtils.isNotEmpty(vo.getOrgNumber())) {
                orgNumbers.add(vo.getOrgNumber());
            }

            if (SITStringUtils.isNotEmpty(vo.getWelfarepayertheoryNumber())) {
                welfarepayertheoryNumbers.add(vo.getWelfarepayertheoryNumber());
            }

            if (SITStringUtils.isNotEmpty(vo.getRegistertypeNumber())) {
                registertypeNumbers.add(vo.getRegistertypeNumber());
            }
            if (SITStringUtils.isNotEmpty(vo.getCategoryNumber())) {
                categoryNumbers.add(vo.getCategoryNumber());
            }
            if (SITStringUtils.isNotEmpty(vo.getEmpgroupNumber())) {
                empgroupNumbers.add(vo.getEmpgroupNumber());
            }
            if (SITStringUtils.isNotEmpty(vo.getManageregionNumber())) {
                manageregionNumbers.add(vo.getManageregionNumber());
            }
        }
        // employeePks collects the ids of the employees found. The file and person queries below
        // are then limited to those employees.
        HRBaseServiceHelper employeeHelper = new HRBaseServiceHelper("hrpi_employee");
        List<Long> employeePks = new ArrayList<>(16);
        if (isNewInterface) {
            QFilter empFilter = new QFilter("id", "in", employeeIds);
            BaseDataHisHelper.addHisCurrFilter(empFilter);
            DynamicObject[] employees = employeeHelper.query(
                    BaseDataHisHelper.getSelectProperties("hrpi_employee"),
                    new QFilter[]{empFilter});
            if (employees != null) {
                for (DynamicObject employee : employees) {
                    employeePks.add(employee.getLong("id"));
                    employeeMap.put(employee.getLong("id"), employee);
                }
            }
        } else {
            QFilter empnumberFilter = new QFilter("empnumber", "in", empNumbers);
            BaseDataHisHelper.addHisCurrFilter(empnumberFilter);
            DynamicObject[] employees = employeeHelper.query(
                    BaseDataHisHelper.getSelectProperties("hrpi_employee"),
                    new QFilter[]{empnumberFilter});

            if (employees != null) {
                for (DynamicObject employee : employees) {
                    // Several employee rows can share one empNumber, so they are grouped into a
                    // list and told apart below by effective date.
                    List<DynamicObject> emps = empNumberEmployeeMap.computeIfAbsent(employee.getString("empNumber"), o -> new ArrayList<>(10));
                    emps.add(employee);
                    employeePks.add(employee.getLong("id"));
                    employeeMap.put(employee.getLong("id"), employee);
                }
            }
            // The second pass, used only in empNumber mode, fills in employeeId. No row gives
            // F005. A single row is taken directly. With several rows, the first one whose range
            // from startdate to enddate contains the file effective date is taken; both ends count
            // as inside, and a null enddate leaves the range open. Example: row A ends before the
            // date, row B starts on it with no end, so B is chosen.
            for (Iterator<SinFilePersonVo> iterator = vos.iterator(); iterator.hasNext(); ) {
                SinFilePersonVo vo = iterator.next();
                String empNumber = vo.getEmpNumber();

                List<DynamicObject> emps = empNumberEmployeeMap.get(empNumber);
                if (emps == null) {
                    vo.setReason(ResManager.loadKDString("企业人不存在", "ExtFileApiService_5", "sit-hcsi-business"));
                    vo.setErrorCode("F005");
                    failVos.add(vo);
                    iterator.remove();
                } else if (emps.size() == 1) {
                    vo.setEmployeeId(emps.get(0).getLong("id"));
                } else if (emps.size() > 1) {
                    Date bsed = vo.getBsed();
                    for (DynamicObject emp : emps) {
                        Date startdate = emp.getDate("startdate");
                        Date enddate = emp.getDate("enddate");
                        if (bsed == null || startdate == null) {
                            continue;
                        } else {
                            if (bsed.before(startdate)) {
                                continue;
                            } else {
                                if (enddate == null || !bsed.after(enddate)) {
                                    vo.setEmployeeId(emp.getLong("id"));
                                    break;
                                }
                            }
                        }
                    }
                    // This check relies on the record's employeeId being null on entry, so that a
                    // null here means no row matched.
                    if (vo.getEmployeeId() == null) {
                        vo.setReason(ResManager.loadKDString("工号对应的企业人不存在", "ExtFileApiService_5", "sit-hcsi-business"));
                        vo.setErrorCode("F005");
                        failVos.add(vo);
                        iterator.remove();
                    }
                }
            }
        }

        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter fileFilter = new QFilter("employee", "in", employeePks);
        BaseDataHisHelper.addHisCurrFilter(fileFilter);
        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_sinsurperson");
        // The person query runs before the status condition is added to the shared filter, so
        // persons of every status are loaded, while files with status "E" are excluded.
        DynamicObject[] persons = personHelper.query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurperson"), fileFilter.toArray());
        if (persons != null) {
            // The result is a nested map: employee id, then place of welfare number, then a list
            // of persons. groupFile uses the first entry of each list.
            empPlacenumberPersonMap = Arrays.stream(persons).collect(Collectors.groupingBy(o -> o.getLong("employee.id"), Collectors.groupingBy(o -> o.getString("placeofwelfare.number"))));
        }
        fileFilter.and("status", "!=", "E");
        DynamicObject[] files = fileHelper.query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurfile"), fileFilter.toArray());
        if (files != null) {
            // The result is a nested map: employee id, then welfarepayer number, then a list of
            // files, from which groupFile takes the first.
            empWelNumberFileMap = Arrays.stream(files).collect(Collectors.groupingBy(o -> o.getLong("employee.id"), Collectors.groupingBy(o -> o.getString("welfarepayer.number"))));
        }

        HRBaseServiceHelper welfarepayerHelper = new HRBaseServiceHelper("sitbs_welfarepayer");
        // The second set of welfarepayer numbers is merged into this query, so one map serves both
        // lookups. Each welfarepayer also records its place of welfare, and the list of
        // welfarepayer numbers at each place, which setPersonFail uses to cascade a person
        // failure.
        welfarepayerNumbers.addAll(welfarepayertheoryNumbers);
        QFilter welfarepayerFilter = new QFilter("number", "in", welfarepayerNumbers);
        DynamicObject[] welfarepayers =
                welfarepayerHelper.query(BaseDataHisHelper.getSelectProperties("sitbs_welfarepayer"), welfarepayerFilter.toArray());
        if (welfarepayers != null) {
            for (DynamicObject welfarepayer : welfarepayers) {
                numberWelfarepayerMap.put(welfarepayer.getString("number"), welfarepayer);
                welnumberPlaceofwelfareMap.put(welfarepayer.getString("number"), welfarepayer.getDynamicObject("placeofwelfare"));
                List<String> welnumbers = palceNunberWelNumberMap.computeIfAbsent(welfarepayer.getString("placeofwelfare.number"), o -> new ArrayList<>(10));
                welnumbers.add(welfarepayer.getString("number"));
            }

        }

        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("bos_org");
        QFilter orgFilter = new QFilter("number", "in", orgNumbers);
        DynamicObject[] orgs = orgHelper.query("id,name,number", orgFilter.toArray());
        if (orgs != null) {
            // When two orgs share a number, the merge function keeps the first one returned.
            numberorgMap = Arrays.stream(orgs).collect(Collectors.toMap(o -> o.getString("number"), o -> o, (x, y) -> x));
        }

        HRBaseServiceHelper empgroupHelper = new HRBaseServiceHelper("hbss_empgroup");
        QFilter empgroupFilter = new QFilter("number", "in", empgroupNumbers);
        DynamicObject[] empgroups = empgroupHelper.query("id,number", empgroupFilter.toArray());
        if (empgroups != null) {
            numberEmpgroupMap = Arrays.stream(empgroups).collect(Collectors.toMap(o -> o.getString("number"), o -> o, (x, y) -> x));
        }

        HRBaseServiceHelper registertypeHelper = new HRBaseServiceHelper("sitbs_registertype");
        QFilter registertypeFilter = new QFilter("number", "in", registertypeNumbers);
        DynamicObject[] registertypes = registertypeHelper.query("id,number", registertypeFilter.toArray());
        if (registertypes != null) {
            numberRegistertypeMap = Arrays.stream(registertypes).collect(Collectors.toMap(o -> o.getString("number"), o -> o, (x, y) -> x));
        }

        HRBaseServiceHelper categoryHelper = new HRBaseServiceHelper("hbss_category");
        QFilter categoryFilter = new QFilter("number", "in", categoryNumbers);
        DynamicObject[] categorys = categoryHelper.query("id,number", categoryFilter.toArray());
        if (categorys != null) {
            numberCategoryMap = Arrays.stream(categorys).collect(Collectors.toMap(o -> o.getString("number"), o -> o, (x, y) -> x));
        }

        // Management regions are looked up by number in bd_country. As with the other lookups,
        // duplicate numbers keep the first row.
        HRBaseServiceHelper manageregionHelper = new HRBaseServiceHelper("bd_country");
        QFilter manageregionFilter = new QFilter("number", "in", manageregionNumbers);
        DynamicObject[] manageregions = manageregionHelper.query("id,number", manageregionFilter.toArray());
        if (manageregions != null) {
            numberManageregionMap = Arrays.stream(manageregions).collect(Collectors.toMap(o -> o.getString("number"), o -> o, (x, y) -> x));
        }
        // Runs after both passes, so every record still here has an employeeId and a usable file
        // key. Records sharing a key are stored in turn, so the last one overwrites the others.
        for (SinFilePersonVo vo : vos) {
            fileKeyVoMap.put(getFileKey(vo,null), vo);
        }
    }


}
