/*
 * Static query helpers that load social insurance file records (entity hcsi_sinsurfile) and the
 * data attached to them: standard and base records, welfare types, employee start dates and
 * insurance items. The file lookups build one QFilter chain and, for users who are not super
 * users, add data-permission conditions. They return records keyed by file number, so a later
 * record with the same number replaces an earlier one. Attached standard and base records are
 * grouped by file number and then by their iscurrentversion flag, in ascending bsed order. The
 * date-based selectors at the end walk such lists and take the first match, so list order decides
 * their result.
 */
package kd.sit.hcsi.business.file;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;

/**
 * No instance state: all members are static and keep nothing between calls apart from the shared
 * logger, so calls can come in any order.
 */
public class SinSurFileStdImportServiceHelper implements SITBaseConstants {
    private static final Log LOGGER = LogFactory.getLog(SinSurFileStdImportServiceHelper.class);

    /**
     * 根据福利发放方，查询对应参保档案
     * @param welfarePayerId 福利发放方Id
     * @param orgQFilter 组织查询条件，可以为null
     * @return
     */
    public static Map<String, DynamicObject> queryAllSinSurFile(long welfarePayerId, QFilter orgQFilter) {
        // Returns the payer's current-version files keyed by number. For users who are not super
        // users it first passes three permission gates: payer, employee group and organisation.
        // Any gate that yields an empty set returns the empty map without querying. The optional
        // orgQFilter is ANDed on top of the permission filters, so it can only narrow the result.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        Map<String, DynamicObject> result = new HashMap<>(16);
        // Every later condition is ANDed onto this one filter object, which ends up as the only
        // element of the QFilter array passed to query.
        QFilter welfarePayerIdFilter = new QFilter("welfarepayer", "=", welfarePayerId);
        // 不是超级管理员需要校验数据权限
        if (!SITPermissionServiceHelper.isSuperUser()) {
            // 校验是否有参保档案福利发放方对应福利发放单位的数据权限
            Set<Long> welfarePayerSetByPermItem = SITPermissionServiceHelper.getWelfarePayerSetByPermItem("hcsi", "hcsi_sinsurfile");
            // A null payer permission set skips this check. An empty set, or a set that
            // lacks welfarePayerId, returns the empty map. Here the payer id is checked up front
            // rather than added to the filter, because the query already restricts to one payer.
            if (welfarePayerSetByPermItem != null && (welfarePayerSetByPermItem.size() <= 0 || !welfarePayerSetByPermItem.contains(welfarePayerId))) {
                LOGGER.info("不具有当前参保单位的权限：" + welfarePayerId);
                return result;
            }
            // 校验是否有人员组的权限
            Set<Long> empgoupIds = SITPermissionServiceHelper.getEmpgrpSetByPermItem("hcsi", "hcsi_sinsurfile");
            // 有人员组的权限，增加人员组的权限过滤
            if (empgoupIds != null) {
                // A non-null but empty group set means no group is permitted, so nothing is
                // queried. A null set adds no group condition at all.
                if (empgoupIds.size() <= 0) {
                    LOGGER.info("不具有人员组的权限");
                    return result;
                }
                welfarePayerIdFilter.and(new QFilter("empgroup", "in", empgoupIds));
            }
            // 校验是否有组织的权限
            HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs("hcsi", "hcsi_sinsurfile");
            // 不具有所有的组织权限，则需要增加组织的查询条件
            if (!permOrgs.hasAllOrgPerm()) {
                // Consulted only when the user lacks permission on all orgs; with full permission
                // no org condition is added.
                List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
                if (hasPermOrgs.size() <= 0) {
                    LOGGER.info("不具有公积金组织权限");
                    return result;
                }
                welfarePayerIdFilter.and(new QFilter("org", "in", hasPermOrgs));
            }
        }
        // 增加组织的查询条件
        if (orgQFilter != null) {
            // Applied to super users and other users alike.
            welfarePayerIdFilter.and(orgQFilter);
        }
        // Keeps every status except E and B, which is looser than the status C condition in
        // querySinSurFile.
        QFilter statusFilter = new QFilter("status", "not in", new String[]{"E", "B"});
        // Restricts each file to its current-version row. If two rows still share a number, the
        // one the query returns later wins in the map.
        QFilter versionFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        welfarePayerIdFilter.and(statusFilter);
        welfarePayerIdFilter.and(versionFilter);
        // This selection includes welfarepayer.placeofwelfare, which querySinSurFile does not
        // select.
        DynamicObject[] sinSurFiles = hrBaseServiceHelper.query("number,personindexid,employee,welfarepayer,welfarepayer.placeofwelfare,status",
            new QFilter[]{welfarePayerIdFilter});

        for (DynamicObject sinSurFile : sinSurFiles) {
            result.put(sinSurFile.getString("number"), sinSurFile);
        }

        return result;
    }

