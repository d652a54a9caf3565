/*
 * Reads, and in a few places writes, position records of the hbpm_positionhr entity through one
 * shared HRBaseServiceHelper, which callers reach through a lazily created singleton. Most methods
 * build QFilter conditions, pass them as an array so that every condition must hold, and hand them
 * to the helper with either an explicit field list or a full object load. The filters reuse a
 * small set of columns. iscurrentversion separates a position's current row from its history rows,
 * and boid ties all versions of one position together while id names a single version row. bsed
 * and bsled bound when a version is in effect, and initstatus, createmode, enable and datastatus
 * narrow rows by lifecycle. A few methods also work on the results in memory, grouping rows by
 * organization, counting child positions or picking one history version per position.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbpm.business.utils.PositionUtils;

/**
 * 查询职位
 *
 **/
public class PositionQueryRepository {

    /**
     * Bound to hbpm_positionhr once in the constructor and used by most methods.
     * queryMainDutyPositionByAdminOrgBoId and queryPositionHisVersionBSled build their own local
     * helper for the same entity instead.
     */
    private HRBaseServiceHelper serviceHelper;

    /**
     * Private, so the only instance is the one the holder class creates. The entity number set
     * here decides which table every shared-helper query reads.
     */
    private PositionQueryRepository() {
        this.serviceHelper = new HRBaseServiceHelper("hbpm_positionhr");
    }

    /**
     * Holder class. The JVM initializes it, and so runs the constructor, only on the first
     * getInstance call. Class initialization runs once, even when several threads call getInstance
     * at the same time.
     */
    private static class PositionQueryInstance {
        private static PositionQueryRepository INSTANCE = new PositionQueryRepository();
    }

    /**
     * Returns the single shared repository. Apart from the helper it keeps no per-call state, so
     * callers can share it freely.
     */
    public static PositionQueryRepository getInstance() {
        return PositionQueryInstance.INSTANCE;
    }

    /**
     * 根据id查询职位
     *
     * @param ids
     * @return
     */
    public DynamicObject[] queryPositionsById(List<Long> ids) {
        // Loads full objects for the given version row ids. No current-version, initstatus or
        // datastatus filter applies, so history rows and rows still in initialization come back
        // too, and ids that match nothing are simply absent.
        QFilter idFilter = new QFilter("id", QCP.in, ids);
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
    }

    /**
     * 根据id删除职位
     *
     * @param pkIds
     */
    public void deleteDarkPositionByIds(Object[] pkIds) {
        // Passes the primary keys straight to the helper. Whatever the method name says, nothing
        // here checks createmode, so the caller alone decides which rows are deleted.
        serviceHelper.delete(pkIds);
    }

    public DynamicObject[] queryFieldPositionsByIds(List<Long> ids) {
        // Matches any version row by id, current or historical, with no status filter.
        QFilter idFilter = new QFilter("id", QCP.in, ids);
        // Dotted paths such as job.jobfamily and job.lowjobgrade read attributes of the referenced
        // job, so one query returns the job data along with the position row.
        String field = "id, boid, sourcevid, name, number, adminorg, adminorg.number, adminorg.name,parent, establishmentdate," +
                " positiontype, group, keyposition, positionclassify, countryregion, city, isleader, issensitive, deputytype, " +
                "description, enable, posorientation, posduty, posstandard, diplomareq, agereq, knowledgereq, skillreq, abilityreq," +
                " experiencereq, orgdesignbu, jobscm, job.jobseq, job, job.jobfamily, job.jobclass, job.lowjoblevel, job.highjoblevel," +
                " job.lowjobgrade, job.highjobgrade, workrole, bsed";
        return serviceHelper.queryOriginalArray(field, new QFilter[]{idFilter});
    }

