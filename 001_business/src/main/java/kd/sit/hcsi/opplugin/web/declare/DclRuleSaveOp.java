/*
 * Validates the entry rows of a declaration rule and adds every error found to that rule.
 * checkEntries works in two passes. The first goes row by row: it reports the first missing
 * must-input field, or otherwise queries whether the display scheme and the insurance types still
 * exist, and groups the complete rows by modify type. The second pass checks each group for a mix
 * of pointed and unpointed rows, for more than one unpointed row, and for a repeated insurance
 * type. Messages use 1-based row numbers and the localized combo name of the modify type.
 */
package kd.sit.hcsi.opplugin.web.declare;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AddValidatorsEventArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.constants.SocialInsuranceDeclareConstants;

/**
 * 社保申报名单规则保存（save、confirmchange）：逐行校验必录项、显示方案和险种是否仍存在；再按变动类型校验【是否指定险种】和指定的险种。
 * A rule with any error is refused with the messages; nothing is changed.
 */
public class DclRuleSaveOp extends AbstractOperationServicePlugIn implements SocialInsuranceDeclareConstants {

    /** 必录项，按提示顺序；险种只在是否指定险种=是时必录 */
    private static final String[] MUST_INPUT_FIELDS = {KEY_DCLBUSINESSNAME, KEY_MODIFYTYPE, KEY_DCLDISPLAYSCM, KEY_WELFARETYPEMUL};

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity entity : getDataEntities()) {
                    // Each message from checkEntries becomes its own error on the same rule
                    // entity.
                    checkEntries(entity.getDataEntity().getDynamicObjectCollection(KEY_ENTRYENTITY))
                            .forEach(error -> addErrorMessage(entity, error));
                }
            }
        });
    }

    private static List<String> checkEntries(DynamicObjectCollection entries) {
        List<String> errors = new ArrayList<>();
        // 变动类型 -> 该变动类型的行（必录项齐全的）
        Map<String, List<DynamicObject>> entriesByModifyType = new LinkedHashMap<>();
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            String emptyField = getFirstEmptyField(entry);
            if (emptyField != null) {
                errors.add(HCSIErrInfoEnum.DCL_RULE_ENT_MUST_INPUT.getErrInfo(i + 1, emptyField));
                // A row with a missing field is skipped entirely. No existence query runs for it
                // and it is not grouped, so the group checks see complete rows only.
                continue;
            }
            // Each complete row costs two count queries, one against the display schemes and one
            // against sitbs_welfaretype.
            if (!allExist(KEY_HCSI_DCLDISPLAYSCM, Collections.singleton(entry.getLong(KEY_DCLDISPLAYSCM + "_id")))) {
                errors.add(HCSIErrInfoEnum.DCL_RULE_ENT_SCM_NOT_EXISTS.getErrInfo(i + 1));
            }
            if (!allExist("sitbs_welfaretype", getInsurTypeIds(entry))) {
                errors.add(HCSIErrInfoEnum.DCL_RULE_ENT_INSURTYPE_NOT_EXISTS.getErrInfo(i + 1));
            }
            // The LinkedHashMap keeps groups in order of first appearance, so group messages
            // follow the row order.
            entriesByModifyType.computeIfAbsent(entry.getString(KEY_MODIFYTYPE), key -> new ArrayList<>()).add(entry);
        }
        // This maps each combo value to its name in the current locale. Collectors.toMap throws
        // IllegalStateException if two combo items share a value, and a modify type missing from
        // the combo gets a null name.
        Map<String, String> modifyTypeNames = ((ComboProp) entries.getDynamicObjectType().getProperty(KEY_MODIFYTYPE))
                .getComboItems().stream().collect(Collectors.toMap(ValueMapItem::getValue, item -> item.getName().getLocaleValue()));
        entriesByModifyType.forEach((modifyType, typeEntries) -> {
            String modifyTypeName = modifyTypeNames.get(modifyType);
            int notPointRows = 0;
            List<Long> pointInsurTypeIds = new ArrayList<>();
            for (DynamicObject entry : typeEntries) {
                if (HASWELFARETYPE_HAS.equals(entry.getString(KEY_HASWELFARETYPE))) {
                    pointInsurTypeIds.addAll(getInsurTypeIds(entry));
                } else {
                    notPointRows++;
                }
            }
            // Example: a group of 3 rows with 1 unpointed row gives 0 < 1 < 3, which is the mix
            // error. If all 3 are unpointed there is no mix error, but the next check reports more
            // than one.
            if (notPointRows > 0 && notPointRows < typeEntries.size()) {
                errors.add(HCSIErrInfoEnum.DCL_RULE_ENT_POINT_INSUR_TYPE_ERROR.getErrInfo(modifyTypeName));
            }
            if (notPointRows > 1) {
                errors.add(HCSIErrInfoEnum.DCL_RULE_ENT_NOT_POINT_INSUR_TYPE_MORE_THAN_ONE.getErrInfo(modifyTypeName));
            }
            // A repeat is counted across all pointed rows of the group. Example: ids [5, 7, 5]
            // give a set of 2 against a list of 3, which is reported.
            if (new HashSet<>(pointInsurTypeIds).size() < pointInsurTypeIds.size()) {
                errors.add(HCSIErrInfoEnum.DCL_RULE_ENT_POINT_INSUR_TYPE_REPEATED.getErrInfo(modifyTypeName));
            }
        });
        return errors;
    }

    /** 第一个未填写的必录项的名称，都已填写时为null */
    private static String getFirstEmptyField(DynamicObject entry) {
        // The array order decides which field is reported; only the first empty one is returned.
        for (String field : MUST_INPUT_FIELDS) {
            boolean empty;
            if (KEY_DCLDISPLAYSCM.equals(field)) {
                // The display scheme is a reference, so an id of 0 means unset.
                empty = entry.getLong(field + "_id") == 0L;
            } else if (KEY_WELFARETYPEMUL.equals(field)) {
                // The insurance types count as missing only when hasWelfareType is HAS. Otherwise
                // an empty selection is allowed.
                empty = HASWELFARETYPE_HAS.equals(entry.getString(KEY_HASWELFARETYPE))
                        && entry.getDynamicObjectCollection(field).isEmpty();
            } else {
                empty = StringUtils.isBlank(entry.getString(field));
            }
            if (empty) {
                // The message uses the property's display name in the current locale, not its key.
                return entry.getDynamicObjectType().getProperty(field).getDisplayName().getLocaleValue();
            }
        }
        return null;
    }

    private static List<Long> getInsurTypeIds(DynamicObject entry) {
        return entry.getDynamicObjectCollection(KEY_WELFARETYPEMUL).stream()
                .map(insurType -> insurType.getLong(KEY_FBASEDATAID + "_id")).collect(Collectors.toList());
    }

    private static boolean allExist(String entityName, Collection<Long> ids) {
        Set<Long> distinctIds = new HashSet<>(ids);
        // An empty id set counts as all existing and runs no query. Ids are de-duplicated before
        // the count, so [5, 5] queries one id and expects a count of 1.
        return distinctIds.isEmpty() || new HRBaseServiceHelper(entityName).count(entityName,
                new QFilter("id", "in", distinctIds).toArray()) == distinctIds.size();
    }
}
