/*
 * This base data field editor opens the related social insurance file when the user asks to view a
 * row's value. It does not call the inherited viewDetail; it passes the loaded file record to
 * SinsurFileServiceHelper.openFileBase.
 */
package kd.sit.hcsi.formplugin.web.file;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;

/**
 * 社保档案-详情页基础资料字段
 **/
public class SinsurFileBaseDataEdit extends BasedataEdit {
    private static final Log LOGGER = LogFactory.getLog(SinsurFileBaseDataEdit.class);

    public void viewDetail(Map<String, Object> param) {
        LOGGER.info("SinsurFileBaseDataEdit.viewDetail: begin to open social insurance file.");
        // "rowKey" must be present as an Integer; unboxing a missing value throws.
        int rowKey = (Integer)param.get("rowKey");
        Object pkId = this.getPkId(rowKey);
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter qFilter = new QFilter("id", "=", pkId);
        // The full hcsi_sinsurfile record is loaded, filtered by the base data id held in that
        // row.
        DynamicObject fileDyObj = fileHelper.loadDynamicObject(qFilter);
        SinsurFileServiceHelper.openFileBase(fileDyObj, this.getView());
    }

}
