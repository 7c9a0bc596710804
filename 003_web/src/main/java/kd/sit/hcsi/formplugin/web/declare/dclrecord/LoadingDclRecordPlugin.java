/*
 * Drives the progress dialog of a declaration-record or declaration-person generation task running
 * in the background. The task's state is read from an app cache whose name comes from the page's
 * cacheKey custom parameter, and the same cache also holds warning record ids, changed-file id
 * lists and the floating task id. The progress bar's events repeatedly read the progress DTO and
 * turn its counts into a percentage, labels and panel visibility. When the task is complete, the
 * bar stops, the finish panels show, and the parent list is refreshed. When the page is closed,
 * the task is either handed to the background task helper or confirmed as completed, and the cache
 * is cleared.
 */
package kd.sit.hcsi.formplugin.web.declare.dclrecord;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.hcsi.business.declare.service.DclRecordService;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * 申报记录生成进度条插件
 * </p>
 */
public class LoadingDclRecordPlugin extends AbstractBasePlugIn implements ProgresssListener {

    /**
     * Keys of labels, buttons and panels on the form; the setVisible calls below switch them
     * between the running and the finished layout.
     */
    private static final String LABEL_TITLE = "title";

    private static final String LABEL_PROGRESS_TIPS = "tipslb";

    /**
     * 申报记录数
     */
    private static final String LABEL_SUM_DCL_RECORD_NUM = "sumdclrecordnumlb";

    private static final String BTN_KNOW = "btn_know";

    /**
     * 后台挂起
     */
    private static final String BTN_RUN_IN_BACK = "btn_run_in_back";

    private static final String FAIL_DETAIL_HYPER = "viewexpfiile";

    /**
     * 查看报表
     */
    private static final String VIEW_REPORT = "viewreport";

    /**
     * 结束
     */
    private static final String KEY_PANEL_FINISH = "panelfinish";

    /**
     * 成功进度条界面
     */
    private static final String KEY_PANEL_SUSSESS = "successbarflex";

    /**
     * 进度条面板界面
     */
    private static final String KEY_PROGRESS_FLEX = "progressflex";

    /**
     * 显示进度百分比的标签
     */
    private static final String PROGRESS_NUM_LABEL = "progressnumlabel";

    /**
     * 进度条
     */
    private static final String KEY_PROGRESSBARAP = "progressbarap";

    /**
     * 成功的进度条
     */
    private static final String KEY_SUCCESSBARAP = "successbarap";


    /**
     * Declared form size and F7 form and list ids.
     */
    private static final String WIDTH = "960px";

    private static final String HEIGHT = "580px";

    private static final String BILL_FORM_ID = "hcsi_sinsurgendetailf7";

    private static final String BILL_LIST_F7 = "hcsi_sinsurgendetaillist";

    /**
     * These values, like the OK button key, are not read anywhere in the methods below.
     */
    private static final String BTN_OK = "btnok";

    /**
     * 处理中
     */
    private static final String KEY_PANEL_HANDLING = "panelhandling";

    /**
     * 耗时
     */
    private static final String KEY_TIMELABEL = "timelabel";

    /**
     * 缓存键
     */
    private static final String CACHE_KEY = "cacheKey";

    /**
     * 是否申报记录列表 视图
     */
    private static final String IS_DCL_RECORD_LIST_VIEW = "isDclRecordListView";

    /**
     * 申报记录生成进度
     */
    private static final String KEY_DCL_RECORD_PROGRESS = "DclRecordProgress_%s";

    @Override
    public void initialize() {
        super.initialize();
        // 进度条添加监听器
        ProgressBar progress = this.getControl(KEY_PROGRESSBARAP);
        // Registering this plugin as the progress listener is what makes the bar call onProgress
        // on each tick after startTask starts it.
        progress.addProgressListener(this);
        // 查看失败按钮增加监听
        Label label = this.getControl(FAIL_DETAIL_HYPER);
        label.addClickListener(this);
        // 查看报表按钮增加监听
        Label viewReport = this.getControl(VIEW_REPORT);
        viewReport.addClickListener(this);
    }

