// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Permission answers of the salary/insurance apps. The stand-in grants every permission to
 * every user: each function permission holds, every organisation, welfare payer, country and
 * employee group may be seen, and no data rule limits a query. Where the module asks for a set
 * and reads null as "no limit", null is given; where it asks for a list of ids it uses as a
 * filter, every id of the entity is given. No user is the super user (the permission paths run,
 * granting everything).
 */
public final class SITPermissionServiceHelper {

    private SITPermissionServiceHelper() {
    }

    public static boolean isSuperUser() {
        return false;
    }

    /** Whether the current user holds the permission item on the entity in the app: always. */
    public static boolean hasPerm(String appId, String entityNumber, String permItemId) {
        return true;
    }

    /** Whether the user holds the permission item on the entity in the app: always. */
    public static boolean hasPerm(long userId, String appId, String entityNumber, String permItemId) {
        return true;
    }

    /** Whether the user holds the permission item (by its number) on the entity: always. */
    public static boolean hasPermByPermItemNum(long userId, String entityNumber, String permItemNumber) {
        return true;
    }

    /** Organisations with the permission: all. */
    public static HasPermOrgResult getPermOrgs(String appId, String entityNumber) {
        return allOrgs();
    }

    /** Organisations with the permission: all. */
    public static HasPermOrgResult getPermOrgs(String appId, String entityNumber, String permItemId) {
        return allOrgs();
    }

    /**
     * Organisations with the permission: all.
     *
     * @param orgViewType the organisation view (e.g. "31")
     */
    public static HasPermOrgResult getPermOrgs(String orgViewType, String appId, String entityNumber,
            String permItemId) {
        return allOrgs();
    }

    /** The ids of every organisation (bos_org). */
    public static List<Long> getUserHasPermOrgs(long userId) {
        return allIds("bos_org");
    }

    /**
     * The data-rule filters on the entity for the user: one rule that lets every row pass (the user may see all).
     * (null would mean no right at all; the module reads an empty list as "no row is authorised".)
     */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityNumber, String permItemId) {
        List<QFilter> rules = new ArrayList<>();
        rules.add(new QFilter("1", "=", 1));
        return rules;
    }

    /** The data rule on a basedata property: none (null). */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNumber, String propKey,
            String permItemId) {
        return null;
    }

    /** The usage-organisation filter of a basedata entity: none (null), every row is usable. */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return null;
    }

    /** Countries with the permission: no limit (null). */
    public static Set<Long> getCountrySetByPermItem(String appId, String entityNumber, String permItemId) {
        return null;
    }

    /** Welfare payers with the permission: no limit (null). */
    public static Set<Long> getWelfarePayerSetByPermItem(String appNumber, String entityNumber) {
        return null;
    }

    /** Welfare payers with the permission: no limit (null). */
    public static Set<Long> getWelfarePayerSetByPermItem(Long userId, String appId, String entityNumber,
            String permItemId) {
        return null;
    }

    /** Employee groups with the permission: no limit (null). */
    public static Set<Long> getEmpgrpSetByPermItem(String appNumber, String entityNumber) {
        return null;
    }

    /** Employee groups with the permission: no limit (null). */
    public static Set<Long> getEmpgrpSetByPermItem(String appNumber, String entityNumber, String permItemId) {
        return null;
    }

    /** The ids of every employee group (hbss_empgroup) the app's users may see: all. */
    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        return allIds("hbss_empgroup");
    }

    /** Whether the view's data right changed since it opened (then the user must reopen): never. */
    public static boolean checkCancelDataRight(IFormView view) {
        return false;
    }

    /** Whether the view's data or function right changed since it opened: never. */
    public static boolean checkCancelDataAndFunctionRight(IFormView view, boolean showMessage) {
        return false;
    }

    /** The message shown when the user lacks the named permission. */
    public static String getNoPermTips(String permName) {
        return "无\u201c" + permName + "\u201d的功能权限，请联系管理员。";
    }

    private static HasPermOrgResult allOrgs() {
        return new HasPermOrgResult(true, Collections.<Long>emptyList());
    }

    private static List<Long> allIds(String entityNumber) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityNumber, "id", new QFilter[0]);
        List<Long> ids = new ArrayList<>(rows == null ? 0 : rows.length);
        if (rows != null) {
            for (DynamicObject row : rows) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }
}