    /**
     * 根据参保档案编号，查询对应参保档案
     * @param sinSurFileNumbers 参保档案编号
     * @param permQFilter 数据权限的过滤条件
     * @return
     */
    public static Map<String, DynamicObject> querySinSurFile(Set<String> sinSurFileNumbers, QFilter permQFilter) {
        // 批量查询参保档案
        Map<String, DynamicObject> result = new HashMap<>(16);
        // Looks files up by number rather than by payer. The permission rules match
        // queryAllSinSurFile, except that permitted payers become an "in" condition. The caller's
        // permQFilter is ANDed in before all permission conditions.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter sinSurFileNumberFilter = new QFilter("number", "in", sinSurFileNumbers);
        if (permQFilter != null) {
            sinSurFileNumberFilter.and(permQFilter);
        }
        // 不是超级管理员需要校验数据权限
        if (!SITPermissionServiceHelper.isSuperUser()) {
            // 校验是否有参保档案福利发放方对应福利发放单位的数据权限
            Set<Long> welfarePayerSetByPermItem = SITPermissionServiceHelper.getWelfarePayerSetByPermItem("hcsi", "hcsi_sinsurfile");
            // 有参保单位的权限
            if (welfarePayerSetByPermItem != null) {
                // As in queryAllSinSurFile, an empty payer set here returns nothing. Only a null
                // set leaves payers unrestricted; a non-empty set becomes an "in" filter.
                if (welfarePayerSetByPermItem.size() <= 0) {
                    return result;
                }
                // 增加参保单位的权限过滤
                sinSurFileNumberFilter.and(new QFilter("welfarepayer", "in", welfarePayerSetByPermItem));
            }
            // 校验是否有人员组的权限
            Set<Long> empgoupIds = SITPermissionServiceHelper.getEmpgrpSetByPermItem("hcsi", "hcsi_sinsurfile");
            // 有人员组的权限，增加人员组的权限过滤
            if (empgoupIds != null) {
                // As with payers, an empty group set returns the empty map and a null one leaves
                // groups unrestricted.
                if (empgoupIds.size() <= 0) {
                    return result;
                }
                sinSurFileNumberFilter.and(new QFilter("empgroup", "in", empgoupIds));
            }
            // 校验是否有组织的权限
            HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs("hcsi", "hcsi_sinsurfile");
            // 没有所有的组织权限，则需要增加组织的查询条件
            if (!permOrgs.hasAllOrgPerm()) {
                List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
                if (hasPermOrgs.size() <= 0) {
                    return result;
                }
                // For a user with orgs a and b, the final filter reads number in (...) AND
                // permQFilter AND welfarepayer in (...) AND empgroup in (...) AND org in (a, b)
                // AND status = C AND iscurrentversion = true. The payer and group parts appear
                // only when those sets were non-null, and permQFilter only when given.
                sinSurFileNumberFilter.and(new QFilter("org", "in", hasPermOrgs));
            }
        }
        // Only status C files are returned here, which is stricter than the E/B exclusion in
        // queryAllSinSurFile.
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter versionFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        sinSurFileNumberFilter.and(statusFilter);
        sinSurFileNumberFilter.and(versionFilter);
        DynamicObject[] sinSurFiles = hrBaseServiceHelper.query("number,personindexid,employee,welfarepayer,status",
            new QFilter[]{sinSurFileNumberFilter});

        for (DynamicObject sinSurFile : sinSurFiles) {
            // Numbers that are not found, or that are removed by status or permission conditions,
            // are absent from the map, so a missing key marks them.
            result.put(sinSurFile.getString("number"), sinSurFile);
        }

        return result;
    }

