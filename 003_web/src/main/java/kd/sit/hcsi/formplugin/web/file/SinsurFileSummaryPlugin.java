/*
 * Fills the summary header of an insurance file. Before binding, it sets text tips on three vector
 * controls and hides the labor and organization fields. When an employeeId parameter is present,
 * it then loads the file and shows the portrait, name, employee number, labor data, organization
 * names and a status label. setLabelValue and setLabelValueGroup reveal a field only when it gets
 * a non-empty value, so missing data leaves its slot hidden. The file is looked up by its version
 * id when one is given, else by the file id.
 */
package kd.sit.hcsi.formplugin.web.file;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.VectorAp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.common.util.SITImageUrlUtil;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 参保档案摘要页插件
 */
public class SinsurFileSummaryPlugin extends AbstractFormPlugin implements SinsurFileConstants {

    private static Log LOG = LogFactory.getLog(SinsurFileSummaryPlugin.class);

    // 自然人查询条件
    private static final String SELECT_PERSON_PROPS = "person.headsculpture, empnumber, person.name, person.id";
    // 参保档案查询条件
    private static final String SELECT_SALARY_FILE_PROPS =
            "name, status, empgroup, org, manageregion, welfarepayer.name, welfarepayer.placeofwelfare.name";


    @Override
    public void beforeBindData(EventObject eventObject) {
        // 设置个人摘要区tips
        setTipsForPerson();
        // 个人信息区进行隐藏
        getView().setVisible(false, "laborreltype", "laborrelstatus");
        getView().setVisible(false, "vectorapcompany", "company", "vectorapadminorg", "adminorg", "vectorapworkplace",
                "workplacelabelap");

        // 设置摘要区数据
        FormShowParameter params = getView().getFormShowParameter();
        Long employeeId = (Long) params.getCustomParam("employeeId");
        Long fileId = (Long) params.getCustomParam("sinsur_file_id");
        Long fileVId = (Long) params.getCustomParam("sinsur_file_vid");
        // A non-zero version id takes over from the file id, e.g. file 10 with version 25 loads
        // record 25.
        if (fileVId != null && fileVId != 0) {
            fileId = fileVId;
        }

        // Without an employeeId nothing is loaded, and the hidden fields and status labels stay
        // hidden.
        if (null != employeeId) {
            getEmployeeDyobj(employeeId);
            DynamicObject fileDyobj = getFileobj(fileId);
            setFieldValue(employeeId, fileDyobj);
            // If no file is found, status is null and no status label is shown.
            String status = null == fileDyobj ? null : fileDyobj.getString("status");
            setStatusImg(status);
        }
    }

    /**
     * Each tip text is the localized name that getControlName maps to that control key.
     */
    private void setTipsForPerson() {
        String sign = "vectorapcompany";
        setTips(sign, getControlName(sign));
        sign = "vectorapadminorg";
        setTips(sign, getControlName(sign));
        sign = "vectorapworkplace";
        setTips(sign, getControlName(sign));
    }


    /**
     * The map is rebuilt on each call, and a key outside the three returns null.
     */
    private String getControlName(String key) {
        Map<String, String> controlNameMap = new HashMap<>(16);
        //社保公积金管理组织
        String org = ResManager.loadKDString("社保公积金管理组织", "SinsurFileSummaryPlugin_0",
                "sit-hcsi-formplugin", new Object[0]);
        //实际参保单位
        String welfarepayer = ResManager.loadKDString("实际参保单位", "SinsurFileSummaryPlugin_1",
                "sit-hcsi-formplugin", new Object[0]);
        //参保地
        String workplace = ResManager.loadKDString("参保地", "SinsurFileSummaryPlugin_2",
                "sit-hcsi-formplugin", new Object[0]);
        controlNameMap.put("vectorapadminorg", org);
        controlNameMap.put("vectorapcompany", welfarepayer);
        controlNameMap.put("vectorapworkplace", workplace);
        return controlNameMap.get(key);
    }

    /**
     * Builds a VectorAp with a plain text tip and no icon. It then pushes that control's metadata
     * to the view under the same key, so the tip attaches to the existing control.
     */
    private void setTips(String key, String content) {
        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey(key);
        Tips ctlTips = new Tips();
        ctlTips.setType("text");
        ctlTips.setContent(new LocaleString(content));
        ctlTips.setShowIcon(false);
        vectorAp.setCtlTips(ctlTips);
        getView().updateControlMetadata(key, vectorAp.createControl());
    }

