/*
 * Shows live progress of a social insurance calculation task identified by the recordId custom
 * parameter, reading a CalTaskProgressInfoDTO from the app cache of that record on every refresh.
 * initialize registers the progress bar and two failure buttons, afterCreateNewData hides the
 * finish layout, and beforeBindData fills the labels once. afterBindData then either renders the
 * final state directly (isTaskEnd) or starts the bar, whose polling calls onProgress and
 * setFormInfo until the task ends and the bar is stopped. setStopProgressFormInfo swaps to the
 * finish panel, click opens failure details, and beforeClosed settles the floating background
 * task.
 */
package kd.sit.hcsi.formplugin.web.cal;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.service.SinSurCalLaunchMsgHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;

import org.apache.commons.lang.StringUtils;

public class LoadingCalculationPlugin extends AbstractBasePlugIn implements ProgresssListener {

    /**
     * 员工与缴纳主体数量
     */
    private static final String KEY_WELFAREPAYER_LABEL = "welfarepayerlabel";
    /**
     * 等待
     */
    private static final String WAIT = "wait";
    /**
     * 成功
     */
    private static final String SUCCESS = "success";
    /**
     * 失败
     */
    private static final String FAIL = "fail";
    /**
     * 完成面板
     */
    private static final String KEY_PANEL_FINISH = "panelfinish";
    /**
     * 完成进度百分比
     */
    private static final String PROGRESS_NUM_LABEL = "progressnumlabel";
    /**
     * 进度条控件
     */
    private static final String KEY_PROGRESSBARAP = "progressbarap";
    /**
     * 单据明细F7拉起宽度
     */
    private static final String WIDTH = "960px";
    /**
     * 单据明细F7拉起高度
     */
    private static final String HEIGHT = "580px";
    /**
     * 社保福利发放记录单据明细
     */
    private static final String BILL_FORM_ID = "hcsi_sinsurgendetailf7";
    /**
     * Used as the form id of the failure list dialog, while BILL_FORM_ID is set as the bill form
     * that the list shows.
     */
    private static final String BILL_LIST_F7 = "hcsi_sinsurgendetaillist";
    /**
     * 关闭按钮
     */
    private static final String BTN_OK = "btnok";
    /**
     * 取消按钮
     */
    private static final String BTN_CANCEL = "btncancel";
    /**
     * 处理中面板
     */
    private static final String KEY_PANEL_HANDLING = "panelhandling";
    /**
     * 处理时间
     */
    private static final String KEY_TIMELABEL = "timelabel";
    /**
     * 记录Id
     */
    private static final String KEY_RECORDID = "recordId";

    /**
     * 进度条缓存键格式
     */
    private static final String KEY_CAL_TASK_PROGRESS = "CalTaskProgress_%s";