    /**
     * 根据福利类型名称，查询对应的福利类型
     * @param welfareTypeNnames 福利类型名称
     * @param permQFilter 附加的过滤条件，可以为null
     * @return
     */
    public static Map<String, DynamicObject> queryWelfareType(Set<String> welfareTypeNnames,  QFilter permQFilter) {
        // 批量查询福利类型
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_welfaretype");
        // Matches welfare types by name and keys the result by name, so two matching types that
        // share a name collapse to whichever the query returns last.
        QFilter welfareTypeNameFilter = new QFilter("name", "in", welfareTypeNnames);

        if (permQFilter != null) {
            welfareTypeNameFilter.and(permQFilter);
        }

        // Only types with status C and enable "1" are returned; any other type is treated like an
        // unknown name.
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        welfareTypeNameFilter.and(statusFilter);
        welfareTypeNameFilter.and(enableFilter);
        // This call passes no field list, unlike the other queries here.
        DynamicObject[] welfareTypes = hrBaseServiceHelper.query(new QFilter[] {welfareTypeNameFilter});

        // Sized to the row count because each row yields at most one entry.
        Map<String, DynamicObject> result = new HashMap<>(welfareTypes.length);
        for (DynamicObject welfareType : welfareTypes) {
            result.put(welfareType.getString("name"), welfareType);
        }

        return result;
    }

    /**
     * 批量查询参保人员入职时间
     * @param sinSurFiles 参保档案
     * @return
     */
    public static Map<String, Date> queryEmployee(Collection<DynamicObject> sinSurFiles) {
        // Collects a number-to-file map and the distinct employee ids, then delegates. Files that
        // share an employee add one id, but each keeps its own number entry.
        Map<String, DynamicObject> sinSurFileMapNumber = new HashMap<>(sinSurFiles.size());
        Set<Long> employeeIds = new HashSet<>(sinSurFiles.size());
        for (DynamicObject sinSurFile : sinSurFiles) {
            sinSurFileMapNumber.put(sinSurFile.getString("number"), sinSurFile);
            // Reads employee.id, so each file must carry its employee reference, as the selections
            // in queryAllSinSurFile and querySinSurFile do.
            employeeIds.add(sinSurFile.getLong("employee.id"));
        }
        return queryEmployee(sinSurFileMapNumber, employeeIds);
    }

    /**
     * Maps each file number to its employee's startdate. Matching is a nested scan of files
     * against fetched employees, costing files × employees comparisons. A file whose employee id
     * is not among the fetched rows gets no entry, so employeeIds must cover every employee the
     * map's files reference.
     */
    public static Map<String, Date> queryEmployee(Map<String, DynamicObject> sinSurFileMapNumber, Set<Long> employeeIds) {
        Map<String, Date> result = new HashMap<>(16);
        // 获取参保人员
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrpi_employee");
        // Fetches only id and startdate, restricted to the given ids.
        DynamicObject[] employees = hrBaseServiceHelper.queryOriginalArray("id,startdate",
                new QFilter[] {new QFilter("id", "in", employeeIds)});

        for (Map.Entry<String, DynamicObject> entry : sinSurFileMapNumber.entrySet()) {
            for (DynamicObject employee : employees) {
                // Compares primitive longs by value. The break stops at the first employee with
                // that id.
                if (employee.getLong("id") == entry.getValue().getLong("employee.id")) {
                    result.put(entry.getKey(), employee.getDate("startdate"));
                    break;
                }
            }
        }

        return result;
    }

