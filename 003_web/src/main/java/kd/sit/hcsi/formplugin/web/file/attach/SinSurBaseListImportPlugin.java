/*
 * Backs a dialog that imports social insurance base data from an Excel file, in one of two modes
 * held in the radio group: "1" for a chosen insured unit, account classification and insurance
 * standard, or "2" for person files only. Field lookups are narrowed by permission rules, and the
 * classification lookup is swapped for a custom modal form whose result fills both classification
 * and standard. Person files picked in a multi-select list are kept in the page cache under
 * "sinsurbase_import_userid", which the template export also receives. The expected order is:
 * choose fields, upload a file, then press OK, which checks permission and the Excel header rows
 * before returning the choices to the parent and closing.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseImportAddExcelColumnEvent;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.hcsi.business.file.SinsurBaseImportService;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 社保档案 - 社保基数引入插件
 */
public class SinSurBaseListImportPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, UploadListener {
    private static final Log log = LogFactory.getLog(SinSurBaseListImportPlugin.class);
    /**
     * Control and field keys; the radio group key is also the model property read everywhere as
     * the import mode, "1" or "2".
     */
    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_BTN_DOWNLOAD = "btndownload";
    private static final String KEY_BTN_RESETFILE = "btnresetfile";
    private static final String KEY_BTN_UPLOAD = "btnupload";
    private static final String KEY_BTN_RADIOGROUPFIELD = "radiogroupfield";
    private static final String KEY_WELFAREPAYER = "welfarepayer";
    private static final String KEY_COANDDIMREF = "coanddimref";
    private static final String KEY_SIN_SUR_STD = "sinsurstd";
    private static final String KEY_BTN_CHOOSEFILE = "choosefile";

