/*
 * Shows social insurance adjustment data for one calculation task in a paged grid whose amount
 * columns are built at runtime from an item map cached per task id and person page id. The same
 * column list is built three times: initialize swaps the template grid, loadCustomControlMetas
 * sends the column metadata to the client, and getEntityType registers matching properties on a
 * cloned entity type. onGetControl then supplies the grid and an AmountEdit for each item column.
 * Delete, modify and export are gated in beforeDoOperation by a data-right check, a permission
 * check and a task-level mutex lock, and the work runs in afterDoOperation. Later paths release
 * that lock: confirm callbacks, the child form's close callback, and page release.
 */
package kd.sit.hcsi.formplugin.web.cal.adjust.dynamic;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.Features;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.sit.hcsi.business.caladjust.dto.AdjustDataDTO;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.caladjust.helper.AdjustDataHelper;
import kd.sit.hcsi.business.caladjust.service.AdjustDataService;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.sitbp.business.dynamic.grid.DecimalFieldParamContainer;
import kd.sit.sitbp.business.dynamic.grid.EntryParamContainer;
import kd.sit.sitbp.business.dynamic.grid.EntryParamContainerBaseHelper;
import kd.sit.sitbp.business.dynamic.grid.TextFieldParamContainer;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 动态列展示调整数据
 */
public class SocInsuranceAdjustDataViewPlugin extends AbstractFormPlugin implements SearchEnterListener {

	/**
	 * Resource project name passed to ResManager.loadKDString for every localized message in this
	 * plugin.
	 */
	private static final String SYSTEM_TYPE = "sit-hcsi-formplugin";
	/**
	 * Matched with String.contains in getTextFieldParamContainer, so any key that is a substring
	 * of this list is pinned; of the fixed columns, filenumber, name and empnumber match.
	 */
	private static String FIXED_FIELD="name,filenumber,empnumber";
	/**
	 * Passed to setLock on every fixed and item column.
	 */
	private static final String LOCK_STRING = "new,edit,view,submit,audit";


	private static final Log logger = LogFactory.getLog(SocInsuranceAdjustDataViewPlugin.class);

	/**
	 * Operation keys matched in beforeDoOperation and afterDoOperation.
	 */
	private static final String OP_KEY_REFRESH = "donothing_refresh";
	private static final String OP_KEY_ADD = "donothing_add";
	private static final String OP_KEY_DELETE = "donothing_delete";
	private static final String OP_KEY_MODIFY = "donothing_modify";
	private static final String OP_KEY_IMPORT = "donothing_import";
	private static final String OP_KEY_EXPORT = "donothing_export";
	/**
	 * Callback ids of the delete and export confirm dialogs, dispatched in confirmCallBack.
	 */
	private static final String CALLBACK_DELETE = "callback_delete";
	private static final String CONFIRM_EXPORT_CALLBACK = "confirm_export_callback";
	/**
	 * Mutex operation key; together with entity "hcsi_sinsurtask" and the task id it identifies
	 * the single lock shared by delete, modify and export.
	 */
	private static final String LOCK_KEY = "donothing_adjustdetail";


	@Override
	public void initialize() {
		super.initialize();
		// Registers entryentity as a custom control, then replaces the template grid with one
		// whose columns come from the cached item map.
		getView().addCustomControls(new String[]{"entryentity"});
		createAndReplaceEntryControl();
	}