    /**
     * 设置状态标签
     *
     * @param status 状态
     */
    private void setStatusImg(String status) {
        // Only the label for the given status is made visible: A shows savelabelap, B
        // submitlabelap, C auditlabelap and E obsoletelabelap. Null or any other value shows none.
        if (null != status) {
            switch (status) {
                case "A":
                    getView().setVisible(true, "savelabelap");
                    break;
                case "B":
                    getView().setVisible(true, "submitlabelap");
                    break;
                case "C":
                    getView().setVisible(true, "auditlabelap");
                    break;
                case "E":
                    getView().setVisible(true, "obsoletelabelap");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 通过员工id查询业务实体
     *
     * @param employeeId
     * @return
     */
    private DynamicObject getEmployeeDyobj(Object employeeId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_employee");
        return serviceHelper.queryOne(SELECT_PERSON_PROPS, employeeId);
    }

    /**
     * 查询参保档案实体
     *
     * @param fileId
     * @return
     */
    private DynamicObject getFileobj(Object fileId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        return serviceHelper.queryOne(SELECT_SALARY_FILE_PROPS, fileId);
    }

    /**
     * 设置个人及参保信息数据
     *
     * @param employeeId
     * @param fileDyobj
     */
    private void setFieldValue(Long employeeId, DynamicObject fileDyobj) {
        // The portrait and labor data are set only when their lookups return a map, and nothing
        // from the employee is set if the employee map is null. The name comes from the file, not
        // from the employee.
        IFormView formView = getView();
        Map<String, Object> employeeMap = SinsurFileServiceHelper.queryEmployeeById(employeeId);
        if (null != employeeMap) {
            Map<String, Object> personMap = SinsurFileServiceHelper.queryPersonById((Long) employeeMap.get("person_id"));
            if (null != personMap) {
                setPortrait(null == personMap.get("headsculpture") ? null : String.valueOf(personMap.get("headsculpture")));
            }

            //姓名
            setLabelValue("name", null == fileDyobj ? null : fileDyobj.getString("name"), formView);
            //工号
            setLabelValue("empnumber", String.valueOf(employeeMap.get("empnumber")), formView);

            Map<String, Object> empentrelObj = SinsurFileServiceHelper.queryPersonEmpentrelByEmployeeId(employeeId);
            if (null != empentrelObj) {
                //用工类型
                setLabelValue("laborreltype", String.valueOf(empentrelObj.get("laborreltype")), formView);
                //用工状态
                setLabelValue("laborrelstatus", String.valueOf(empentrelObj.get("laborrelstatus")), formView);
            }
        }

        // Each organization name is revealed together with its vector icon control, one pair per
        // field.
        if(null != fileDyobj) {
            //社保公积金管理组织
            setLabelValueGroup("vectorapadminorg", "adminorg", fileDyobj.getString("org.name"), formView);
            //实际参保单位
            setLabelValueGroup("vectorapcompany", "company", fileDyobj.getString("welfarepayer.name"), formView);
            //参保地
            setLabelValueGroup("vectorapworkplace", "workplacelabelap", fileDyobj.getString("welfarepayer.placeofwelfare.name"), formView);
        }
    }

    /**
     * 设置头像
     *
     * @param portraitUrl 头像url
     */
    private void setPortrait(String portraitUrl) {
        Image portrait = (Image) this.getControl("headsculpture");
        LOG.info("SinsurFileSummaryPlugin.setPortrait...{}...", portraitUrl);
        // A null path, a blank path or the default image path all show the default image; any
        // other path is made into a full URL.
        if (null == portraitUrl || "".equals(portraitUrl.trim()) || "/images/pc/emotion/default_person_82_82.png".equals(portraitUrl)) {
            portrait.setUrl("/images/pc/emotion/default_person_82_82.png");
        } else {
            portrait.setUrl(SITImageUrlUtil.getImageFullUrl(portraitUrl));
        }

    }


    /**
     * 设置文本标签
     *
     * @param fieldKey
     * @param value
     * @param formView
     */
    private void setLabelValue(String fieldKey, String value, IFormView formView) {
        // An empty value leaves the label's text and visibility untouched.
        Label label = (Label) this.getControl(fieldKey);
        if (!SITStringUtils.isEmpty(value)) {
            label.setText(value);
            formView.setVisible(true, new String[]{fieldKey});
        }

    }

    /**
     * Works like setLabelValue but also reveals the icon control passed first.
     */
    private void setLabelValueGroup(String icon, String fieldKey, String value, IFormView formView) {
        Label label = (Label) this.getControl(fieldKey);
        if (!SITStringUtils.isEmpty(value)) {
            label.setText(value);
            formView.setVisible(true, new String[]{icon, fieldKey});
        }

    }

}