    /**
     * 新建数据后初始化界面
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Sets the initial layout before data binding: the title, the record count and a 0% label.
        this.initView();
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        CalTaskProgressInfoDTO calTaskProgressInfoDTO = getCalTaskProgressInfoDTO();
        // Fills the labels once from whatever progress is already cached; with no event passed,
        // setFormInfo cannot stop a bar here.
        setFormInfo(calTaskProgressInfoDTO, null);
    }

    @Override
    public void afterBindData(EventObject e) {
        // When the opener marks the task as already ended, the bar is never started; the page is
        // drawn straight in its finished state from the cached counts.
        if (Boolean.TRUE.toString().equals(this.getView().getFormShowParameter().getCustomParam("isTaskEnd"))) {
            ProgressBar progressBar = this.getControl(KEY_PROGRESSBARAP);
            progressBar.setPercent(100);
            // 设置成功进度条界面可见
            setProgressFlex(Boolean.TRUE);
            CalTaskProgressInfoDTO calTaskProgressInfoDTO = getCalTaskProgressInfoDTO();
            // 获取失败数
            int fail = 0;
            if (calTaskProgressInfoDTO != null) {
                fail = calTaskProgressInfoDTO.getFail();
            }
            // 设置界面数据
            setFormInfo(calTaskProgressInfoDTO, null);
            // 停止进度条及业务判断
            setStopProgressFormInfo();
            return;
        }
        // 进度条界面加载完成，启动进度条
        this.startTask();
    }

    /**
     * 进度条每次更新进度触发的事件
     *
     * @param progressEvent
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Control control = (Control) progressEvent.getSource();
        String progressKey = control.getKey();
        // 获取处理进度
        if (SITStringUtils.equals(progressKey, KEY_PROGRESSBARAP)) {
            CalTaskProgressInfoDTO calTaskProgressInfoDTO = getCalTaskProgressInfoDTO();
            setFormInfo(calTaskProgressInfoDTO, progressEvent);
        }

    }

    /**
     * 元素点击事件触发
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control itemControl = (Control) evt.getSource();
        String itemKey = itemControl.getKey();
        switch (itemKey) {
            case FAIL_DETAIL_HYPER:
                List<Long> warnDclRecordList = this.getWarnDclRecordIds();
                // Counts the error rows saved for the warned records; if none are left, a tip is
                // shown instead of an empty error list.
                int fileExpCount = HRBaseServiceHelper.create("hcsi_dclfileexp")
                        .count("hcsi_dclfileexp", new QFilter("dclrecord", "in", warnDclRecordList).toArray());
                if (fileExpCount == 0) {
                    this.getView().showTipNotification(HCSIErrInfoEnum.DCL_RECORD_ERROR_CLEAR.getErrInfo());
                    return;
                }
                ListShowParameter listShowParameter = DclRecordHelper.showExpForm(warnDclRecordList);
                this.getView().showForm(listShowParameter);
                break;
            case VIEW_REPORT:
                Map<String, List<Long>> changedDclRecords = this.getChangedDclRecords();
                // Adds the sizes of the added, updated and deleted id lists; getChangedDclRecords
                // always fills all three keys, so no null list is summed.
                long sum = changedDclRecords.values().stream().mapToLong(Collection::size).sum();
                Long dclRecordId = this.getAppCacheByCacheKey().get("dclRecordId", Long.class);
                // 校验是否有变化的数据
                FormShowParameter formShowParameter;
                // The differences report needs at least one changed id and a record id in the
                // cache; otherwise the empty report is opened.
                if (sum > 0 && dclRecordId != null) {
                    // 打开申报人员差异报表页面
                    formShowParameter = DclRecordService.getFormShowParam(LoadingDclRecordPlugin.class.getName(), "hcsi_dclpersonupdated");
                    formShowParameter.setCustomParam("addFiles", changedDclRecords.get("addFiles"));
                    formShowParameter.setCustomParam("updateFiles", changedDclRecords.get("updateFiles"));
                    formShowParameter.setCustomParam("deleteFiles", changedDclRecords.get("deleteFiles"));
                    formShowParameter.setCustomParam("dclRecordId", dclRecordId);
                    this.getView().showForm(formShowParameter);
                } else {
                    // 打开申报人差异空报表页面
                    formShowParameter = DclRecordService.getFormShowParam(LoadingDclRecordPlugin.class.getName(), "hcsi_dclpersonempty");
                    this.getView().showForm(formShowParameter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        CalTaskProgressInfoDTO calTaskProgressInfo = this.getCalTaskProgressInfoDTO();
        // 无进度信息时直接关闭页面
        if (calTaskProgressInfo != null) {
            int status = calTaskProgressInfo.getStatus();
            String floatingDclRecordId = this.getAppCacheByCacheKey().get("floatingDclRecordId", String.class);
            if (StringUtils.isEmpty(floatingDclRecordId)) {
                return;
            }
            // 1. 移除缓存中的进度条页面唯一标识
            HRBackgroundTaskHelper.getInstance().removeProgressPageId(this.getView().getMainView(), floatingDclRecordId);
            // 如果是在挂起动作中则不再触发挂起提示，不是则需要触发挂起
            Boolean isBackground = (Boolean) this.getView().getFormShowParameter().getCustomParam("isBackground");
            // 2. 正常关闭和异常关闭都会走该事件，通过传入上一个界面的进度条页面唯一标识及当前状态更新进度状态
            if (status != 2) {
                if (isBackground == null) {
                    HRBackgroundTaskHelper.getInstance().showBaskgroundTask(floatingDclRecordId);
                }
            } else {
                HRBackgroundTaskHelper.getInstance().confirmEndTask(floatingDclRecordId, "COMPLETED");
                // 3. 清除缓存
                this.getAppCacheByCacheKey().clear();
            }
        }
    }

    /**
     * 更新申报记录生成主界面
     */
    private void updateParentView() {
        // Without a parent view, such as when the page was opened from the background task list,
        // nothing is refreshed.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            // 主界面加载刷新方法
            parentView.invokeOperation("refresh");
            // 刷新进度条界面
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * 启动任务
     */
    private void startTask() {
        // 启动进度条
        ProgressBar progress = this.getControl(KEY_PROGRESSBARAP);
        progress.start();
    }

    /**
     * 获取任务进度信息DTO
     */
    private CalTaskProgressInfoDTO getCalTaskProgressInfoDTO() {
        // The cache key must be passed as a custom parameter by the opener; the DTO is stored in
        // that cache under the formatted progress key.
        String cacheKey = (String) this.getView().getFormShowParameter().getCustomParam(CACHE_KEY);
        ISITAppCache appCache = SITAppCache.get(cacheKey);
        // 获取申报记录生成进度数据
        return appCache.get(String.format(Locale.ROOT, KEY_DCL_RECORD_PROGRESS, cacheKey), CalTaskProgressInfoDTO.class);
    }

    /**
     * 获取 AppCache
     */
    private ISITAppCache getAppCacheByCacheKey() {
        String cacheKey = (String) this.getView().getFormShowParameter().getCustomParam(CACHE_KEY);
        return SITAppCache.get(cacheKey);
    }

    /**
     * 停止进度条
     *
     * @param progressEvent 进度条更新事件
     */
    private void stopProgress(ProgressEvent progressEvent) {
        // 设置进度条界面
        setStopProgressFormInfo();
        // The source of the event is the bar that sent the tick, so stopping it ends the polling.
        ProgressBar bar = (ProgressBar) progressEvent.getSource();
        bar.stop();
        //若在申报记录列表中操作，则刷新列表数据
        this.updateParentView();
    }

    /**
     * 设置进度条界面信息
     */
    private void setStopProgressFormInfo() {
        // Switches to the finished layout: hides the running panels and the run-in-background
        // button, and shows the finish and success panels with the "got it" button.
        this.getView().setVisible(false, KEY_PANEL_HANDLING, KEY_PROGRESS_FLEX, BTN_RUN_IN_BACK);
        this.getView().setVisible(true, KEY_PANEL_FINISH, KEY_PANEL_SUSSESS, BTN_KNOW);
        showFailAndDetailLabel();
        // 进度条完成标识
        ISITAppCache appCache = SITAppCache.get(CACHE_KEY);
        appCache.put("isFinish", Boolean.TRUE.toString());
    }

    /**
     * 设置进度条相关值
     *
     * @param progressInfoDTO 任务进度信息
     * @param progressEvent   进度对象
     */
    private void setFormInfo(CalTaskProgressInfoDTO progressInfoDTO, ProgressEvent progressEvent) {
        // 处理总记录数
        int total = 0;
        // 处理成功数
        int success = 0;
        // 处理异常数
        int fail = 0;
        // 任务状态
        int status = 2;
        // 开始及结束时间
        Date stime = new Date();
        Date etime = new Date();
        if (progressInfoDTO != null) {
            // 任务执行状态
            status = progressInfoDTO.getStatus();
            // 处理总记录数
            total = progressInfoDTO.getTotal();
            // 处理成功数
            success = progressInfoDTO.getSuccess();
            // 处理异常数
            fail = progressInfoDTO.getFail();
            // 开始时间
            stime = progressInfoDTO.getStartTime();
            // 结束时间
            etime = progressInfoDTO.getEndTime();
        } else if (progressEvent != null){
            // 直接停止进度条，展示界面
            stopProgress(progressEvent);
        }
        // 已处理 = 处理成功数 + 处理异常数
        int finish = success + fail;
        // 计算处理总耗时
        Label labelTime = this.getView().getControl(KEY_TIMELABEL);
        // A null start or end time is replaced with the current time, so a task with no end time
        // yet shows the time elapsed up to now.
        stime = stime == null ? new Date() : stime;
        etime = etime == null ? new Date() : etime;
        String consumeTime = SITDateTimeUtils.getConsumeTime(stime, etime);
        labelTime.setText(HCSIErrInfoEnum.COMMON_USING_TIME.getErrInfo(new Object[]{consumeTime}));
        // 默认百分比
        int percentage = 0;
        // An ended task opened from the opener skips all percentage maths and always shows 100%;
        // the bar's own progress value is then not set.
        if (Boolean.TRUE.toString().equals(this.getView().getFormShowParameter().getCustomParam("isTaskEnd"))) {
            // 设置进度条显示界面
            this.setPercentageLabel(100);
            // 设置成功进度条界面可见
            setProgressFlex(true);
            //若在申报记录列表中操作，则刷新列表数据
            this.updateParentView();
            return;
        }
        // 如果任务执行状态为等待状态
        if (status == 0) {
            this.setPercentageLabel(percentage);
            return;
        }
        // 如果任务执行状态为已完成状态或者处理总记录数与已处理相等
        if (status == 2 || total == finish) {
            percentage = 100;
            // 停止进度条及展示界面
            if (progressEvent != null) {
                stopProgress(progressEvent);
            }
            // 设置进度条显示界面
            this.setPercentageLabel(percentage);
        } else if (total > 0) {
            // 百分比 = 已处理 ÷ 处理总记录数 × 100
            percentage = new BigDecimal(String.valueOf(finish)).divide(new BigDecimal(String.valueOf(total)), 2, BigDecimal.ROUND_DOWN).multiply(new BigDecimal("100")).intValue();
            // 设置进度条显示界面
            this.setPercentageLabel(percentage);
            // Reaching 100 here needs finish to be at least total after rounding; when total is 0
            // or less and none of the earlier cases apply, the percentage stays 0.
            if (percentage == 100) {
                // 设置成功进度条界面可见
                setProgressFlex(true);
                //若在申报记录列表中操作，则刷新列表数据
                this.updateParentView();
            }
        }
        // 设置值
        if (progressEvent != null) {
            // Feeds the percentage back to the client bar; without this the bar's display would
            // not advance.
            progressEvent.setProgress(percentage);
        }
    }

    /**
     * 设置成功的进度条的flexpanel可见状态，并使相关元素显示
     *
     * @param visible 显示状态
     */
    private void setProgressFlex(Boolean visible) {
        // 成功进度条面板以及知道了按钮的可见状态与其相同
        this.getView().setVisible(visible, KEY_PANEL_SUSSESS, BTN_KNOW);
        // 运行后台以及进度条的可见状态与其相反
        this.getView().setVisible(!visible, KEY_PROGRESSBARAP, BTN_RUN_IN_BACK);
        if (visible) {
            showFailAndDetailLabel();
        }
    }

    /**
     * 判断是否为申报记录列表进来的申报记录生成
     *
     * @return 是否为申报记录列表进来的生成
     */
    private boolean isDclRecordListView() {
        // True only when the custom parameter is the Boolean TRUE; a missing value or a string
        // counts as false.
        return Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam(IS_DCL_RECORD_LIST_VIEW));
    }