	@Override
	public void search(SearchEnterEvent evt) {
		// The search text is cached under task and page id, and the grid is reloaded from page 1
		// so results do not start on a page that may no longer exist; updateView pushes the new
		// rows to the client.
		String searchText = evt.getText();
		String pageId = getPersonPageId();
		AdjustDataHelper.cacheSearchText(searchText, getTaskId(), pageId);
		AdjustDataHelper.loadGridData(getTaskId(), getPersonPageId(), getModel(), 1, getPageRow(), this.getView().getPageCache());
		this.getView().updateView("entryentity");
	}



	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Routes Enter on the search box to search.
		Search search = getView().getControl("searchap");
		search.addEnterListener(this);

	}




	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs metasArgs) {
		// Task id and person page id are read straight from the show parameter passed in the
		// event. Only the "columns" part of the built control is sent, under id entryentity; with
		// no cached item map only the fixed columns appear.
		FormShowParameter formShowParam = (FormShowParameter) metasArgs.getSource();
		Long taskId = (Long) formShowParam.getCustomParam("taskId");
		String personPageId = (String) formShowParam.getCustomParam("personPageId");
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
				MetadataDao.getIdByNumber(formShowParam.getFormId(), MetaCategory.Entity), MetaCategory.Entity);
		Map<Long, Map<String, Object>> itemMap = AdjustDataHelper.getCacheItemMap(taskId, personPageId);
		EntryAp entryAp = createEntryAp(entityMetadata, itemMap);
		Object columns = entryAp.createControl().get("columns");
		Map<String, Object> mapEntry = new HashMap<>();
		mapEntry.put("id", "entryentity");
		mapEntry.put("columns", columns);
		metasArgs.getItems().add(mapEntry);
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs eventArgs) {
		MainEntityType newMainType;
		// Works on a clone of the original type and registers one property per fixed and item
		// column on entryentity. It then clones once more and returns that as the new type. A
		// clone failure is rethrown as KDBizException.
		MainEntityType oldMainType = eventArgs.getOriginalEntityType();
		try {
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException e1) {
			throw new KDBizException(e1.getMessage());
		}

		Long taskId = getTaskId();
		String personPageId = getPersonPageId();
		Map<Long, Map<String, Object>> itemMap = AdjustDataHelper.getCacheItemMap(taskId, personPageId);
		registerProp((EntryType) newMainType.getAllEntities().get("entryentity"), itemMap, taskId);

		try {
			newMainType = (MainEntityType) newMainType.clone();
		} catch (CloneNotSupportedException e1) {
			throw new KDBizException(e1.getMessage());
		}
		eventArgs.setNewEntityType(newMainType);
	}

	@Override
	public void afterCreateNewData(EventObject eventObject) {
		// Fills the new model with page 1 of the grid data, using the grid's page size.
		AdjustDataHelper.loadGridData(getTaskId(), getPersonPageId(), getModel(), 1
				, getPageRow(), this.getView().getPageCache());
	}

	@Override
	public void onGetControl(OnGetControlArgs args) {
		// entryentity gets a freshly built grid; every other key is tried as an item column and
		// gets no control unless it names a cached item.
		String key = args.getKey();
		//entryEntity
		if (SITStringUtils.equals(key, "entryentity")) {
			EntryGrid entryGrid = createEntryControl();
			args.setControl(entryGrid);
		} else {
			//项目列
			initItemField(args, key);
		}

	}


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		//修改/删除/引出前校验当前用户是否有对应的权限
		super.beforeDoOperation(args);
		// Refresh only clears the rows here; afterDoOperation then reopens the form. For delete,
		// modify and export, passing checkAuthAndLock leaves the lock held by this page.
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		switch (operateKey){
			case OP_KEY_REFRESH:
				this.getModel().deleteEntryData("entryentity");
				break;
			case OP_KEY_DELETE:
			case OP_KEY_MODIFY:
			case OP_KEY_EXPORT:
				// A failed auth or lock check cancels the operation and stops here, so the
				// existence check does not run.
				boolean flag = checkAuthAndLock(operateKey, true);
				if (!flag) {
					args.setCancel(true);
					break;
				}

				//判断所选的数据是否存在
				boolean exist = checkDataExist(operateKey);
				// The lock was acquired just above, so cancelling here must release it or later
				// operations on this task would be refused.
				if (!exist) {
					releaseLock(LOCK_KEY);
					args.setCancel(true);
				}

				break;
			default:
				break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Modify keeps the lock until the child form closes; delete keeps it until the confirm
		// answer; export releases it inside doAdjExportData.
		String operateKey = args.getOperateKey();
		switch (operateKey){
			case OP_KEY_REFRESH:
				refreshGridData();
				break;
			case OP_KEY_DELETE:
				showDeleteConfirm();
				break;
			case OP_KEY_MODIFY:
				openAdjustDataView();
				break;
			case OP_KEY_EXPORT:
				doAdjExportData();
				break;
			default:
				break;
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		String callBackId = event.getCallBackId();
		switch (callBackId){
			case CONFIRM_EXPORT_CALLBACK:
				// Reached only when export had no selection; it passes an empty id list, the case
				// in which doAdjExportData counted every row matching the cached search text for
				// the prompt.
				if (MessageBoxResult.Yes.equals(event.getResult())) {
					AdjustDataService service = new AdjustDataService();
					service.exportAdjustData(this.getTaskId(), this.getPersonPageId(), this.getView(), new ArrayList<String>(0));
					SITLogServiceHelper.addLog(this.getView().getFormShowParameter().getCheckRightAppId()
							, "hcsi_viewadjustdata"
							, ResManager.loadKDString("引出", "SocInsuranceAdjustDataViewPlugin_16"
									, SYSTEM_TYPE
									, new Object[0])
							, ResManager.loadKDString("引出成功。", "SocInsuranceAdjustDataViewPlugin_17"
									, SYSTEM_TYPE
									, new Object[0]));

				}

				break;
			case CALLBACK_DELETE:
				if (MessageBoxResult.Yes.equals(event.getResult())) {
					// The lock is already held since beforeDoOperation, so only data rights and
					// permission are rechecked, in case they changed while the dialog was open.
					boolean flag = checkAuthAndLock(OP_KEY_DELETE, false);
					if (flag) {
						deleteAdjustData();
						refreshGridData();
						this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "SocInsuranceAdjustDataViewPlugin_6"
								, SYSTEM_TYPE
								, new Object[0]));
						SITLogServiceHelper.addLog(this.getView().getFormShowParameter().getCheckRightAppId()
								, "hcsi_viewadjustdata"
								, ResManager.loadKDString("删除", "SocInsuranceAdjustDataViewPlugin_15"
										, SYSTEM_TYPE
										, new Object[0])
								, ResManager.loadKDString("删除成功。", "SocInsuranceAdjustDataViewPlugin_6"
										, SYSTEM_TYPE
										, new Object[0]));
					}
				}
				// Runs on both Yes and No, ending the lock taken before the delete prompt.
				releaseLock(LOCK_KEY);
				break;
			default:
				break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// The action id matches the CloseCallBack set in openAdjustDataView; the grid is reloaded
		// to show the adjusted values before the modify lock is released.
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId){
			case "hcsi_sinsurresultadj":
				refreshGridData();
				releaseLock(LOCK_KEY);
				break;
			default:
				break;

		}
	}

	@Override
	public void pageRelease(EventObject eventObject) {
		// Releases any lock this page may still hold and clears the helper cache for this task and
		// person page id.
		releaseLock(LOCK_KEY);
		AdjustDataHelper.clearCache(this.getTaskId(), this.getPersonPageId());
	}
	//释放锁
	private void releaseLock(String opKeyModify) {
		// The lock is identified by entity "hcsi_sinsurtask", the task id as a string and the
		// given operation key.
		MutexServiceHelper.release("hcsi_sinsurtask"
				, String.valueOf(this.getTaskId()), opKeyModify);
	}

	private boolean checkDataExist(String operateKey) {
		// Export is exempt because it may run with no selection. Delete and modify need at least
		// one selected row, and the selected idstr values must parse as longs, e.g. "101","102"
		// become [101, 102]. A zero count from the query means none of them still exists, which is
		// reported and logged.
		if (!SITStringUtils.equals(operateKey, OP_KEY_EXPORT)) {
			List<String> fielIdStrList = getSelectedIdList(true);
			if (SITListUtil.isEmpty(fielIdStrList)) {
				return false;
			}
			List<Long> fileIdList = fielIdStrList.stream().map(single -> Long.parseLong(single)).collect(Collectors.toList());
			int count = AdjustDataHelper.querySelectAdjustData(this.getTaskId(), fileIdList);
			if (count == 0) {
				String msg = ResManager.loadKDString("数据已不存在，请刷新页面。", "SocInsuranceAdjustDataViewPlugin_14"
						, SYSTEM_TYPE
						, new Object[0]);
				this.getView().showErrorNotification(msg);
				String opkeyMsg = getOpMsg(operateKey);
				SITLogServiceHelper.addLog(getView().getFormShowParameter().getCheckRightAppId()
						, "hcsi_viewadjustdata"
						, opkeyMsg
						, msg);
				return false;
			}
		}
		return true;
	}

	/**
	 * 授权对象是否被改变
	 */
	private boolean checkDataAuth() {
		// Looks up the parent page's show parameter in the session; a missing parent passes. When
		// the parent has its data right cancelled, the flag is copied to this page and an OK-only
		// dialog tells the user to reopen.
		FormShowParameter parentViewParameter = SessionManager.getCurrent()
				.getFormShowParameter(this.getView().getFormShowParameter().getParentPageId());
		if(parentViewParameter != null && parentViewParameter.isCancelDataRight()) {
			this.getView().getFormShowParameter().setCancelDataRight(true);
			String msg = ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。",
					"SocInsuranceAdjustDataViewPlugin_11", SYSTEM_TYPE, new Object[0]);

			this.getView().showConfirm(msg, MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener("1000200"));
			return false;
		}
		return true;
	}

	private void doAdjExportData() {
		Long taskId = this.getTaskId();
		String personPageId = this.getPersonPageId();
		// The selection is read without a warning because an empty selection means exporting
		// everything that matches the search. With no rows the user gets a tip and a log entry.
		// Otherwise the confirm shows the count, e.g. 25 rows gives a prompt naming 25, and the
		// export itself runs in confirmCallBack.
		List<String> idStrList = getSelectedIdList(false);
		if (SITListUtil.isEmpty(idStrList)) {
			int dataSize = getDataSize(taskId, personPageId);
			if (dataSize == 0) {
				String noDataMsg = ResManager.loadKDString("暂无数据可以引出。", "SocInsuranceAdjustDataViewPlugin_12"
						, SYSTEM_TYPE
						, new Object[0]);
				this.getView().showTipNotification(noDataMsg);
				SITLogServiceHelper.addLog(this.getView().getFormShowParameter().getCheckRightAppId()
						, "hcsi_viewadjustdata"
						, ResManager.loadKDString("引出", "SocInsuranceAdjustDataViewPlugin_16"
								, SYSTEM_TYPE
								, new Object[0])
						, noDataMsg);
			} else {
				String msg = MessageFormat.format(ResManager.loadKDString("当前操作将引出{0}张调整数据，确定是否引出？", "SocInsuranceAdjustDataViewPlugin_13"
						, SYSTEM_TYPE
						, new Object[0])
						, dataSize);
				this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_EXPORT_CALLBACK, this));
			}

		} else {
			// With a selection the chosen ids are exported at once with no prompt.
			AdjustDataService service = new AdjustDataService();
			service.exportAdjustData(taskId, personPageId, this.getView(), idStrList);
			SITLogServiceHelper.addLog(this.getView().getFormShowParameter().getCheckRightAppId()
					, "hcsi_viewadjustdata"
					, ResManager.loadKDString("引出", "SocInsuranceAdjustDataViewPlugin_16"
							, SYSTEM_TYPE
							, new Object[0])
					, ResManager.loadKDString("引出成功。", "SocInsuranceAdjustDataViewPlugin_17"
							, SYSTEM_TYPE
							, new Object[0]));
		}
		// Reached on every branch, so the lock is released before any export confirm is answered.
		releaseLock(LOCK_KEY);
	}

	private int getDataSize(Long taskId, String personPageId) {
		// Returns 0 when the helper finds no file ids for the task. Otherwise it counts
		// calculation persons among those ids that match the cached search text.
		String searchText = AdjustDataHelper.getCacheSearchText(taskId, personPageId);
		List<Long> personIds = AdjustDataHelper.getAdjustDataFileIdList(taskId, new ArrayList<>(0));
		if (SITListUtil.isEmpty(personIds)) {
			return 0;
		}
		int dataSize = AdjustDataHelper.getCalPersonDyObjCount(personIds, searchText, taskId);
		return dataSize;
	}

	private boolean checkAuthAndLock(String operateKey, boolean checkLock) {
		//修改/删除/引出前校验当前用户是否有对应的权限
		boolean dataAuth = checkDataAuth();
		if (!dataAuth) {
			return false;
		}
		// Export is checked against a different permission item than delete and modify; both are
		// looked up on app "hcsi" and entity "hcsi_calperson".
		String permission;
		if (SITStringUtils.equals(OP_KEY_EXPORT, operateKey))
			permission = "4730fc9f000004ae";
		else
			permission = "4715a0df000000ac";

		if (!SITPermissionServiceHelper.hasPerm("hcsi"
				, "hcsi_calperson", permission)) {
			this.getView().showErrorNotification(HCSIErrInfoEnum.ADJUST_DATA_WITHOUT_MODIFY_PERMISSION.getErrInfo());
			String opkeyMsg = getOpMsg(operateKey);
			SITLogServiceHelper.addLog(getView().getFormShowParameter().getCheckRightAppId()
					, "hcsi_viewadjustdata"
					, opkeyMsg
					, HCSIErrInfoEnum.ADJUST_DATA_WITHOUT_MODIFY_PERMISSION.getErrInfo());
			return false;
		}
		// False only from the delete confirm callback, where this page already holds the lock.
		if (checkLock) {
			//判断在此条调整数据 是否有锁
			BaseResult<MutexLockInfo> lockInfo = MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask"
					, String.valueOf(getTaskId()), LOCK_KEY);
			// A successful lookup means the lock is held, whether by another user or by this page;
			// a failed acquire means another page took it since. The operation is then refused
			// rather than waiting. The lock is keyed by task id and LOCK_KEY. Every return path
			// after it is taken must reach releaseLock.
			if (lockInfo.isSuccess() || !MutexServiceHelper.require("hcsi_sinsurtask"
					, String.valueOf(getTaskId()), LOCK_KEY).isSuccess()) {
				this.getView().showTipNotification(ResManager.loadKDString("当前社保计算正在调整数据中，无法进行调整数据操作。", "SocInsuranceAdjustDataViewPlugin_8"
						, SYSTEM_TYPE
						, new Object[0]));
				return false;
			}
		}

		return true;
	}

	private String getOpMsg(String operateKey) {
		// Any key other than delete or export, including modify, gets the modify label.
		String opkeyMsg;
		if (SITStringUtils.equals(OP_KEY_DELETE, operateKey)) {
			opkeyMsg = ResManager.loadKDString("删除", "SocInsuranceAdjustDataViewPlugin_15"
					, SYSTEM_TYPE
					, new Object[0]);
		} else if (SITStringUtils.equals(OP_KEY_EXPORT, operateKey)) {
			opkeyMsg = ResManager.loadKDString("引出", "SocInsuranceAdjustDataViewPlugin_16"
					, SYSTEM_TYPE
					, new Object[0]);
		} else {
			opkeyMsg = ResManager.loadKDString("修改", "SocInsuranceAdjustDataViewPlugin_18"
					, SYSTEM_TYPE
					, new Object[0]);
		}
		return opkeyMsg;
	}

	private void openAdjustDataView() {
		// With no selection the lock from beforeDoOperation is released here, since no child form
		// will open to release it.
		List<String> selectedFileIdList = getSelectedIdList(true);
		if (SITListUtil.isEmpty(selectedFileIdList)) {
			releaseLock(LOCK_KEY);
			return;
		}
		Long taskId = getTaskId();
		// An empty result means none of the selected files may be modified. The message tells the
		// user only calculated files qualify.
		List<Object> personIdList = AdjustDataHelper.getPersonIdByFileId(selectedFileIdList, taskId);
		if (SITListUtil.isEmpty(personIdList)) {
			String errMsg = ResManager.loadKDString("只能修改状态为已计算的社保档案，请重新选择数据。", "SocInsuranceAdjustDataViewPlugin_9"
					, SYSTEM_TYPE
					, new Object[0]);
			this.getView().showTipNotification(errMsg);
			SITLogServiceHelper.addLog(getView().getFormShowParameter().getCheckRightAppId()
					, "hcsi_viewadjustdata"
					, ResManager.loadKDString("修改", "SocInsuranceAdjustDataViewPlugin_18"
							, SYSTEM_TYPE
							, new Object[0])
					, errMsg);
			releaseLock(LOCK_KEY);
			return;
		}
		// Copies the item map from the person page's cache entry to one keyed by this view's page
		// id.
		Map<Long, Map<String, Object>> itemMap = AdjustDataHelper.getCacheItemMap(taskId, getPersonPageId());
		AdjustDataHelper.cacheItemMap(itemMap, taskId, this.getView().getPageId());
		// The DTO is serialized to Base64 and passed under "hcsi_sinsurresultadj" plus this page
		// id. The form opens modally and its close callback releases the lock in closedCallBack.
		AdjustDataDTO adjustDataDTO = AdjustDataService.getAdjustDataDTOByCalPerson(personIdList, taskId, true);
		String adjustDataDTOStr = SerializationUtils.serializeToBase64(adjustDataDTO);
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("hcsi_sinsurresultadj" + this.getView().getPageId(), adjustDataDTOStr);
		showParameter.setCustomParam("personIdList", personIdList);
		showParameter.setFormId("hcsi_sinsurresultadj");
		showParameter.setCloseCallBack(new CloseCallBack(this, "hcsi_sinsurresultadj"));
		this.getView().showForm(showParameter);
		//记录操作成功日志
		recordSuccessfulOpLog(SocialOperationEnum.OP_ADJUSTDETAIL);
	}

	/**
	 * Logs under app "hcsi" and this form's id with the shared success message for the given
	 * operation.
	 */
	protected void recordSuccessfulOpLog(SocialOperationEnum opEnum) {
		SITLogServiceHelper.addLog("hcsi"
				, ((FormView)this.getView()).getFormId()
				, opEnum.getOperationName()
				, HCSIErrInfoEnum.COMMON_OPERATE_SUCCESSFULLY.getErrInfo(opEnum.getOperationName()));
	}

	private void showDeleteConfirm() {
		// Both early exits release the lock. If the confirm is shown, the lock stays held until
		// confirmCallBack handles CALLBACK_DELETE.
		List<String> selectedFileIdList = getSelectedIdList(true);
		if (SITListUtil.isEmpty(selectedFileIdList)) {
			releaseLock(LOCK_KEY);
			return;
		}
		Long taskId = getTaskId();
		List<Long> fileIdList = selectedFileIdList.stream().map(single -> Long.parseLong(single)).collect(Collectors.toList());
		// Only persons returned as valid for deletion count; if none of the selected files
		// qualify, the prompt is not shown.
		DynamicObjectCollection validPersonList = AdjustDataHelper.getValidDeletePersonObjList(fileIdList, taskId);
		if (SITListUtil.isEmpty(validPersonList)) {
			String errMsg = ResManager.loadKDString("不存在可删除的数据，请重新选择数据。", "SocInsuranceAdjustDataViewPlugin_7"
					, SYSTEM_TYPE
					, new Object[0]);
			this.getView().showTipNotification(errMsg);
			SITLogServiceHelper.addLog(getView().getFormShowParameter().getCheckRightAppId()
					, "hcsi_viewadjustdata"
					, ResManager.loadKDString("删除", "SocInsuranceAdjustDataViewPlugin_15"
							, SYSTEM_TYPE
							, new Object[0])
					, errMsg);
			releaseLock(LOCK_KEY);
			return;
		}
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACK_DELETE, this);
		MessageBoxOptions options = MessageBoxOptions.OKCancel;
		String msg = ResManager.loadKDString("删除调整数据后，对应的险种项目结果将置为空，确定要删除调整数据吗？", "SocInsuranceAdjustDataPlugin_0"
				, SYSTEM_TYPE
				, new Object[0]);
		this.getView().showConfirm(msg, options, ConfirmTypes.Default, confirmCallBacks);
	}

	private void refreshGridData() {
		Long taskId = getTaskId();
		// This view's page id becomes the new person page id. The item map is rebuilt under it and
		// the form reopens in place with that id and the task id, so its columns follow the
		// current items.
		String personPageId = this.getView().getPageId();
		AdjustDataHelper.assembleAndCacheItemMap(taskId, personPageId);
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hcsi_viewadjustdata");
		showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
		showParameter.setCustomParam("personPageId", personPageId);
		showParameter.setCustomParam("taskId", taskId);
		this.getView().showForm(showParameter);
	}
	//删除数据
	private void deleteAdjustData() {
		// Re-reads the grid selection at confirm time; with nothing selected nothing is deleted.
		List<String> selectedFileIdList = getSelectedIdList(true);
		if (SITListUtil.isEmpty(selectedFileIdList)) {
			return;
		}
		AdjustDataHelper.deleteAdjustData(getTaskId(), selectedFileIdList
				, getPersonPageId());
	}
	//获取社保档案Id的集合
	private List<String> getSelectedIdList(boolean needWarn) {
		EntryGrid grid = this.getView().getControl("entryentity");
		// Selected rows are indices across all pages, while the model holds only the current
		// page's rows. A row becomes a local index by subtracting (pageIndex-1)*pageRow: on page 3
		// with 20 rows per page, selected row 45 maps to 5.
		int[] selectRows = grid.getSelectRows();
		if (selectRows.length == 0 && needWarn) {
			this.getView().showTipNotification(ResManager
					.loadKDString("请选择要执行的数据。", "SocInsuranceAdjustDataViewPlugin_5"
							, SYSTEM_TYPE
							, new Object[0]));
			return new ArrayList<>(0);
		}
		List<String> idList = new ArrayList<>(10);
		IPageCache pageCache = this.getView().getPageCache();
		String currentPageIndex = pageCache.get("currentPageIndex");
		// A missing page index in the page cache is treated as page 1.
		if (SITStringUtils.isEmpty(currentPageIndex)) {
			currentPageIndex = "1";
		}
		int pageIndex = Integer.parseInt(currentPageIndex);
		int pageRow = getPageRow();
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		for (int selectIndex : selectRows){
			int index = selectIndex - (pageIndex-1) * pageRow;
			// Indices at or past the current page's row count are skipped. Only the hidden idstr
			// column is read for each selected row.
			if (index < entryEntity.size()) {
				DynamicObject entryObj = entryEntity.get(index);
				idList.add(entryObj.get("idstr") + "");
			}
		}
		return idList;
	}

	/**
	 * 初始化画面项目字段
	 * @param args
	 * @param key
	 */
	private void initItemField(OnGetControlArgs args, String key) {

		// Item columns are keyed "key_" plus the item id, so substring(4) strips the prefix:
		// "key_1001" gives 1001. With no cached map, or an id not in it, no control is set.
		Map<Long, Map<String, Object>> itemMap = AdjustDataHelper.getCacheItemMap(getTaskId(), getPersonPageId());
		if (itemMap == null) {
			return;
		}
		String itemId = key.substring(4);
		if (!itemMap.containsKey(Long.parseLong(itemId))) {
			return;
		}
		// An AmountEdit bound to entryentity is created for each item column key requested through
		// onGetControl.
		FieldEdit field = new AmountEdit();
		field.setFieldKey(key);
		field.setEntryKey("entryentity");
		field.setEntryControlKey("entryentity");
		field.setView(this.getView());
		field.setKey(key);
		field.setModel(this.getView().getModel());
		args.setControl(field);
	}

	private int getPageRow() {
		// Page size of the grid, used both to load data and to map selected rows to local indices.
		EntryGrid grid = this.getView().getControl("entryentity");
		return grid.getPageRow();
	}

	/**
	 * 注册服务端的字段属性
	 *
	 * @param entryType
	 * @param itemMap
	 */
	private void registerProp(EntryType entryType, Map<Long, Map<String, Object>> itemMap, Long taskId) {
		// Builds the same column list as the grid, with null metadata, and registers it on the
		// entry type so the model has a property for each grid column.
		List<EntryParamContainer> params = createEntryBuildParam(null, itemMap);
		EntryParamContainerBaseHelper.registProp(params, entryType);
	}
	/**
	 * 创建表单上的分录控件，并替换模板的分录
	 */
	private void createAndReplaceEntryControl() {
		EntryGrid grid = createEntryControl();
		// Searches the whole control tree for the panel. Without it the template grid stays.
		// Without an entryentity child the new grid is not inserted but its items are still
		// indexed.
		Container entryParentAp = (Container) findControl(this.getView().getRootControl().getItems(), "advconchildpanelap");
		if (entryParentAp == null) {
			return;
		}

		List<Control> subItems = entryParentAp.getItems();
		final int index = findControlIndex(subItems, "entryentity");
		if (index >= 0) {
			//替换模板原控件
			subItems.set(index, grid);
		}
		this.getView().createControlIndex(grid.getItems());
	}

	private int findControlIndex(List<Control> controls, String key) {
		// Returns the first position whose key equals the given key, or -1 when none matches.
		int index = -1;
		for (int i = 0; i<controls.size(); i++) {
			String target = controls.get(i).getKey();
			if (StringUtils.equals(target, key)) {
				index = i;
				break;
			}
		}
		return index;
	}
	/**
	 * 创建分录控件
	 */
	private EntryGrid createEntryControl() {
		// Reads the runtime metadata of "hcsi_viewadjustdata" and the cached item map for this
		// task and person page.
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
				MetadataDao.getIdByNumber("hcsi_viewadjustdata", MetaCategory.Entity), MetaCategory.Entity);
		Map<Long, Map<String, Object>> salaryItemMap = AdjustDataHelper.getCacheItemMap(getTaskId(), getPersonPageId());
		EntryAp entryAp = createEntryAp(entityMetadata, salaryItemMap);

		AdjustDataEntryGridControl grid = new AdjustDataEntryGridControl();
		grid.setEntryKey("entryentity");
		grid.setKey("entryentity");
		grid.setSplitPage(true);
		// The grid's own items are cleared and replaced with the columns of the built runtime
		// container. The grid is indexed in the view before endInit completes its setup.
		grid.getItems().clear();
		grid.getItems().addAll(((Container) entryAp.buildRuntimeControl()).getItems());
		this.getView().createControlIndex(Lists.newArrayList(new Control[]{grid}));
		grid.endInit();
		return grid;
	}

	public static EntryAp createEntryAp(EntityMetadata entityMetadata, Map<Long, Map<String, Object>> salaryItemMap) {
		// Also used statically by loadCustomControlMetas. The grid is multi-select with
		// checkboxes, sequence numbers, grid config and paging.
		List<EntryParamContainer> params = createEntryBuildParam(entityMetadata, salaryItemMap);
		EntryAp entryAp = EntryParamContainerBaseHelper.createEntryAp("entryentity");
		entryAp.setShowSelChexkbox(true);
		entryAp.setMulti(true);
		entryAp.setShowSeq(true);
		entryAp.setShowGridConfig(true);
		entryAp.setSplitPage(true);
		return EntryParamContainerBaseHelper.createControlAp(entryAp, params);
	}


	private static List<EntryParamContainer> createEntryBuildParam(EntityMetadata entityMetadata, Map<Long, Map<String, Object>> salaryItemMap) {
		// A single Features instance with copy and export enabled is shared by every column. Fixed
		// text columns are added before the item amount columns, so they always come first.
		Features copyAndExport = EntryParamContainerBaseHelper.createInitFeature(false);
		copyAndExport.setCopyable(true);
		copyAndExport.setExportable(true);

		List<EntryParamContainer> allContainer = new ArrayList<>(10);

		addFixedField(entityMetadata, copyAndExport, allContainer);
		addItemField(entityMetadata, copyAndExport, allContainer, salaryItemMap);
		return allContainer;
	}

	private static void addItemField(EntityMetadata entityMetadata, Features copyAndExport, List<EntryParamContainer> allContainer, Map<Long, Map<String, Object>> itemMap) {
		// Null or empty map adds nothing. Every entry needs an "itemName" and an Integer "scale";
		// a missing name throws NullPointerException. Columns follow the map's iteration order.
		if (itemMap == null || itemMap.size() == 0) return;
		for (Map.Entry<Long, Map<String, Object>> itemEntry : itemMap.entrySet()){
			// The "key_" prefix must stay in step with the substring(4) in initItemField.
			String itemId = "key_" + itemEntry.getKey();
			Map<String, Object> itemData = itemEntry.getValue();
			String itemName = itemData.get("itemName").toString();
			int scale = (Integer) itemData.get("scale");
			DecimalFieldParamContainer amountField = getDecimalFieldParamContainer(itemId
					, itemName, "180px", false
					, entityMetadata, copyAndExport, scale
					, LOCK_STRING);
			allContainer.add(amountField);
		}

	}

	private static DecimalFieldParamContainer getDecimalFieldParamContainer(String key, String name
			, String width, boolean hide
			, EntityMetadata entityMetadata, Features features
			, int scale, String lock) {
		DecimalFieldParamContainer field = new DecimalFieldParamContainer();
		field.setKey(key);
		field.setName(name);
		field.setWidth(width);
		field.setZeroShow(true);
		field.setEnableNull(true);
		field.setScale(scale);
		// Precision allows 13 integer digits beyond the scale: scale 2 gives precision 15. Zero is
		// displayed and nulls are allowed.
		field.setPrecision(13 + scale);
		field.setLock(lock);
		field.setTextAlign("right");
		if (hide) {
			field.setVisible("");
		}
		field.setEntityMetadata(entityMetadata);
		field.setFeatures(features);
		return field;
	}

	private static void addFixedField(EntityMetadata entityMetadata, Features copyAndExport, List<EntryParamContainer> allContainer) {
		// idstr and personid are hidden and captioned with their own keys. idstr carries the file
		// id read by getSelectedIdList and checkDataExist. Every fixed column allows 200
		// characters.
		TextFieldParamContainer id = getTextFieldParamContainer("idstr", "idstr", "180px"
				, true, entityMetadata, copyAndExport, LOCK_STRING, 200);
		allContainer.add(id);
		TextFieldParamContainer personId = getTextFieldParamContainer("personid", "personid", "180px"
				, true, entityMetadata, copyAndExport, LOCK_STRING, 200);
		allContainer.add(personId);
		String numberStr = ResManager.loadKDString("档案编号", "SocInsuranceAdjustDataViewPlugin_0"
				, SYSTEM_TYPE
				, new Object[0]);
		TextFieldParamContainer fileNumber = getTextFieldParamContainer("filenumber", numberStr, "180px"
				, false, entityMetadata, copyAndExport, LOCK_STRING, 200);
		allContainer.add(fileNumber);
		String nameStr = ResManager.loadKDString("姓名", "SocInsuranceAdjustDataViewPlugin_1"
				, SYSTEM_TYPE
				, new Object[0]);
		TextFieldParamContainer name = getTextFieldParamContainer("name", nameStr, "180px"
				, false, entityMetadata, copyAndExport, LOCK_STRING, 200);
		allContainer.add(name);
		String empNumberStr = ResManager.loadKDString("工号", "SocInsuranceAdjustDataViewPlugin_2"
				, SYSTEM_TYPE
				, new Object[0]);
		TextFieldParamContainer empNumber = getTextFieldParamContainer("empnumber", empNumberStr
				, "180px"
				, false, entityMetadata, copyAndExport, LOCK_STRING, 200);
		allContainer.add(empNumber);
		String sinsurstdStr = ResManager.loadKDString("参保标准", "SocInsuranceAdjustDataViewPlugin_3"
				, SYSTEM_TYPE
				, new Object[0]);
		TextFieldParamContainer sinsurstd = getTextFieldParamContainer("sinsurstd"
				, sinsurstdStr, "180px"
				, false, entityMetadata, copyAndExport, LOCK_STRING, 200);
		allContainer.add(sinsurstd);
		String statusStr = ResManager.loadKDString("状态", "SocInsuranceAdjustDataViewPlugin_10"
				, SYSTEM_TYPE
				, new Object[0]);
		TextFieldParamContainer status = getTextFieldParamContainer("status", statusStr
				, "180px"
				, false, entityMetadata, copyAndExport, LOCK_STRING, 200);
		allContainer.add(status);
		String memoStr = ResManager.loadKDString("备注", "SocInsuranceAdjustDataViewPlugin_4"
				, SYSTEM_TYPE
				, new Object[0]);
		TextFieldParamContainer memo = getTextFieldParamContainer("memo", memoStr
				, "180px"
				, false, entityMetadata, copyAndExport, LOCK_STRING, 200);
		allContainer.add(memo);
	}

	private static TextFieldParamContainer getTextFieldParamContainer(String key, String name
			, String width, boolean hide, EntityMetadata entityMetadata
			, Features copyAndExport, String lock, int dataLength) {
		TextFieldParamContainer field = new TextFieldParamContainer();
		field.setKey(key);
		field.setName(name);
		field.setWidth(width);
		field.setLock(lock);
		field.setMaxLength(dataLength);
		// Substring test against FIXED_FIELD; see the field comment for which keys match.
		if (FIXED_FIELD.contains(key)){
			field.setFixed(true);
		}
		// Hidden columns get an empty visibility string.
		if (hide) {
			field.setVisible("");
		}
		field.setEntityMetadata(entityMetadata);
		field.setFeatures(copyAndExport);
		return field;
	}
	public static Control findControl(List<Control> controls, String key) {
		// Depth-first: a control's own key is tested before its children. The first match is
		// returned, or null when none is found.
		for (Control control : controls) {
			String target = control.getKey();
			if (StringUtils.equals(target, key)) {
				return control;
			}
			if (control instanceof Container) {
				Control subResult = findControl(((Container)control).getItems(), key);
				if (subResult != null) {
					return subResult;
				}
			}
		}
		return null;
	}




	private Long getTaskId() {
		FormShowParameter formShowParameter = getFormShowParameter();
		// The custom parameter must be a Long. Each call also writes it to the page cache as a
		// string, so a missing value is stored as "null".
		Long taskId = (Long) formShowParameter.getCustomParam("taskId");
		getPageCache().put("taskId", taskId + "");
		return taskId;
	}
	private FormShowParameter getFormShowParameter() {
		return this.getView().getFormShowParameter();
	}

	private String getPersonPageId() {
		// Prefers the page cache and falls back to the show parameter, caching it for later calls.
		// refreshGridData reopens the form with a new person page id.
		String personPage = getPageCache().get("personPageId");
		if (SITStringUtils.isEmpty(personPage)) {
			FormShowParameter formShowParameter = getFormShowParameter();
			String personPageId = (String) formShowParameter.getCustomParam("personPageId");
			this.getPageCache().put("personPageId", personPageId);
			return personPageId;
		}
		return personPage;
	}
}
