/*
 * Edits a social-insurance display scheme: a header with an organization, a multi-valued welfare
 * payer, a default-template flag and an optional highlight color, plus an entry grid of columns
 * with freeze, hide, sort order and sort priority. Toolbar clicks open modal pages for adding
 * fields, moving a row and sorting, and each page's close callback rewrites the entry rows in
 * place. Property-change handlers keep frozen rows a contiguous prefix and keep sort priorities
 * free of gaps. Save and submit can be stopped by a confirm box; its callback clears conflicting
 * default templates and re-invokes the operation with a variable set, so the check runs only once.
 * A change of organization also goes through a confirm whose No branch restores the old value.
 */
package kd.sit.hcsi.formplugin.web.cal.detail;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.scheme.helper.DisplaySchemeHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 *
 * 社保显示方案设置
 */
public class DisplaySchemeEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

	/** 新增显示列 **/
	private final static String KEY_ADD_FIELD = "addfield";

	/** 删除明细 **/
	private final static String KEY_DELETE = "delete";

	/** 菜单栏-排序 **/
	private final static String KEY_BTNORDER = "btnorder";

	/** 移动到 **/
	private final static String KEY_MOVETO = "moveto";

	/** 向上移动**/
	private final static String KEY_MOVEUP = "moveup";

	/** 向下移动 **/
	private final static String KEY_MOVEDOWN = "movedown";

	/** 是否启用高亮显示 **/
	private final static String KEY_ISHIGHLIGHT = "ishighlight";

	/** 是否冻结列 **/
	private final static String KEY_ISFREEZE = "isfreeze";

	/** 排序优先级 **/
	private final static String KEY_PRIORITY = "priority";

	/** 是否隐藏 **/
	private final static String KEY_ISHIDE = "ishide";

	/** 排序 **/
	private final static String KEY_ORDER = "order";

	/** 组织 **/
	private final static String KEY_ORG = "org";

	/** 高亮颜色 **/
	private final static String KEY_HIGHLIGHTCOLOR = "highlightcolor";

	/** 新增字段弹出页面标识 */
	private final static String KEY_ADDFIELD_CLOSE = "addfieldclose";

	/** 分录字段 **/
	private final static String KEY_FIELDENTRY = "entryentity";

	/** 多语言资源所属项目 **/
	private final static String SIT_HCSI_FORM_PLUGIN = "sit-hcsi-formplugin";

	/** 移动页面标识 */
	private final static String MOVE_TO_CLOSED_LABEL = "movetoclosed";

	/** 排序回调 */
	private final static String CALLBACK_SORTFIELD = "callbacksortfield";

	/** 是否默认模板 **/
	private final static String KEY_ISDEFAULT = "isdefaulttpl";

	/** 修改默认模板 **/
	private static final String CHANGE_DEFAULTTPL = "change_defaulttpl";

	/**参保单位**/
	private static final String KEY_WELFAREPAYER = "welfarepayer";

	/**切换组织**/
	private static final String CALLBACK_CHANGEORG = "changeorg";

	/**
	 * Listens to item clicks on the "advcontoolbarap" toolbar and registers this plugin as the F7
	 * listener of the welfare payer field, so that beforeF7Select can limit its list to the chosen
	 * organization.
	 */
	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		// 注册工具栏点击事件
		this.addItemClickListeners("advcontoolbarap");
		// 注册参保单位F7选择事件
		BasedataEdit welfarePayerEdit = this.getView().getControl(KEY_WELFAREPAYER);
		welfarePayerEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String controlKey = evt.getItemKey();
		// Dispatches on the toolbar item key. The delete item only triggers priority renumbering
		// here; this method removes no rows itself.
		switch (controlKey) {
		case KEY_ADD_FIELD:
			openAddFieldView();
			break;
		case KEY_MOVETO:
			openMoveToPage();
			break;
		case KEY_BTNORDER:
			openFieldSortView();
			break;
		case KEY_MOVEUP:
			rowMoved(KEY_MOVEUP);
			break;
		case KEY_MOVEDOWN:
			rowMoved(KEY_MOVEDOWN);
			break;
		case KEY_DELETE:
			resetEntryPriority();
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String opKey = formOperate.getOperateKey();
		// Only save and submit are checked; every other operation passes through untouched.
		switch (opKey) {
			case "save":
			case "submit":
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_FIELDENTRY);
				if (SITListUtil.isEmpty(entryEntity)) {
					this.getView().showErrorNotification(ResManager.loadKDString("社保显示方案设置分录不能为空。",
							"DisplaySchemeEdit_4", SIT_HCSI_FORM_PLUGIN));
					args.setCancel(true);
					// After cancelling for an empty entry, this break leaves the switch, so the
					// default-template check is skipped.
					break;
				}
				// confirmCallBack sets an option variable named after the operation key when it
				// re-invokes the operation. Its presence means the user already agreed to replace
				// the existing default templates, so the check is skipped and the confirm box is
				// not shown again.
				RefObject<String> variableRef = new RefObject<>();
				if (!formOperate.getOption().tryGetVariableValue(opKey, variableRef)) {
					// checkHasDefault shows the replace confirm and returns true when a conflict
					// is found. The current operation is then cancelled and is re-run only from
					// the confirm callback.
					boolean flag = checkHasDefault(opKey);
					if (flag) {
						args.setCancel(true);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		String fieldKey = args.getProperty().getName();
		switch (fieldKey) {
		case KEY_ISHIGHLIGHT:
			initHighLightColor();
			break;
		case KEY_ISFREEZE:
			changeFreeze(args);
			break;
		case KEY_ISHIDE:
			// Reads only the first change in the change set to find which row's hide flag changed.
			int rowIndex = args.getChangeSet()[0].getRowIndex();
			setHideForOne(rowIndex);
			break;
			case KEY_ORG:
				// The old organization's primary key, or 0L when none was set, travels as the
				// confirm's custom value so that the No branch can restore it.
				DynamicObject oldValue = (DynamicObject) args.getChangeSet()[0].getOldValue();
				Object pkValue = 0L;
				if (oldValue != null) {
					pkValue = oldValue.getPkValue();
				}
				showOrgChangeConfirm(pkValue);
				break;
			default:
				break;
		}
	}

	@Override
	public void beforeBindData(EventObject eventObject) {
		// initHighLightColor may clear the color and initOrg may fill the organization. Resetting
		// the changed flag afterwards keeps these automatic edits from marking a freshly opened
		// form as modified.
		super.beforeBindData(eventObject);
		initHighLightColor();
		initOrg();
		this.getModel().setDataChanged(false);

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// Runs only for the welfare payer field, because registerListener attaches it there alone.
		// With no organization chosen, the lookup is cancelled with a tip.
		long orgId = this.getModel().getDataEntity().getLong(KEY_ORG + ".id");
		if (orgId == 0L) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请先选择社保公积金管理组织。", "DisplaySchemeEdit_6", SIT_HCSI_FORM_PLUGIN));
			event.setCancel(true);
			return;
		}
		String fieldKey = event.getProperty().getName();
		ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
		ListFilterParameter listFilterParameter = param.getListFilterParameter();
		List<QFilter> filterList = listFilterParameter.getQFilters();
		if (SITStringUtils.equals(KEY_WELFAREPAYER, fieldKey)) {
			// Adds org.id = current organization to the lookup list's filters, so only payers of
			// that organization are offered.
			QFilter orgFilter = new QFilter(KEY_ORG + ".id", "=", orgId);
			filterList.add(orgFilter);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		// Callback ids are either an operation key ("save"/"submit", from
		// showResetDefaultTplConfirm) or CALLBACK_CHANGEORG. Any answer other than Yes to a save
		// or submit leaves that operation cancelled.
		switch (callBackId) {
			// 保存、提交
		case "save":
		case "submit":
			if (MessageBoxResult.Yes.equals(result)) {
				DynamicObject dataEntity = this.getModel().getDataEntity();
				String number = dataEntity.getString("number");
				Long id = dataEntity.getLong("id");
				Long orgId = dataEntity.getLong("org.id");
				List<Long> welfareIdList = getWelfareIdList(dataEntity, orgId);
				// Clears the existing default templates for this organization and these payers,
				// then re-invokes the same operation with its variable set to "true", so that
				// beforeDoOperation skips the check.
				DisplaySchemeHelper.cleanDefaultTpl(id, number, orgId, welfareIdList);
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue(callBackId, "true");
				this.getView().invokeOperation(callBackId, operateOption);
			}
			break;
			case CALLBACK_CHANGEORG:
			if (MessageBoxResult.Yes.equals(result)) {
				// The chosen payers were filtered by the old organization, so they are cleared.
				// Entry rows that the new organization cannot supply are removed as well.
				this.getModel().setValue(KEY_WELFAREPAYER, null);
				cleanFieldEntrySumitem(this.getModel().getDataEntity().getLong("org.id"));
			} else {
				// Restores the old organization from the confirm's custom value, for example "0"
				// when none was set before. Doing this between beginInit and endInit keeps
				// propertyChanged from firing again and re-opening the confirm.
				String customValue = messageBoxClosedEvent.getCustomVaule();
				this.getModel().beginInit();
				this.getModel().setValue(KEY_ORG, Long.parseLong(customValue));
				this.getView().updateView(KEY_ORG);
				this.getModel().endInit();

			}
				break;
		default:
			break;
		}
	}

	/**
	 * Deletes every entry row whose fieldtype is "4" and whose field is not in the number list
	 * returned for the given organization. Indexes are gathered in ascending order and removed in
	 * one call; for example, matching rows 1 and 3 of five give the array [1, 3]. An empty array
	 * is passed when nothing matches.
	 */
	private void cleanFieldEntrySumitem(long orgId) {
		List<String> sumItemNumberList = DisplaySchemeHelper.querySumitemNumberList(orgId);
		DynamicObjectCollection fieldEntry = getModel().getEntryEntity("entryentity");
		if (SITListUtil.isEmpty(fieldEntry)) {
			return;
		}
		List<Integer> waitDeleteList = new ArrayList<>(10);
		for (int i = 0; i < fieldEntry.size(); i++) {
			if (SITStringUtils.equals(fieldEntry.get(i).getString("fieldtype"), "4")
					&& !sumItemNumberList.contains(fieldEntry.get(i).getString("field"))) {
				waitDeleteList.add(i);
			}
		}
		int[] dataIndexs = waitDeleteList.stream().mapToInt(Number::intValue).toArray();
		this.getModel().deleteEntryRows(KEY_FIELDENTRY, dataIndexs);
		this.getModel().updateEntryCache(fieldEntry);
		this.getView().updateView("entryentity");

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		String actionId = event.getActionId();
		Object returnData = event.getReturnData();
		// A null result means the child page closed without returning data, and then nothing is
		// changed.
		if (returnData == null) {
			return;
		}
		IFormView view = this.getView();
		switch (actionId) {
		case MOVE_TO_CLOSED_LABEL:
			IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
			// The move target page returns only a row number. The row being moved is the one still
			// selected on the client, which openMoveToPage limited to exactly one.
			int[] rowIndexs = proxy.getEntryState(KEY_FIELDENTRY).getSelectedRows();
			Map<String, Object> data = (Map<String, Object>) event.getReturnData();
			this.setCalSchemeViewMove(data, rowIndexs);
			break;
		case KEY_ADDFIELD_CLOSE:
			addFieldToEntry(event);
			break;
		case CALLBACK_SORTFIELD:
			this.setCalSchemeViewSortColumn((Map<String, Object>) returnData, view);
			break;
		default:
			break;
		}
	}

	/**
	 * 删除后重置分录中排序权重值
	 */
	private void resetEntryPriority() {
		// Sorts the rows that have a positive priority in ascending order and renumbers them 1..n,
		// closing any gaps. For example, priorities 2, 5, 0, 3 become 1, 3, 0, 2; rows with zero
		// keep zero. List.sort is stable, so equal priorities keep their entry order.
		DynamicObjectCollection fieldEntry = this.getModel().getEntryEntity(KEY_FIELDENTRY);
		if (SITListUtil.isEmpty(fieldEntry)) {
			return;
		}
		List<DynamicObject> fieldList = fieldEntry.stream().filter(single -> single.getInt(KEY_PRIORITY) > 0)
				.collect(Collectors.toList());
		fieldList.sort(Comparator.comparing((DynamicObject single) -> single.getInt(KEY_PRIORITY)));
		for (int i = 0; i < fieldList.size(); i++) {
			fieldList.get(i).set(KEY_PRIORITY, i + 1);
		}
		this.getView().updateView(KEY_FIELDENTRY);
	}

	/**
	 * 初始化社保公积金管理组织
	 */
	private void initOrg(){
		// The organization is filled in only for a new scheme that has none yet. It comes from the
		// SELECT_ORG_ID show parameter when one is given; otherwise the user's current
		// organization is used if the user has permission for it; otherwise the value is 0.
		// Running inside beginInit keeps this from triggering the organization-change confirm.
		this.getModel().beginInit();
		FormShowParameter parameter = this.getView().getFormShowParameter();
		DynamicObject data = this.getModel().getDataEntity();
		long existOrgId = data.getLong(KEY_ORG + ".id");
		if (OperationStatus.ADDNEW == parameter.getStatus() && existOrgId == 0) {
			String orgIdStr = (String) parameter.getCustomParam("SELECT_ORG_ID");
			long orgId = 0L;
			if (orgIdStr == null) {
				// 当前用户
				long currUserId = RequestContext.get().getCurrUserId();
				// 当前组织
				long userOrgId = RequestContext.get().getOrgId();
				// 用户有权限的组织
				List<Long> userHasPermOrgs = SITPermissionServiceHelper.getUserHasPermOrgs(currUserId);
				if(userHasPermOrgs.contains(userOrgId)){
					orgId = userOrgId;
				}
			}else{
				orgId = Long.parseLong(orgIdStr);
			}
			this.getModel().setValue(KEY_ORG, orgId);
		}
		// beginInit is paired on both paths, so later edits of an existing scheme fire their events.
		this.getModel().endInit();
	}



	/**
	 * 移动字段回调
	 *
	 * @param returnData
	 *            回调数据
	 * @param rowIndexs
	 *            移动的行
	 */
	private void setCalSchemeViewMove(Map<String, Object> returnData, int[] rowIndexs) {
		IFormView view = this.getView();
		// "rownumber" is a 1-based target position. A value past the end is clamped to the last
		// row.
		Object rowNumberObj = returnData.get("rownumber");
		if (rowNumberObj == null) {
			return;
		}
		int rowNumber = Integer.parseInt(rowNumberObj.toString());
		DynamicObjectCollection dyEntryEntity = view.getModel().getEntryEntity(KEY_FIELDENTRY);
		int entryEntitysize = dyEntryEntity.size();
		DynamicObject dy;
		if (rowNumber > entryEntitysize) {
			dy = dyEntryEntity.get(entryEntitysize - 1);
			rowNumber = entryEntitysize;

		} else {
			dy = dyEntryEntity.get(rowNumber - 1);
		}
		// The moved row takes the freeze state of the row now at the target position, so the
		// frozen rows stay a prefix. A row that becomes frozen is also unhidden.
		boolean isfreeze = dy.getBoolean(KEY_ISFREEZE);
		dyEntryEntity.get(rowIndexs[0]).set(KEY_ISFREEZE, isfreeze);
		if (isfreeze) {
			dyEntryEntity.get(rowIndexs[0]).set(KEY_ISHIDE, false);
		}
		// 序号指定以后进行排序操作
		LinkedList<Integer> linkedList = new LinkedList<>();
		for (int i = 0; i < entryEntitysize; i++) {
			linkedList.add(i);
		}
		// The list still equals its indexes at this point, so removing by position removes the
		// moved row's index. Example: size 5, row 1 moved to number 4 gives [0,1,2,3,4], then
		// [0,2,3,4], then [0,2,3,1,4].
		linkedList.remove(rowIndexs[0]);
		linkedList.add(rowNumber - 1, rowIndexs[0]);
		int[] indexs = new int[linkedList.size()];
		for (int i = 0; i < linkedList.size(); i++) {
			indexs[i] = linkedList.get(i);
		}

		setColumnInfo(dyEntryEntity, indexs);
		view.updateView(KEY_FIELDENTRY);
		EntryGrid grid = view.getControl(KEY_FIELDENTRY);
		// Reselects the row at its new position, so a repeated move works on the same field.
		grid.selectRows(rowNumber - 1, true);
	}

	/**
	 * 给列赋值
	 * 
	 * @param entryEntity
	 *            分录实体
	 * @param indexs
	 *            排序后的行索引
	 */
	private void setColumnInfo(DynamicObjectCollection entryEntity, int[] indexs) {

		// The values are first copied into scratch rows of an empty hcsi_displayscheme object in
		// the new order. They are then copied back by position, because writing straight into the
		// live rows would overwrite values that later indexes still need to read. indexs must be a
		// permutation of 0..size-1.
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_displayscheme");
		DynamicObject displaySchDynamicObject = helper.generateEmptyDynamicObject();
		DynamicObjectCollection displaySchemeEntryDyCollection = displaySchDynamicObject
				.getDynamicObjectCollection(KEY_FIELDENTRY);
		for (int index : indexs) {
			DynamicObject fieldEntryDy = entryEntity.get(index);
			DynamicObject calEntryDynamicObject = helper.generateEmptyEntryDynamicObject(KEY_FIELDENTRY);
			calEntryDynamicObject.set("seq", displaySchemeEntryDyCollection.size() + 1);
			calEntryDynamicObject.set("fieldname", fieldEntryDy.get("fieldname"));
			calEntryDynamicObject.set("field", fieldEntryDy.get("field"));
			calEntryDynamicObject.set("fieldtype", fieldEntryDy.get("fieldtype"));
			calEntryDynamicObject.set("showname", fieldEntryDy.get("showname"));
			calEntryDynamicObject.set("isfreeze", fieldEntryDy.get("isfreeze"));
			calEntryDynamicObject.set(KEY_ORDER, fieldEntryDy.get(KEY_ORDER));
			calEntryDynamicObject.set(KEY_PRIORITY, fieldEntryDy.get(KEY_PRIORITY));
			calEntryDynamicObject.set("ishide", fieldEntryDy.get("ishide"));
			displaySchemeEntryDyCollection.add(calEntryDynamicObject);
		}
		// The row objects stay where they are, and only the eight listed properties move. Any
		// other property, including seq, stays with its position.
		for (int i = 0; i < entryEntity.size(); i++) {
			entryEntity.get(i).set("fieldname", displaySchemeEntryDyCollection.get(i).get("fieldname"));
			entryEntity.get(i).set("field", displaySchemeEntryDyCollection.get(i).get("field"));
			entryEntity.get(i).set("fieldtype", displaySchemeEntryDyCollection.get(i).get("fieldtype"));
			entryEntity.get(i).set("showname", displaySchemeEntryDyCollection.get(i).get("showname"));
			entryEntity.get(i).set(KEY_ISFREEZE, displaySchemeEntryDyCollection.get(i).get("isfreeze"));
			entryEntity.get(i).set(KEY_ORDER, displaySchemeEntryDyCollection.get(i).get(KEY_ORDER));
			entryEntity.get(i).set(KEY_PRIORITY, displaySchemeEntryDyCollection.get(i).get(KEY_PRIORITY));
			entryEntity.get(i).set("ishide", displaySchemeEntryDyCollection.get(i).get("ishide"));
		}
	}



	private void showOrgChangeConfirm(Object oldValue) {
		// The listener id CALLBACK_CHANGEORG sends the answer to confirmCallBack. The old
		// organization key, as a string, rides along as the custom value for the No branch.
		this.getView().showConfirm(
				ResManager.loadKDString("组织切换，将清除参保单位信息，是否确认切换？", "DisplaySchemeEdit_5", SIT_HCSI_FORM_PLUGIN),
				null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
				new ConfirmCallBackListener(CALLBACK_CHANGEORG, this),
				new HashMap<>(2), oldValue.toString());
	}




	/**
	 * 字段上下移动
	 *
	 * @param key
	 *            操作key
	 */
	private void rowMoved(String key) {
		// Nothing happens on an empty entry. Despite the key names, moving up widens the frozen
		// prefix and moving down shrinks it.
		DynamicObjectCollection doc = getModel().getEntryEntity(KEY_FIELDENTRY);
		if (doc == null || doc.isEmpty()) {
			return;
		}
		if (KEY_MOVEUP.equals(key)) {
			int firstIndex = getModel().getEntryCurrentRowIndex(KEY_FIELDENTRY);
			if (firstIndex < 0) {
				return;
			}
			// The variable ends as the index of the last frozen row, or -1 when none is frozen, in
			// which case nothing changes.
			int size = -1;
			for (int i = 0; i < doc.size(); i++) {
				DynamicObject obj = doc.get(i);
				if (Boolean.TRUE.equals(obj.get(KEY_ISFREEZE))) {
					size = i;
				}
			}
			getModel().beginInit();
			// 最后一个冻结行的前一行取消隐藏
			if(size > 1){
				getModel().setValue(KEY_ISHIDE, false, size - 1);
			}

			// Every row up to the last frozen one becomes frozen. For example, freeze flags
			// [T,F,T,F] give a last frozen index of 2, row 1 unhidden, and the result [T,T,T,F].
			for (int i = 0; i <= size; i++) {
				if (Boolean.FALSE.equals(getModel().getValue(KEY_ISFREEZE, i))) {
					getModel().setValue(KEY_ISFREEZE, Boolean.TRUE, i);
				}
			}
			// The values were set in init mode, which keeps changeFreeze from re-running, so the
			// affected cells are refreshed explicitly.
			getModel().endInit();
			for (int i = 0; i <= size; i++) {
				getView().updateView(KEY_ISHIDE,i);
				getView().updateView(KEY_ISFREEZE, i);
			}
		} else if (KEY_MOVEDOWN.equals(key)) {
			int firstIndex = 0;
			int size = doc.size();
			// Scanning from the end and overwriting on each match leaves the lowest index of an
			// unfrozen row. If every row is frozen, the index stays 0.
			for (int i = size - 1; i >= 0; i--) {
				// 查找第一个未冻结的行
				DynamicObject obj = doc.get(i);
				if (Boolean.FALSE.equals(obj.get(KEY_ISFREEZE))) {
					firstIndex = i;
				}
			}
			getModel().beginInit();
			// Unfreezes every row after that index. For example, [T,F,T,T] gives an index of 1 and
			// the result [T,F,F,F]; with all rows frozen, only row 0 stays frozen.
			for (int i = size - 1; i > firstIndex; i--) {
				if (Boolean.TRUE.equals(getModel().getValue(KEY_ISFREEZE, i))) {
					getModel().setValue(KEY_ISFREEZE, Boolean.FALSE, i);
				}
			}
			getModel().endInit();
			for (int i = size - 1; i >= firstIndex; i--) {
				getView().updateView(KEY_ISFREEZE, i);
			}
		}
	}

	/**
	 * The check applies only when the scheme is marked as the default template and has at least
	 * one welfare payer. It passes this scheme's id and number with the organization and payer ids
	 * to the count. A positive count opens the replace confirm and returns true, so that the
	 * caller cancels the operation.
	 */
	private boolean checkHasDefault(String opKey) {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		Boolean newValue = dataEntity.getBoolean(KEY_ISDEFAULT);
		if (newValue) {
			Long orgId = dataEntity.getLong(KEY_ORG + ".id");
			Long id = dataEntity.getLong("id");
			String number = dataEntity.getString("number");
			List<Long> welfareIdList = getWelfareIdList(dataEntity, orgId);
			if (SITListUtil.isEmpty(welfareIdList)) {
				return false;
			}
			int count = DisplaySchemeHelper.countDefaultTpl(id, number, orgId, welfareIdList);
			if (count > 0) {
				showResetDefaultTplConfirm(opKey);
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects the ids stored in "fbasedataid_id" of each selected welfare payer row. The list is
	 * empty when orgId is null or no payer is chosen.
	 */
	private List<Long> getWelfareIdList(DynamicObject dataEntity, Long orgId) {
		MulBasedataDynamicObjectCollection welfarepayerObjs = (MulBasedataDynamicObjectCollection) dataEntity
				.get(KEY_WELFAREPAYER);
		if (orgId == null || SITListUtil.isEmpty(welfarepayerObjs)) {
			return new ArrayList<>(0);
		}
		List<Long> welfareIdList = welfarepayerObjs.stream().map(single -> single.getLong("fbasedataid_id"))
				.collect(Collectors.toList());
		return welfareIdList;
	}

	/**
	 * 已存在默认模板时弹出替换确认
	 */
	private void showResetDefaultTplConfirm(String opKey) {
		// The operation key doubles as the callback id, so confirmCallBack knows whether save or
		// submit must be re-invoked.
		ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(opKey, this);
		MessageBoxOptions options = MessageBoxOptions.OKCancel;
		String msg = ResManager.loadKDString("当前所选参保单位部分或全部已存在默认模板，是否确认全部替换成当前模板？", "DisplaySchemeEdit_3",
				SIT_HCSI_FORM_PLUGIN);
		this.getView().showConfirm(msg, options, ConfirmTypes.Default, callBackListener);
	}

	/**
	 * 是否冻结列监听事件
	 *
	 * @param args
	 *            changeSet
	 */
	private void changeFreeze(PropertyChangedArgs args) {
		// The changed row is taken from the client's first selected row rather than from the
		// change set.
		ChangeData[] changeData = args.getChangeSet();
		boolean newValue = (boolean) changeData[0].getNewValue();
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_FIELDENTRY);
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		int[] rowIndexs = proxy.getEntryState(KEY_FIELDENTRY).getSelectedRows();
		int rowIndex = rowIndexs[0];
		// When freezing row r, rows 0..r-1 are frozen and rows 0..r are unhidden. For example, r =
		// 3 freezes rows 0–2 and unhides rows 0–3. When unfreezing, every row after r is unfrozen,
		// so the frozen rows stay a prefix. The values are set directly on the entities, so no
		// further property events fire and the grid must be refreshed.
		if (newValue) {
			for (int i = 0; i < rowIndex; i++) {
				entryEntity.get(i).set(KEY_ISHIDE, false);
				entryEntity.get(i + 1).set(KEY_ISHIDE, false);
				entryEntity.get(i).set(KEY_ISFREEZE, true);
			}
		} else {
			for (int i = entryEntity.size() - 1; i > rowIndex; i--) {
				entryEntity.get(i).set(KEY_ISFREEZE, false);
			}
		}
		this.getView().updateView(KEY_FIELDENTRY);
	}

	/**
	 * 勾选单行隐藏监听
	 *
	 * @param rowIndex
	 *            行
	 */
	private void setHideForOne(int rowIndex) {
		// Runs whenever ishide changes, in either direction, because the new value is not read.
		// The row's sort priority is removed, and every higher priority drops by one to close the
		// gap; for example, 1, 2, 3 with the row holding 2 becomes 1, 0, 2. Its freeze flag and
		// sort order are cleared as well.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_FIELDENTRY);
		DynamicObject dynamicObject = entryEntity.get(rowIndex);
		if (dynamicObject.getInt(KEY_PRIORITY) != 0) {
			int sortPriority = dynamicObject.getInt(KEY_PRIORITY);
			for (DynamicObject entry : entryEntity) {
				if (entry.getInt(KEY_PRIORITY) > sortPriority) {
					entry.set(KEY_PRIORITY, entry.getInt(KEY_PRIORITY) - 1);
				}
			}
		}
		dynamicObject.set(KEY_ISFREEZE, false);
		dynamicObject.set(KEY_ORDER, 0);
		dynamicObject.set(KEY_PRIORITY, 0);
		this.getView().updateView(KEY_FIELDENTRY);
	}

	/**
	 * 移动按钮监听事件
	 */
	private void openMoveToPage() {
		EntryGrid entryGrid = getView().getControl(KEY_FIELDENTRY);
		int[] rows = entryGrid.getSelectRows();
		// Exactly one row must be selected, because the move callback moves only the first
		// selected row.
		if (rows == null || rows.length == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要执行的数据。", "DisplaySchemeEdit_0", SIT_HCSI_FORM_PLUGIN));
			return;
		}
		if (rows.length != 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("只能选择一条记录。", "DisplaySchemeEdit_1", SIT_HCSI_FORM_PLUGIN));
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		// Opens the move target page as a modal dialog. Its result comes back to closedCallBack
		// under MOVE_TO_CLOSED_LABEL as a map with "rownumber".
		showParameter.setFormId("hsas_calitemmoveto");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setParentPageId(this.getView().getPageId());
		showParameter.setCaption(ResManager.loadKDString("移动到", "DisplaySchemeEdit_2", SIT_HCSI_FORM_PLUGIN));
		showParameter.setCloseCallBack(new CloseCallBack(this, MOVE_TO_CLOSED_LABEL));
		this.getView().showForm(showParameter);
	}

	/**
	 * 弹框选择字段回调
	 */
	private void addFieldToEntry(ClosedCallBackEvent event) {
		// The returned collection is the full new field selection, not only the additions.
		DynamicObjectCollection fieldDatas = (DynamicObjectCollection) event.getReturnData();
		if (fieldDatas == null || fieldDatas.size() == 0) {
			return;
		}
		DynamicObjectCollection entryEntities = getModel().getEntryEntity(KEY_FIELDENTRY);
		// Indexes the current rows by field so that their settings can be carried over.
		// Collectors.toMap throws on a duplicate key, so field values must be unique in the entry.
		// The map keeps the old row objects, so their values stay readable after the entry is
		// cleared.
		Map<String, DynamicObject> existFieldDyMap = entryEntities.stream()
				.collect(Collectors.toMap(v -> v.getString("field"), Function.identity()));
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.deleteEntryData(KEY_FIELDENTRY);
		model.beginInit();
		TableValueSetter setter = new TableValueSetter();
		setter.addField("fieldname");
		setter.addField("field");
		setter.addField("fieldtype");
		setter.addField("showname");
		setter.addField("isfreeze");
		setter.addField("order");
		setter.addField("priority");
		setter.addField("ishide");
		// Rebuilds the entry in the returned order. Fields already present keep their display
		// name, freeze, order, priority and hide values. New fields get "", false, "0", "0" and
		// false. Fields no longer selected are dropped.
		for (DynamicObject fieldData : fieldDatas) {
			String field = fieldData.getString("field");
			String fieldType = fieldData.getString("fieldtype");
			DynamicObject fieldDyObj = existFieldDyMap.get(field);
			String showName = fieldDyObj != null ? fieldDyObj.getString("showname") : "";
			boolean isFreeze = fieldDyObj != null ? fieldDyObj.getBoolean("isfreeze") : false;
			String order = fieldDyObj != null ? fieldDyObj.getString("order") : "0";
			String priority = fieldDyObj != null ? fieldDyObj.getString("priority") : "0";
			boolean isHide = fieldDyObj != null ? fieldDyObj.getBoolean("ishide") : false;
			setter.addRow(fieldData.getString("fieldname"), field, fieldType, showName, isFreeze, order, priority,
					isHide);
		}
		model.batchCreateNewEntryRow(KEY_FIELDENTRY, setter);
		model.endInit();
		this.getView().updateView(KEY_FIELDENTRY);
	}

	/**
	 * 设置分录排序
	 *
	 * @param returnData
	 *            关闭页面的回调
	 * @param view
	 *            前端视图
	 */
	public void setCalSchemeViewSortColumn(Map<String, Object> returnData, IFormView view) {
		// Returns without change when the sort page gave no "sortEntryEntity". Returned sort rows
		// are matched to entry rows by fieldkey against field.
		DynamicObjectCollection sortEntryEntity = (DynamicObjectCollection) returnData.get("sortEntryEntity");
		if (sortEntryEntity == null) {
			return;
		}
		Map<String, Object> sortColumnMap = new HashMap<>(16);
		for (DynamicObject sortDynamicObject : sortEntryEntity) {
			String key = sortDynamicObject.getString("fieldkey");
			sortColumnMap.put(key, sortDynamicObject);
		}
		IDataModel model = view.getModel();
		DynamicObjectCollection entryEntity = model.getEntryEntity(KEY_FIELDENTRY);
		for (DynamicObject dynamicObject : entryEntity) {
			String field = dynamicObject.getString("field");
			DynamicObject sortDynamicObject = (DynamicObject) sortColumnMap.get(field);
			// A matched row takes the returned sort and sortpriority and is unhidden, because a
			// sorted column must be visible.
			if (sortDynamicObject != null) {
				dynamicObject.set(KEY_ORDER, sortDynamicObject.getInt("sort"));
				dynamicObject.set(KEY_PRIORITY, sortDynamicObject.getString("sortpriority"));
				dynamicObject.set(KEY_ISHIDE, false);

			}
			int sort = dynamicObject.getInt(KEY_ORDER);
			// A row that had a sort order but is absent from the result loses both order and
			// priority. For example, with A sorted before and only B returned, A is reset to 0 and
			// B takes its new sort, so the sort page replaces the whole sort setup.
			if (sort != 0 && !sortColumnMap.containsKey(field)) {
				dynamicObject.set(KEY_ORDER, 0);
				dynamicObject.set(KEY_PRIORITY, 0);
			}
		}
		view.updateView(KEY_FIELDENTRY);
	}

	/**
	 * 弹出字段排序页面
	 */
	private void openFieldSortView() {
		// Opens the field sort page modally with the current organization id. Its result is
		// handled by setCalSchemeViewSortColumn through the CALLBACK_SORTFIELD callback.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hcsi_fieldsort");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("orgId",this.getModel().getDataEntity().getLong(KEY_ORG + ".id"));
		CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_SORTFIELD);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	/**
	 * 新增选择列页面
	 */
	private void openAddFieldView() {
		// Opens the column selection page modally with the current organization id. The returned
		// collection is handled by addFieldToEntry through the KEY_ADDFIELD_CLOSE callback.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hcsi_displayschitem");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setParentPageId(this.getView().getPageId());
		showParameter.setCustomParam("orgId", this.getModel().getDataEntity().getLong(KEY_ORG + ".id"));
		showParameter.setCloseCallBack(new CloseCallBack(this, KEY_ADDFIELD_CLOSE));
		this.getView().showForm(showParameter);
	}

	/**
	 * 是否启用高亮显示选择后颜色选择控件的显隐
	 */
	private void initHighLightColor() {
		// Runs both on bind and when ishighlight changes. When checked, the color field is shown
		// and required. When unchecked, it is hidden, made optional and cleared, so that no stale
		// color is saved.
		Boolean isHighLight = (Boolean) this.getModel().getValue(KEY_ISHIGHLIGHT);
		FieldEdit control = (FieldEdit) this.getControl(KEY_HIGHLIGHTCOLOR);
		if (isHighLight) {
			this.getView().setVisible(true, KEY_HIGHLIGHTCOLOR);
			control.setMustInput(true);
		} else {
			this.getView().setVisible(false, KEY_HIGHLIGHTCOLOR);
			control.setMustInput(false);
			this.getModel().setValue(KEY_HIGHLIGHTCOLOR, null);
		}
	}
}
