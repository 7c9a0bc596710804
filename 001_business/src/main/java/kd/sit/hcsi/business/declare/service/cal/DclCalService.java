/*
 * Creates or refreshes social insurance declaration records for the DTOs supplied by an
 * IDclRecordType, then hands each record's insured file ids to background processing through a
 * shared app cache. updateDclRecord runs the validator checks and reports whether the user must
 * confirm. prepareUpdateDcl then opens a fresh cache and, for each DTO still valid, locks it,
 * saves a new record or updates the existing one inside a transaction, and writes its file ids
 * into cached batches. After that it calls pushData, showCheckError and openProgressForm in that
 * order. These steps share cacheKey, iSitAppCache, dclRecordBatchIdMap, successfulDclRecordNum and
 * totalFileSize, so pushData and openProgressForm depend on state that prepareUpdateDcl sets up
 * first.
 */
package kd.sit.hcsi.business.declare.service.cal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.kingscript.util.Tuple;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalFilterHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.dto.DclRecordDTO;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.hcsi.business.declare.service.type.IDclRecordType;
import kd.sit.hcsi.business.declare.service.validator.DclRecordValidator;
import kd.sit.sitbp.business.coderule.CodeRuleHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITBaseDataHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;

public class DclCalService implements IDclService {

    protected static final Log log = LogFactory.getLog(DclCalService.class);

    /**
     * Supplies the DTO list, the page id and the flags that pick between record-list and
     * person-list updates and between add-only and add-and-update.
     */
    protected IDclRecordType iDclRecordType;

    /**
     * Built around the same record type; its checks record failures in each DTO's ErrMsg, which
     * every later step tests through isInvalid.
     */
    protected DclRecordValidator dclRecordValidator;

    /**
     * A fresh random UUID for each prepareUpdateDcl run; it keys the app cache, the floating
     * progress, the published messages and the loading form.
     */
    private String cacheKey;

    private ISITAppCache iSitAppCache;

    /**
     * Maps a record id, as a string, to the batch ids written for it; only DTOs that reach the end
     * of prepareData get an entry.
     */
    private Map<String, List<String>> dclRecordBatchIdMap;

    /**
     * Set in pushData to the count of DTOs passing isValid; showCheckError derives the failed
     * count from it and openProgressForm shows the progress form only when it is above zero.
     */
    private int successfulDclRecordNum;

    /**
     * Accumulates across prepareData calls and is not reset by prepareUpdateDcl, so a second run
     * on the same instance adds to the earlier total.
     */
    private int totalFileSize = 0;

    public DclCalService(IDclRecordType iDclRecordFactory) {
        this.iDclRecordType = iDclRecordFactory;
        this.dclRecordValidator = new DclRecordValidator(iDclRecordFactory);
    }

    @Override
    public boolean updateDclRecord() {
        // Base checks run before the confirmation test; a true result tells the caller that the
        // user must confirm.
        this.checkDataForBase();
        return this.needConfirm();
    }

    @Override
    public boolean needConfirm(){
        // Confirmation is only asked for record-list updates that hit an existing record; every
        // other case returns false.
        if (this.iDclRecordType.isUpdateDclRecordList()) {
            return this.iDclRecordType.isDclRecordExists();
        }
        return false;
    }

    @Override
    public void checkDataForBase() {
        // The checks run in a fixed order, with the check for an existing record last.
        this.dclRecordValidator.checkPeriodValid();
        this.dclRecordValidator.checkCompanyValid();
        this.dclRecordValidator.checkCurrDclRuleValid();
        this.dclRecordValidator.checkPeriodAndCompanyValid();
        this.dclRecordValidator.checkStdRefCompanyValid();
        this.dclRecordValidator.checkDclRecordExists();
    }

