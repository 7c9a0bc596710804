/*
 * Form plugin on the import start page, linked to the import plugin through the list page cache
 * keyed by parent page id plus "isImportAdjustData". Opening is cancelled without a parent page.
 * On close it records that a started import continues in the background. On release it
 * force-releases the task's adjust data import mutex, clears the cache and refreshes, unless the
 * running flag shows an import in progress.
 */
package kd.sit.hcsi.formplugin.web.cal.adjust.imported;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;

public class SInsurAdjustDataHRImportStartPlugin extends AbstractFormPlugin {

	private static final Log log = LogFactory.getLog(SInsurAdjustDataHRImportStartPlugin.class);

	private static final String CURRENT_STATUS = "currentStatus";
	private static final String BACK_RUN = "backRun";

	@Override
	public void preOpenForm(PreOpenFormEventArgs args) {
		super.preOpenForm(args);
		String parentPageId = args.getFormShowParameter().getParentPageId();
		if (HRStringUtils.isEmpty(parentPageId)) {
			// The cache key and the task id both come from the parent page, so the page cannot
			// work without it.
			args.setCancel(true);
		}
	}

	/**
	 * Marks in the cache of the list page that the import continues in the background.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent event) {
		String status = this.getPageCache().get(CURRENT_STATUS);
		String taskId = this.getPageCache().get("import_taskPKid");
		boolean taskIsNotEmpty = (!StringUtils.isBlank(taskId));
		// Both a stored import task pk and the backRun status are needed to count as a background
		// run.
		boolean isRunBack = taskIsNotEmpty && BACK_RUN.equals(status);
		IFormView parentView = getView().getParentView();
		if (isRunBack && parentView != null) {
			try {
				ISITAppCache importAdjustDataCache = SITAppCache.get(parentView.getPageId() + "isImportAdjustData");
				importAdjustDataCache.put("importTaskRunBack", true);
				log.info("SInsurAdjustDataHRImportPlugin.beforeClosed: run back.");
			} catch (Exception ex) {
				log.error("SInsurAdjustDataHRImportPlugin.beforeClosed: beforeClosed error and info is ", ex);
			}
		}

	}

	/**
	 * Releases the task mutex when the page closes without a running import.
	 */
	@Override
	public void pageRelease(EventObject event) {
		try {
			IFormView parentView = getView().getParentView();
			if (parentView == null) {
				return;
			}
			ISITAppCache importAdjustDataCache = SITAppCache.get(parentView.getPageId() + "isImportAdjustData");
			// The flag is absent when no import started and is removed by releaseMutexLock once an
			// import completes, so the mutex is released in both cases.
			if (!Boolean.TRUE.equals(importAdjustDataCache.get("isImportAdjustData", Boolean.class))) {
				// The task id is read from the list page's custom params, the same source used on
				// the start event.
				Long taskId = (Long) parentView.getFormShowParameter().getCustomParam("taskId");
				MutexServiceHelper.releaseForce("hcsi_sinsurtask", String.valueOf(taskId), SocialOperationEnum.OP_IMPORT_ADJUSTDATA.getOperationKey());
				importAdjustDataCache.clear();
				getView().invokeOperation("refresh");
				log.info("SInsurAdjustDataHRImportPlugin.pageRelease: release mutex.");
			}
		} catch (Exception ex) {
			log.error("SInsurAdjustDataHRImportPlugin.pageRelease: get importAdjustDataCache error and info is ", ex);
		}
	}

}