    /**
     * 根据不同页面渲染页面
     */
    private void initView() {
        Boolean isDclRecordListView = isDclRecordListView();
        // 设置标题
        Label title = this.getControl(LABEL_TITLE);
        // 设置成功处理的申报记录数
        Label sumDclRecordNumLb = this.getControl(LABEL_SUM_DCL_RECORD_NUM);
        // The opener must pass successfulDclRecordNum as an Integer; the cast unboxes it, so a
        // missing value fails here.
        int successfulDclRecordNum = (int) this.getView().getFormShowParameter().getCustomParams().get("successfulDclRecordNum");
        sumDclRecordNumLb.setText(String.valueOf(successfulDclRecordNum));
        // The record-list view hides the report link and uses the record title; the person view
        // uses the person title and keeps the report link.
        if (isDclRecordListView) {
            title.setText(HCSIErrInfoEnum.DCL_RECORD_PROGRESS_TITLE.getErrInfo());
            // 隐藏查看报表
            this.getView().setVisible(false, VIEW_REPORT);
        } else {
            title.setText(HCSIErrInfoEnum.DCL_PERSON_PROGRESS_TITLE.getErrInfo());
        }

        // 切换申报记录处理进度和申报人员处理进度
        this.getView().setVisible(isDclRecordListView, "dclrecordnumap");
        this.getView().setVisible(!isDclRecordListView, "dclpersonnumap");

        // 设置初始百分比
        this.setPercentageLabel(0);
        // 设置不可见
        this.getView().setVisible(false, KEY_PANEL_FINISH, KEY_PANEL_SUSSESS,
                FAIL_DETAIL_HYPER, VIEW_REPORT, BTN_KNOW);
    }