    @Override
    public void prepareUpdateDcl() {
        // A new key on every call means batches from an earlier run are not reused.
        this.cacheKey = UUID.randomUUID().toString();
        this.iSitAppCache = SITAppCache.get(this.cacheKey);
        // The cache carries this flag so code reading by cacheKey knows which kind of update is
        // running.
        this.iSitAppCache.put("isUpdateDclPersonList", this.iDclRecordType.isUpdateDclPersonList());
        this.dclRecordBatchIdMap = new HashMap<>(this.iDclRecordType.getDclRecordDTOS().size());

        for (DclRecordDTO dclRecordDTO : this.iDclRecordType.getDclRecordDTOS()) {
            // DTOs already marked invalid by the base checks get no lock, no save and no batches.
            if (dclRecordDTO.getErrMsg().isInvalid()) {
                continue;
            }
            this.prepareData(dclRecordDTO);
        }

        // Pushing happens only after every DTO is prepared, so totalFileSize is final for the
        // progress display; showCheckError must follow because it reads successfulDclRecordNum set
        // by pushData.
        this.pushData();

        this.showCheckError();

        this.openProgressForm();
    }

    /**
     * Moves one DTO from lock to cached batches; any failure is left in its ErrMsg instead of
     * thrown, so the remaining DTOs are still processed.
     */
    protected void prepareData(DclRecordDTO dclRecordDTO) {
        // If the record is already locked the ErrMsg becomes invalid and the whole block below is
        // skipped.
        this.dclRecordValidator.checkDclRecordLockedAndLockIt(dclRecordDTO);
        if (!dclRecordDTO.getErrMsg().isInvalid()) {
            // 获取对应的申报记录和明细文件关系
            List<Long> fileBoIds = this.getFileBoIds(dclRecordDTO);
            dclRecordDTO.setFileEmpty(fileBoIds.isEmpty());
            if (dclRecordDTO.getUpdate()) {
                // Existing records are rewritten only in add-and-update mode; otherwise the method
                // returns with no batches, and isValid later treats the DTO as failed so pushData
                // releases its lock.
                if (!this.iDclRecordType.isAddAndUpdateDclRecord()) {
                    return;
                }
                this.updateDclRecordData(dclRecordDTO);
                if (dclRecordDTO.getErrMsg().isInvalid()) {
                    return;
                }
            } else {
                this.addDclRecordData(dclRecordDTO);
                // A new record with no files stays saved but gets no batches; since isValid still
                // passes it, it is counted as successful without publishing anything.
                if (dclRecordDTO.isFileEmpty() || dclRecordDTO.getErrMsg().isInvalid()) {
                    return;
                }
                // Only a newly saved record with files takes the operation-key mutex lock here.
                DclRecordHelper.mutexLockOperateKey(dclRecordDTO.getDclRecordId(), dclRecordDTO.getOpKey());
            }
            // Example: two records with 120 and 30 files give a total of 150, which pushData
            // passes to the floating progress.
            totalFileSize += fileBoIds.size();
            // File ids are split into cached batches under this run's cache, and the batch ids are
            // kept per record for pushData to publish.
            List<String> batchIds = DclRecordHelper.splitDataAndWriteCache(iSitAppCache, dclRecordDTO, fileBoIds);
            dclRecordBatchIdMap.put(String.valueOf(dclRecordDTO.getDclRecordId()), batchIds);
        }
        log.info("DclCalService.prepareData, end to prepare data, current total file size is {}", totalFileSize);
    }

    private List<Long> getFileBoIds(DclRecordDTO dclRecordDTO) {
        String recordType = this.iDclRecordType.getRecordType();
        // Starts from the record type's file list, then drops files whose person line in this
        // record already has declaration status A.
        List<Long> fileBoIds = DclRecordHelper.getFileBoIds(dclRecordDTO, recordType);
        // 去除申报记录中申报状态为A的档案
        Set<Long> hasBeenDeclaredFileBoIds = this.getAuthorDclRecordFile(dclRecordDTO, "A");
        fileBoIds.removeAll(hasBeenDeclaredFileBoIds);
        return fileBoIds;
    }