    /**
     * Hooks lookup interception on the two base data fields, clicks on the four buttons and the
     * upload event on the image control; without these registrations beforeF7Select, click and
     * upload are never reached.
     */
    @Override
    public void registerListener(EventObject event){
        super.registerListener(event);
        //参保单位
        BasedataEdit welfarepayer = getView().getControl(KEY_WELFAREPAYER);
        welfarepayer.addBeforeF7SelectListener(this);
        //共同账户分类
        BasedataEdit coanddimref = getView().getControl(KEY_COANDDIMREF);
        coanddimref.addBeforeF7SelectListener(this);

        //注册点击事件
        this.addClickListeners(KEY_BTN_OK,KEY_BTN_DOWNLOAD,KEY_BTN_RESETFILE,KEY_BTN_CHOOSEFILE);
        //注册上传事件
        Image uploadImage = this.getControl(KEY_BTN_UPLOAD);
        uploadImage.addUploadListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Only the insured unit and account classification fields are registered for this event,
        // so the default branch is just a guard.
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case KEY_WELFAREPAYER:
                // Super users see the unit list with no extra filter.
                if (SITPermissionServiceHelper.isSuperUser()){
                    return;
                }
                //判断是否有权限
                if (!SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "2AXKDRPJUQ77", "hcsi_sinsurfile", "47150e89000000ac")) {
                    ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
                    //查询条件默认变为1!=1，即单据列表为空
                    param.getListFilterParameter().setFilter(new QFilter("1", "!=", 1));
                    return;
                }
                //获取权限数据
                QFilter orgsFilters = SITPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), "2AXKDRPJUQ77", "hcsi_sinsurfile", KEY_WELFAREPAYER, "47150e89000000ac");
                //获取组织范围授权
                HasPermOrgResult hasPermOrgResult = SITPermissionServiceHelper.getPermOrgs("31", "2AXKDRPJUQ77", "hcsi_sinsurbase", "4730fc9f000003ae");
                //根据组织范围权限过滤参保单位
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    log.info("hasPermOrgResult:{}", hasPermOrgResult.getHasPermOrgs().toString());
                    if (orgsFilters != null) {
                        // The org condition is appended to the data rule, and the combined filter
                        // is set on the list below.
                        orgsFilters.and("org", "in", hasPermOrgResult.getHasPermOrgs());
                    }else {
                        ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
                        // With no data rule, the org condition alone becomes the list filter; the
                        // later assignment is skipped because orgsFilters stays null.
                        param.getListFilterParameter().setFilter(new QFilter("org", "in", hasPermOrgResult.getHasPermOrgs()));
                    }
                }
                log.info("welfarepayerIds:{}", orgsFilters);
                if (orgsFilters != null){
                    ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
                    param.getListFilterParameter().setFilter(orgsFilters);
                }
                break;
            case KEY_COANDDIMREF:
                // The standard lookup is cancelled and replaced by the custom selection form,
                // whose result arrives in closedCallBack under the same action id.
                event.setCancel(true);
                Long welfarepayerId = this.getModel().getDataEntity().getLong("welfarepayer.id");
                // A unit id of 0 means none is chosen, so the tip below is shown instead of the
                // form.
                if (welfarepayerId > 0L) {
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("hcsi_selectcoanddimfef");
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    // 参保单位
                    formShowParameter.setCustomParam(KEY_WELFAREPAYER, welfarepayerId);
                    // 初始化时使用
                    long sinSurStdId = this.getModel().getDataEntity().getLong("sinsurstd.id");
                    // The current standard is passed only when one is set, for the selection form
                    // to start from.
                    if (sinSurStdId > 0L) {
                        formShowParameter.setCustomParam(KEY_SIN_SUR_STD, sinSurStdId);
                    }
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "hcsi_selectcoanddimfef"));
                    this.getView().showForm(formShowParameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择参保单位。", "SinSurBaseListImportPlugin_0", "sit-hcsi-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject event) {
        // Both the person selection panel and the file panel start hidden; the first appears only
        // in mode "2" and the second only after an upload.
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap17", "filepanel"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args){
        String propertyName = args.getProperty().getName();
        // Switching the mode toggles panels, required flags and stored values; any value other
        // than "1" or "2" changes nothing.
        switch (propertyName){
            case KEY_BTN_RADIOGROUPFIELD:
                String value = (String)this.getModel().getValue(propertyName);
                // Mode "2" does not use unit, classification or standard, so they become optional,
                // hidden and cleared, and the cached person selection is dropped.
                if (SITStringUtils.equals("2", value)){
                    //设置提示信息
                    this.setTips(ResManager.loadKDString("仅为人员社保档案更新险种基数。","SinSurBaseListImportPlugin_4", "sit-hcsi-formplugin", new Object[0]));
                    //设置条件控制必填状态
                    ((FieldEdit)this.getControl(KEY_WELFAREPAYER)).setMustInput(false);
                    ((FieldEdit)this.getControl(KEY_COANDDIMREF)).setMustInput(false);
                    //隐藏参保单位、共同账户分类、参保标准
                    this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap9"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap17"});
                    this.getModel().setValue(KEY_WELFAREPAYER, null);
                    this.getModel().setValue(KEY_COANDDIMREF, null);
                    this.getModel().setValue(KEY_SIN_SUR_STD, null);
                    HRPageCache pageCache = new HRPageCache(this.getView());
                    //清空已选中人员
                    pageCache.put("sinsurbase_import_userid", (Object)null);
                } else if (SITStringUtils.equals("1", value)){
                    //设置提示信息
                    this.setTips(ResManager.loadKDString("为指定的参保单位中的人员社保档案新增或更新参保标准以及险种基数设置。","SinSurBaseListImportPlugin_3", "sit-hcsi-formplugin", new Object[0]));
                    //显示参保单位、共同账户分类、参保标准
                    this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap9"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap17"});
                    ((FieldEdit)this.getControl(KEY_WELFAREPAYER)).setMustInput(true);
                    ((FieldEdit)this.getControl(KEY_COANDDIMREF)).setMustInput(true);
                }
                break;
            case KEY_WELFAREPAYER:
                // Standard and classification were picked through a form scoped to the previous
                // unit id, so both are cleared when the unit changes.
                this.getModel().setValue(KEY_SIN_SUR_STD, null);
                this.getModel().setValue(KEY_COANDDIMREF, null);
                break;
        }
    }

    /**
     * Reads unit, classification and standard ids and the mode once, then dispatches on the
     * clicked control's key.
     */
    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        //参保单位
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long welfarepayerId = dataEntity.getLong("welfarepayer.id");
        long coanddimrefId = dataEntity.getLong("coanddimref.id");
        long sinSurStdId = dataEntity.getLong("sinsurstd.id");
        IFormView view = this.getView();
        String type = dataEntity.getString(KEY_BTN_RADIOGROUPFIELD);
        switch (key) {
            case KEY_BTN_CHOOSEFILE:
                // The person list needs a unit only in mode "1"; in mode "2" it opens with no unit
                // filter.
                boolean check = this.checkWelfarePayerIdMustInput(welfarepayerId, view, type);
                if (!check) {
                    return;
                }
                //人员社保档案F7
                openPersonFileF7(welfarepayerId,type);
                break;
            case KEY_BTN_DOWNLOAD:
                //校验参保单位id
                boolean welfarePayerEntered = this.checkWelfarePayerIdMustInput(welfarepayerId, view, type);
                if (!welfarePayerEntered) {
                    return;
                }
                boolean coanddimrefEntered = this.checkCoanddimrefIdMustInput(coanddimrefId, view, type);
                if (!coanddimrefEntered) {
                    return;
                }
                SinsurBaseImportService service = new SinsurBaseImportService();
                HRPageCache pageCache = new HRPageCache(view);
                // The service builds the template from the mode and ids; the page cache is passed
                // along, giving it the cached entries such as the selected person ids. An empty
                // URL means nothing is downloaded.
                String url = service.exportExcelTemplate(pageCache, type, welfarepayerId, coanddimrefId, sinSurStdId, true);
                if (SITStringUtils.isNotEmpty(url)) {
                    view.download(url);
                }
                break;
            case KEY_BTN_RESETFILE:
                this.resetFileInfo();
                break;
            case KEY_BTN_OK:
                this.importData(type, welfarepayerId, coanddimrefId, sinSurStdId);
                break;
        }
    }

    /**
     * Only mode "1" needs a unit; for example type "2" with id 0 returns true and no tip is shown.
     */
    private boolean checkWelfarePayerIdMustInput(long welfarepayerId, IFormView view, String type) {
        if (welfarepayerId == 0L && SITStringUtils.equals("1", type)) {
            view.showTipNotification(ResManager.loadKDString("请先选择参保单位。", "SinSurBaseListImportPlugin_0", "sit-hcsi-formplugin", new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same rule for the classification: a zero id blocks only in mode "1".
     */
    private boolean checkCoanddimrefIdMustInput(long coanddimrefId, IFormView view, String type) {
        if (coanddimrefId == 0L && SITStringUtils.equals("1", type)) {
            view.showTipNotification(ResManager.loadKDString("请先选择关联参保标准。", "SinSurBaseListImportPlugin_0", "sit-hcsi-formplugin", new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Accepts an uploaded file; in mode "1" both unit and standard must already be set, or the
     * upload is ignored with a tip.
     */
    @Override
    public void upload(UploadEvent evt){
        IFormView view = this.getView();
        //参保单位
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String type = dataEntity.getString(KEY_BTN_RADIOGROUPFIELD);
        long welfarepayerId = dataEntity.getLong("welfarepayer.id");
        //参保标准
        long sinSurStdId = dataEntity.getLong("sinsurstd.id");
        if (SITStringUtils.equals("1", type)){
            //校验参保单位id
            if (welfarepayerId == 0L){
                //参保单位不能为空
                view.showTipNotification(ResManager.loadKDString("参保单位不能为空。","SinSurBaseListImportPlugin_1", "sit-hcsi-formplugin", new Object[0]));
                return;
            }
            // The standard is checked here rather than the classification; both are filled
            // together from the classification selection form.
            if(sinSurStdId == 0L){
                view.showTipNotification(ResManager.loadKDString("参保标准不能为空。","SinSurBaseListImportPlugin_2", "sit-hcsi-formplugin", new Object[0]));
                return;
            }
        }
        Object[] urls = evt.getUrls();
        // Only the first uploaded URL is used, and the panels switch so the file panel replaces
        // the upload area.
        if (urls.length > 0) {
            String url = (String) urls[0];
            view.setVisible(Boolean.TRUE, new String[]{"filepanel"});
            view.setVisible(Boolean.FALSE, new String[]{"uploadpanel"});
            IDataModel model = this.getModel();
            // 47 is '/', so the file name is the text after the last slash: "a/b/c.xlsx" gives
            // "c.xlsx", and a URL without a slash is kept whole because lastIndexOf returns -1.
            model.setValue("filename", url.substring(url.lastIndexOf(47) + 1));
            String fullUrl = UrlService.getAttachmentFullUrl(url);
            // filepath keeps the relative URL that importData and checkExcel read; fullpath keeps
            // the absolute form for the parent.
            model.setValue("filepath", url);
            model.setValue("fullpath", fullUrl);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Map<String, Object> coanddimRefReturnData;
        // Action ids match the CloseCallBack ids set when the classification form and the person
        // list were opened.
        switch (actionId) {
            case "hcsi_selectcoanddimfef":
                coanddimRefReturnData = (Map)event.getReturnData();
                // A null return means the form closed without a choice, so classification and
                // standard keep their values.
                if (coanddimRefReturnData != null) {
                    this.getModel().setValue(KEY_COANDDIMREF, coanddimRefReturnData.get(KEY_COANDDIMREF));
                    this.getModel().setValue(KEY_SIN_SUR_STD, coanddimRefReturnData.get(KEY_SIN_SUR_STD));
                    this.getView().updateView("coanddimref");
                }
                break;
            case "hcsi_sinsurfile":
                HRPageCache pageCache = new HRPageCache(this.getView());
                // 处理人员社保档案返回
                ListSelectedRowCollection returnData = (ListSelectedRowCollection)event.getReturnData();
                // Closing the person list without a return clears the cached selection rather than
                // keeping the earlier one.
                if (returnData == null) {
                    pageCache.put("sinsurbase_import_userid", (Object)null);
                    return;
                }
                // Each selected row's primary key is cast to Long, so the list assumes Long keys;
                // the ids later preselect rows when the list reopens.
                List<Long> personIdList = returnData.stream().map((single) -> {
                    return (Long)single.getPrimaryKeyValue();
                }).collect(Collectors.toList());
                //将人员保存到pagecache
                pageCache.put("sinsurbase_import_userid", personIdList);
                break;
        }
    }

    /**
     * Builds a plain text tip from the message and adds it to the "labelap" label.
     */
    private void setTips(String msg) {
        Tips tips = new Tips();
        tips.setType("text");
        tips.setContent(new LocaleString(msg));
        Label tipsLabel = (Label)this.getControl("labelap");
        tipsLabel.addTips(tips);
    }


    /**
     * Opens a multi-select lookup over social insurance files, preselecting cached ids and passing
     * the mode as f7type; the selection comes back through closedCallBack.
     */
    private void openPersonFileF7(long welfarepayerId,String type) {
        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        // F7的弹出样式
        this.setF7OpenStyle(showParameter.getOpenStyle());
        HRPageCache pageCache = new HRPageCache(this.getView());
        //获取已选人员
        List<Long> personIdList = (List<Long>)pageCache.get("sinsurbase_import_userid", List.class);
        showParameter.setShowTitle(false);
        if (personIdList != null) {
            showParameter.setSelectedRows(personIdList.toArray());
        }
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(true);
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId("hcsi_sinsurfile");
        showParameter.setPermissionItemId("47150e89000000ac");
        showParameter.setCloseCallBack(new CloseCallBack(this, "hcsi_sinsurfile"));
        //标记f7类型
        showParameter.setCustomParam("f7type", this.getModel().getDataEntity().get(KEY_BTN_RADIOGROUPFIELD));
        showParameter.setCustomParam("isShowUsed", true);
        //设置过滤条件
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        //获取权限数据
        List<QFilter> authorizedDataRuleQFilter = SITPermissionServiceHelper.getAuthorizedDataRuleQFilter("hcsi", "hcsi_sinsurfile", "47150e89000000ac");

        // Three cases: a null rule list empties the lookup with 1 != 1, a non-empty list adds
        // every rule, and an empty list adds no restriction.
        if (authorizedDataRuleQFilter == null){
            //查询条件默认变为1!=1，即单据列表为空
            qFilters.add(new QFilter("1", "!=", 1));
        } else if (authorizedDataRuleQFilter.size() > 0){
            //将权限过滤条件添加到qFilters中
            qFilters.addAll(authorizedDataRuleQFilter);
        }
        //如果参保单位不为空
        if (welfarepayerId > 0){
            qFilters.add(new QFilter("welfarepayer.id", "=", welfarepayerId));
        }
        // 非类型1的导入方式需要按组织范围过滤
        if (!SITStringUtils.equals("1", type)) {
            //根据组织范围权限过滤参保单位
            HasPermOrgResult hasPermOrgResult = SITPermissionServiceHelper.getPermOrgs("31", "2AXKDRPJUQ77", "hcsi_sinsurbase", "4730fc9f000003ae");
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                qFilters.add(new QFilter("org", "in", hasPermOrgResult.getHasPermOrgs()));
            }
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Lookup dialogs open modal at a fixed 880 by 600 pixels.
     */
    private void setF7OpenStyle(OpenStyle openStyle) {
        openStyle.setShowType(ShowType.Modal);
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("880px");
        cssValue.setHeight("600px");
        openStyle.setInlineStyleCss(cssValue);
    }

    /**
     * Clears name and path and swaps panels back, so OK reports a missing file until a new upload
     * sets filepath.
     */
    private void resetFileInfo() {
        this.getModel().setValue("filename", "");
        this.getModel().setValue("filepath", "");
        this.getView().setVisible(false, new String[]{"filepanel"});
        this.getView().setVisible(true, new String[]{"uploadpanel"});
    }

    private void importData(String type, long welfarepayerId, long coanddimrefId, long sinSurStdId) {
        // Importing needs this permission item on the base entity; without it nothing is read or
        // returned.
        if (! SITPermissionServiceHelper.hasPermByPermItemNum(RequestContext.get().getCurrUserId(),"hcsi_sinsurbase","QXX0020")){
            this.getView().showErrorNotification(ResManager.loadKDString("无社保基数设置的引入权限，请联系管理员申请权限。", "SinSurBaseImportingPlugin_10", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        String url = this.getModel().getDataEntity().getString("filepath");
        String fullPath = (String)this.getModel().getValue("fullpath");
        // A blank filepath means no upload has been accepted yet.
        if (StringUtils.isBlank(url)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作", "SinSurBaseImportingPlugin_11", "swc-hsas-formplugin", new Object[0]));
        } else {
            // Any non-empty message from the file check stops the import and is shown as the
            // error.
            String checkMsg = this.checkExcel(url, type, coanddimrefId, sinSurStdId);
            if (SITStringUtils.isNotEmpty(checkMsg)) {
                this.getView().showErrorNotification(checkMsg);
                return;
            }
            // The parent reads these seven keys; isOk is always TRUE here because every failure
            // has already returned.
            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(3);
            //第一个参数，标记数据是否是符合业务逻辑的
            returnData.put("isOk", Boolean.TRUE);
            //第二个参数，代表文件路径
            returnData.put("url", url);
            //第三个参数，代表文件的全路径
            returnData.put("fullPath",fullPath);
            //第四个参数，代表导入方式
            returnData.put("type",type);
            //第五个参数，代表共同账户分类
            returnData.put("coanddimrefId",coanddimrefId);
            //第六个参数，代表参保单位
            returnData.put("welfarepayerId",welfarepayerId);
            //第七个参数，代表参保标准
            returnData.put("sinSurStdId",sinSurStdId);
            // Data must reach the parent before the dialog closes.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * Returns an empty string when the file passes, otherwise a message. Rows numbered below the
     * mode's threshold count as header rows: 6 for mode "1", 4 for mode "2". Any other mode has no
     * threshold, so the unboxing of the null lookup fails.
     */
    public String checkExcel(String url, String type, long coanddimrefId, long sinSurStdId) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        String msg = "";
        Map<String,Integer> typeHeaderRowMap = new HashMap<>(2);
        typeHeaderRowMap.put("1",6);
        typeHeaderRowMap.put("2",4);
        List<Map<Integer, String>> dataHead = Lists.newArrayListWithCapacity(10);
        List<Map<Integer, String>> dataRow = Lists.newArrayListWithCapacity(10);
        try {
            InputStream in = service.getInputStream(url);
            Throwable primaryError = null;
            try{
                ExcelReader excelReader = new ExcelReader();
                excelReader.read(in, new SheetHandler() {
                    public void handleRow(SheetHandler.ParsedRow row) {
                        Map<Integer, String> data = row.getData();
                        // Empty rows are skipped entirely, so a blank row inside the header area
                        // lowers the header count.
                        if (data != null && data.size() > 0) {
                            // For example in mode "2", rows numbered 0 to 3 go to dataHead and row
                            // 4 onward to dataRow.
                            if(row.getRowNum() < typeHeaderRowMap.get(type)){
                                dataHead.add(data);
                            } else {
                                dataRow.add(data);
                            }
                        }
                    }
                });
            }catch (Throwable readError){
                primaryError = readError;
                throw readError;
            }finally {
                if (in != null) {
                    if (primaryError != null) {
                        try {
                            in.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        in.close();
                    }
                }

            }
        }catch (Exception ex){
            // Read failures are only logged; dataHead then holds only the rows read so far, which
            // usually ends in the format message below.
            log.error(ex);
        }
        // Fewer non-empty header rows than the threshold means the file is not the downloaded
        // template.
        if (dataHead.size() < typeHeaderRowMap.get(type)) {
            msg = ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。", "SinSurBaseImportingPlugin_12", "sit-hcsi-formplugin", new Object[0]);
            return msg;
        } else {
            // A correct header with no non-empty data rows is rejected separately.
            if (dataRow.size() == 0) {
                msg = ResManager.loadKDString("未解析到有效数据，请录入数据后再试。", "SinSurBaseImportingPlugin_9", "sit-hcsi-formplugin", new Object[0]);
                return msg;
            }
            SinsurBaseImportService importService = new SinsurBaseImportService();
            Map<String,String> descMap = new HashMap<>(2);
            // Expected headers come from the service for the same mode and ids used to build the
            // template, so a file from a different unit or standard fails the comparison.
            List<List<Map<String, Object>>> headerList = importService.getHeaderListByType(coanddimrefId, sinSurStdId, type, descMap);
            //校验表头
            String checkMsg = this.checkHeaderNumberAndName(dataHead, headerList,type);
            // The detailed header message is replaced by the general template format message.
            if (!SITStringUtils.isEmpty(checkMsg)) {
                return ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。", "SinSurBaseImportingPlugin_12", "sit-hcsi-formplugin", new Object[0]);
            }
        }
        return msg;
    }

    /**
     * The expected list at index 0 holds column identifiers and at index 1 display names. The
     * Excel header rows are indexed by position among the kept non-empty rows, not by sheet row
     * number.
     */
    private String checkHeaderNumberAndName(List<Map<Integer, String>> excelHeaderList, List<List<Map<String, Object>>> headerDataList, String type) {
        // 表头唯一标识
        List<Map<String, Object>> headerNumberList = headerDataList.get(0);
        // 表头全称
        List<Map<String, Object>> headerNameList = headerDataList.get(1);
        //获取excel中的表头标识
        Map<Integer, String> excelHeaderNumberMap;
        //获取excel中的表头名称
        Map<Integer, String> excelHeaderNameMap;

        if (SITStringUtils.equals("1", type)) {
            // In mode "1" the fifth and sixth kept header rows carry identifiers and names; in
            // mode "2" they are the third and fourth.
            excelHeaderNumberMap = excelHeaderList.get(4);
            excelHeaderNameMap = excelHeaderList.get(5);
        } else {
            SinSurFileBaseImportAddExcelColumnEvent sinSurFileBaseImportAddExcelColumnEvent = new SinSurFileBaseImportAddExcelColumnEvent(headerDataList);
            // The expected header lists go to addExcelColumn through the event before comparison;
            // identifier and name lists were fetched earlier, so in-place changes to them are
            // seen.
            SinSurFileStdServiceHelper.addExcelColumn(sinSurFileBaseImportAddExcelColumnEvent);
            excelHeaderNumberMap = excelHeaderList.get(2);
            excelHeaderNameMap = excelHeaderList.get(3);
        }
        // 先校验表头标识是否正确
        String errMsg = this.checkHeader(headerNumberList,excelHeaderNumberMap);
        if (!SITStringUtils.isEmpty(errMsg)){
            return errMsg;
        }
        //然后校验表头名称是否正确
        errMsg = this.checkHeader(headerNameList,excelHeaderNameMap);
        if (!SITStringUtils.isEmpty(errMsg)){
            return errMsg;
        }
        return errMsg;
    }

    /**
     * Compares one Excel header row with the expected entries; returns an empty string on a match
     * or the first error found.
     */
    private String checkHeader(List<Map<String, Object>> headerDataList, Map<Integer, String> excelHeaderMap) {
        String errMsg = "";
        if (excelHeaderMap == null) {
            errMsg = ResManager.loadKDString("表头为空，请按照下载的模板填写并引入。", "SinSurBaseImportingPlugin_3", "sit-hcsi-formplugin", new Object[0]);
            return errMsg;
        }
        // Column counts must match exactly, so an extra or missing column fails before any cell is
        // read.
        if (excelHeaderMap.size() != headerDataList.size()) {
            errMsg = ResManager.loadKDString("模板错误。", "SinSurBaseImportingPlugin_4", "sit-hcsi-formplugin", new Object[0]);
            return errMsg;
        }
        for (Map.Entry<Integer, String> entry : excelHeaderMap.entrySet()) {
            Integer index = entry.getKey();
            String value = entry.getValue();
            String name;
            // A leading '*' is stripped before comparing, while the error message quotes the raw
            // cell text.
            if (value.startsWith("*")) {
                name = value.substring(1);
            } else {
                name = value;
            }
            // Map keys are column indexes and may skip numbers, so an index past the expected list
            // fails even when the counts are equal.
            if (index >= headerDataList.size()) {
                errMsg = MessageFormat.format(ResManager.loadKDString("表头“{0}”有误，请按照下载的模板填写并引入。", "SinSurBaseImportingPlugin_5", "sit-hcsi-formplugin", new Object[0]), value);
                return errMsg;
            }
            Map<String, Object> dataMap = headerDataList.get(index);
            // The expected "value" is concatenated with "" for comparison, so a missing value
            // becomes "null"; for example a cell "*Name" matches an entry whose value is "Name".
            if (dataMap == null || !SITStringUtils.equals(dataMap.get("value") + "", name)) {
                errMsg = MessageFormat.format(ResManager.loadKDString("表头“{0}”有误，请按照下载的模板填写并引入。", "SinSurBaseImportingPlugin_5", "sit-hcsi-formplugin", new Object[0]), value);
                return errMsg;
            }
        }
        return errMsg;
    }
}