    /**
     * 设置百分比标签
     *
     * @param percentage 百分比
     */
    private void setPercentageLabel(int percentage) {
        // 设置百分比
        Label labelPercentage = this.getView().getControl(LABEL_PROGRESS_TIPS);
        if (isDclRecordListView()) {
            // The same percentage is worded differently for the record list and for the person
            // generation.
            labelPercentage.setText(HCSIErrInfoEnum.DCL_RECORD_PROGRESS_TIPS.getErrInfo(new Object[]{String.valueOf(percentage)}));
        } else {
            labelPercentage.setText(HCSIErrInfoEnum.DCL_PERSON_PROGRESS_TIPS.getErrInfo(new Object[]{String.valueOf(percentage)}));
        }
    }

    /**
     * 显示失败和查看详情Label
     */
    private void showFailAndDetailLabel() {
        // 判断是否显示失败超链接
        Boolean isShowDetail = this.getWarnDclRecordIds().size() > 0;
        this.getView().setVisible(isShowDetail, FAIL_DETAIL_HYPER);
        // 判断是否显示查看报表超链接
        Boolean visible = !this.isDclRecordListView();
        this.getView().setVisible(visible, VIEW_REPORT);
    }

    /**
     * 获取警告信息的申报记录id集合
     *
     * @return 警告信息的申报记录id集合
     */
    private List<Long> getWarnDclRecordIds() {
        ISITAppCache appCache = this.getAppCacheByCacheKey();
        // The task stores the warned record ids under the key "hcsi_dclfileexp"; when that key is
        // absent, an empty list is returned so callers never see null.
        List<Long> warnDclRecordList = appCache.get("hcsi_dclfileexp", List.class);
        if (warnDclRecordList == null) {
            return Collections.emptyList();
        }
        return warnDclRecordList;
    }

