/*
 * Wait dialog that polls the progress of a social insurance calculation check. After binding, it
 * starts the waitprogress bar at zero. Each progress tick reads counters from an app cache keyed
 * by the cacheUUID custom parameter. When the certificate check has failed, or the computed
 * percentage reaches 100, it returns the cacheUUID to the parent form and closes itself.
 */
package kd.sit.hcsi.formplugin.web.cal.task;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

public class CalCheckWaitPlugin extends AbstractFormPlugin implements ProgresssListener {
	private static Log log = LogFactory.getLog(CalCheckWaitPlugin.class);

	@Override
	public void initialize() {
		super.initialize();
		ProgressBar calCheckWaitProcess = (ProgressBar)this.getControl("waitprogress");
		// Registering the plugin here sends every progress tick of the bar to onProgress.
		calCheckWaitProcess.addProgressListener(this);
	}

	public void onProgress(ProgressEvent progressEvent) {
		Control control = (Control)progressEvent.getSource();
		String progressKey = control.getKey();
		int progress = progressEvent.getProgress();
		log.info("onProgress:{}", progress);
		String cacheUUID = (String)this.getView().getFormShowParameter().getCustomParam("cacheUUID");
		if (StringUtils.equals(progressKey, "waitprogress")) {
			queryAndSetProgressDetails(progressEvent, cacheUUID);
		}
	}

	@Override
	public void afterBindData(EventObject eventObject) {
		super.afterBindData(eventObject);
		ProgressBar calCheckWaitProcess = (ProgressBar)this.getControl("waitprogress");
		calCheckWaitProcess.start();
		calCheckWaitProcess.setPercent(0);
	}

	private void queryAndSetProgressDetails(ProgressEvent progressEvent, String cacheUUID) {
		IHRAppCache appCache = HRAppCache.get("socialCalParam_" + cacheUUID);
		// 校验证件失败
		Boolean isCheckCertFail = appCache.get("isCheckCertFail", Boolean.class);
		if (Boolean.TRUE.equals(isCheckCertFail)) {
			progressEvent.setProgress(100);
			Map<String, Object> backData = new HashMap<>(1);
			backData.put("cacheUUID", cacheUUID);
			this.getView().returnDataToParent(backData);
			this.getView().close();
			return;
		}
		// 追补社保 且 还未判断是否生成新数据
		boolean isAdd = ("2".equals(appCache.get("calType", String.class)));
		Boolean hasCheckCert = appCache.get("hasCheckCert", Boolean.class);
		if (isAdd && Boolean.FALSE.equals(hasCheckCert)) {
			return;
		}
		int successCount = appCache.get("successCount", Integer.class);
		int failCount = appCache.get("failCount", Integer.class);
		int totalCount = appCache.get("totalCount", Integer.class);
		int percentage;
		// In the supplementary case the counts fill only the upper half of the bar: with 3 of 6
		// done, 50*3/6+50 gives 75. Otherwise 3 of 6 gives 3*100/6 = 50. Integer division rounds
		// down.
		if (isAdd) {
			percentage = ((50 * (successCount + failCount)) / totalCount) + 50;
		}
		else {
			percentage = (successCount + failCount) * 100 / totalCount;
		}
		progressEvent.setProgress(percentage);
		// Reaching 100 or more ends the wait the same way a failed certificate check does.
		if (percentage >= 100) {
			Map<String, Object> backData = new HashMap<>(1);
			backData.put("cacheUUID", cacheUUID);
			this.getView().returnDataToParent(backData);
			this.getView().close();
		}
	}
}