    /**
     * 查询参保档案在指定日期生效的非当前版本参保基数
     * @param bsed 生效日期
     * @param welfaretypeId 福利类型id
     * @param sinSurFile 参保档案
     * @return
     */
    public static DynamicObject querySinSurFileBases(Date bsed, Long welfaretypeId, DynamicObject sinSurFile) {
        // 查询参保基数
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        // This condition restricts the welfare type, whatever its variable name says.
        QFilter welfarePayerFilter = new QFilter("welfaretype", "=", welfaretypeId);
        QFilter fileIdFilter = new QFilter("sinsurfile", "=", sinSurFile.getLong("id"));
        // Looks only at non-current versions whose bsed..bsled range contains the given date, both
        // ends inclusive, and whose datastatus is not -2. For example, on day 15 a version
        // spanning days 1 to 30 qualifies and one starting on day 31 does not.
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        QFilter bsedFilter = new QFilter("bsed", "<=", bsed);
        QFilter bsledFilter = new QFilter("bsled", ">=", bsed);
        QFilter dataStatusFilter = new QFilter("datastatus", "!=", "-2");
        fileIdFilter.and(currentVersionFilter);
        fileIdFilter.and(welfarePayerFilter);
        fileIdFilter.and(bsedFilter);
        fileIdFilter.and(bsledFilter);
        fileIdFilter.and(dataStatusFilter);
        // The selection includes the entryentity fields, so the returned record carries its entry
        // rows with item, property, value and entry boid.
        String selectProperties = "boid,description,status,datastatus,iscurrentversion,modifier,modifytime,bsed,bsled,sinsurfilestd,sinsurfile," +
                "welfaretype,sinsurstd,insured,entryentity.insuranceitem,entryentity.insuranceprop,entryentity.numvalue,entryentity.entryboid";
        // queryOne returns a single record; nothing beyond the filter chooses between versions.
        return hrBaseServiceHelper.queryOne(selectProperties, new QFilter[] {fileIdFilter});
    }

    /**
     * 查询参保档案当前版本的参保基数
     * @param welfaretypeId 福利类型id
     * @param sinSurFile 参保档案
     * @return
     */
    public static DynamicObject querySinSurFileBase(Long welfaretypeId, DynamicObject sinSurFile) {
        // 查询参保基数
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        // Uses the same welfare-type and file conditions as the dated overload, but fixed to the
        // current version, with no date range and no datastatus condition.
        QFilter welfarePayerFilter = new QFilter("welfaretype", "=", welfaretypeId);
        QFilter fileIdFilter = new QFilter("sinsurfile", "=", sinSurFile.getLong("id"));
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        fileIdFilter.and(currentVersionFilter);
        fileIdFilter.and(welfarePayerFilter);
        // The field list comes from BaseDataHisHelper.getSelectProperties for the base entity,
        // instead of the written-out list in the dated overload.
        return hrBaseServiceHelper.queryOne(BaseDataHisHelper.getSelectProperties("hcsi_sinsurbase"), new QFilter[] {fileIdFilter});
    }

    /**
     * 查询参保档案福利标准
     * @param sinSurFiles 参保档案
     * @return key为参保档案编号，value当前版本标识切成的map。
     *          <br/>
     *          eg: [key1, [[true, [a1,b1, c1]],[false, [a2,b2,c2]]]],
     *          <br/>
     *          [key2, [[true, [a3,b3, c3]],[false, [a4,b4,c4]]]]
     */
    public static Map<String, Map<Boolean, List<DynamicObject>>> querySinSurFileStds(Collection<DynamicObject> sinSurFiles) {
        // Thin wrapper that applies the grouping in querySinSurFileAttach to standard records.
        return querySinSurFileAttach(sinSurFiles, "hcsi_sinsurfilestd", BaseDataHisHelper.getSelectProperties("hcsi_sinsurfilestd"));
    }

    /**
     * 查询参保档案非当前版本的福利标准列表
     * @param sinSurFile 参保档案
     * @return
     */
    public static List<DynamicObject> querySinSurFileStds(DynamicObject sinSurFile) {
        // Wraps the single file in a list so that the batch grouping can be reused.
        List<DynamicObject> sinSurFiles = new ArrayList<>(10);
        sinSurFiles.add(sinSurFile);
        Map<String, Map<Boolean, List<DynamicObject>>> result = querySinSurFileAttach(sinSurFiles, "hcsi_sinsurfilestd",
                BaseDataHisHelper.getSelectProperties("hcsi_sinsurfilestd"));

        Map<Boolean, List<DynamicObject>> listSinSurFiles = result.get(sinSurFile.getString("number"));
        if (listSinSurFiles == null) {
            return null;
        } else {
            // Returns only the non-current standard rows, in ascending bsed order. This is null
            // when the file has no non-current standard row.
            return listSinSurFiles.get(Boolean.FALSE);
        }
    }