    /**
     * 历史版本
     */
    public DynamicObject[] queryPositionVersionByBoId(List<Long> boId) {
        // History rows only. boid selects every version of each listed position, and
        // iscurrentversion 0 drops the current row.
        QFilter idFilter = new QFilter("boid", QCP.in, boId);
        // Accepts datastatus 0, 1 and 2. Elsewhere in this class, 0 is the value selected for
        // versions not yet in effect, and 1 and 2 are described as effective and changed history.
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.in, new String[]{"1", "2", "0"});
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", QCP.equals, "0");
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter, dataStatusFilter, isCurrentVersionFilter});
    }


    public Map<Long, DynamicObject> queryVersionIdAndPositionMap(List<Long> positionVersionIds) {
        // Sized to the request. A requested version that does not exist leaves no key, so a lookup
        // for it returns null.
        Map<Long, DynamicObject> versionIdAndPositionMap = Maps.newHashMapWithExpectedSize(positionVersionIds.size());
        DynamicObject[] positionVersions = queryPositionsById(positionVersionIds);
        for (DynamicObject positionVersion : positionVersions) {
            // Keyed by the row's own id, which is the version id the caller passed. Since id is
            // the row key, no entry is overwritten.
            versionIdAndPositionMap.put(positionVersion.getLong("id"), positionVersion);
        }
        return versionIdAndPositionMap;
    }


    /**
     * 查询当前版本职位字段
     *
     * @param positionIdList
     * @return
     */
    public DynamicObject[] queryPositionInfo(List<Long> positionIdList) {
        // Keeps a row only if its id is listed, it is the current version, and its initstatus is
        // neither 0 nor 1. Those are the two values queryInitCompletingPositionByBoId treats as
        // still in initialization.
        QFilter idFilter = new QFilter("id", QCP.in, positionIdList);
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        // Job level and grade come from the position's own lowjoblevel/highjoblevel and
        // lowjobgrade/highjobgrade fields. Their schemes are read through highjoblevel.joblevelscm
        // and highjobgrade.jobgradescm.
        String field = "id, sourcevid, name, number, adminorg, parent, establishmentdate, " +
                "positiontype, positiontype.ismanagetype,group, keyposition, positionclassify, countryregion, city, isleader," +
                " issensitive, deputytype, description, posorientation, " +
                "posduty, posstandard, diplomareq, agereq, knowledgereq, skillreq, abilityreq, experiencereq, orgdesignbu," +
                " jobscm, job.jobseq, job, job.name,job.jobfamily, job.jobclass, lowjoblevel, highjoblevel, " +
                "lowjobgrade, highjobgrade, workrole, bsed, bsled, highjoblevel.joblevelscm,highjobgrade.jobgradescm, firstbsed";
        QFilter initStatusFilter = new QFilter("initstatus", QCP.not_in, new String[]{"0", "1"});
        return serviceHelper.queryOriginalArray(field, new QFilter[]{idFilter, iscurrentVersionFilter, initStatusFilter});
    }


    /**
     * 根据id查询职位字段
     *
     * @param positionIdList
     * @return
     */
    public DynamicObject[] queryPositionInfoById(List<Long> positionIdList) {
        // Same field list as queryPositionInfo but with only the id filter. History rows and
        // positions still in initialization are therefore returned as well.
        QFilter idFilter = new QFilter("id", QCP.in, positionIdList);
        String field = "id, sourcevid, name, number, adminorg, parent, establishmentdate, " +
                "positiontype, positiontype.ismanagetype,group, keyposition, positionclassify, countryregion, city, isleader," +
                " issensitive, deputytype, description, posorientation, " +
                "posduty, posstandard, diplomareq, agereq, knowledgereq, skillreq, abilityreq, experiencereq, orgdesignbu," +
                " jobscm, job.jobseq, job, job.name,job.jobfamily, job.jobclass, lowjoblevel, highjoblevel, " +
                "lowjobgrade, highjobgrade, workrole, bsed, bsled, highjoblevel.joblevelscm,highjobgrade.jobgradescm, firstbsed";
        return serviceHelper.queryOriginalArray(field, new QFilter[]{idFilter});
    }


    /**
     * 查询职位基本信息
     *
     * @param positionIdList
     * @return
     */
    public DynamicObject[] queryPositionBaseInfo(List<Long> positionIdList) {
        QFilter idFilter = new QFilter("id", QCP.in, positionIdList);
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        // Adds the columns iscurrentversion, enable, datastatus, status and initstatus so callers
        // can inspect lifecycle state themselves. Unlike queryPositionInfo, no initstatus filter
        // is applied, so rows in initialization are included.
        String field = "id,boid, sourcevid, name, number, adminorg, parent, establishmentdate, " +
                "positiontype, isleader,  orgdesignbu, jobscm, job, lowjoblevel, highjoblevel, lowjobgrade, highjobgrade, " +
                "workrole, bsed, bsled,firstbsed, iscurrentversion, enable, datastatus, status, initstatus";
        return serviceHelper.query(field, new QFilter[]{idFilter, iscurrentVersionFilter});
    }


    /**
     * 查询职位指定字段
     *
     * @param selectFileds   查询列表字段
     * @param positionIdList
     * @return
     */
    public DynamicObject[] queryPositionFileds(String selectFileds, List<Long> positionIdList) {
        // The caller's field string is passed through unchanged. It must use the entity's property
        // names, comma-separated like the literal lists in this class.
        QFilter idFilter = new QFilter("id", QCP.in, positionIdList);
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        QFilter initStatusFilter = new QFilter("initstatus", QCP.not_in, new String[]{"0", "1"});
        return serviceHelper.query(selectFileds, new QFilter[]{idFilter, iscurrentVersionFilter, initStatusFilter});
    }

    /**
     * 根据版本id查询职位信息
     */
    public DynamicObject[] queryPositionInfoBySourceVid(List<Long> sourceVids) {
        // The passed values are compared with the id column. sourcevid appears only among the
        // returned fields.
        QFilter idFilter = new QFilter("id", QCP.in, sourceVids);
        String field = "id, sourcevid, boid, name, number, adminorg, parent, establishmentdate, positiontype," +
                " positiontype.ismanagetype,group, keyposition, positionclassify, countryregion, city, isleader, issensitive, " +
                "deputytype, description, posorientation, posduty, posstandard, diplomareq, agereq, knowledgereq, skillreq," +
                " abilityreq, experiencereq, orgdesignbu, workrole, bsed, bsled";
        QFilter initStatusFilter = new QFilter("initstatus", QCP.not_in, new String[]{"0", "1"});
        return serviceHelper.queryOriginalArray(field, new QFilter[]{idFilter, initStatusFilter});
    }

    /**
     * 根据行政组织boid查询主岗职位
     *
     * @param adminOrgBoIds
     * @return
     */
    public Map<Long, List<DynamicObject>> queryMainDutyPositionByAdminOrgBoId(Collection<Long> adminOrgBoIds) {
        // Builds its own helper for hbpm_positionhr instead of using the shared field.
        HRBaseServiceHelper positionServiceHelper = new HRBaseServiceHelper("hbpm_positionhr");
        QFilter currentFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        QFilter datastatus = new QFilter("datastatus", QCP.equals, "1");
        // The input values are matched against the adminorg reference column.
        QFilter idFilter = new QFilter("adminorg", QCP.in, adminOrgBoIds);
        QFilter isLeader = new QFilter("isleader", QCP.equals, "1");
        // initstatus must equal 2 here. That excludes every other value, whereas the not-in filter
        // used elsewhere excludes only 0 and 1.
        QFilter initQFilter = new QFilter("initstatus", QCP.equals, "2");
        QFilter enabled = new QFilter("enable", "=", "1");
        // Leader rows that are current, enabled, initialized and have datastatus 1 are grouped by
        // adminorg.id. An organization with no such position has no key at all, so callers must
        // treat a missing key as an empty list.
        return Arrays.stream(positionServiceHelper.loadDynamicObjectArray(new QFilter[]{currentFilter, idFilter, isLeader, initQFilter, enabled, datastatus}))
                .collect(Collectors.groupingBy(dyn -> dyn.getLong("adminorg.id")));
    }

    public DynamicObject[] queryPositionJobLevelAndJobGrade(List<Long> positionIdList) {
        // No iscurrentversion filter, so any listed version row past initialization is returned.
        QFilter idFilter = new QFilter("id", QCP.in, positionIdList);
        String field = "id, lowjoblevel, highjoblevel, lowjobgrade, highjobgrade";
        QFilter initStatusFilter = new QFilter("initstatus", QCP.not_in, new String[]{"0", "1"});
        return serviceHelper.query(field, new QFilter[]{idFilter, initStatusFilter});
    }

    /**
     * 根据岗位查询职位
     */
    public DynamicObject[] queryPositionList(List<Long> jobIdList) {
        // Matches on the job reference only, with no version or status filter. The enable and
        // status columns come back so the caller can judge each row.
        QFilter idFilter = new QFilter("job", QCP.in, jobIdList);
        String field = "adminorg,id,number,name, parent, positionclassify," +
                "positiontype,highjoblevel,lowjoblevel,highjobgrade,lowjobgrade,enable,status, isleader," +
                "deputytype,group,job,establishmentdate";
        return serviceHelper.query(field, new QFilter[]{idFilter});
    }


    /**
     * 生成保存空的职位对象
     */
    public List<DynamicObject> generateEmptyPositions(int size) {
        // Zero or negative sizes give null rather than an empty list, so callers must null-check
        // before iterating.
        if (size <= 0) {
            return null;
        }
        // Fetches the entity metadata once and shares it across all the new objects.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("hbpm_positionhr");
        List<DynamicObject> positions = new ArrayList<DynamicObject>(size);
        for (int i = 0; i < size; i++) {
            // Each object is built from the metadata only. This method sets no field on it and
            // does not save it.
            DynamicObject dy = new DynamicObject(dataEntityType);
            positions.add(dy);
        }
        return positions;
    }

    /**
     * 设置职位初始化状态
     *
     * @param dynamicObject 职位数据
     * @param status        初始化状态
     */
    public void setInitstatus(DynamicObject dynamicObject, String status) {
        // Changes only the in-memory object. Nothing is stored until the caller passes it to
        // saveData or another save.
        dynamicObject.set("initstatus", status);
    }

    /**
     * 组织下所有启用的主岗职位
     */
    public DynamicObject[] queryOrgPosition(List<Long> orgIds) {
        // Requires adminorg in the list, enable 1, the current version, datastatus 1, isleader 1
        // and initialization finished. Only id, adminorg, workrole, bsed and bsled are returned.
        QFilter orgFilter = new QFilter("adminorg", QCP.in, orgIds);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter isCurrentFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        QFilter datastatus = new QFilter("datastatus", QCP.equals, "1");
        QFilter isLeaderFilter = new QFilter("isleader", QCP.equals, "1");
        QFilter initStatusFilter = new QFilter("initstatus", QCP.not_in, new String[]{"0", "1"});
        return serviceHelper.query("id,adminorg,workrole,bsed,bsled", new QFilter[]{orgFilter, enableFilter, isCurrentFilter, isLeaderFilter, initStatusFilter, datastatus});
    }

    /**
     * 查询组织相关的职位历史版本
     *
     * @param orgId
     * @param bsed
     * @return
     */
    public DynamicObject[] queryOrgPosition(Long orgId, Date bsed) {
        QFilter orgFilter = new QFilter("adminorg", QCP.equals, orgId);
        // Keeps history rows whose bsled is on or after the given bsed, i.e. versions still in
        // effect on or after that day. For a given day 10, a version ending on day 9 is dropped
        // and one ending on day 10 is kept. There is no lower bound, so versions starting after
        // that day match too.
        QFilter bsledFilter = new QFilter("bsled", QCP.large_equals, bsed);
        QFilter isCurrentFilter = new QFilter("iscurrentversion", QCP.equals, "0");
        QFilter datastatus = new QFilter("datastatus", QCP.in, new String[]{"1", "2", "0"});
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{orgFilter, bsledFilter, isCurrentFilter, datastatus});
    }

    /**
     * 查询组织相关的职位最新版
     *
     * @param orgId
     * @return
     */
    public DynamicObject[] queryOrgPosition(Long orgId) {
        QFilter orgFilter = new QFilter("adminorg", QCP.equals, orgId);
        // No enable, initstatus, datastatus or createmode filter. Every current row of the
        // organization comes back, including disabled and dark positions.
        QFilter isCurrentFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{orgFilter, isCurrentFilter});
    }

    /**
     * 查询初始化中的职位
     */
    public DynamicObject[] queryInitCompletingPositionByBoId(List<Long> boId) {
        QFilter idFilter = new QFilter("boid", QCP.in, boId);
        // Selects initstatus 0 or 1, the complement of the not-in filter most other queries use.
        // There is no version filter, so every matching row of the given positions is loaded.
        QFilter initStatusFilter = new QFilter("initstatus", QCP.in, new String[]{"0", "1"});
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter, initStatusFilter});
    }

    /**
     * 组织下启用的职位
     */
    public DynamicObject[] queryOrgFirstPosition(Long orgId) {
        // Nothing here orders or limits the rows. Every enabled current row of the organization
        // with initstatus 2 is returned.
        QFilter orgFilter = new QFilter("adminorg", QCP.equals, orgId);
        QFilter isCurrentFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter initStatusFilter = new QFilter("initstatus", QCP.equals, "2");
        return serviceHelper.query("id,name,number,adminorg,workrole", new QFilter[]{orgFilter, isCurrentFilter, enableFilter, initStatusFilter});
    }

    public DynamicObject[] queryDarkPositionById(List<Long> ids) {
        QFilter idFilter = new QFilter("id", QCP.in, ids);
        QFilter isCurrentFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        // createmode 3 is the value the dark-position queries select and most others exclude. Only
        // current rows among the given ids are loaded.
        QFilter darkFilter = new QFilter("createmode", QCP.equals, "3");
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter, isCurrentFilter, darkFilter});
    }

    public DynamicObject[] queryEnablePositionById(Collection<Long> ids) {
        // Matches rows whose stposition reference is among the ids, and returns only that column.
        // The result shows which of the ids still have a current row whose enable is not 0.
        QFilter idFilter = new QFilter("stposition", QCP.in, ids);
        QFilter isCurrentFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        QFilter enableFilter = new QFilter("enable", QCP.not_equals, "0");
        return serviceHelper.queryOriginalArray("stposition", new QFilter[]{idFilter, isCurrentFilter, enableFilter});
    }

    /**
     * 组织下所有启用的主岗职位
     */
    public DynamicObject[] queryOrgLeaderPosition(List<Long> orgIds) {
        // Same conditions as the list form of queryOrgPosition except that datastatus is not
        // checked. It returns numbering, classification, job and grade fields instead of the
        // effective dates.
        QFilter orgFilter = new QFilter("adminorg", QCP.in, orgIds);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter isCurrentFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        QFilter isLeaderFilter = new QFilter("isleader", QCP.equals, "1");
        QFilter initStatusFilter = new QFilter("initstatus", QCP.not_in, new String[]{"0", "1"});
        return serviceHelper.queryOriginalArray("id,adminorg.id,number,name,positionclassify" +
                        ",positiontype,highjoblevel,lowjoblevel,highjobgrade,lowjobgrade,deputytype,group,job,establishmentdate",
                new QFilter[]{orgFilter, enableFilter, isCurrentFilter, isLeaderFilter, initStatusFilter});
    }

    /**
     * 组织下所有历史主岗
     */
    public DynamicObject[] queryOrgLeaderPositionHis(List<Long> orgIds, Date date) {
        // History rows in effect on the date: bsed on or before it and bsled on or after it. A
        // version with bsed day 1 and bsled day 10 matches any date from day 1 through day 10
        // inclusive.
        QFilter datastatusFilter = new QFilter("datastatus", QCP.in, new String[]{"1", "2", "0"});
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", QCP.equals, "0");
        // Both bounds pass the date through HRDateTimeUtils.truncateDate, as
        // positionHisVersionQFilter does.
        QFilter bsedFilter = new QFilter("bsed", QCP.less_equals, HRDateTimeUtils.truncateDate(date));
        QFilter bsledFilter = new QFilter("bsled", QCP.large_equals, HRDateTimeUtils.truncateDate(date));
        QFilter orgFilter = new QFilter("adminorg", QCP.in, orgIds);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter isLeaderFilter = new QFilter("isleader", QCP.equals, "1");
        QFilter initStatusFilter = new QFilter("initstatus", QCP.not_in, new String[]{"0", "1"});
        return serviceHelper.queryOriginalArray("id,adminorg.id,name,boid",
                new QFilter[]{datastatusFilter, iscurrentVersionFilter, bsedFilter, bsledFilter, orgFilter, enableFilter,
                isLeaderFilter, initStatusFilter});
    }

    /**
     * 历史版本职位
     *
     * @param positionIdList
     * @param date           时间
     * @return
     */
    public DynamicObject[] queryPositionHisInfo(List<Long> positionIdList, Date date) {
        // The filter comes from positionHisVersionQFilter. The ids are therefore compared with
        // boid, and a null date returns every history version of each position.
        QFilter[] hisVersionQFilter = positionHisVersionQFilter(positionIdList, date);
        // workplace is returned here but not by the current-version field lists above.
        String field = "id, boid, number,name, adminorg, parent, establishmentdate, " +
                "positiontype, positiontype.ismanagetype, group, keyposition, positionclassify, countryregion, city, workplace, " +
                "isleader, issensitive, deputytype, description, posorientation, " +
                "posduty, posstandard, diplomareq, agereq, knowledgereq, skillreq, abilityreq, experiencereq, orgdesignbu," +
                " jobscm, job,job.name, job.jobseq, job.jobfamily, job.jobclass, lowjoblevel, highjoblevel," +
                " lowjobgrade, highjobgrade, workrole";
        return serviceHelper.queryOriginalArray(field, hisVersionQFilter);

    }

    /**
     * 历史版本职位
     */
    public DynamicObject[] queryPositionHisInfos(List<Long> positionIdList, Date date) {
        // Same history filter as queryPositionHisInfo, with only identity, parent and workrole
        // fields.
        QFilter[] hisVersionQFilter = positionHisVersionQFilter(positionIdList, date);
        String field = "id, boid, number,name, parent, workrole";
        return serviceHelper.query(field, hisVersionQFilter);

    }

    /**
     * 历史版本职位
     */
    public DynamicObject[] queryPositionHisId(List<Long> positionIdList, Date date) {
        QFilter[] hisVersionQFilter = positionHisVersionQFilter(positionIdList, date);
        // Only id and boid are read, which is enough to map each position to the version rows that
        // matched.
        String field = "id, boid";
        return serviceHelper.queryOriginalArray(field, hisVersionQFilter);
    }

    /**
     * Builds one combined history filter. It requires boid in the list, datastatus 0, 1 or 2,
     * iscurrentversion 0 and initialization finished. A non-null date also requires bsed on or
     * before and bsled on or after the truncated date.
     */
    private QFilter[] positionHisVersionQFilter(List<Long> positionIdList, Date date) {
        QFilter boidFilter = new QFilter("boid", QCP.in, positionIdList);
        QFilter datastatusFilter = new QFilter("datastatus", QCP.in, new String[]{"1", "2", "0"});
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", QCP.equals, "0");
        QFilter initStatusFilter = new QFilter("initstatus", QCP.not_in, new String[]{"0", "1"});
        // The conditions are chained into a single filter object, not an array, so the optional
        // date range can be attached to that same object below.
        QFilter qFilter = boidFilter.and(datastatusFilter)
                .and(iscurrentVersionFilter).and(initStatusFilter);
        // A null date skips the range. That is how the single-argument queryPositionHisId gets
        // every history version.
        if (date != null) {
            QFilter bsedFilter = new QFilter("bsed", QCP.less_equals, HRDateTimeUtils.truncateDate(date));
            QFilter bsledFilter = new QFilter("bsled", QCP.large_equals, HRDateTimeUtils.truncateDate(date));
            qFilter.and(bsedFilter).and(bsledFilter);
        }
        // Wrapped in a one-element array because the helper query methods take QFilter arrays.
        return new QFilter[]{qFilter};
    }

    /**
     * 历史版本职位 不限日期
     *
     * @param positionIdList
     * @return
     */
    public DynamicObject[] queryPositionHisId(List<Long> positionIdList) {
        // With a null date this returns all history rows of each position. bsed and bsled are
        // included so callers can order the versions or pick one themselves.
        QFilter[] hisVersionQFilter = positionHisVersionQFilter(positionIdList, null);
        String field = "id, boid, name, number, bsed, bsled";
        return serviceHelper.queryOriginalArray(field, hisVersionQFilter);
    }

    public DynamicObject[] queryPositionFId(List<Long> ids) {
        // Plain id lookup of any version row, returning the same columns as the history query
        // above.
        QFilter idFilter = new QFilter("id", QCP.in, ids);
        String field = "id, boid, name, number, bsed, bsled";
        return serviceHelper.queryOriginalArray(field, new QFilter[]{idFilter});
    }

    /**
     * 查询存在的当前版本职位
     *
     * @param positionIdList 职位boid
     * @return
     */
    public DynamicObject[] queryPositionExist(List<Long> positionIdList) {
        // The ids are matched against boid, and only current, initialized rows are kept. A boid
        // missing from the result has no such row.
        QFilter idFilter = new QFilter("boid", QCP.in, positionIdList);
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        QFilter initStatusFilter = new QFilter("initstatus", QCP.not_in, new String[]{"0", "1"});
        String field = "id, boid";
        return serviceHelper.queryOriginalArray(field, new QFilter[]{idFilter, iscurrentVersionFilter, initStatusFilter});
    }


    /**
     * 获取各职位boId在指定日期及之前生效的最新历史版本
     *
     * @param boIdAndBSedMap
     * @return java.util.Map<java.lang.Long, kd.bos.dataentity.entity.DynamicObject>
     **/
    public Map<Long, DynamicObject> queryPositionHisVersionBSled(Map<Long, Date> boIdAndBSedMap) {
        // An empty map gives null rather than an empty map, so callers must null-check.
        if (CollectionUtils.isEmpty(boIdAndBSedMap)) {
            return null;
        }
        Set<Long> boIds = boIdAndBSedMap.keySet();
        Map<Long, DynamicObject> boIdAndHisVersionMap = Maps.newHashMapWithExpectedSize(boIds.size());
        // This local helper hides the field of the same name; it targets the same entity.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_positionhr");
        // Loads the history rows of every requested position, sorted by bsed descending. For each
        // boid, the first acceptable row met in the loop is therefore the latest one.
        DynamicObject[] dynamicObjects = serviceHelper.query("boid, bsed,id,bsled," +
                        "parent,enable,datastatus,isleader", new QFilter[]{
                        new QFilter("datastatus", QCP.in, new String[]{"0", "1", "2"}),
                        new QFilter("boid", QCP.in, boIds),
                        new QFilter("iscurrentversion", QCP.equals, "0")},
                "bsed desc");
        for (DynamicObject positionHisVersion : dynamicObjects) {
            Date bsed = positionHisVersion.getDate("bsed");
            Long boid = positionHisVersion.getLong("boid");
            // Stores the first row per boid whose bsed is not after that boid's date, and skips
            // later rows once the map holds the boid. For day 15 and versions with bsed day 20, 10
            // and 1: day 20 is skipped as after 15, day 10 is stored, and day 1 is ignored. A boid
            // whose versions all start after its date gets no entry.
            if (boIdAndHisVersionMap.get(boid) == null && (!boIdAndBSedMap.get(boid).before(bsed))) {
                boIdAndHisVersionMap.put(boid, positionHisVersion);
            }
        }
        return boIdAndHisVersionMap;

    }

    /**
     * 获取组织下所有有效职位（排除搁置职位）
     *
     * @param orgIdList
     * @return
     **/
    public DynamicObject[] queryPositionByOrgIds(List<Long> orgIdList) {
        // Current rows that are enabled, initialized and have createmode other than 3. Dark
        // positions are excluded, as the description says.
        QFilter orgIdFilter = new QFilter("adminorg", QCP.in, orgIdList);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter excludeStand = new QFilter("createmode", QCP.not_equals, "3");
        QFilter initStatusFilter = new QFilter("initstatus", QCP.not_in, new String[]{"0", "1"});
        QFilter isCurrentFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        String field = "adminorg,id, name, number,parent,positionclassify,positiontype,highjoblevel,lowjoblevel,highjobgrade,lowjobgrade,enable,status,isleader,deputytype,positiontype.ismanagetype,"
                + "group,job,establishmentdate";
        return serviceHelper.queryOriginalArray(field, new QFilter[]{orgIdFilter, enableFilter, excludeStand, initStatusFilter, isCurrentFilter});

    }

    /**
     * 获取组织下正式职位（排除搁置职位）
     *
     * @param orgIdList
     * @return
     **/
    public DynamicObject[] queryPositionInfoByOrgIds(List<Long> orgIdList) {
        // Unlike queryPositionByOrgIds, there is no enable filter, so disabled positions are
        // included. Initialization must equal 2, and full objects are loaded.
        QFilter orgIdFilter = new QFilter("adminorg", QCP.in, orgIdList);
        QFilter isCurrentFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        QFilter initStatusFilter = new QFilter("initstatus", QCP.equals, "2");
        QFilter excludeStand = new QFilter("createmode", QCP.not_equals, "3");
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{orgIdFilter, isCurrentFilter, initStatusFilter, excludeStand});
    }

    /**
     * 获取组织下历史版本有效职位
     *
     * @param orgIdList
     * @param date
     * @return
     */
    public DynamicObject[] queryPositionHisByOrgIds(List<Long> orgIdList, Date date) {
        // History counterpart of queryPositionByOrgIds. It keeps the same exclusions and adds
        // datastatus 0, 1 or 2 and a version range covering the truncated date.
        QFilter orgIdFilter = new QFilter("adminorg", QCP.in, orgIdList);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter excludeStand = new QFilter("createmode", QCP.not_equals, "3");
        QFilter datastatusFilter = new QFilter("datastatus", QCP.in, new String[]{"1", "2", "0"});
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", QCP.equals, "0");
        QFilter bsedFilter = new QFilter("bsed", QCP.less_equals, HRDateTimeUtils.truncateDate(date));
        QFilter bsledFilter = new QFilter("bsled", QCP.large_equals, HRDateTimeUtils.truncateDate(date));
        QFilter initStatusFilter = new QFilter("initstatus", QCP.not_in, new String[]{"0", "1"});
        String field = "adminorg,id, name, number,parent,positionclassify,positiontype," +
                "highjoblevel,lowjoblevel,highjobgrade,lowjobgrade,enable,status,isleader,deputytype,group,job,positiontype.ismanagetype," +
                "establishmentdate";
        return serviceHelper.queryOriginalArray(field, new QFilter[]{orgIdFilter, enableFilter, excludeStand,
                datastatusFilter, iscurrentVersionFilter, bsedFilter, bsledFilter, initStatusFilter});
    }

    /**
     * 根据编号查询职位历史版本数据，包含首次生效日期字段
     *
     * @param numberList
     * @param date
     * @return
     */
    public DynamicObject[] queryPositionHisByNumbers(List<String> numberList, Date date) {
        // Combined with commonHisFilter, this returns the history rows of the given numbers that
        // are in effect on the date, including firstbsed.
        QFilter numberFilter = new QFilter("number", QCP.in, numberList);
        return serviceHelper.query("boid,id,number,name,enable,firstbsed", new QFilter[]{numberFilter, commonHisFilter(date)});

    }

    /**
     * 根据编号查询职位的首次生效日期
     *
     * @param numberList
     * @return
     */
    public DynamicObject[] queryPositionFirstBsedHisByNumbers(List<String> numberList) {
        // Reads firstbsed from the current row instead of a history row. Rows must also be past
        // initialization and have datastatus 0, 1 or 2.
        QFilter numberFilter = new QFilter("number", QCP.in, numberList);
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        QFilter initStatusFilter = new QFilter("initstatus", QCP.not_in, new String[]{"0", "1"});
        QFilter datastatusFilter = new QFilter("datastatus", QCP.in, new String[]{"1", "2", "0"});
        return serviceHelper.queryOriginalArray("id,boid,firstbsed", new QFilter[]{numberFilter,
                iscurrentVersionFilter, initStatusFilter, datastatusFilter});
    }

    private QFilter commonHisFilter(Date date) {
        // Accepts history rows with initstatus exactly 2, datastatus 0, 1 or 2, and a range
        // covering the date. The date is compared as given, without the truncateDate call the
        // other history filters apply.
        return new QFilter("iscurrentversion", QCP.equals, "0").and("initstatus", "=", "2")
                .and("bsed", "<=", date).and("bsled", ">=", date)
                .and("datastatus", QCP.in, new String[]{"1", "2", "0"});
    }

    /**
     * 根据编号查询当前版本职位
     */
    public DynamicObject[] queryPositionByNumbers(Set<String> numbers) {
        // Only the current-version filter applies, so every current row with a listed number comes
        // back, whatever its status.
        QFilter numberFilter = new QFilter("number", QCP.in, numbers);
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        String field = "id, adminorg.id, name, number,positiontype.id, parent,parent.id, establishmentdate, bsed, firstbsed, boid";
        return serviceHelper.queryOriginalArray(field, new QFilter[]{numberFilter, isCurrentVersionFilter});
    }

    /**
     * 根据id查boId
     *
     * @param id
     * @return
     */
    public DynamicObject queryBoIdById(Long id) {
        // A single id is passed with the in operator, and the id and boid of the row with that id
        // are read.
        QFilter filter = new QFilter("id", QCP.in, id);
        return serviceHelper.queryOriginalOne("id,boid", filter);
    }

    /**
     * 根据组织、人员、标准岗位查询职位
     *
     * @param orgIds
     * @param userIds
     * @param standardIds
     * @return
     */
    public DynamicObject[] queryPositionByOrgAndUserAndStandardIds(List<Long> orgIds, List<Long> userIds, List<Long> standardIds) {
        // Each array element must hold, so a row must match organization, person and standard
        // position together with the enable and current-version conditions.
        QFilter orgFilter = new QFilter("adminorg", QCP.in, orgIds);
        QFilter standardFilter = new QFilter("stposition", QCP.in, standardIds);
        // The createmode 3 condition is added to standardFilter itself rather than as a separate
        // array element.
        standardFilter.and(new QFilter("createmode", QCP.equals, "3"));
        QFilter userFilter = new QFilter("person", QCP.in, userIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        return serviceHelper.query("boid,id,adminorg,number,name,enable,stposition,person,createmode,bsed,bsled",
                new QFilter[]{orgFilter, standardFilter, userFilter, iscurrentVersionFilter, enableFilter});
    }

    /**
     * 根据职位boId查询职位在某个时间段存在的历史版本
     *
     * @param positionBoIds
     * @param startDate     查询的开始时间
     * @param endDate       查询的结束时间
     * @return
     */
    public DynamicObject[] queryPositionHisVersion(List<Long> positionBoIds, Date startDate, Date endDate) {
        QFilter idFilter = new QFilter("boid", QCP.in, positionBoIds);
        QFilter currentFilter = new QFilter("iscurrentversion", QCP.equals, "0");
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.in, new String[]{"1", "2", "0"});
        // Overlap test between each version's range and the start/end window: bsed on or before
        // the truncated end, and bsled on or after the truncated start. For the window day 5 to
        // day 8, a version from day 1 to day 6 and one from day 8 to day 20 match, but one ending
        // on day 4 does not.
        QFilter dateFilter = new QFilter("bsed", QCP.less_equals, HRDateTimeUtils.truncateDate(endDate)).and(new QFilter("bsled",
                QCP.large_equals, HRDateTimeUtils.truncateDate(startDate)));
        return serviceHelper.query("boid,id,adminorg,number,name,enable,bsed,bsled", new QFilter[]{idFilter, currentFilter, dataStatusFilter, dateFilter});
    }

    /**
     * 查询待搁置的职位
     *
     * @param orgIds
     * @return
     */
    public DynamicObject[] queryToBeDisablePosition(List<Long> orgIds, String toBeDisable) {
        // Current, fully initialized rows of the organizations. Dark positions and rows with
        // enable 0 are excluded.
        QFilter orgFilter = new QFilter("adminorg", QCP.in, orgIds);
        QFilter currentFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        // Keeps rows whose toBeDisable column is not equal to the argument.
        QFilter toBeDisableQFilter = new QFilter("toBeDisable", QCP.not_equals, toBeDisable);
        QFilter initQFilter = new QFilter("initstatus", QCP.equals, "2");
        QFilter excludeStand = new QFilter("createmode", QCP.not_equals, "3");
        QFilter enableFilter = new QFilter("enable", QCP.not_equals, "0");
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{orgFilter, currentFilter, toBeDisableQFilter, initQFilter, excludeStand, enableFilter});
    }

    /**
     * @param positionBoIds
     * @param bsed
     * @return java.util.Map<java.lang.Long, java.lang.Integer> key为positionId, value为下级职位数量
     */
    public Map<Long, Integer> queryLowPositionCount(List<Long> positionBoIds, Date bsed) {
        // Every requested boid gets an entry, and 0 is stored when no child row is found.
        Map<Long, Integer> lowPositionCountMap = Maps.newHashMapWithExpectedSize(positionBoIds.size());
        // Children are found by a parent reference among the given ids. Only history rows that are
        // enabled, have datastatus 0, 1 or 2, and are in effect on the truncated bsed are counted.
        QFilter idFilter = new QFilter("parent", QCP.in, positionBoIds);
        QFilter currentFilter = new QFilter("iscurrentversion", QCP.equals, "0");
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.in, new String[]{"1", "2", "0"});
        QFilter dateFilter = new QFilter("bsed", QCP.less_equals, HRDateTimeUtils.truncateDate(bsed)).and(new QFilter("bsled",
                QCP.large_equals, HRDateTimeUtils.truncateDate(bsed)));
        // The enable condition is attached to dateFilter rather than passed as its own array
        // element.
        dateFilter.and(new QFilter("enable", QCP.equals, "1"));
        DynamicObject[] result = serviceHelper.query("boid,id,adminorg,parent.id, number,name,enable,bsed,bsled", new QFilter[]{idFilter, currentFilter, dataStatusFilter, dateFilter});
        // An empty default lets the loop below run unchanged when the query finds nothing.
        Map<Long, List<DynamicObject>> lowPositionMap = Maps.newHashMapWithExpectedSize(16);
        if (!PositionUtils.isArrayEmpty(result)) {
            // Groups the child rows by parent.id, read as a Long.
            lowPositionMap = Arrays.stream(result).collect(Collectors.groupingBy(dy -> (Long) dy.get("parent.id")));
        }
        // Boids A and B, with three child rows under A and none under B, give {A=3, B=0}.
        for (Long positionBoId : positionBoIds) {
            List<DynamicObject> dynamicObjects = lowPositionMap.get(positionBoId);
            if (CollectionUtils.isEmpty(dynamicObjects)) {
                lowPositionCountMap.put(positionBoId, 0);
                continue;
            }
            lowPositionCountMap.put(positionBoId, dynamicObjects.size());
        }
        return lowPositionCountMap;
    }

    /**
     * 获取有权限的启用职位数量
     *
     * @param permResult
     * @param orgPermOrg
     * @return
     */
    public int getAllEnablePositionCountByPerm(AuthorizedOrgResult permResult, HasPermOrgResult orgPermOrg) {
        // Starts from current rows and chains the other conditions onto this one filter, which
        // count then receives as an array.
        QFilter rootFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter excludeStand = new QFilter("createmode", QCP.not_equals, "3");
        QFilter initStatusFilter = new QFilter("initstatus", QCP.equals, "2");
        // Excludes only datastatus -1; every other data status is counted.
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.not_in, "-1");
        rootFilter.and(enableFilter).and(excludeStand).and(initStatusFilter).and(dataStatusFilter);
        // Without all-organization rights, adminorg is restricted to the permitted administrative
        // organizations. With full rights, no adminorg condition is added.
        if (!permResult.isHasAllOrgPerm()) {
            QFilter adminOrgFilter = new QFilter("adminorg", QCP.in, permResult.getHasPermOrgs());
            rootFilter.and(adminOrgFilter);

        }
        // A second permission check on the org field, from the platform permission result. Both
        // restrictions can apply at once.
        if (!orgPermOrg.hasAllOrgPerm()) {
            QFilter orgFilter = new QFilter("org", QCP.in, orgPermOrg.getHasPermOrgs());
            rootFilter.and(orgFilter);
        }
        // count takes the entity name explicitly along with the array form of the filter.
        return serviceHelper.count("hbpm_positionhr", rootFilter.toArray());
    }


    /**
     * 获取组织下有效的无上级搁置职位
     *
     * @param adminOrgBoIds
     * @return java.util.Map<java.lang.Long, java.util.List < kd.bos.dataentity.entity.DynamicObject>>
     **/
    public Map<Long, List<DynamicObject>> queryDarkPositionByAdminOrgBoId(Collection<Long> adminOrgBoIds) {
        QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter idFilter = new QFilter("adminorg", "in", adminOrgBoIds);
        // parent equal to 0 selects positions with no superior, as the description says.
        QFilter parentIdFilter = new QFilter("parent", "=", 0L);
        QFilter modeFilter = new QFilter("createmode", "=", "3");
        QFilter enabled = new QFilter("enable", "=", "1");
        QFilter initStatusFilter = new QFilter("initstatus", QCP.not_in, new String[]{"0", "1"});
        // Grouped by adminorg.id. Organizations without a match have no key.
        return Arrays.stream(serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter, isCurrentFilter, modeFilter, parentIdFilter, enabled, initStatusFilter}))
                .collect(Collectors.groupingBy(dyn -> dyn.getLong("adminorg.id")));
    }

    /**
     * 组织下主岗硬搁置职位
     *
     * @param adminOrgBoIds
     * @return
     */
    public Map<Long, List<DynamicObject>> queryMainDutyDarkPositionByAdminOrgBoId(Collection<Long> adminOrgBoIds, boolean discrete) {
        QFilter isCurrentFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        QFilter idFilter = new QFilter("adminorg", QCP.in, adminOrgBoIds);
        QFilter isLeader = new QFilter("isleader", QCP.equals, "1");
        // When discrete is true, parent = 0 is attached to the isLeader condition, so only leader
        // dark positions with no superior remain. When it is false, leader dark positions with any
        // parent are returned.
        if (discrete) {
            isLeader.and(new QFilter("parent", QCP.equals, 0L));
        }
        QFilter modeFilter = new QFilter("createmode", QCP.equals, "3");
        QFilter enabled = new QFilter("enable", QCP.equals, "1");
        QFilter initStatusFilter = new QFilter("initstatus", QCP.not_in, new String[]{"0", "1"});
        return Arrays.stream(serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter, isLeader, isCurrentFilter, modeFilter, enabled, initStatusFilter}))
                .collect(Collectors.groupingBy(dyn -> dyn.getLong("adminorg.id")));
    }

    /**
     * 根据上级职位查找搁置职位
     *
     * @param positionBoIds 上级职位id
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject>
     **/
    public List<DynamicObject> queryDarkPositionByPositionBoIds(Collection<Long> positionBoIds) {
        // Looks one level down: current, enabled, initialized dark positions whose parent is among
        // the given ids. The result is returned as a List instead of an array.
        QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter parentFilter = new QFilter("parent", "in", positionBoIds);
        QFilter modeFilter = new QFilter("createmode", "=", "3");
        QFilter enabled = new QFilter("enable", "=", "1");
        QFilter initStatusFilter = new QFilter("initstatus", QCP.not_in, new String[]{"0", "1"});
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{parentFilter, isCurrentFilter, modeFilter, enabled, initStatusFilter});
        return Arrays.stream(dynamicObjects).collect(Collectors.toList());
    }

    /**
     * 直属下级主岗搁置职位
     *
     * @param positionIds
     * @return
     */
    public DynamicObject[] querySubMainDutyDarkPositions(List<Long> positionIds) {
        // Filters through parent.id, the id of the referenced superior. querySubDarkPositions
        // below is identical except that it requires isleader 2 instead of 1.
        QFilter positionQFilter = new QFilter("parent.id", QCP.in, positionIds);
        QFilter isCurrentVersionQFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        QFilter isLeader = new QFilter("isleader", QCP.equals, "1");// 直属下级主岗
        QFilter enableQFilter = new QFilter("enable", QCP.equals, "1");
        QFilter darkQFilter = new QFilter("createmode", QCP.equals, "3");
        QFilter initQFilter = new QFilter("initstatus", QCP.equals, "2");
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{positionQFilter, isLeader, enableQFilter, darkQFilter, isCurrentVersionQFilter, initQFilter});
    }

    /**
     * 直属下级非主岗搁置职位
     */
    public DynamicObject[] querySubDarkPositions(List<Long> positionIds) {
        QFilter positionQFilter = new QFilter("parent.id", QCP.in, positionIds);
        QFilter isCurrentVersionQFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        QFilter isLeader = new QFilter("isleader", QCP.equals, "2");
        QFilter enableQFilter = new QFilter("enable", QCP.equals, "1");
        QFilter darkQFilter = new QFilter("createmode", QCP.equals, "3");
        QFilter initQFilter = new QFilter("initstatus", QCP.equals, "2");
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{positionQFilter, isLeader, enableQFilter, darkQFilter, isCurrentVersionQFilter, initQFilter});
    }

    /**
     * 直属下级启用的非搁置职位
     *
     * @param positionIds
     * @return
     */
    public DynamicObject[] querySubPositions(List<Long> positionIds) {
        // Non-dark counterpart of the two methods above. It uses the same parent and state
        // conditions with createmode other than 3 and no isleader filter, and returns only id,
        // parent and datastatus.
        QFilter positionQFilter = new QFilter("parent.id", QCP.in, positionIds);
        QFilter isCurrentVersionQFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        QFilter enableQFilter = new QFilter("enable", QCP.equals, "1");
        QFilter darkQFilter = new QFilter("createmode", QCP.not_equals, "3");
        QFilter initQFilter = new QFilter("initstatus", QCP.equals, "2");
        return serviceHelper.query("id, parent, datastatus", new QFilter[]{positionQFilter, enableQFilter, darkQFilter, isCurrentVersionQFilter, initQFilter});
    }

    /**
     * 查询职位所需字段
     *
     * @param queryProps
     * @param ids
     * @return
     */
    public DynamicObject[] queryPositionsPropsByIds(String queryProps, Set<Long> ids) {
        // The caller supplies both the fields and the id set. No version or status filter applies.
        QFilter idFilter = new QFilter("id", QCP.in, ids);
        return serviceHelper.query(queryProps, new QFilter[]{idFilter});
    }

    /**
     * 根据岗位角色获取历史版本职位
     *
     * @param workRoleIds
     * @param date        时间
     * @return
     */
    public DynamicObject[] queryPositionHisInfoByWorkRole(List<Long> workRoleIds, Date date) {
        // Mirrors positionHisVersionQFilter but is keyed on workrole instead of boid. A null date
        // returns every history version for the roles.
        QFilter workRoleFilter = new QFilter("workrole", QCP.in, workRoleIds);
        QFilter datastatusFilter = new QFilter("datastatus", QCP.in, new String[]{"1", "2", "0"});
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", QCP.equals, "0");
        QFilter initStatusFilter = new QFilter("initstatus", QCP.not_in, new String[]{"0", "1"});
        // The conditions are chained into one filter so the optional date range below can be
        // attached to it.
        QFilter qFilter = workRoleFilter.and(datastatusFilter).and(iscurrentVersionFilter).and(initStatusFilter);
        if (date != null) {
            QFilter bsedFilter = new QFilter("bsed", QCP.less_equals, HRDateTimeUtils.truncateDate(date));
            QFilter bsledFilter = new QFilter("bsled", QCP.large_equals, HRDateTimeUtils.truncateDate(date));
            qFilter.and(bsedFilter).and(bsledFilter);
        }
        String field = "id, boid, number,name, adminorg, parent, establishmentdate, workrole";
        return serviceHelper.queryOriginalArray(field, new QFilter[]{qFilter});
    }

    public DynamicObject queryDataById(Long id) {
        // Loads the full object of the single row with this id.
        QFilter filter = new QFilter("id", QCP.equals, id);
        return serviceHelper.loadDynamicObject(filter);
    }

    /**
     * History rows of one position with datastatus 1 or 2, newest bsed first. When any exist,
     * element 0 is the latest such version.
     */
    public DynamicObject[] queryPositionEnableEffectVersionByBoId(long boId, String selectFields) {
        QFilter idFilter = new QFilter("boid", QCP.equals, boId);
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.in, new String[]{"1", "2"});//已生效和已变更的历史
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", QCP.equals, "0");
        return serviceHelper.query(selectFields, new QFilter[]{idFilter, dataStatusFilter, isCurrentVersionFilter}, "bsed desc");
    }

    public DynamicObject queryPositionVersionById(long id, String selectFields) {
        QFilter idFilter = new QFilter("id", QCP.equals, id);
        // Reads only the requested fields of the version row with this id.
        return serviceHelper.queryOne(selectFields, new QFilter[]{idFilter});
    }

    public DynamicObject[] queryPositionParentByIds(List<Long> ids) {
        QFilter idFilter = new QFilter("id", QCP.in, ids);
        // Returns boid and parent for each listed version row, with no version or status filter.
        return serviceHelper.queryOriginalArray("id,boid,parent", new QFilter[]{idFilter});
    }

    public DynamicObject[] queryAllHisData(Long boId) {
        // Every row sharing the boid, current and history alike, with establishmentdate and
        // firstbsed.
        QFilter idFilter = new QFilter("boid", QCP.equals, boId);
        return serviceHelper.query("id,boid,establishmentdate,firstbsed", new QFilter[]{idFilter});
    }

    public DynamicObject[] queryAllHisData(List<Long> boIdList) {
        // List form of the method above, matching every row whose boid is in the list.
        QFilter idFilter = new QFilter("boid", QCP.in, boIdList);
        return serviceHelper.query("id,boid,establishmentdate,firstbsed", new QFilter[]{idFilter});
    }

    public void saveData(DynamicObject[] dynamicObjects) {
        // Writes the given objects through the shared helper. Objects built by
        // generateEmptyPositions or changed by setInitstatus are stored only when they pass
        // through a call like this.
        serviceHelper.save(dynamicObjects);
    }

    /**
     * 查询职位未生效的历史版本
     *
     * @param positionBoIds
     * @return
     **/
    public DynamicObject[] queryPositionFutureVersion(List<Long> positionBoIds) {
        // History rows with datastatus 0, the versions not yet in effect according to the
        // description. Only boid and bsed are read, which is enough to see when each pending
        // version starts.
        QFilter isCurrentFilter = new QFilter("iscurrentversion", QCP.equals, "0");
        QFilter boidFilter = new QFilter("boid", QCP.in, positionBoIds);
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.equals, "0");
        return serviceHelper.queryOriginalArray("boid,bsed", new QFilter[]{isCurrentFilter, boidFilter, dataStatusFilter});
    }

    /**
     * 查询历史版本职务职级
     *
     * @param positionIdList
     * @param date
     * @return
     */
    public DynamicObject[] queryHisVersionJobLevelAndJobGrade(List<Long> positionIdList, Date date) {
        // Uses the shared history filter, so the ids are boids and a null date yields every
        // history version. The .id paths return the level and grade ids rather than whole
        // referenced objects.
        QFilter[] hisVersionQFilter = positionHisVersionQFilter(positionIdList, date);
        String field = "id, datastatus, boid, lowjoblevel.id, highjoblevel.id, lowjobgrade.id, highjobgrade.id";
        return serviceHelper.queryOriginalArray(field, hisVersionQFilter);
    }

    /**
     * 查询当前版本职务职级
     *
     * @param positionIdList
     * @return
     */
    public DynamicObject[] queryCurrentVersionJobLevelAndJobGrade(List<Long> positionIdList) {
        // Current rows with datastatus 1 and initialization finished, chained into one filter. The
        // columns match the history method above, so callers can handle both results the same way.
        QFilter boidFilter = new QFilter("boid", QCP.in, positionIdList);
        QFilter datastatusFilter = new QFilter("datastatus", QCP.equals, "1");
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        QFilter initStatusFilter = new QFilter("initstatus", QCP.not_in, new String[]{"0", "1"});
        QFilter[] qFilter = {boidFilter.and(datastatusFilter).and(iscurrentVersionFilter).and(initStatusFilter)};
        String field = "id, datastatus, boid, lowjoblevel.id, highjoblevel.id, lowjobgrade.id, highjobgrade.id";
        return serviceHelper.queryOriginalArray(field, qFilter);
    }

    /**
     * 根据组织获取最新的职位数据
     *
     * @param orgIds
     * @return
     */
    public DynamicObject[] queryCurrentVersionPositionByOrgId(List<Long> orgIds) {
        // Filters on the org column, not adminorg, and returns each enabled current position's org
        // with its id and boid.
        QFilter orgFilter = new QFilter("org", QCP.in, orgIds);
        QFilter isCurrentFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        QFilter enabled = new QFilter("enable", QCP.equals, "1");
        QFilter[] qFilter = {orgFilter, isCurrentFilter, enabled};
        String field = "id,org,boid";
        return serviceHelper.queryOriginalArray(field, qFilter);
    }

    /**
     * Returns the boid of each listed position that is currently an enabled dark position. Listed
     * boids that do not qualify are simply absent.
     */
    public DynamicObject[] queryEnableDarkPosByBoid(List<Long> positionIds) {
        QFilter positionQFilter = new QFilter("boid", QCP.in, positionIds);
        QFilter isCurrentFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        QFilter darkQFilter = new QFilter("createmode", QCP.equals, "3");
        QFilter enableQFilter = new QFilter("enable", QCP.equals, "1");
        return serviceHelper.queryOriginalArray("boid", new QFilter[]{positionQFilter, enableQFilter, darkQFilter, isCurrentFilter});

    }

    /**
     * History rows of dark positions whose hisversion is V0001 and whose sourcevid is 0.
     */
    public DynamicObject[] queryDarkPosFirstVersionByBoid(List<Long> positionIds) {
        QFilter positionQFilter = new QFilter("boid", QCP.in, positionIds);
        QFilter isCurrentFilter = new QFilter("iscurrentversion", QCP.equals, "0");
        QFilter darkQFilter = new QFilter("createmode", QCP.equals, "3");
        QFilter hisversionFilter = new QFilter("hisversion", QCP.equals, "V0001");
        QFilter sourceVidFilter = new QFilter("sourcevid", QCP.equals, 0);

        return serviceHelper.loadDynamicObjectArray(new QFilter[]{positionQFilter, isCurrentFilter, darkQFilter, hisversionFilter, sourceVidFilter});
    }

    /**
     * Current, initialized rows for the work roles. When containsDarkpos is false, createmode
     * other than 3 is attached to the combined filter so dark positions drop out; when it is true
     * they stay.
     */
    public DynamicObject[] queryPositionByWorkRole(List<Long> workRoleIds, boolean containsDarkpos) {
        QFilter workRoleFilter = new QFilter("workrole", QCP.in, workRoleIds);
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        QFilter initStatusFilter = new QFilter("initstatus", QCP.not_in, new String[]{"0", "1"});
        QFilter qFilter = workRoleFilter.and(iscurrentVersionFilter).and(initStatusFilter);
        if (!containsDarkpos) {
            qFilter.and(new QFilter("createmode", QCP.not_equals, "3"));
        }
        String field = "id, boid, number,name, parent, workrole";
        return serviceHelper.queryOriginalArray(field, new QFilter[]{qFilter});
    }

    /**
     * Returns id and job.id, so callers can see which jobs still have enabled, non-dark current
     * positions.
     */
    public DynamicObject[] queryEnablePositionByJobId(List<Long> jobIdList) {
        QFilter idFilter = new QFilter("job", QCP.in, jobIdList);
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        QFilter enableQFilter = new QFilter("enable", QCP.equals, "1");
        QFilter createmodeFilter = new QFilter("createmode", QCP.not_equals, "3");
        String field = "id, job.id";
        return serviceHelper.query(field, new QFilter[]{idFilter, iscurrentVersionFilter, enableQFilter, createmodeFilter});
    }

    public List<Long> queryPositionIdByBills(DynamicObject[] positionBills) {
        // Reads hisnewversion from each bill and drops zeros. Bills with 7, 0 and 9 lead to a
        // query for ids 7 and 9.
        List<Long> positionVidList = Arrays.stream(positionBills).map(positionBill -> positionBill.getLong("hisnewversion"))
                .filter(vid -> vid != 0)
                .collect(Collectors.toList());
        // No bill carries a nonzero version, so no query is made.
        if (CollectionUtils.isEmpty(positionVidList)) {
            return Collections.emptyList();
        }
        QFilter filter = new QFilter("id", QCP.in, positionVidList);
        DynamicObject[] positionVersionDys = serviceHelper.query("boid", filter.toArray());
        // None of the referenced version rows exist.
        if (positionVersionDys.length == 0) {
            return Collections.emptyList();
        }
        // Maps each found version row to its boid. If two bills point at versions of the same
        // position, that boid appears twice.
        return Arrays.stream(positionVersionDys).map(dy -> dy.getLong("boid")).collect(Collectors.toList());
    }

    public DynamicObject[] queryCurEffectingPosition(List<Long> positionIds, String selectProperties) {
        // Current rows with datastatus 1 whose bsed is on or before HRDateTimeUtils.getNowDate().
        // Current rows that start later are left out.
        QFilter boIdFilter = new QFilter("boid", QCP.in, positionIds);
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.equals, "1");
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        QFilter effStartDatedFilter = new QFilter("bsed", QCP.less_equals, HRDateTimeUtils.getNowDate());
        return serviceHelper.query(selectProperties, new QFilter[]{boIdFilter, dataStatusFilter, isCurrentVersionFilter, effStartDatedFilter});
    }

    public Set<String> getPositionAllFields() {
        // Picks the hbpm_positionhr entry out of all entities of the main type, so only the main
        // entity's field names are returned.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("hbpm_positionhr");
        Map<String, EntityType> entityTypeMap = entityType.getAllEntities();
        return entityTypeMap.get("hbpm_positionhr").getFields().keySet();
    }

    public DynamicObject[] queryPositionByTplId(Set<Long> tplIds) {
        // History rows that use any of the templates, excluding dark positions. Only datastatus 1
        // or 0 and finished initialization are kept.
        QFilter tplFilter = new QFilter("positiontpl", QCP.in, tplIds);
        QFilter isCurrentFilter = new QFilter("iscurrentversion", QCP.equals, "0");
        QFilter createmodeFilter = new QFilter("createmode", QCP.not_equals, "3");
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.in, new String[]{"1", "0"});
        QFilter initStatusFilter = new QFilter("initstatus", QCP.not_in, new String[]{"0", "1"});
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{tplFilter, isCurrentFilter, createmodeFilter, dataStatusFilter, initStatusFilter});
    }


    public DynamicObject[] queryInitPositionByTplId(Set<Long> tplIds) {
        // Counterpart for positions still in initialization: initstatus 0 or 1 and datastatus 1.
        // There is no version filter, so current and history rows both qualify.
        QFilter tplFilter = new QFilter("positiontpl", QCP.in, tplIds);
        QFilter createmodeFilter = new QFilter("createmode", QCP.not_equals, "3");
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.equals, "1");
        QFilter initStatusFilter = new QFilter("initstatus", QCP.in, new String[]{"0", "1"});
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{tplFilter, createmodeFilter, dataStatusFilter, initStatusFilter});
    }

}