    private Set<Long> getAuthorDclRecordFile(DclRecordDTO dclRecordDTO, String dclStatus) {
        QFilter filter = new QFilter("dclrecord.id", "=", dclRecordDTO.getDclRecordId());
        filter.and("dclstatus", "=", dclStatus);
        List<DynamicObject> dclPersonDys = DclRecordHelper.queryDclPersonsByQFilter("sinsurfile.id",
                filter, "sinsurfile.id desc");
        // Collecting to a set collapses duplicate file ids before they are removed from the list.
        return dclPersonDys.stream().map(personDy -> personDy.getLong("sinsurfile.id")).collect(Collectors.toSet());
    }

    @Override
    public void pushData() {
        // Successful DTOs are those not invalid and, when updating, allowed by add-and-update
        // mode.
        List<DclRecordDTO> successfulDclRecordDTOs = this.iDclRecordType.getDclRecordDTOS().stream()
                .filter(this::isValid).collect(Collectors.toList());
        this.successfulDclRecordNum = successfulDclRecordDTOs.size();
        // 释放无效明细锁
        this.releaseLockOfErrorDclRecord();
        if (this.successfulDclRecordNum == 0) {
            return;
        }
        // Floating progress is written only when a page id is known.
        if (this.iDclRecordType.getPageId() != null) {
            DclRecordHelper.writeFloatingProgress(this.iDclRecordType.getPageId(),
                    this.cacheKey, this.successfulDclRecordNum, this.totalFileSize,
                    this.iDclRecordType.isUpdateDclRecordList());
        }
        for (DclRecordDTO dclRecordDTo : successfulDclRecordDTOs) {
            List<String> batchIds = this.dclRecordBatchIdMap.get(String.valueOf(dclRecordDTo.getDclRecordId()));
            // Records without batches, such as new records with no files, publish no message.
            if (batchIds != null && batchIds.size() > 0) {
                DclRecordHelper.publishMsgByPublisher(this.cacheKey, batchIds, dclRecordDTo.getDclRecordId());
            }
        }
    }

    @Override
    public void openProgressForm() {
        // Only record-list and person-list updates have a view to drive; other callers get nothing
        // shown.
        if (this.iDclRecordType.isUpdateDclRecordList() || this.iDclRecordType.isUpdateDclPersonList()) {
            IFormView currView = SocialInsuranceCalFilterHelper.getCurrView(this.iDclRecordType.getPageId());
            if (currView != null) {
                if (this.iDclRecordType.isUpdateDclPersonList() && this.iDclRecordType.getDclRecordDTOS().size() > 0) {
                    // For person-list updates the first DTO's record id is put in the cache, so
                    // readers of the cache see only that one record.
                    this.iSitAppCache.put("dclRecordId", this.iDclRecordType.getDclRecordDTOS().get(0).getDclRecordId());
                }
                if (this.successfulDclRecordNum > 0) {
                    FormShowParameter formShowParameter = DclRecordHelper.getLoadingDclProgressForm(
                            this.cacheKey, this.iDclRecordType.isUpdateDclRecordList(),
                            this.successfulDclRecordNum);
                    currView.showForm(formShowParameter);

                }
                // The view is refreshed whenever it exists, even when no progress form was shown.
                currView.invokeOperation("refresh");
            }
        }
    }