    /**
     * 查询参保档案福利基数
     * @param sinSurFiles
     * @return
     */
    public static Map<String, Map<Boolean, List<DynamicObject>>> querySinSurFileBases(Collection<DynamicObject> sinSurFiles) {
        // Same grouping as querySinSurFileStds, applied to base records.
        return querySinSurFileAttach(sinSurFiles, "hcsi_sinsurbase", BaseDataHisHelper.getSelectProperties("hcsi_sinsurbase"));
    }

    /**
     * 查询参保档案的附属数据，按参保档案编号及当前版本标识分组
     * @param sinSurFiles
     * @return
     */
    private static Map<String, Map<Boolean, List<DynamicObject>>> querySinSurFileAttach(Collection<DynamicObject> sinSurFiles,
                                                                                        String entityName, String selectProperties) {
        // Each input number is seeded with an empty version map, so files without attached rows
        // still appear. For example, files F1 (id 1) and F2 (id 2), where F1 has a current and a
        // non-current row, give {F1: {true: [..], false: [..]}, F2: {}}.
        Map<String, Map<Boolean, List<DynamicObject>>> result = new HashMap<>(sinSurFiles.size());
        Map<String, DynamicObject> sinSurFileMapNumber = new HashMap<>(sinSurFiles.size());
        List<Long> sinSurFileIds = new ArrayList<>(sinSurFiles.size());
        for (DynamicObject sinSurFile : sinSurFiles) {
            sinSurFileMapNumber.put(sinSurFile.getString("number"), sinSurFile);
            sinSurFileIds.add(sinSurFile.getLong("id"));
            Map<Boolean, List<DynamicObject>> isCurrentVersionMap = new HashMap<>(16);
            result.put(sinSurFile.getString("number"), isCurrentVersionMap);
        }

        // 批量查询附属数据
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
        // Rows whose datastatus is -2 are dropped for whichever entity is passed in.
        QFilter dataStatusQFilter = new QFilter("datastatus", "!=", "-2");
        QFilter sinSurFileIdQFilter = new QFilter("sinsurfile", "in", sinSurFileIds);
        sinSurFileIdQFilter.and(dataStatusQFilter);
        // Sorting by bsed ascending makes each per-flag list ascending by bsed. getSourceVersion
        // takes the first match in list order, so this order decides which version it picks from
        // such a list.
        DynamicObject[] sinSurFileStds = hrBaseServiceHelper.query(selectProperties,
                new QFilter[] {sinSurFileIdQFilter}, "bsed asc");

        // Each attached row is matched to its file by scanning the number map for the same id,
        // costing rows × files comparisons. A row whose file is not in the number map is skipped.
        for (DynamicObject sinSurFileStd : sinSurFileStds) {
            for (Map.Entry<String, DynamicObject> entry : sinSurFileMapNumber.entrySet()) {
                if (sinSurFileStd.getLong("sinsurfile.id") != entry.getValue().getLong("id")) {
                    continue;
                }

                Map<Boolean, List<DynamicObject>> isCurrentVersionMap = result.get(entry.getKey());
                if (isCurrentVersionMap == null) {
                    isCurrentVersionMap = new HashMap<>(16);
                }
                // Groups by the row's iscurrentversion value. Lists are created on first use as
                // LinkedList, so rows keep the query's bsed order.
                List<DynamicObject> dynamicObjects = isCurrentVersionMap.get(sinSurFileStd.getBoolean("iscurrentversion"));
                if (dynamicObjects == null) {
                    dynamicObjects = new LinkedList<>();
                }
                dynamicObjects.add(sinSurFileStd);
                isCurrentVersionMap.put(sinSurFileStd.getBoolean("iscurrentversion"), dynamicObjects);
                result.put(entry.getKey(), isCurrentVersionMap);
                // Stops at the first file with a matching id, so each row lands in exactly one
                // group.
                break;
            }
        }
        return result;
    }

