/*
 * Shows a live progress board for a social-insurance calculation audit or unaudit run, reading a
 * progress DTO from an app cache keyed by the record id passed in the form's custom parameters.
 * The lifecycle runs in order: initialize registers this plugin as the progress bar's listener,
 * afterCreateNewData picks the title, beforeBindData fills the starting counts, and afterBindData
 * starts the bar. Each bar tick calls onProgress, which re-reads the DTO and refreshes the
 * success, fail, pending, elapsed and percentage labels. When the run finishes, polling stops and
 * the view closes. beforeClosed then clears the cache, but only for a finished run.
 */
package kd.sit.hcsi.formplugin.web.cal.task;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.sit.hcsi.business.cal.SocialTaskAuditProgressDTO;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;

public class SocialTaskAuditEdit extends AbstractBasePlugIn implements ProgresssListener {

    private static final String KEY_AUDIT_PROGRESS_BAR = "auditprogressbar";
    /**
     * Name of the form's custom parameter that holds the record id; the same id selects the app
     * cache and fills the progress key template.
     */
    private static final String KEY_RECORDID = "recordId";
    /**
     * Cache key template for the progress DTO; a recordId of "123" gives
     * "SocialTaskAuditProgress_123".
     */
    private static final String KEY_SOCIAL_TASK_AUDIT_PROGRESS = "SocialTaskAuditProgress_%s";
    //任务数
    private static final String KEY_TASK_NUM = "tasknum";
    private static final String KEY_FILE_NUM = "filenum";
    private static final String KEY_SUCCESS_NUM = "successnum";
    private static final String KEY_FAIL_NUM = "failnum";
    private static final String KEY_TODO_NUM = "todonum";
    private static final String KEY_SCHEDULE_NUM = "schedulenum";
    private static final String KEY_PERCENT_NUM = "percentnum";
    private static final String BTN_OK = "btn_ok";


    @Override
    public void initialize() {
        super.initialize();
        //给进度条控件绑定监听器
        ProgressBar progress = this.getControl(KEY_AUDIT_PROGRESS_BAR);
        // Registering this plugin is what routes the bar's periodic events to onProgress.
        progress.addProgressListener(this);
    }

    /**
     * 页面创建后设置页面标题：根据 opKey 是否为 donothing_audit，动态设置页面的标题
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Label title = this.getView().getControl("titlelabel");
        SocialTaskAuditProgressDTO socialTaskAuditProgressDTO = getSocialTaskAuditProgressDTO();
        String opKey = socialTaskAuditProgressDTO == null ? null : socialTaskAuditProgressDTO.getOpKey();
        String msg = "";
        // Any other opKey, including null when no DTO is cached, gets the unaudit title.
        if(SITStringUtils.equals(opKey, "donothing_audit")) {
            msg = ResManager.loadKDString("社保计算审核看板",
                    "SocialTaskAuditPlugin_0", "sit-hcsi-business");
        }else {
            msg = ResManager.loadKDString("社保计算反审核看板",
                    "SocialTaskAuditPlugin_1", "sit-hcsi-business");
        }
        title.setText(msg);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //初始化进度条属性
        this.startTask();
    }


    /**
     * 绑定数据完成后，开始进度条
     */
    @Override
    public void afterBindData(EventObject e) {
        ProgressBar progressBar = this.getControl(KEY_AUDIT_PROGRESS_BAR);
        progressBar.start();
    }

    /**
     * 处理进度条事件
     * @param progressEvent
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Control control = (Control) progressEvent.getSource();
        String progressKey = control.getKey();
        //KEY_AUDIT_PROGRESS_BAR
        if (SITStringUtils.equals(progressKey, KEY_AUDIT_PROGRESS_BAR)) {
            //查询并设置进度属性
            queryAndSetProgressDetails(progressEvent);
        }
    }

    /**
     * 初始化设置进度属性，任务数、文件数、成功数等
     */
    private void startTask(){
        //启动进度条
        ProgressBar progressBar = this.getControl(KEY_AUDIT_PROGRESS_BAR);
        progressBar.start();
        SocialTaskAuditProgressDTO socialTaskAuditProgressDTO = getSocialTaskAuditProgressDTO();
        if(socialTaskAuditProgressDTO == null) {
            // With no cached progress the labels keep their form defaults; the first poll then
            // stops the bar on the same null.
            return;
        }
        //任务数
        int taskNum = socialTaskAuditProgressDTO.getTaskNum();
        Label taskLabel = this.getControl(KEY_TASK_NUM);
        taskLabel.setText(String.valueOf(taskNum));
        //单据数
        Integer fileNum = socialTaskAuditProgressDTO.getFileNum();
        Label fileLabel = this.getControl(KEY_FILE_NUM);
        fileLabel.setText(String.valueOf(fileNum));
        // Before any record is processed every file is pending, so the pending count starts equal
        // to the file count and success and fail start at zero.
        Label labelWait = this.getView().getControl(KEY_TODO_NUM);
        labelWait.setText(String.valueOf(fileNum));
        Label labelSuccess = this.getView().getControl(KEY_SUCCESS_NUM);
        labelSuccess.setText("0");
        Label labelFail = this.getView().getControl(KEY_FAIL_NUM);
        labelFail.setText("0");
        Label timeLabel = this.getView().getControl(KEY_SCHEDULE_NUM);
        // Elapsed time is measured from the start time stored in the DTO.
        String consumeTime = SITDateTimeUtils.getConsumeTime(socialTaskAuditProgressDTO.getStartTime());
        timeLabel.setText(consumeTime);
    }