    private void showCheckError() {
        // Example: 5 DTOs with 3 successful give 2 failed; update DTOs rejected only by add-only
        // mode count as failed but add no message.
        int failedNum = this.iDclRecordType.getDclRecordDTOS().size() - this.successfulDclRecordNum;
        if ((this.iDclRecordType.isUpdateDclRecordList() || this.iDclRecordType.isUpdateDclPersonList())
                && failedNum > 0) {
            IFormView currView = SocialInsuranceCalFilterHelper.getCurrView(this.iDclRecordType.getPageId());
            if (currView != null) {
                Set<String> errMsgs = new LinkedHashSet<>(failedNum);
                String opName = null;
                //申报主体总数
                Set<Object> totalCompanyIds = new HashSet<>(this.iDclRecordType.getDclRecordDTOS().size());
                //申报主体错误数
                Set<Object> invalidCompanyIds = new HashSet<>(this.iDclRecordType.getDclRecordDTOS().size());
                // 公司和申报记录列表的map
                Map<Long, Tuple<Integer, List<String>>> companyIdAndLockedInfoMap = new LinkedHashMap<>();
                for (DclRecordDTO dclRecordDTO : this.iDclRecordType.getDclRecordDTOS()) {
                    totalCompanyIds.add(dclRecordDTO.getCompanyId());
                    Tuple<Integer, List<String>> lockedCompanies = null;
                    if (dclRecordDTO.getCompanyId() != null) {
                        // Grouping is by current period id; each tuple counts the DTOs with a
                        // company and collects the record messages of the invalid ones.
                        lockedCompanies = companyIdAndLockedInfoMap.computeIfAbsent(dclRecordDTO.getCurrPeriodId(),
                                key -> new Tuple<>(0, new ArrayList<>(10)));
                        int count = lockedCompanies.getKey();
                        lockedCompanies.setKey(++count);
                    }
                    if (dclRecordDTO.getErrMsg().isInvalid()) {
                        invalidCompanyIds.add(dclRecordDTO.getCompanyId());
                        // The operation name is looked up once, from the first invalid DTO's
                        // operation key.
                        if (opName == null) {
                            opName = MutexServiceHelper.getOperateName("hcsi_dclrecord", dclRecordDTO.getOpKey());
                        }
                        DclRecordDTO.ErrMsg errMsg = dclRecordDTO.getErrMsg();
                        // The ordered set removes repeated messages across DTOs while keeping
                        // first-seen order; null and empty entries are stripped afterwards.
                        errMsgs.add(errMsg.getPeriodMsg());
                        errMsgs.add(errMsg.getCompanyMsg());
                        errMsgs.add(errMsg.getDclRuleMsg());
                        errMsgs.add(errMsg.getDclRecordMsg());
                        errMsgs.add(errMsg.getStandardMsg());
                        errMsgs.add(errMsg.getMutexLockMsg());
                        errMsgs.add(errMsg.getCodeRuleMsg());
                        errMsgs.add(errMsg.getNameRepeatedMsg());
                        errMsgs.add(errMsg.getGenerateDclRecordMsg());
                        errMsgs.add(errMsg.getDclPersonRuleVIdInvalidMsg());
                        errMsgs.add(errMsg.getExistOtherDclRuleForSamePeriodAndCompanyMsg());
                        // 如果某个公司的消息是被锁定了需要加入到一个集合，用来把其他的错误信息去除
                        if (HRStringUtils.isNotEmpty(errMsg.getDclRecordMsg()) && lockedCompanies != null) {
                            lockedCompanies.getValue().add(errMsg.getDclRecordMsg());
                        }
                    }
                }
                // 如果存在非有效数据的申报数据既存在着锁定的，也存在没锁定的，那么需要把其他类型的校验信息去掉
                for (Tuple<Integer, List<String>> lockedCompanies : companyIdAndLockedInfoMap.values()) {
                    int totalSize = lockedCompanies.getKey();
                    int lockedSize = lockedCompanies.getValue().size();
                    // Example: a group of 3 DTOs with 1 record message gives lockedSize 1 < 3, so
                    // that first message is removed; if all 3 carry one, the messages stay.
                    if (lockedSize > 0 && lockedSize < totalSize) {
                        errMsgs.remove(lockedCompanies.getValue().get(0));
                    }
                }
                errMsgs.removeIf(HRStringUtils::isEmpty);
                if (!errMsgs.isEmpty()) {
                    // Person-list updates show each message as a tip; record-list updates show one
                    // result form whose title gives the total and failed company counts.
                    if (this.iDclRecordType.isUpdateDclPersonList()) {
                        errMsgs.forEach(currView::showTipNotification);
                    } else {
                        String title = HCSIErrInfoEnum.DCL_RECORD_COMPANY_SUM_ERROR.getErrInfo(totalCompanyIds.size(), invalidCompanyIds.size());
                        currView.showForm(SITShowFormServiceHelper.getOperationResultParameter(opName, title, new ArrayList<>(errMsgs)));
                    }
                }
            }

        }
    }