    /**
     * 按福利类型获取对应的参保基数
     * @param welfareTypeId 福利类型ID
     * @param currentSinSurFileBases 参保基数集合
     * @return
     */
    public static DynamicObject getSinSurBase(Long welfareTypeId, List<DynamicObject> currentSinSurFileBases) {
        // Returns the first record whose welfare type id equals welfareTypeId, or null if none
        // does. The parameter is unboxed for the comparison, so a null welfareTypeId throws
        // NullPointerException when the list is non-empty.
        for (DynamicObject currentSinSurFileBase : currentSinSurFileBases) {
            if (currentSinSurFileBase.getLong("welfaretype.id") == welfareTypeId) {
                return currentSinSurFileBase;
            }
        }
        return null;
    }

    /**
     * 实时查询当前参保档案
     * @param sinSurFiles 参保档案数据
     * @param welfareTypeIds 福利类型Ids
     * @return
     * 对应的数据结构如下：key为人员id，value为参保档案及对应的参保基数
     * eg  personindexid: {hcsi_sinsurfile:[...], hcsi_sinsurbase:[...]}
     */
    public static  Map<Long, Map<String, List<DynamicObject>>> queryPersonIndexSinSurBases(Collection<DynamicObject> sinSurFiles,
                                                                                List<Long> welfareTypeIds) {
        // Reduces the files to their distinct personindexid values and reuses the person-based
        // query. The result therefore covers every effective file row of those people, not just
        // the rows passed in.
        Set<Long> personIndexIds = new HashSet<>(sinSurFiles.size());
        for (DynamicObject sinSurFile : sinSurFiles) {
            personIndexIds.add(sinSurFile.getLong("personindexid"));
        }
        return queryPersonIndexSinSurBases(personIndexIds, welfareTypeIds);
    }