    @Override
    public void initialize() {
        super.initialize();
        ProgressBar progress = this.getControl(KEY_PROGRESSBARAP);
        // Without this registration the bar's polling after start() would never reach onProgress.
        progress.addProgressListener(this);
        // 发起计算查看失败信息
        Button btnViewLaunchFail = this.getControl("btn_viewlaunchfail");
        // Registered so that click() receives presses of this button, which starts hidden and is
        // revealed only when the task ends.
        btnViewLaunchFail.addClickListener(this);
        // 测算查看失败信息
        Button btnViewCalFail = this.getControl("btn_viewcalfail");
        btnViewCalFail.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // These stay hidden until setStopProgressFormInfo shows the finish panel, the close button
        // and whichever failure buttons apply.
        this.getView().setVisible(Boolean.FALSE, KEY_PANEL_FINISH, BTN_CANCEL,"btn_viewlaunchfail","btn_viewcalfail");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The null event means this first render only sets labels: it can never stop the bar or
        // report a percentage to it.
        CalTaskProgressInfoDTO calTaskProgressInfoDTO = this.getCalTaskProgressInfoDTO();
        this.setFormInfo(calTaskProgressInfoDTO, null);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The custom parameter must be the string "true"; when it is, the bar is forced to 100 and
        // polling is never started. If the cache holds no DTO, fail stays 0, so the calculation
        // failure button stays hidden.
        if("true".equals(this.getView().getFormShowParameter().getCustomParam("isTaskEnd"))){
            ProgressBar progressBar = this.getControl(KEY_PROGRESSBARAP);
            progressBar.setPercent(100);
            CalTaskProgressInfoDTO calTaskProgressInfoDTO = this.getCalTaskProgressInfoDTO();
            int fail = 0;
            if(calTaskProgressInfoDTO != null){
                fail = calTaskProgressInfoDTO.getFail();
            }
            this.setFormInfo(calTaskProgressInfoDTO, null);
            this.setStopProgressFormInfo(fail);
        } else {
            // The bar is started only in this branch, so onProgress callbacks happen only for a
            // task that was still running when the form opened.
            this.startTask();
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Control control = (Control)progressEvent.getSource();
        String progressKey = control.getKey();
        // Only the main progress bar refreshes the form; events from any other control are
        // ignored.
        if (SITStringUtils.equals(progressKey, KEY_PROGRESSBARAP)) {
            CalTaskProgressInfoDTO calTaskProgressInfoDTO = this.getCalTaskProgressInfoDTO();
            this.setFormInfo(calTaskProgressInfoDTO, progressEvent);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control itemControl = (Control)evt.getSource();
        String itemKey = itemControl.getKey();
        switch (itemKey) {
            case "btn_viewcalfail":
                // 测算查看失败信息
                ISITAppCache appCache = this.getAppCacheByRecordId();
                // reportIds comes from the same record cache as the progress DTO and becomes the
                // "in" filter on sinsurgenrecord below.
                List<Long> reportIds = (List<Long>)appCache.get("reportIds", List.class);
                QFilter qFilter = new QFilter("sinsurgenrecord", "in", reportIds);
                ListShowParameter formShowParameter = ShowFormHelper.createShowListForm(BILL_FORM_ID, true);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setBillFormId(BILL_FORM_ID);
                formShowParameter.setFormId(BILL_LIST_F7);
                StyleCss css = new StyleCss();
                // These are the same values as the WIDTH and HEIGHT constants.
                css.setWidth("960px");
                css.setHeight("580px");
                formShowParameter.getOpenStyle().setInlineStyleCss(css);
                formShowParameter.setShowTitle(false);
                formShowParameter.setCaption(ResManager.loadKDString("失败详情","LoadingCalculationPlugin_1", "sit-hcsi-formplugin"));
                formShowParameter.setHasRight(true);
                formShowParameter.setLookUp(true);
                // The list is limited to detail rows whose sinsurgenrecord is in reportIds and is
                // sorted by that field ascending.
                formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
                formShowParameter.getListFilterParameter().setOrderBy("sinsurgenrecord asc");
                this.getView().showForm(formShowParameter);
                break;
            case "btn_viewlaunchfail":
                // 发起计算查看失败信息
                IHRAppCache taskAppCache = HRAppCache.get("socialCalParam_" + this.getView().getFormShowParameter().getCustomParam(KEY_RECORDID));
                String recordId = (String) this.getView().getFormShowParameter().getCustomParam(KEY_RECORDID);
                // A calType of "2" selects the launch-calculation wording; any other value,
                // including a missing one, selects update-person-and-calculate.
                String operateName = "2".equals(taskAppCache.get("calType", String.class)) ? HCSIErrInfoEnum.LAUNCH_CAL.getErrInfo()
                        : HCSIErrInfoEnum.UPDATE_PERSON_AND_CAL.getErrInfo();
                String title = ResManager.loadKDString("共{0}条单据，成功{1}条，失败{2}条", "LoadingCalculationPlugin_2", "sit-hcsi-formplugin");
                // Fills {0}, {1} and {2} with total, success and fail counts, e.g. 10, 8 and 2
                // give "共10条单据，成功8条，失败2条".
                title = MessageFormat.format(title, taskAppCache.get("totalTaskCount", Integer.class),
                        taskAppCache.get("successTaskCount", Integer.class), taskAppCache.get("failTaskCount", Integer.class));
                new SinSurCalLaunchMsgHelper().showMessage(recordId,operateName,title,this.getView());
                break;
            default:break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        CalTaskProgressInfoDTO calTaskProgressInfo = this.getCalTaskProgressInfoDTO();
        if(calTaskProgressInfo != null){
            int status = calTaskProgressInfo.getStatus();
            String floatingTaskId = this.getAppCacheByRecordId().get("floatingTaskId", String.class);
            // With no floating task id there is no background task to release, so closing proceeds
            // without touching it.
            if (StringUtils.isEmpty(floatingTaskId)) {
                return;
            }
            // The page id is unbound from the floating task before deciding whether to finish the
            // task or keep it in the background.
            HRBackgroundTaskHelper.getInstance().removeProgressPageId(this.getView().getMainView(), floatingTaskId);
            Boolean isBackground = (Boolean) this.getView().getFormShowParameter().getCustomParam("isBackground");
            // Status 2 is the same finished status that setFormInfo treats as 100%. Here the task
            // is confirmed as completed and the record cache is cleared. An unfinished task is
            // handed to the background task view only when isBackground was not passed.
            if (2 == status) {
                // 任务完成，消除后台任务
                HRBackgroundTaskHelper.getInstance().confirmEndTask(floatingTaskId, "COMPLETED");
                this.getAppCacheByRecordId().clear();
            } else if (isBackground == null) {
                HRBackgroundTaskHelper.getInstance().showBaskgroundTask(floatingTaskId);
            }
        }

    }

    /**
     * 启动进度条
     */
    private void startTask() {
        ProgressBar progressBar = this.getControl(KEY_PROGRESSBARAP);
        progressBar.start();
    }

    /**
     * 从缓存取回进度条dto
     *
     * @return dto
     */
    private CalTaskProgressInfoDTO getCalTaskProgressInfoDTO() {
        String recordId = (String)this.getView().getFormShowParameter().getCustomParam(KEY_RECORDID);
        ISITAppCache appCache = SITAppCache.get(recordId);
        // For recordId "123" the DTO is read under "CalTaskProgress_123" in the cache named "123".
        // It can be null when nothing is cached, and callers guard against that.
        return appCache.get(String.format(KEY_CAL_TASK_PROGRESS, recordId), CalTaskProgressInfoDTO.class);
    }

    /**
     * 根据记录Id获取缓存
     *
     * @return 缓存
     */
    private ISITAppCache getAppCacheByRecordId() {
        String recordId = (String)this.getView().getFormShowParameter().getCustomParam(KEY_RECORDID);
        return SITAppCache.get(recordId);
    }

    /**
     * 计算结束时，停止进度条
     */
    private void stopProgress(int fail, ProgressEvent progressEvent) {
        this.setStopProgressFormInfo(fail);
        ProgressBar bar = (ProgressBar)progressEvent.getSource();
        // Stopping the bar ends further onProgress callbacks for this form.
        bar.stop();
    }

    /**
     * 任务结束时切换为完成界面，并按需显示查看失败信息按钮
     */
    private void setStopProgressFormInfo(int fail) {
        this.getView().setVisible(Boolean.FALSE, BTN_OK, KEY_PANEL_HANDLING);
        this.getView().setVisible(Boolean.TRUE, BTN_CANCEL, KEY_PANEL_FINISH);
        if(fail > 0){
            // The calculation failure button appears only for a positive fail count, so a task
            // without failures never offers an empty list.
            this.getView().setVisible(Boolean.TRUE,"btn_viewcalfail");
        }
        // The launch failure button depends only on whether the helper holds messages for this
        // record, independent of the fail count.
        if(new SinSurCalLaunchMsgHelper().hasMessage((String) this.getView().getFormShowParameter().getCustomParam(KEY_RECORDID))){
            this.getView().setVisible(Boolean.TRUE,"btn_viewlaunchfail");
        }
        ISITAppCache appCache = SITAppCache.get(KEY_RECORDID);
        appCache.put("isFinish","true");
    }

    /**
     * 设置表单数据和进度条
     *
     * @param progressInfoDTO 进度条信息
     * @param progressEvent   进度条事件
     */
    private void setFormInfo(CalTaskProgressInfoDTO progressInfoDTO, ProgressEvent progressEvent) {
        // These defaults apply when no DTO is cached. Status 2 with zero counts renders as 100%
        // finished, with 0 wait, success and fail.
        int total = 0;
        int success = 0;
        int fail = 0;
        int status = 2;
        Date startTime = new Date();
        Date endTime = new Date();
        int welfareSize = 0;
        if (progressInfoDTO != null) {
            status = progressInfoDTO.getStatus();
            total = progressInfoDTO.getTotal();
            success = progressInfoDTO.getSuccess();
            fail = progressInfoDTO.getFail();
            startTime = progressInfoDTO.getStartTime();
            endTime = progressInfoDTO.getEndTime();
            welfareSize = progressInfoDTO.getTaskNum();
        } else if (progressEvent != null) {
            // A missing DTO during polling stops the bar with fail 0, so the form switches to the
            // finish panel instead of polling forever.
            this.stopProgress(0, progressEvent);
        }
        // 已完成数量
        int finish = success + fail;
        // 等待数量
        int wait = total - finish;
        // If success plus fail exceed total, the waiting count shows 0 instead of a negative
        // number.
        if(wait<0){
            wait = 0;
        }
        // 员工与缴纳组织数量
        Label labelWelfarePayer = this.getControl(KEY_WELFAREPAYER_LABEL);
        labelWelfarePayer.setText(String.valueOf(welfareSize));
        // 等待
        Label labelWait = this.getView().getControl(WAIT);
        labelWait.setText(String.valueOf(wait));
        // 成功
        Label labelSuccess = this.getView().getControl(SUCCESS);
        labelSuccess.setText(String.valueOf(success));
        // 失败
        Label labelFail = this.getView().getControl(FAIL);
        labelFail.setText(String.valueOf(fail));
        // 已耗时
        Label labelTime = this.getView().getControl(KEY_TIMELABEL);
        // A missing start or end time is replaced by the current time, so the elapsed time starts
        // counting from now.
        startTime = startTime == null ? new Date() : startTime;
        endTime = endTime == null ? new Date() : endTime;
        String consumeTime = SITDateTimeUtils.getConsumeTime(startTime, endTime);
        String msg = MessageFormat.format(ResManager.loadKDString("已耗时{0}", "LoadingCalculationPlugin_0", "sit-hcsi-formplugin"), consumeTime);
        labelTime.setText(msg);

        int percentage = 0;
        Label labelPercentage = (Label) this.getView().getControl(PROGRESS_NUM_LABEL);
        // An already finished task shows 100 and returns before the event's progress is set,
        // because no event arrives on this path.
        if("true".equals(this.getView().getFormShowParameter().getCustomParam("isTaskEnd"))){
            labelPercentage.setText("100");
            return;
        } else if (0 == status) {
            labelPercentage.setText(String.valueOf(percentage));
            return;
        } else if (2 == status || total == finish) {
            percentage = 100;
            // 说明查询已结束
            if (progressEvent != null) {
                this.stopProgress(fail, progressEvent);
            }
            labelPercentage.setText(String.valueOf(percentage));
        } else if (total > 0) {
            // The ratio is cut to two decimals before scaling, which floors the percentage: finish
            // 7 of total 9 gives 0.7777…, then 0.77, then 77.
            percentage = new BigDecimal(String.valueOf(finish)).divide(new BigDecimal(String.valueOf(total)), 2, BigDecimal.ROUND_DOWN)
                    .multiply(new BigDecimal("100")).intValue();
            labelPercentage.setText(String.valueOf(percentage));
        }
        if (progressEvent != null) {
            // When none of the branches matched, for example total 0 with unfinished counts, the
            // bar is set to 0.
            progressEvent.setProgress(percentage);
        }
    }
}
