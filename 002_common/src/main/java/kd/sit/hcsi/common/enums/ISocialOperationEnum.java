/*
 * Lets several operation enums share one lookup by operation key. Each enum exposes a key, a name
 * and a permission id. The static helpers flatten a collection of such enum classes into one list
 * of constants with getAllSocialOperationEnums, then getSocialOperationEnum and getDesc scan that
 * list for the first constant whose key equals the given one. The list is rebuilt on every lookup.
 */
package kd.sit.hcsi.common.enums;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;

import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public interface ISocialOperationEnum {

    /**
     * 得到操作key
     *
     * @return 操作key
     */
    String getOperationKey();

    /**
     * 得到操作名称描述
     *
     * @return 操作名称描述
     */
    String getOperationName();

    /**
     * 权限id
     *
     * @return 权限id
     */
    String getPermission();

    /**
     * 根据传入的枚举类集合和key值获取对应的操作枚举
     *
     * @param iSocialOperationEnums 枚举类集合
     * @param operationKey          操作key
     * @return 操作枚举
     */
    static Enum<? extends ISocialOperationEnum> getSocialOperationEnum(Collection<Class<? extends Enum<? extends ISocialOperationEnum>>> iSocialOperationEnums,
                                                                       String operationKey) {
        // An empty key returns null before any class is expanded.
        if (HRStringUtils.isEmpty(operationKey)) {
            return null;
        }
        Collection<Enum<? extends ISocialOperationEnum>> allSocialOperationEnums = getAllSocialOperationEnums(iSocialOperationEnums);
        for (Enum<? extends ISocialOperationEnum> anEnumClass : allSocialOperationEnums) {
            ISocialOperationEnum socialOperationEnum = (ISocialOperationEnum) anEnumClass;
            // Matching is exact and case-sensitive; with SocialOperationEnum.class and
            // "donothing_audit", the scan stops at OP_AUDIT. If two classes share a key, the class
            // listed first in the collection wins.
            if (socialOperationEnum.getOperationKey().equals(operationKey)) {
                return anEnumClass;
            }
        }
        return null;
    }

    /**
     * 根据传入的枚举类集合和key值获取操作在枚举中对应的描述
     *
     * @param iSocialOperationEnums 枚举类集合
     * @param operationKey          操作key
     * @return 操作名称
     */
    static String getDesc(Collection<Class<? extends Enum<? extends ISocialOperationEnum>>> iSocialOperationEnums, String operationKey) {
        if (HRStringUtils.isEmpty(operationKey)) {
            return null;
        }
        Collection<Enum<? extends ISocialOperationEnum>> allSocialOperationEnums = getAllSocialOperationEnums(iSocialOperationEnums);
        for (Enum<? extends ISocialOperationEnum> anEnumClass : allSocialOperationEnums) {
            ISocialOperationEnum socialOperationEnum = (ISocialOperationEnum) anEnumClass;
            if (socialOperationEnum.getOperationKey().equals(operationKey)) {
                // Only the name is returned, so a null result means either an empty key or no
                // match.
                return socialOperationEnum.getOperationName();
            }
        }
        return null;
    }

    /**
     * 返回所有操作对应的枚举集合
     *
     * @param iSocialOperationEnums 枚举类集合
     * @return 操作枚举集合
     */
    static Collection<Enum<? extends ISocialOperationEnum>> getAllSocialOperationEnums(Collection<Class<? extends Enum<? extends ISocialOperationEnum>>> iSocialOperationEnums) {
        // An empty collection yields an empty list, so both lookups then return null.
        if (CollectionUtils.isEmpty(iSocialOperationEnums)) {
            return new ArrayList<>(0);
        }
        Collection<Enum<? extends ISocialOperationEnum>> allClasses = new ArrayList<>(10);
        for (Class<? extends Enum<? extends ISocialOperationEnum>> anEnumClass : iSocialOperationEnums) {
            //遍历枚举类中的所有内容，只能通过EnumSet实现
            EnumSet enumSet = EnumSet.allOf((Class) anEnumClass);
            allClasses.addAll(enumSet);
        }
        return allClasses;
    }
}
