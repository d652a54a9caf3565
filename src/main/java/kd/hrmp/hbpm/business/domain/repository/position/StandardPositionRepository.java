/*
 * Reads and saves standard-position records of the hbpm_stposition entity. Each method builds its
 * own HRBaseServiceHelper and a set of QFilter conditions, and no state is kept between calls. The
 * records carry a boid shared by their versions, an iscurrentversion flag, bsed/bsled bounds, and
 * initstatus, datastatus and enable codes. The queries differ in which of these they constrain and
 * in whether they match by id, boid, number, job or admin org. Filters are often extended by
 * calling and on an existing QFilter and then passing that same object, so each chained condition
 * joins the filter it is called on.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class StandardPositionRepository {

    /**
     * Holder class: the JVM initializes it, and so creates INSTANCE, only on the first getInstance
     * call. Class initialization is serialized, so concurrent first calls still share one
     * instance.
     */
    private static class StandardPositionRepositoryInstance {
        private static StandardPositionRepository INSTANCE = new StandardPositionRepository();
    }

    /**
     * Every call returns the same object; the repository has no instance fields, so sharing it
     * carries no per-call state.
     */
    public static StandardPositionRepository getInstance() {
        return StandardPositionRepositoryInstance.INSTANCE;
    }

    /**
     * Returns only rows whose id is in ids and whose iscurrentversion is "1"; an id that names a
     * non-current version yields nothing.
     */
    public DynamicObject[] queryAllStandardPosition(List<Long> ids) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_stposition");
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", "1");
        return serviceHelper.query("id,number,name,positiontype,positionclassify,jobscm,job,"
                + "lowjoblevel,highjoblevel,lowjobgrade,highjobgrade", new QFilter[]{idFilter, isCurrentFilter});
    }

    /**
     * Like queryAllStandardPosition, but it also requires initstatus "2" (chained onto the
     * current-version filter) and excludes enable "10". It additionally selects boid, bsed, bsled
     * and firstbsed, so callers can read version bounds.
     */
    public DynamicObject[] queryAllHasInitStandardPosition(List<Long> ids) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_stposition");
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", "1");
        isCurrentFilter.and(new QFilter("initstatus", "=", "2"));
        QFilter enableFilter = new QFilter("enable", "!=", "10");
        return serviceHelper.query("id,number,boid,bsed,bsled,firstbsed,name,positiontype,positionclassify,jobscm,job,"
                + "lowjoblevel,highjoblevel,lowjobgrade,highjobgrade", new QFilter[]{idFilter, isCurrentFilter, enableFilter});
    }

    /**
     * Matches on the referenced job's id and keeps every row whose createmode is not "3". There is
     * no iscurrentversion filter, so current and history versions both come back, loaded without a
     * field list.
     */
    public DynamicObject[] queryAllUnDarkStandardPositionByJobIds(List<Long> jobIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_stposition");
        QFilter filter = new QFilter("job.id", "in", jobIds);
        filter.and(new QFilter("createmode", "!=", "3"));
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{filter});
    }

    /**
     * Counterpart of the method above: only createmode "3", and only current versions.
     */
    public DynamicObject[] queryAllDarkStandardPositionByJobIds(List<Long> jobIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_stposition");
        QFilter filter = new QFilter("job.id", "in", jobIds);
        filter.and(new QFilter("createmode", "=", "3"));
        QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", "1");
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{filter, isCurrentFilter});
    }

    /**
     * Returns just the id field of current rows with createmode "3" whose own id is in the given
     * list.
     */
    public DynamicObject[] queryAllDarkStandardIdsPositionByJobIds(List<Long> jobIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_stposition");
        QFilter filter = new QFilter("id", "in", jobIds);
        filter.and(new QFilter("createmode", "=", "3"));
        QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", "1");
        return serviceHelper.queryOriginalArray("id", new QFilter[]{filter, isCurrentFilter});
    }

    /**
     * Matches version ids with no version or status filter, so history and current rows alike come
     * back, together with the adminorg and iscontainsu of their entryentity rows.
     */
    public DynamicObject[] querySPHis(List<Long> ids) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_stposition");
        QFilter idFilter = new QFilter("id", "in", ids);
        return serviceHelper.query("id,boid,number,name,positiontype,job,lowjoblevel,highjoblevel,lowjobgrade,"
                + "highjobgrade,entryentity,entryentity.adminorg,entryentity.iscontainsu,bsed,bsled", new QFilter[]{idFilter});
    }

    /**
     * Returns non-current versions of the given boids with datastatus among "0", "1", "2", "-2".
     * The sort groups each boid's rows with the newest bsed first and id breaking ties, so the
     * first row per boid is its latest-starting historical version.
     */
    public DynamicObject[] queryHisByBoids(List<Long> boIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_stposition");
        QFilter idFilter = new QFilter("boid", "in", boIds);
        idFilter.and(new QFilter("iscurrentversion", "!=", "1"));
        idFilter.and(new QFilter("datastatus", "in", Arrays.asList("0", "1", "2", "-2")));
        return serviceHelper.query("id,boid,number,name,positiontype,job," +
                "lowjoblevel,highjoblevel,lowjobgrade,highjobgrade,entryentity,entryentity.adminorg," +
                "entryentity.iscontainsu,bsed,bsled", new QFilter[]{idFilter}, "boid desc,bsed desc,id desc");
    }

    /**
     * The list is matched against boid. The date range is inclusive at
     * both ends, and the date is not truncated, so the time of day takes part in the comparison.
     */
    public DynamicObject[] querySPHis(List<Long> boIds, Date date) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_stposition");
        QFilter idFilter = new QFilter("boid", "in", boIds);
        // A null date means the moment of the call, so the lookup returns versions in effect now.
        if (Objects.isNull(date)) {
            date = new Date();
        }
        idFilter.and(new QFilter("bsed", "<=", date));
        idFilter.and(new QFilter("bsled", ">=", date));
        // Only history rows, and unlike queryHisByBoids the datastatus list leaves out "-2".
        idFilter.and(new QFilter("iscurrentversion", "=", "0"));
        idFilter.and(new QFilter("datastatus", "in", Arrays.asList("0", "1", "2")));
        return serviceHelper.query("id,boid,number,name,orgdesignbu,positiontype,positionclassify,description,"
                + "jobscm,job,lowjoblevel,highjoblevel,lowjobgrade,highjobgrade", new QFilter[]{idFilter});
    }


    /**
     * 根据标准岗位编码查询岗位历史版本<br>
     * 1、查询日期在bsed和bsled范围内<br>
     * 2、历史版本<br>
     * 3、初始化状态为2<br>
     * 4、数据状态为0、1、2之一<br>
     * 5、仅返回id，boid，number，name，enable，datastatus，firstbsed字段<br>
     *
     * @param numbers 标准岗位编码集合
     * @param date    查询日期
     * @return 历史版本标准岗位集合
     */
    public DynamicObject[] queryStdPositionByNumber(List<String> numbers, Date date) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_stposition");
        QFilter numberFilter = new QFilter("number", "in", numbers);
        // The date is used as given; a null date goes straight into the bsed and bsled filters,
        // whereas querySPHis substitutes the current time.
        numberFilter.and(new QFilter("bsed", "<=", date));
        numberFilter.and(new QFilter("bsled", ">=", date));
        numberFilter.and(new QFilter("iscurrentversion", "=", "0"));
        numberFilter.and(new QFilter("initstatus", "=", "2"));
        numberFilter.and(new QFilter("datastatus", "in", Arrays.asList("0", "1", "2")));
        return serviceHelper.query("id,boid,number,name,enable,datastatus,firstbsed", new QFilter[]{numberFilter});
    }

    /**
     * 根据标准岗位编码查询当前版本，返回id、boid和首次生效日期
     *
     * @param numbers 标准岗位编码
     * @return 当前版本标准岗位
     */
    public DynamicObject[] queryStdPositionFirstBsedByNumbers(List<String> numbers) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_stposition");
        QFilter numberFilter = new QFilter("number", "in", numbers);
        // Besides the current-version flag, rows must also have initstatus "2" and datastatus "0",
        // "1" or "2".
        numberFilter.and(new QFilter("iscurrentversion", "=", "1"));
        numberFilter.and(new QFilter("initstatus", "=", "2"));
        numberFilter.and(new QFilter("datastatus", "in", Arrays.asList("0", "1", "2")));
        return serviceHelper.queryOriginalArray("id,boid,firstbsed", new QFilter[]{numberFilter});
    }

    /**
     * 根据标准岗位编码查询当前版本
     *
     * @param selectFields 查询字段
     * @param numbers      标准岗位编码
     * @return 当前版本标准岗位
     */
    public DynamicObject[] queryCurrentStdPositionByNumbers(String selectFields, List<String> numbers) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_stposition");
        QFilter filter = new QFilter("number", "in", numbers);
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        filter.and(new QFilter("initstatus", "=", "2"));
        // Stricter than queryStdPositionFirstBsedByNumbers because datastatus must be exactly "1".
        // selectFields is passed through as the column list, so it uses the same comma-separated
        // property syntax as the other queries here.
        filter.and(new QFilter("datastatus", "=", "1"));
        return serviceHelper.queryOriginalArray(selectFields, new QFilter[]{filter});
    }

    public DynamicObject[] queryStdPositionJobLevelAndJobGrade(List<Long> stdPositionIdList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_stposition");
        QFilter idFilter = new QFilter("id", "in", stdPositionIdList);
        String field = "id, lowjoblevel, highjoblevel, lowjobgrade, highjobgrade";
        // initstatus "0" and "1" are excluded with not in, so any other initstatus passes, not
        // only "2". There is no version filter, so history ids match too.
        QFilter initStatusFilter = new QFilter("initstatus", "not in", new String[]{"0", "1"});
        return helper.query(field, new QFilter[]{idFilter, initStatusFilter});
    }

    /**
     * 批量保存标准岗位版本
     *
     * @param dynamicObjects 标准岗位版本列表（主表）
     */
    public void saveBatch(List<DynamicObject> dynamicObjects) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_stposition");
        // The list is copied into an array for one save call; an empty list reaches save as an
        // empty array.
        serviceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
    }

    /**
     * 生成指定数量的空标准岗位对象
     *
     * @param size 数量
     * @return 空对象列表，size不大于0时返回null
     */
    public List<DynamicObject> generateEmptyObject(final int size) {
        // Callers must null-check, since a zero or negative size gives null rather than an empty
        // list.
        if (size <= 0) {
            return null;
        }

        // The entity type is fetched once and shared by every new object. For size 3 the loop
        // builds three objects of that type, none of which is saved here.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("hbpm_stposition");
        List<DynamicObject> lists = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            DynamicObject dy = new DynamicObject(dataEntityType);
            lists.add(dy);
        }
        return lists;
    }

    /**
     * 根据主键id查询标准岗位
     *
     * @param ids 主键id
     * @return 标准岗位
     */
    public DynamicObject[] queryStdPositionById(List<Long> ids) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_stposition");
        QFilter idFilter = new QFilter("id", "in", ids);
        // No version or status filter, so history and current rows load alike.
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
    }

    /**
     * 查询boid下的当前版本岗位
     *
     * @param ids boid
     * @return DynamicObject[]
     */
    public DynamicObject[] queryCurrentBoStdPositionByBoId(List<Long> ids) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_stposition");
        // Matched on boid, not id, and limited to rows flagged current.
        QFilter idFilter = new QFilter("boid", "in", ids);
        QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", "1");
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter, isCurrentFilter});
    }

    /**
     * 根据组织范围，获取标准岗位
     *
     * @param orgs 行政组织id
     */
    public DynamicObject[] queryStdPositionByOrg(List<Long> orgs) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_stposition");
        QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter initStatusFilter = new QFilter("initstatus", "not in", new String[]{"0", "1"});
        // A position matches when any of its entryentity rows has an adminorg in orgs. Only
        // current versions with initstatus outside "0"/"1" qualify.
        QFilter entryFilter = new QFilter("entryentity.adminorg.id", "in", orgs);
        String field = "id, number, name,positiontype,entryentity,entryentity.adminorg,entryentity.iscontainsu";
        return serviceHelper.query(field, new QFilter[]{isCurrentFilter, initStatusFilter, entryFilter});
    }

    /**
     * 根据标准岗位的boid集合获取对应多个版本
     *
     * @param boidList 如 [11,22,33]
     * @return 各版本的id和boid
     */
    public DynamicObject[] queryStdPositionVersionsByBo(List<Long> boidList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_stposition");
        // No version-flag filter, so both current and history versions of each boid return as long
        // as datastatus and initstatus pass.
        QFilter datastatusFilter = new QFilter("datastatus", "in", new String[]{"1", "2", "0"});
        QFilter initStatusFilter = new QFilter("initstatus", "not in", new String[]{"0", "1"});
        QFilter boidFilter = new QFilter("boid", "in", boidList);
        String field = "id, boid";
        return serviceHelper.query(field, new QFilter[]{datastatusFilter, initStatusFilter, boidFilter});
    }

    /**
     * 根据组织范围，获取指定日期有效的历史标准岗位
     *
     * @param date 查询日期
     * @param orgs 行政组织id
     */
    public DynamicObject[] queryHisStdPositionByOrg(List<Long> orgs, Date date) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_stposition");
        QFilter datastatusFilter = new QFilter("datastatus", "in", new String[]{"1", "2", "0"});
        QFilter iscurrentversionFilter = new QFilter("iscurrentversion", "=", "0");
        QFilter initStatusFilter = new QFilter("initstatus", "not in", new String[]{"0", "1"});
        // bsed and bsled are compared with HRDateTimeUtils.truncateDate(date), while the
        // establishmentdate check below uses date unchanged, so the two checks can treat the same
        // date value differently.
        QFilter bsedFilter = new QFilter("bsed", "<=", HRDateTimeUtils.truncateDate(date));
        QFilter bsledFilter = new QFilter("bsled", ">=", HRDateTimeUtils.truncateDate(date));
        QFilter entryFilter = new QFilter("entryentity.adminorg.id", "in", orgs)
                .and("entryentity.adminorg.establishmentdate", "<=", date);
        // Only enable "1" rows qualify; all seven filters are handed over as separate entries of
        // the array.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        String field = "id, boid, number, name,positiontype.id,entryentity,entryentity.adminorg.id,entryentity.iscontainsu,createorg.id";
        return serviceHelper.queryOriginalArray(field, new QFilter[]{
                enableFilter,
                bsedFilter,
                bsledFilter,
                datastatusFilter,
                iscurrentversionFilter,
                initStatusFilter,
                entryFilter});
    }

    /**
     * 根据岗位boid范围，获取历史有效版本的jobLevel和jobGrade, 如果date有传，则根据生效失效日期范围查询
     *
     * @param positionIdList 标准岗位boid
     * @param date           查询日期，可为空
     * @return 历史版本的职级职等
     */
    public DynamicObject[] queryHisVersionJobLevelAndJobGrade(List<Long> positionIdList, Date date) {
        QFilter boidFilter = new QFilter("boid", "in", positionIdList);
        QFilter datastatusFilter = new QFilter("datastatus", "in", new String[]{"1", "2", "0"});
        QFilter iscurrentversionFilter = new QFilter("iscurrentversion", "=", "0");
        QFilter initStatusFilter = new QFilter("initstatus", "not in", new String[]{"0", "1"});
        QFilter qFilter = boidFilter.and(datastatusFilter).and(iscurrentversionFilter).and(initStatusFilter);
        // Without a date, every historical version of each boid passes. With one, the bsed/bsled
        // window is chained onto qFilter, which is the same object as boidFilter after the earlier
        // and calls.
        if (date != null) {
            QFilter bsedFilter = new QFilter("bsed", "<=", HRDateTimeUtils.truncateDate(date));
            QFilter bsledFilter = new QFilter("bsled", ">=", HRDateTimeUtils.truncateDate(date));
            qFilter.and(bsedFilter).and(bsledFilter);
        }
        // Level and grade are read through their .id, so callers get the ids of the related
        // records.
        String field = "id, datastatus, boid, lowjoblevel.id, highjoblevel.id, lowjobgrade.id, highjobgrade.id";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_stposition");
        return serviceHelper.queryOriginalArray(field, new QFilter[]{qFilter});
    }

    /**
     * Works in two steps. It first finds current, enabled rows with datastatus "1" and initstatus
     * outside "0"/"1" that also satisfy permFilter. It then uses the ids found as boid values to
     * fetch every enabled version with datastatus "1" or "2".
     */
    public DynamicObject[] getStdPosIdByPermFilter(QFilter permFilter) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_stposition");
        QFilter iscurrentversionQfilter = new QFilter("iscurrentversion", "=", "1");
        QFilter datastatusQFilter = new QFilter("datastatus", "=", "1");
        QFilter initStatusFilter = new QFilter("initstatus", "not in", new String[]{"0", "1"});
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter qFilter = enableFilter.and(datastatusQFilter)
                .and(iscurrentversionQfilter)
                .and(initStatusFilter)
                .and(permFilter);
        DynamicObject[] stdPositions = serviceHelper.query("id", new QFilter[]{qFilter});
        // If the first step finds nothing, boids is empty and the second query receives an empty
        // in-list.
        List<Long> boids = Arrays.stream(stdPositions).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        QFilter hisDatastatusQFilter = new QFilter("datastatus", "in", new String[]{"1", "2"});
        QFilter enableFilterNew = new QFilter("enable", "=", "1");
        QFilter initStatusFilterNew = new QFilter("initstatus", "not in", new String[]{"0", "1"});
        QFilter boIdQFilter = new QFilter("boid", "in", boids);
        return serviceHelper.query("id", new QFilter[]{boIdQFilter.and(hisDatastatusQFilter).and(initStatusFilterNew).and(enableFilterNew)});
    }

    /**
     * Same columns as querySPHis(List, Date), but matched by version id with no date, version or
     * status filter.
     */
    public DynamicObject[] querySPHisById(List<Long> ids) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_stposition");
        QFilter idFilter = new QFilter("id", "in", ids);
        String fieldName = "id,boid,number,name,orgdesignbu,positiontype,positionclassify,description,jobscm,job," +
                "lowjoblevel,highjoblevel,lowjobgrade,highjobgrade";
        return serviceHelper.query(fieldName, new QFilter[]{idFilter});
    }
}
