// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Permission answers of the salary/insurance apps, from the seeded "sitbp_userperm" rows of a user: a row with
 * "denied" takes the function permission on its entity (one permission item, or all when "permitem" is empty); rows
 * with "org", "empgroup" or "welfarepayer" limit the user to those ids. What the seed does not limit is granted:
 * where the module reads a null set as "no limit", null is given; where it filters on a list of ids, every id of the
 * entity. Countries and data rules are never limited. No user is the super user (the permission paths run).
 */
public final class SITPermissionServiceHelper {

    private SITPermissionServiceHelper() {
    }

    public static boolean isSuperUser() {
        return false;
    }

    /** Whether the current user holds the permission item on the entity in the app: unless the seed denies it. */
    public static boolean hasPerm(String appId, String entityNumber, String permItemId) {
        return hasPerm(RequestContext.get().getCurrUserId(), appId, entityNumber, permItemId);
    }

    /** Whether the user holds the permission item on the entity in the app: unless the seed denies it. */
    public static boolean hasPerm(long userId, String appId, String entityNumber, String permItemId) {
        return hasPermByPermItemNum(userId, entityNumber, permItemId);
    }

    /** Whether the user holds the permission item (by its number) on the entity: unless the seed denies it. */
    public static boolean hasPermByPermItemNum(long userId, String entityNumber, String permItemNumber) {
        for (DynamicObject row : userPerms(userId, "denied")) {
            if (row.getBoolean("denied") && entityNumber != null && entityNumber.equals(row.getString("entitynumber"))
                    && (row.getString("permitem").isEmpty() || row.getString("permitem").equals(permItemNumber))) {
                return false;
            }
        }
        return true;
    }

    /** Organisations with the permission: the seeded ones, else all. */
    public static HasPermOrgResult getPermOrgs(String appId, String entityNumber) {
        return permOrgs();
    }

    /** Organisations with the permission: the seeded ones, else all. */
    public static HasPermOrgResult getPermOrgs(String appId, String entityNumber, String permItemId) {
        return permOrgs();
    }

    /**
     * Organisations with the permission: the seeded ones, else all.
     *
     * @param orgViewType the organisation view (e.g. "31")
     */
    public static HasPermOrgResult getPermOrgs(String orgViewType, String appId, String entityNumber,
            String permItemId) {
        return permOrgs();
    }

    /** The organisations the seed grants the user, else every organisation (bos_org). */
    public static List<Long> getUserHasPermOrgs(long userId) {
        Set<Long> orgs = granted(userId, "org");
        return orgs == null ? allIds("bos_org") : new ArrayList<>(orgs);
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

    /** Welfare payers with the permission: the seeded ones, else no limit (null). */
    public static Set<Long> getWelfarePayerSetByPermItem(String appNumber, String entityNumber) {
        return granted(RequestContext.get().getCurrUserId(), "welfarepayer");
    }

    /** Welfare payers with the permission: the seeded ones, else no limit (null). */
    public static Set<Long> getWelfarePayerSetByPermItem(Long userId, String appId, String entityNumber,
            String permItemId) {
        return granted(userId, "welfarepayer");
    }

    /** Employee groups with the permission: the seeded ones, else no limit (null). */
    public static Set<Long> getEmpgrpSetByPermItem(String appNumber, String entityNumber) {
        return granted(RequestContext.get().getCurrUserId(), "empgroup");
    }

    /** Employee groups with the permission: the seeded ones, else no limit (null). */
    public static Set<Long> getEmpgrpSetByPermItem(String appNumber, String entityNumber, String permItemId) {
        return granted(RequestContext.get().getCurrUserId(), "empgroup");
    }

    /** The ids of every employee group (hbss_empgroup) the user may see: the seeded ones, else all. */
    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        Set<Long> groups = granted(RequestContext.get().getCurrUserId(), "empgroup");
        return groups == null ? allIds("hbss_empgroup") : new ArrayList<>(groups);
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

    private static HasPermOrgResult permOrgs() {
        Set<Long> orgs = granted(RequestContext.get().getCurrUserId(), "org");
        return orgs == null ? new HasPermOrgResult(true, Collections.<Long>emptyList())
                : new HasPermOrgResult(false, new ArrayList<>(orgs));
    }

    /** The user's seeded permission rows ("sitbp_userperm") that set the field. */
    private static List<DynamicObject> userPerms(long userId, String field) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("sitbp_userperm", "user,entitynumber,permitem,denied,"
                + "empgroup,org,welfarepayer", new QFilter[] {new QFilter("user", "=", userId)})) {
            if ("denied".equals(field) ? row.getBoolean(field) : row.getLong(field) != 0L) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The ids (org, empgroup or welfarepayer) the seed grants the user; null when it sets none: no limit. */
    private static Set<Long> granted(Long userId, String field) {
        List<DynamicObject> rows = userPerms(userId == null ? 0L : userId, field);
        if (rows.isEmpty()) {
            return null;
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            ids.add(row.getLong(field));
        }
        return ids;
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