    private void addDclRecordData(DclRecordDTO dclRecordDTO) {
        DynamicObject dclRecordDy = this.createDclRecordDy(dclRecordDTO);
        // A repeated name or code-rule failure leaves the ErrMsg invalid, and nothing is saved.
        if (dclRecordDTO.getErrMsg().isInvalid()) {
            return;
        }
        SITBaseDataHelper.setMulBaseDataFieldValue(dclRecordDy, "mulsinsurstd", dclRecordDTO.getStandardVIds());
        TXHandle txHandle = TX.required();
        boolean saveSuccess = true;
        // Save errors are caught and recorded as a generation message, so the caller sees a failed
        // DTO instead of an exception.
        try {
            HRBaseServiceHelper.create("hcsi_dclrecord").saveOne(dclRecordDy);
        } catch (Exception e) {
            txHandle.markRollback();
            log.error("AbsDclService.addDclRecordData error: ", e);
            saveSuccess = false;
        } finally {
            txHandle.close();
        }
        if (!saveSuccess) {
            // 保存失败，生成申报记录失败
            dclRecordDTO.getErrMsg().setGenerateDclRecordMsg(HCSIErrInfoEnum.DCL_RECORD_ADD_ERROR.getErrInfo());
        }
    }

    /**
     * Deleting the record's hcsi_dclfileexp rows and updating the record share one transaction, so
     * a failure rolls back both.
     */
    private void updateDclRecordData(DclRecordDTO dclRecordDTO) {
        DynamicObject dclRecordDy = this.updateDclRecordDy(dclRecordDTO);
        TXHandle txHandle = TX.required();
        boolean saveSuccess = true;
        try {
            HRBaseServiceHelper.create("hcsi_dclfileexp").deleteByFilter(
                    new QFilter("dclrecord", "=", dclRecordDTO.getDclRecordId()).toArray());
            HRBaseServiceHelper.create("hcsi_dclrecord").updateOne(dclRecordDy);
        } catch (Exception ex) {
            txHandle.markRollback();
            log.error("AbsDclService.addDclRecordData error: ", ex);
            saveSuccess = false;
        } finally {
            txHandle.close();
        }
        if (!saveSuccess) {
            // 保存失败，更新申报记录失败
            String errMsg = this.iDclRecordType.isUpdateDclPersonList() ? HCSIErrInfoEnum.DCL_PERSON_UPDATE_ERROR.getErrInfo() :
                    HCSIErrInfoEnum.DCL_RECORD_UPDATE_ERROR.getErrInfo();
            dclRecordDTO.getErrMsg().setGenerateDclRecordMsg(errMsg);
        }
    }

    private DynamicObject createDclRecordDy(DclRecordDTO dclRecordDTO) {
        // 申报记录生成
        DynamicObjectType dclRecordType = EntityMetadataCache.getDataEntityType("hcsi_dclrecord");
        DynamicObject dclRecordDy = (DynamicObject) dclRecordType.createInstance();
        // The period is set before numbering, so the code rule works on an object that already
        // carries it.
        dclRecordDy.set("period", dclRecordDTO.getCurrPeriodDy());
        String number;
        try {
            number = CodeRuleHelper.getNumber(dclRecordDy, null);
            dclRecordDy.set("number", number);
            dclRecordDTO.setDclRecordDy(dclRecordDy);
        } catch (Exception exception) {
            log.error("AbsDclService.addDclRecordData", exception);
            String codeRuleInfo = CodeRuleHelper.getCodeRuleExceptionInfo(exception);
            // Only code-rule errors are recorded in the DTO, under the mutex-lock message; any
            // other exception is rethrown and stops the run.
            if (codeRuleInfo == null) {
                throw exception;
            }
            dclRecordDTO.getErrMsg().setMutexLockMsg(codeRuleInfo);
        }
        // 校验名称是否重复
        if (this.dclRecordValidator.checkNameRepeated(dclRecordDTO)) {
            return null;
        }
        // The id comes from the DTO, so the same id is used for locks, the batch map and published
        // messages.
        dclRecordDy.set("id", dclRecordDTO.getDclRecordId());
        dclRecordDy.set("name", dclRecordDTO.getDclRecordName());
        dclRecordDy.set("insuredcompany", dclRecordDTO.getCompanyDy());
        dclRecordDy.set("sinsurdclrule", dclRecordDTO.getDclRecordRuleId());
        dclRecordDy.set("sinsurdclrulev", dclRecordDTO.getDclRecordRuleVId());
        dclRecordDy.set("dclbusinessname", dclRecordDTO.getDclBizName());
        dclRecordDy.set("modifytype", dclRecordDTO.getModifyType());
        dclRecordDy.set("haswelfaretype", dclRecordDTO.isHasInsurType() ? "1" : "0");
        long currUserId = RequestContext.get().getCurrUserId();
        dclRecordDy.set("creator", currUserId);
        Date date = new Date();
        dclRecordDy.set("createtime", date);
        dclRecordDy.set("modifier", currUserId);
        dclRecordDy.set("modifytime", date);
        if (dclRecordDTO.isHasInsurType()) {
            SITBaseDataHelper.setMulBaseDataFieldValue(dclRecordDy, "insurtypemul", dclRecordDTO.getInsurTypes());
        }
        // New records start with status E, lock status 0 and fileexp 0; the update path resets the
        // same three fields.
        dclRecordDy.set("dclstatus", "E");
        dclRecordDy.set("lockstatus", "0");
        dclRecordDy.set("dcldisplayscmv", dclRecordDTO.getDclDisplayScmVId());
        dclRecordDy.set("fileexp", "0");
        return dclRecordDy;
    }

