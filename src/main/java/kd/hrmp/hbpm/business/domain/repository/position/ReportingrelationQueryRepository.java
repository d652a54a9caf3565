/*
 * Read-only lookups over the hbpm_reportingrelation entity: each method builds its own
 * HRBaseServiceHelper and a set of QFilter conditions. It returns either full loaded objects or
 * only the listed fields. Methods that filter iscurrentversion = "1" read the live rows, while
 * those filtering "0" read history rows, usually limited to those whose bsed..bsled period covers
 * a given day. The last method skips the ORM and runs SQL on t_hbpm_reportingrelation, grouping
 * the rows by role. The class keeps no state besides its single shared instance, so calls need no
 * particular order.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbpm.business.utils.model.ReportHisLoopCheckEntity;
import kd.hrmp.hbpm.common.constants.PositionConstants;

public class ReportingrelationQueryRepository {

    /**
     * Private so the holder's INSTANCE is the only object ever built; callers must go through
     * getInstance().
     */
    private ReportingrelationQueryRepository(){

    }

    /**
     * The nested holder class is initialised by the JVM only when getInstance() first touches it,
     * which gives lazy creation with thread-safe, once-only construction and no locking.
     */
    private static class ReportingrelationQueryInstance{
        private static ReportingrelationQueryRepository INSTANCE = new ReportingrelationQueryRepository();
    }

    /**
     * Every caller gets the same instance; this is fine because no method reads or writes instance
     * fields.
     */
    public static ReportingrelationQueryRepository getInstance(){
        return ReportingrelationQueryInstance.INSTANCE;
    }


    /**
     * Loads full current-version relations for the given roles, excluding reporting type 1010 and
     * any row whose enable is "0" (other non-"1" values still pass here, unlike methods that
     * require enable = "1").
     */
    public List<DynamicObject> queryReportRelationByWorkRoleIds(List<Long> workRoleIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_reportingrelation");
        QFilter idFilter = new QFilter("role" , "in" , workRoleIds);
        QFilter curVersionFilter = new QFilter("iscurrentversion", "=" ,"1");
        QFilter qFilter = new QFilter("reportingtype.id", "!=", 1010);
        QFilter enableFilter = new QFilter("enable", "!=","0");
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter,curVersionFilter,qFilter, enableFilter});
        // Arrays.asList gives a fixed-size view of the loaded array, so callers may set elements
        // but an add or remove throws UnsupportedOperationException.
        return Arrays.asList(dynamicObjects);
    }

    /**
     * Counterpart of the method above: keeps only reporting type 1010 rows for the given role ids,
     * with no enable condition, so disabled current rows are returned too.
     */
    public List<DynamicObject> queryRealReportRelationByPositionIds(List<Long> workRoleIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_reportingrelation");
        QFilter idFilter = new QFilter("role" , "in" , workRoleIds);
        QFilter curVersionFilter = new QFilter("iscurrentversion", "=" ,"1");
        QFilter qFilter = new QFilter("reportingtype.id", "=", 1010);
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter,curVersionFilter,qFilter});
        return Arrays.asList(dynamicObjects);
    }

    /**
     * Returns a single current type-1010 relation for one role; if several rows matched,
     * loadDynamicObject decides which one comes back, so callers should not rely on more than one
     * existing.
     */
    public DynamicObject queryRelationBoIdByRole(Long workRoleId){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_reportingrelation");
        QFilter idFilter  = new QFilter("role", "=", workRoleId);
        QFilter qFilter = new QFilter("reportingtype.id", "=", 1010);
        QFilter curVersionFilter = new QFilter("iscurrentversion", "=" ,"1");
        return serviceHelper.loadDynamicObject(new QFilter[]{idFilter,qFilter,curVersionFilter});

    }

    /**
     * Finds current type-1010 rows where one of the given roles is the child and its parent role
     * has enable = "1"; the and() joins the two role conditions before the type and version
     * filters are added.
     */
    public List<DynamicObject> queryAllDisableAdministrativeUpRelationByIds(List<Long> workRoleIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_reportingrelation");
        QFilter upFilter = new QFilter("role" , "in" , workRoleIds).and(new QFilter("parent.enable", "=","1"));
        QFilter typeFilter = new QFilter("reportingtype","=",1010L);
        QFilter curVersionFilter = new QFilter("iscurrentversion", "=" ,"1");
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{upFilter,typeFilter,curVersionFilter});
        return Arrays.asList(dynamicObjects);
    }

    /**
     * Mirror of the method above looking downward: rows whose parent is one of the given roles and
     * whose child role is enabled.
     */
    public List<DynamicObject> queryAllDisableAdministrativeDownRelationByIds(List<Long> workRoleIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_reportingrelation");
        QFilter downFilter = new QFilter("parent" , "in" , workRoleIds).and(new QFilter("role.enable", "=", "1"));
        QFilter typeFilter = new QFilter("reportingtype","=",1010L);
        QFilter curVersionFilter = new QFilter("iscurrentversion", "=" ,"1");
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{downFilter,typeFilter,curVersionFilter});
        // Unlike the sibling methods, the result is copied into an ArrayList, so callers can add
        // or remove entries.
        return new ArrayList<>(Arrays.asList(dynamicObjects));
    }

    /**
     * Matches current, enabled relations where the given roles appear as either the child (role)
     * or the parent, so both the links above and below each role are returned in one query.
     */
    public List<DynamicObject> queryAllDisableReportRelationAboutDownByIds(List<Long> workRoleIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_reportingrelation");
        QFilter idFilter = new QFilter("role" , "in" , workRoleIds);
        idFilter.or(new QFilter("parent", "in", workRoleIds));
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter curVersionFilter = new QFilter("iscurrentversion", "=" ,"1");
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter,
                enableFilter,curVersionFilter});
        return Arrays.asList(dynamicObjects);
    }

    /**
     * Light query for the given roles: only id, role, reportingtype and parent are read, via
     * queryOriginalArray rather than full object loading.
     */
    public List<DynamicObject> queryReportRelationPartialInfo(Collection<Long> workRoleIds){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_reportingrelation");
        QFilter idFilter = new QFilter("role" , "in" , workRoleIds);
        QFilter curVersionFilter = new QFilter("iscurrentversion", "=" ,"1");
        // Rows whose initstatus is "0" or "1" are left out here and in the two history queries
        // that reuse this filter.
        QFilter initStatusFilter = new QFilter("initstatus", "not in" , new String[] {"0","1"});
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("id, role, reportingtype, parent" ,
                new QFilter[]{idFilter,curVersionFilter,initStatusFilter});
        return Arrays.asList(dynamicObjects);
    }

    /**
     * 根据现任职角色获取所有行政汇报关系
     */
    public DynamicObject[] queryAdministrativeRelationByDutyRoleIds(List<Long> dutyRoleIds){
        // Matches by role.position, i.e. relations whose role points at one of the given
        // positions, and keeps only current, enabled type-1010 rows.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_reportingrelation");
        QFilter typeFilter = new QFilter("reportingtype","=",1010L);
        QFilter dutyRoleFilter = new QFilter("role.position" , "in", dutyRoleIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter curVersionFilter = new QFilter("iscurrentversion", "=" ,"1");
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{dutyRoleFilter,curVersionFilter,
                typeFilter,enableFilter});
    }

    /**
     * 根据现任职角色获取所有非行政汇报关系
     */
    public DynamicObject[] queryNonAdministrativeRelationByDutyRoleIds(List<Long> dutyRoleIds){
        // Same position-based match as the method above, with the type condition inverted to
        // exclude 1010.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_reportingrelation");
        QFilter typeFilter = new QFilter("reportingtype", "!=", 1010L);
        QFilter dutyRoleFilter = new QFilter("role.position" , "in", dutyRoleIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter curVersionFilter = new QFilter("iscurrentversion", "=" ,"1");
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{dutyRoleFilter,curVersionFilter,
                typeFilter, enableFilter});
    }

    /**
     * Same filters as queryNonAdministrativeRelationByDutyRoleIds but reads only id, parent,
     * reportingtype, bsed and bsled, which keeps the payload small for list display.
     */
    public DynamicObject[] queryNonAdministrativeRelationByDutyRoleIds4Page(List<Long> dutyRoleIds){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_reportingrelation");
        QFilter typeFilter = new QFilter("reportingtype", "!=", 1010L);
        QFilter dutyRoleFilter = new QFilter("role.position" , "in", dutyRoleIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter curVersionFilter = new QFilter("iscurrentversion", "=" ,"1");
        return serviceHelper.query("id,parent,reportingtype,bsed,bsled",
                new QFilter[]{dutyRoleFilter,curVersionFilter,
                        typeFilter, enableFilter});
    }

    /**
     * Collects every current relation touching the given positions from either side: the position
     * sits on the child role or on the parent role; enable is not checked, so disabled rows are
     * included.
     */
    public DynamicObject[] queryByDutyRoleIds4Disable(List<Long> dutyRoleIds){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_reportingrelation");
        QFilter dutyRoleFilter = new QFilter("role.position" , "in", dutyRoleIds);
        QFilter parentDutyRoleFilter = new QFilter("parent.position" , "in", dutyRoleIds);
        QFilter curVersionFilter = new QFilter("iscurrentversion", "=" ,"1");
        // boid, eventid and the bsed/bsled range are read so the caller can act on each business
        // object's current row.
        return serviceHelper.query("id,boid,bsed,bsled,eventid",
                new QFilter[]{dutyRoleFilter.or(parentDutyRoleFilter),
                        curVersionFilter});
    }

    /**
     * Returns true when at least one of the given ids has an enable value other than "10"; an id
     * missing from the table contributes nothing.
     */
    public boolean isExistNotEnable(List<Long> idList){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_reportingrelation");
        QFilter idFilter = new QFilter("id", "in", idList).and(new QFilter("enable", "!=", "10"));
        return serviceHelper.isExists(idFilter);
    }

    /**
     * History lookup: non-current versions for the given roles whose effective period covers the
     * day of date.
     */
    public DynamicObject[] queryRelationhis(List<Long> roles, Date date) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_reportingrelation");
        QFilter roleFilter = new QFilter("role", "in", roles);
        QFilter datastatusFilter = new QFilter("datastatus", "in", new String[]{"1","2","0"});
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", "=" ,"0");
        // Both bounds use the date truncated to the start of its day, so a date at 14:00 still
        // matches a row whose bsled is that same day at midnight; without truncation that row
        // would fall outside.
        QFilter bsedFilter = new QFilter("bsed", "<=" , HRDateTimeUtils.truncateDate(date));
        QFilter bsledFilter = new QFilter("bsled", ">=" , HRDateTimeUtils.truncateDate(date));
        QFilter enableFilter = new QFilter("enable", "=" ,"1");
        QFilter initStatusFilter = new QFilter("initstatus", "not in" , new String[] {"0","1"});

        String field = "id, role, parent, reportingtype";
        return helper.queryOriginalArray(field, new QFilter[]{roleFilter, datastatusFilter,iscurrentVersionFilter,
        bsedFilter,bsledFilter,enableFilter,initStatusFilter});
    }

    /**
     * Walks one level down from the given parents: history rows of one reporting type whose period
     * covers the day of date; calling it again with the returned role ids reaches the next level.
     */
    public DynamicObject[] queryChildWorkRole(List<Long> parentIds, Date date, Long reportRelationTypeId){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_reportingrelation");
        QFilter parentFilter = new QFilter("parent", "in", parentIds);
        QFilter datastatusFilter = new QFilter("datastatus", "in", new String[]{"1","2","0"});
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", "=" ,"0");
        QFilter bsedFilter = new QFilter("bsed", "<=" , HRDateTimeUtils.truncateDate(date));
        QFilter bsledFilter = new QFilter("bsled", ">=" , HRDateTimeUtils.truncateDate(date));
        QFilter enableFilter = new QFilter("enable", "=" ,"1");
        QFilter initStatusFilter = new QFilter("initstatus", "not in" , new String[] {"0","1"});
        QFilter reportRelationTypeFilter = new QFilter("reportingtype.id", "=" ,reportRelationTypeId);

        String field = "id, role, parent, reportingtype";
        return helper.queryOriginalArray(field, new QFilter[]{parentFilter, datastatusFilter,iscurrentVersionFilter,
                bsedFilter,bsledFilter,enableFilter,initStatusFilter,reportRelationTypeFilter});
    }

    /**
     * Like queryRelationhis but loads full objects, drops type 1010 and accepts any enable value
     * except "0".
     */
    public List<DynamicObject> queryChangeRelationhis(List<Long> roles, Date date) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_reportingrelation");
        QFilter roleFilter = new QFilter("role", "in", roles);
        QFilter datastatusFilter = new QFilter("datastatus", "in", new String[]{"1","2","0"});
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", "=" ,"0");
        QFilter bsedFilter = new QFilter("bsed", "<=" , HRDateTimeUtils.truncateDate(date));
        QFilter bsledFilter = new QFilter("bsled", ">=" , HRDateTimeUtils.truncateDate(date));
        QFilter enableFilter = new QFilter("enable", "!=" ,"0");
        QFilter qFilter = new QFilter("reportingtype.id", "!=", 1010);
        DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(new QFilter[]{datastatusFilter,iscurrentVersionFilter,qFilter,
        bsedFilter,bsledFilter,roleFilter,enableFilter});
        return Arrays.asList(dynamicObjects);
    }

    /**
     * Returns every non-current, non-1010 version for the roles regardless of date, so one role
     * can yield many rows, one per period.
     */
    public List<DynamicObject> queryPositionRelationhis(List<Long> roles) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_reportingrelation");
        QFilter roleFilter = new QFilter("role", "in", roles);
        QFilter datastatusFilter = new QFilter("datastatus", "in", new String[]{"1","2","0"});
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", "=" ,"0");
        QFilter enableFilter = new QFilter("enable", "!=" ,"0");
        QFilter qFilter = new QFilter("reportingtype.id", "!=", 1010);
        DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(new QFilter[]{datastatusFilter,iscurrentVersionFilter,qFilter,
                roleFilter,enableFilter});
        return Arrays.asList(dynamicObjects);
    }

    /**
     * Returns all history versions for the roles sorted by bsed ascending, so each role's periods
     * come out in time order, together with the role's name, number and adminorg.
     */
    public DynamicObject[] queryRelationHisVersions(List<Long> roles) {
        HRBaseServiceHelper reportRelationServiceHelper = new HRBaseServiceHelper("hbpm_reportingrelation");
        QFilter roleFilter = new QFilter("role", "in", roles);
        QFilter dataStatusFilter = new QFilter("datastatus", "in", new String[]{"1", "2", "0"});
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "0");
        return reportRelationServiceHelper.queryOriginalArray(
                "id, role, role.name, role.number, parent, reportingtype, role.adminorg, bsed, bsled",
                new QFilter[]{roleFilter, dataStatusFilter, isCurrentVersionFilter}, "bsed asc");
    }


    /**
     * 查询工作角色在生效日期有效的汇报关系
     * @param date 生效日期
     * @param workroleId 岗位
     * @param reportingtype 汇报关系类型
     */
    public DynamicObject[] queryEnabledReportRelations(Date date,Long workroleId,Long reportingtype) {
        // Keys on boid rather than role, and the date is compared without truncation, so a date
        // carrying a time of day can miss a row whose bsled is midnight of that same day.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_reportingrelation");
        QFilter idFilter = new QFilter("boid", "=",workroleId)
                .and(new QFilter("reportingtype", "=",reportingtype))
                .and(new QFilter("bsed", "<=",date))
                .and(new QFilter("bsled", ">=",date).and(new QFilter("datastatus", "in",new String[]{"0","1","2"})));
        return serviceHelper.query("id,role,parent,reportingtype,role.adminorg,parent.adminorg",new QFilter[]{idFilter});
    }

    /**
     * Wider history read by position: it also admits datastatus "-2" and reads version-tracking
     * fields (hisversion, sourcevid, modifytime, modifier) for building a full change history.
     */
    public DynamicObject[] queryAllNonAdministrativeRelationHisVersionsByDytyRoles(List<Long> dutyRoleIds){
        HRBaseServiceHelper reportRelationServiceHelper = new HRBaseServiceHelper("hbpm_reportingrelation");
        QFilter dutyRoleFilter = new QFilter("role.position", "in", dutyRoleIds);
        QFilter dataStatusFilter = new QFilter("datastatus", "in", new String[]{"1", "2", "-2","0" });
        QFilter typeFilter = new QFilter("reportingtype", "!=", 1010L);
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "0");
        return reportRelationServiceHelper.queryOriginalArray(
                "id, role, role.name, role.number,role.position,parent, reportingtype, role.adminorg, bsed, bsled,hisversion,sourcevid,datastatus,modifytime,modifier,boid",
                new QFilter[]{dutyRoleFilter, dataStatusFilter, isCurrentVersionFilter, typeFilter});
    }

    /**
     * Lists history versions for the given business objects newest first (bsed descending), so the
     * first row seen for each boid is its latest period.
     */
    public DynamicObject[] queryPositionHisVersion(Set<Long> boIds){
        HRBaseServiceHelper reportRelationServiceHelper = new HRBaseServiceHelper("hbpm_reportingrelation");
        QFilter[] qFilters = {new QFilter("datastatus", "in", new String[]{"0", "1", "2"}), new QFilter("boid", "in", boIds), new QFilter("iscurrentversion", "=","0")};
        return reportRelationServiceHelper.queryOriginalArray("boid, bsed, id, bsled, datastatus", qFilters, "bsed desc");
    }

    /**
     * Returns, per child role, the enabled history rows of the listed reporting types whose period
     * overlaps effdt..leffdt; reportTypeIdList should hold at least one id, since an empty list
     * leaves the in-clause with no entries.
     */
    public Map<Long, List<ReportHisLoopCheckEntity>> queryPosHisEnableAdminRelByTimeRange(Date effdt, Date leffdt, List<String> reportTypeIdList) {
        // one bound parameter per reporting type id
        String typePlaceholders = String.join(",", Collections.nCopies(reportTypeIdList.size(), "?"));
        // fparentid <> 0 drops rows that have no parent role, so every returned entry describes an
        // actual link between two roles.
        String sql = "select froleid,fparentid,fbsed,fbsled,freportingtypeid from t_hbpm_reportingrelation "
                + "where fdatastatus in ('0','1','2') and fenable = '1' and fparentid <> 0 "
                + "and freportingtypeid in (" + typePlaceholders + ") "
                + "and fiscurrentversion = '0' ";
        StringBuilder sb = new StringBuilder();
        sb.append(sql);
        List<Object> params = Lists.newArrayListWithExpectedSize(8);
        // Type ids are bound first because their placeholders come first in the SQL, ahead of the
        // date placeholders appended below; the params list must follow the same order as the ?
        // marks.
        params.addAll(reportTypeIdList);
        // Overlap test: a row is kept when it ends on or after effdt and, if leffdt is given,
        // starts on or before leffdt. With a range of day 10 to day 20, a row from day 5 to day 12
        // is kept, while one from day 21 on is not; with leffdt null only the lower bound applies.
        sb.append(" and fbsled >= ? ");
        params.add(HRDateTimeUtils.truncateDate(effdt));
        if (leffdt != null) {
            sb.append(" and fbsed <= ? ");
            params.add(HRDateTimeUtils.truncateDate(leffdt));
        }
        // The handler walks the result set once and groups entities by froleid, so a role with
        // several overlapping periods or parents maps to a list holding them in result-set order.
        return HRDBUtil.query(PositionConstants.DB_ROUTE_HBPM, sb.toString(), params.toArray(new Object[0]), rs -> {
            Map<Long, List<ReportHisLoopCheckEntity>> resultMap = new HashMap<>(16);
            while (rs.next()) {
                long role = rs.getLong("froleid");
                ReportHisLoopCheckEntity entity = new ReportHisLoopCheckEntity();
                entity.setRole(role);
                // getLong yields 0 for a SQL null, though the fparentid <> 0 condition already
                // keeps such rows out.
                entity.setParent(rs.getLong("fparentid"));
                entity.setBsed(rs.getDate("fbsed"));
                entity.setBsled(rs.getDate("fbsled"));
                entity.setReportingtype(rs.getString("freportingtypeid"));
                // Fetches or creates the role's list; putting it back on every row is redundant
                // after the first but keeps the map correct either way.
                List<ReportHisLoopCheckEntity> list = resultMap.get(role);
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(entity);
                resultMap.put(role, list);
            }
            return resultMap;
        });
    }
}