    /**
     * 实时查询参保档案以及参保基数
     * @param personIndexIds 人员Ids
     * @param welfareTypeIds 福利类型Ids
     * @return
     * 对应的数据结构如下：key为人员id，value为参保档案及对应的参保基数
     * eg  personindexid: {hcsi_sinsurfile:[...], hcsi_sinsurbase:[...]}
     */
    public static Map<Long, Map<String, List<DynamicObject>>> queryPersonIndexSinSurBases(Set<Long> personIndexIds,
                                                                                List<Long> welfareTypeIds) {
        Map<Long, Map<String, List<DynamicObject>>> result = new HashMap<>(16);
        // A null or empty input returns an empty map without touching the database.
        if (personIndexIds == null || personIndexIds.size() == 0) {
            return result;
        }
        // 查询参保档案信息
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter personIndexIdFilter = new QFilter("personindexid", "in", personIndexIds);
        // Loads every file row of these people whose datastatus is in getEffectStatus, whether or
        // not it is the current version.
        QFilter dataStatusFilter = new QFilter("datastatus", "in", SITBaseConstants.getEffectStatus());
        DynamicObject[] DBSinSurFiles = hrBaseServiceHelper.query("id,personindexid,iscurrentversion,status,sinsurstatus," +
                "boid,bsed,bsled", new QFilter[] {personIndexIdFilter, dataStatusFilter});
        // 参保档案对照，key：参保档案boid，value：该档案的多个版本
        Map<Long, List<DynamicObject>> sinSurFileMap = new HashMap<>(DBSinSurFiles.length);
        for (final DynamicObject dynamicObject : DBSinSurFiles) {
            // Groups rows by boid, so one list holds all versions of one business file.
            final List<DynamicObject> sinSurFilesTemp = sinSurFileMap.computeIfAbsent(dynamicObject.getLong("boid"), k -> new ArrayList<>());
            sinSurFilesTemp.add(dynamicObject);
        }

        // 筛选实际需要的参保档案数据
        SinSurFileStdServiceHelper.filterAbandonedSinSurFile(sinSurFileMap);
        // filterAbandonedSinSurFile receives this map before the check. If the map is empty
        // afterwards, the method returns the empty result and no person gets an entry.
        if (sinSurFileMap.size() == 0) {
            return result;
        }

        // 查询基数数据
        hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        QFilter baseStatusFilter = new QFilter("datastatus", "in", SITBaseConstants.getEffectStatus());
        // The base query uses the boids remaining in that map as its sinsurfile values.
        QFilter fileIdFilter = new QFilter("sinsurfile", "in", sinSurFileMap.keySet());
        // A null welfareTypeIds loads bases of every type. An empty list is still added as an "in"
        // condition.
        if (welfareTypeIds != null) {
            QFilter welfareTypeFilter = new QFilter("welfaretype", "in", welfareTypeIds);
            baseStatusFilter.and(welfareTypeFilter);
        }
        baseStatusFilter.and(fileIdFilter);
        DynamicObject[] allSinSurBases = hrBaseServiceHelper.query("sinsurfile,welfaretype,insured,bsed,bsled", new QFilter[]{baseStatusFilter});
        // 参保基数对照，key：参保档案id，value：该档案的多条参保基数
        Map<Long, List<DynamicObject>> sinSurBaseMap = new HashMap<>(allSinSurBases.length);
        for (final DynamicObject dynamicObject : allSinSurBases) {
            // Bases are grouped by their sinsurfile id, and that id is later looked up with a file
            // row's boid.
            final List<DynamicObject> sinSurBases = sinSurBaseMap.computeIfAbsent(dynamicObject.getLong("sinsurfile.id"), k -> new ArrayList<>());
            sinSurBases.add(dynamicObject);
        }

        // Reuses the variable for a new grouping keyed by personindexid, built from every row in
        // DBSinSurFiles.
        sinSurFileMap = new HashMap<>(DBSinSurFiles.length);
        // 人员对应的参保档案，key：人员id，value：该人员的参保档案
        for (DynamicObject dynamicObject : DBSinSurFiles) {
            final List<DynamicObject> sinSurFilesTemp = sinSurFileMap.computeIfAbsent(dynamicObject.getLong("personindexid"), k -> new ArrayList<>());
            sinSurFilesTemp.add(dynamicObject);
        }

        // Every requested person gets an entry; a person with no file rows maps to an empty map.
        for (Long personIndexId : personIndexIds) {
            Map<String, List<DynamicObject>> map = new HashMap<>();
            List<DynamicObject> sinSurFilesTemp = sinSurFileMap.get(personIndexId);
            if (sinSurFilesTemp != null) {
                // 筛选当前版本参保档案的基数
                for (DynamicObject dynamicObject : sinSurFilesTemp) {
                    // Only current-version rows contribute bases. The hcsi_sinsurbase key exists,
                    // possibly with an empty list, once the person has at least one
                    // current-version row.
                    if (dynamicObject.getBoolean("iscurrentversion")) {
                        List<DynamicObject> sinSurBases = sinSurBaseMap.get(dynamicObject.getLong("boid"));
                        if (sinSurBases == null) {
                            sinSurBases = new ArrayList<>(10);
                        }
                        List<DynamicObject> allSinSurFileSinSurBases = map.computeIfAbsent("hcsi_sinsurbase", k -> new ArrayList<>());
                        allSinSurFileSinSurBases.addAll(sinSurBases);
                    }
                }
                // For example, a person with versions v1 (not current) and v2 (current) of file
                // boid B, whose bases are b1 and b2, gets {hcsi_sinsurbase: [b1, b2],
                // hcsi_sinsurfile: [v1, v2]}.
                map.put("hcsi_sinsurfile", sinSurFilesTemp);
            }
            result.put(personIndexId, map);
        }

        return result;
    }