    private DynamicObject updateDclRecordDy(DclRecordDTO dclRecordDTO) {
        // 申报记录更新
        DynamicObject dclRecordDy = dclRecordDTO.getDclRecordDy();
        dclRecordDy.set("sinsurdclrule", dclRecordDTO.getDclRecordRuleId());
        dclRecordDy.set("sinsurdclrulev", dclRecordDTO.getDclRecordRuleVId());
        dclRecordDy.set("modifytype", dclRecordDTO.getModifyType());
        dclRecordDy.set("haswelfaretype", dclRecordDTO.isHasInsurType() ? "1" : "0");
        if (dclRecordDTO.isHasInsurType()) {
            SITBaseDataHelper.setMulBaseDataFieldValue(dclRecordDy, "insurtypemul", dclRecordDTO.getInsurTypes());
        }
        SITBaseDataHelper.setMulBaseDataFieldValue(dclRecordDy, "mulsinsurstd", dclRecordDTO.getStandardVIds());
        dclRecordDy.set("dclstatus", "E");
        dclRecordDy.set("lockstatus", "0");
        dclRecordDy.set("dcldisplayscmv", dclRecordDTO.getDclDisplayScmVId());
        Date date = new Date();
        long currUserId = RequestContext.get().getCurrUserId();
        dclRecordDy.set("modifier", currUserId);
        dclRecordDy.set("modifytime", date);
        dclRecordDy.set("fileexp", "0");
        // The stored name is copied back so later messages use the record's actual name.
        dclRecordDTO.setDclRecordName(dclRecordDy.getString("name"));
        return dclRecordDy;
    }

    /**
     * 释放校验失败的申报明细的锁定信息
     */
    private void releaseLockOfErrorDclRecord() {
        // Every DTO failing isValid is unlocked, including update DTOs rejected only because
        // add-and-update mode is off.
        for (DclRecordDTO dclRecordDTO : this.iDclRecordType.getDclRecordDTOS()) {
            if (!this.isValid(dclRecordDTO)) {
                DclRecordHelper.releaseLockOperateKey(dclRecordDTO.getDclRecordId(), dclRecordDTO.getOpKey());
            }
        }
    }

    private boolean isValid(DclRecordDTO dclRecordDTO) {
        boolean isValid = !dclRecordDTO.getErrMsg().isInvalid();
        // A valid DTO that would update an existing record counts as valid only in add-and-update
        // mode.
        if (isValid && dclRecordDTO.getUpdate()) {
            // 修改数据
            isValid = this.iDclRecordType.isAddAndUpdateDclRecord();
        }
        return isValid;
    }
}