    /**
     * 查询并设置进度的属性
     *
     * @param progressEvent
     */
    private void queryAndSetProgressDetails(ProgressEvent progressEvent) {
        SocialTaskAuditProgressDTO socialTaskAuditProgressDTO = getSocialTaskAuditProgressDTO();
        if(socialTaskAuditProgressDTO == null) {
            // No progress data means nothing to poll, so the bar is stopped rather than left
            // running.
            stopProgress(progressEvent);
            return;
        }
        //任务状态
        int status = socialTaskAuditProgressDTO.getStatus();
        //文件数
        Integer fileNum = socialTaskAuditProgressDTO.getFileNum();
        //成功数
        Integer successNum = socialTaskAuditProgressDTO.getSuccess();
        //失败数
        Integer failNum = socialTaskAuditProgressDTO.getFail();
        //待办数 = 文件数 - 成功数 - 失败数
        Integer finishNum = successNum + failNum;
        // For example, 10 files with 6 successes and 1 failure give 7 finished and 3 pending.
        Integer todoNum = fileNum - finishNum;
        //开始时间
        Date startTime = socialTaskAuditProgressDTO.getStartTime();

        //对面页面属性赋值
        Label labelSuccess = this.getView().getControl(KEY_SUCCESS_NUM);
        labelSuccess.setText(String.valueOf(successNum));
        Label labelFail = this.getView().getControl(KEY_FAIL_NUM);
        labelFail.setText(String.valueOf(failNum));
        Label labelWait = this.getView().getControl(KEY_TODO_NUM);
        labelWait.setText(String.valueOf(todoNum));
        Label labelTime = this.getView().getControl(KEY_SCHEDULE_NUM);
        String consumeTime = SITDateTimeUtils.getConsumeTime(startTime);
        labelTime.setText(consumeTime);
        //进度数
        int percentage = 0;
        Label labelPercentage = this.getView().getControl(KEY_PERCENT_NUM);
        // Status 0 shows 0% and returns before setProgress, so the bar's own value is not updated
        // on this tick.
        if(status == 0) {
            labelPercentage.setText("0");
            return;
        }
        // Status 2, or all files finished (Integer.equals compares values), ends the run: the
        // label shows 100, polling stops, and the view closes, which triggers beforeClosed.
        if(status == 2 || fileNum.equals(finishNum)) {
            //进度百分比
            percentage = 100;
            //停止进度条定时器
            stopProgress(progressEvent);
            labelPercentage.setText("100");
            //关闭页面
            this.getView().close();
        }else {
            // With zero files and an unfinished status, the percentage label keeps its last text
            // and the bar is given 0.
            if(fileNum > 0) {
                //完成数/总数 *100
                percentage = new BigDecimal(String.valueOf(finishNum)).divide(new BigDecimal(String.valueOf(fileNum)),
                        2, BigDecimal.ROUND_DOWN)
                        .multiply(new BigDecimal("100")).intValue();
                labelPercentage.setText(String.valueOf(percentage));
            }
        }
        // Also reached after the finish branch, which passes 100 to the event.
        progressEvent.setProgress(percentage);
    }

    private ISITAppCache getAppCacheByRecordId( ){
        String recordId = (String)this.getView().getFormShowParameter().getCustomParam(KEY_RECORDID);
        return SITAppCache.get(recordId);
    }

    private SocialTaskAuditProgressDTO getSocialTaskAuditProgressDTO() {
        String recordId = (String)this.getView().getFormShowParameter().getCustomParam(KEY_RECORDID);
        ISITAppCache appCache = SITAppCache.get(recordId);
        // Returns null when nothing is stored under the key; every caller checks for that.
        return appCache.get(String.format(KEY_SOCIAL_TASK_AUDIT_PROGRESS, recordId),
                SocialTaskAuditProgressDTO.class);
    }

    /**
     * 停止进度条更新
     */
    private void stopProgress(ProgressEvent progressEvent) {
        // Marks the run as finished in an app cache before stopping the bar.
        ISITAppCache appCache = SITAppCache.get(KEY_RECORDID);
        appCache.put("isFinish", "true");
        // The event source is the bar that raised it, so stopping it ends further onProgress
        // ticks.
        ProgressBar bar = (ProgressBar)progressEvent.getSource();
        bar.stop();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        SocialTaskAuditProgressDTO socialTaskAuditProgressDTO = getSocialTaskAuditProgressDTO();
        if(socialTaskAuditProgressDTO != null) {
            int status = socialTaskAuditProgressDTO.getStatus();
            // The cache is cleared only after status 2; closing the view earlier leaves the
            // progress entry in place.
            if(status == 2) {
                getAppCacheByRecordId().clear();
            }
        }
    }
}