    /**
     * 获取变化的申报记录id集合列表
     *
     * @return 变化的申报记录id集合列表
     */
    private Map<String, List<Long>> getChangedDclRecords() {
        ISITAppCache appCache = this.getAppCacheByCacheKey();
        Map<String, List<Long>> changedDclRecords = new HashMap<>(4);
        // Each of the three keys is always put in the map, with an empty list when the cache has
        // no entry for it.
        this.initChangedDclRecords(appCache, changedDclRecords, "addFiles");
        this.initChangedDclRecords(appCache, changedDclRecords, "updateFiles");
        this.initChangedDclRecords(appCache, changedDclRecords, "deleteFiles");
        return changedDclRecords;
    }

    /**
     * 从缓存中加载变化的申报记录id集合列表
     *
     * @param appCache            缓存
     * @param changedDclRecords   变化的申报记录id集合列表
     * @param key                 保存至appCache的key
     */
    private void initChangedDclRecords(ISITAppCache appCache, Map<String, List<Long>> changedDclRecords, String key) {
        // Reads the id list for any of the three keys; the local name refers to added files, but
        // the same code serves the update and delete keys too.
        List<Long> addFiles = appCache.get(key, List.class);
        if (addFiles == null) {
            addFiles = Collections.emptyList();
        }
        changedDclRecords.put(key, addFiles);
    }
}
