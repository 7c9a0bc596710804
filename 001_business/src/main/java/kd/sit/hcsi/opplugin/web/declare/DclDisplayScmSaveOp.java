/*
 * Refuses to save a declaration display scheme when another scheme already uses its name. A single
 * validator queries stored rows once for each scheme being saved, and a hit adds an error to that
 * scheme. Rows that share the scheme's own boid are excluded, so the scheme's own stored versions
 * never count as a clash.
 */
package kd.sit.hcsi.opplugin.web.declare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.scheme.helper.DclScmHelper;

/**
 * 申报名单显示方案保存（save、confirmchange）：其他方案（其他boid）已使用该名称时不允许保存。
 */
public class DclDisplayScmSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity entity : getDataEntities()) {
                    DynamicObject scheme = entity.getDataEntity();
                    // The name is matched exactly as read from the scheme, and the boid condition
                    // is what leaves the scheme's own rows out of the match.
                    QFilter sameName = new QFilter("name", "=", scheme.getString("name"))
                            .and("boid", "!=", scheme.getLong("boid"));
                    if (DclScmHelper.DECLARE_DISPLAY_SCM_HELPER.isExists(sameName.toArray())) {
                        addErrorMessage(entity, HCSIErrInfoEnum.DECLARE_DISPLAY_SCM_NAME_EXISTS.getErrInfo());
                    }
                }
            }
        });
    }
}