    /**
     * 查询保险项目
     * @param welfareTypeIds 福利类型
     * @return
     */
    public static Map<Long, Map<Long, DynamicObject>> queryInsuranceItem(Collection<Long> welfareTypeIds) {
        // Every requested type is seeded with an empty item map, so types without a standard
        // config still appear in the result.
        Map<Long, Map<Long, DynamicObject>> result = new HashMap<>(16);
        for (Long welfareTypeId : welfareTypeIds) {
            result.put(welfareTypeId, new HashMap<>(16));
        }

        // From each config, keeps the insuritem entries whose insurancetypeattr id is one of the
        // values in FILED_INSURANCE_TYPE_ATTR_MAP.
        DynamicObject[] sinSurStdCfgs = SinSurFileStdServiceHelper.querySinSurStdCfg(welfareTypeIds);
        for (DynamicObject sinSurStdCfg : sinSurStdCfgs) {
            long welfareTypeId = sinSurStdCfg.getLong("insurtype.id");
            Map<Long, DynamicObject> insuranceItemMap = new HashMap<>(16);
            DynamicObjectCollection rentryentity = sinSurStdCfg.getDynamicObjectCollection("rentryentity");
            for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                for (DynamicObject dynamicObject : rentryentity) {
                    DynamicObject insuranceItem = dynamicObject.getDynamicObject("insuritem");
                    if (insuranceItem.getLong("insurancetypeattr.id") == mapEntry.getValue()) {
                        // Keyed by attribute id. When several entries share an attribute, the one
                        // scanned last replaces the others.
                        insuranceItemMap.put(mapEntry.getValue(), insuranceItem);
                    }
                }
            }
            // Replaces the seeded map. If two configs share one insurtype, the later config's map
            // replaces the earlier one instead of merging with it.
            result.put(welfareTypeId, insuranceItemMap);
        }
        return result;
    }

    /**
     *  按生效日期获取对应福利类型的参保基数版本
     * @param bsed 生效日期
     * @param sinSurFileBases 参保基数集合
     * @param welfareTypeId 参保基数对应的福利类型id
     * @return
     */
    public static DynamicObject getDBSinSurBaseVersion(Date bsed, List<DynamicObject> sinSurFileBases, Long welfareTypeId) {
        // Returns null unless at least one record has the welfare type; getSourceVersion then
        // rescans the whole list. welfareTypeId is unboxed here, so it must not be null when the
        // list is non-empty.
        for (DynamicObject sinSurFileBase : sinSurFileBases) {
            if (sinSurFileBase.getLong("welfaretype.id") == welfareTypeId) {
                return SinSurFileStdImportServiceHelper.getSourceVersion(bsed, sinSurFileBases, welfareTypeId);
            }
        }
        // Also reached for an empty list.
        return null;
    }

    /**
     *  按生效日期获取对应福利类型的参保基数版本
     * @param bsed 生效日期
     * @param sinSurFileBases 参保基数集合
     * @param welfareTypeId 参保基数对应的福利类型id
     * @return
     * 计算逻辑如下：
     * 以生效日期为导入的参保基数数据的起始点，按集合顺序查找，
     * 如果该起始点小于等于参保基数版本的起始点，则取该版本
     * 如果该起始点大于等于参保基数版本的起始点，且小于等于该参保基数版本的结束日期，则取该版本
     */
    private static DynamicObject getSourceVersion(Date bsed, List<DynamicObject> sinSurFileBases, long welfareTypeId) {
        // Works through the list in its given order. It takes the first record of the type whose
        // bsed is on or after the date, or else the first whose bsed..bsled range contains the
        // date.
        Iterator<DynamicObject> iterator = sinSurFileBases.iterator();
        DynamicObject currentSinSurFileBaseVersion = null;
        while (iterator.hasNext()) {
            DynamicObject sinSurFileBaseVersion = iterator.next();
            // Records of other welfare types are skipped.
            if (sinSurFileBaseVersion.getLong("welfaretype.id") != welfareTypeId) {
                continue;
            }

            Date sinSurFileStdVersionBsed = sinSurFileBaseVersion.getDate("bsed");
            Date sinSurFileStdVersionBsled = sinSurFileBaseVersion.getDate("bsled");

            // Take versions V1 (days 1 to 30) and V2 (days 31 to 60), in that order. Day 0 takes
            // V1 through this test. Day 15 fails it on V1 but lies within days 1 to 30, so it
            // takes V1. Day 45 fails both tests on V1; on V2 it fails this test but lies within
            // days 31 to 60, so it takes V2.
            if (bsed.compareTo(sinSurFileStdVersionBsed) <= 0) {
                currentSinSurFileBaseVersion = sinSurFileBaseVersion;
                break;
            } else if (bsed.compareTo(sinSurFileStdVersionBsed) >= 0 && bsed.compareTo(sinSurFileStdVersionBsled) <= 0) {
                // Reached only when the date is after the version's bsed. Here bsled must be
                // non-null, because Date.compareTo throws NullPointerException on null.
                currentSinSurFileBaseVersion = sinSurFileBaseVersion;
                break;
            }
        }
        // Null when no record of the type matches, for example when the date is after the bsled of
        // every version of that type.
        return currentSinSurFileBaseVersion;
    }

}
