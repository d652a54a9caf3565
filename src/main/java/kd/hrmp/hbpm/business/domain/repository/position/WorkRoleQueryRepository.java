/*
 * Reads and writes records of the "hbpm_workroleshr" entity, and in one method
 * "hbpm_reportingrelation", through HRBaseServiceHelper, with QFilter conditions on id, boid,
 * position, version flag, effective dates, datastatus and initstatus. Each method creates its own
 * helper, so the repository holds no state and is shared as a lazily created singleton. The
 * date-bound queries select a version whose inclusive bsed..bsled range contains the business
 * date. The iscurrentversion value "1" selects current versions and "0" selects historical ones.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 岗位查询仓库类<br>
 */
public class WorkRoleQueryRepository {

  /**
   * Private so that the holder's INSTANCE is the only instance.
   */
  private WorkRoleQueryRepository() {}

  /**
   * Holder idiom: the JVM initialises this class, and so creates INSTANCE, on the first
   * getInstance call, and class initialisation runs once even with concurrent callers.
   */
  private static class WorkRoleQueryInstance {
    private static WorkRoleQueryRepository INSTANCE = new WorkRoleQueryRepository();
  }

  public static WorkRoleQueryRepository getInstance() {
    return WorkRoleQueryInstance.INSTANCE;
  }

  /**
   * 返回工作角色数据
   *
   * @param workRoleIds
   * @return
   */
  public Map<Long, DynamicObject> queryWorkRoleToMap(List<Long> workRoleIds) {
    DynamicObject[] workRoles = queryWorkRoleByIds(workRoleIds);
    // The result is keyed by each row's "id" value. Requested ids with no row are simply absent,
    // and two rows with the same id would make Collectors.toMap throw IllegalStateException.
    return Arrays.stream(workRoles).collect(Collectors.toMap(workRole -> workRole.getLong("id"), workRole -> workRole));
  }

  /**
   * 返回工作角色数据
   *
   * @param workRoleIds
   * @return
   */
  public DynamicObject[] queryWorkRoleByIds(List<Long> workRoleIds) {
    // 构造查询参数
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_workroleshr");
    // Matches on the primary "id" and loads full objects, unlike the boid-based queries further
    // down.
    QFilter idFilter = new QFilter("id", "in", workRoleIds);
    return serviceHelper.loadDynamicObjectArray(
        new QFilter[] {
          idFilter,
        });
  }

  /**
   * 根据职务角色id 返回当前版本的工作角色
   *
   * @param dutyRoleIds
   * @return
   */
  public DynamicObject[] queryByDutyRoleIds(List<Long> dutyRoleIds) {
    // 构造查询参数
    QFilter dutyRoleFilter = new QFilter("position", "in", dutyRoleIds);
    // Keeps only the current version of each work role linked to the given "position" values.
    QFilter curVersionFilter = new QFilter("iscurrentversion", "=", "1");
    // 构造查询服务
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_workroleshr");
    return serviceHelper.loadDynamicObjectArray(
        new QFilter[] {
          dutyRoleFilter, curVersionFilter,
        });
  }

  /**
   * 根据职务角色id和生效日期 返回于/之后生效或待生效的历史版本工作角色
   *
   * @param dutyRoleIds
   * @return
   */
  public DynamicObject[] queryByDutyRoleHisByDutyRoleIds(Set<Long> dutyRoleIds, Date bsed) {
    // 构造查询参数
    QFilter dutyRoleFilter = new QFilter("position", "in", dutyRoleIds);
    // Only non-current versions, pending ones too.
    QFilter hisVersionFilter = new QFilter("iscurrentversion", "=", '0');
    // Compares the version's end date bsled with the given bsed. A version qualifies if it ends on
    // or after that date, so versions that start later also qualify. For example, with bsed as the
    // first day of a month, a version ending on the tenth matches, and one that ended the day
    // before does not.
    QFilter dateFilter = new QFilter("bsled", ">=", bsed);
    // 构造查询服务
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_workroleshr");
    // 返回结果
    return serviceHelper.loadDynamicObjectArray(
        new QFilter[] {
          dutyRoleFilter, hisVersionFilter, dateFilter
        });
  }

  /**
   * 根据职务角色id返回当前版本的岗位
   *
   * @param dutyRoleIds
   * @return
   */
  public DynamicObject[] queryByDutyRoleIds4Disable(List<Long> dutyRoleIds) {
    // 构造查询参数
    QFilter dutyRoleFilter = new QFilter("position", "in", dutyRoleIds);
    // Uses the same filters as queryByDutyRoleIds but projects only id, boid, bsed, bsled and
    // eventid, so the other fields are not loaded.
    QFilter curVersionFilter = new QFilter("iscurrentversion", "=", "1");
    // 构造查询服务
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_workroleshr");
    return serviceHelper.query(
        "id,boid,bsed,bsled,eventid",
        new QFilter[] {
          dutyRoleFilter, curVersionFilter,
        });
  }

  /**
   * 查询是否存在启用状态不为10的岗位
   *
   * @param idList
   * @return
   */
  public boolean isExistNotEnable(List<Long> idList) {
    // 构造查询服务
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_workroleshr");
    // 构造查询参数
    QFilter idFilter = new QFilter("id", "in", idList).and(new QFilter("enable", "!=", "10"));
    // Returns true if at least one listed id has an enable value other than "10". Ids with no row
    // add nothing, so an empty list or unknown ids give false.
    return serviceHelper.isExists(idFilter);
  }

  /**
   * 获取工作角色
   *
   * @param date 业务日期
   * @return
   */
  public DynamicObject queryWorkRole(Date date, Long workroleId) {
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_workroleshr");
    // workroleId is matched against boid, not id. The filter picks the version whose bsed <= date
    // <= bsled, with datastatus 0, 1 or 2.
    QFilter idFilter =
        new QFilter("boid", "=", workroleId)
            .and(new QFilter("bsed", "<=", date))
            .and(
                new QFilter("bsled", ">=", date)
                    .and(
                        new QFilter(
                            "datastatus",
                            "in",
                            new String[] {
                              "0", "1", "2"
                            })));

    // Only the listed fields are loaded into the single returned object.
    return serviceHelper.queryOne(
        "number,name,roletype,adminorg,mainpeoincharge,parentrole,rolesourcetype,enable",
        idFilter);
  }

  /**
   * 查询刷新历史数据信息，其中包括：boid, id
   *
   * @param boids boid列表
   * @param date 业务日期
   * @return 工作角色历史版本的id和boid
   */
  public DynamicObject[] queryWorkroleHis(List<Long> boids, Date date) {
    HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_workroleshr");
    QFilter boidFilter = new QFilter("boid", "in", boids);
    QFilter datastatusFilter =
        new QFilter(
            "datastatus",
            "in",
            new String[] {"1", "2", "0"});
    QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", "=", "0");
    // Both date bounds use the same truncated value, so bsed and bsled are compared against one
    // point in time.
    QFilter bsedFilter = new QFilter("bsed", "<=", HRDateTimeUtils.truncateDate(date));
    QFilter bsledFilter = new QFilter("bsled", ">=", HRDateTimeUtils.truncateDate(date));
    // Excludes initstatus 0 and 1, which are exactly the values queryInitWorkRole selects.
    QFilter initStatusFilter = new QFilter("initstatus", "not in", new String[] {"0", "1"});
    String field = "id, boid";
    return helper.queryOriginalArray(
        field,
        new QFilter[] {
          boidFilter, datastatusFilter, iscurrentVersionFilter, bsedFilter, bsledFilter, initStatusFilter
        });
  }

  /**
   * 查询汇报关系所有数据
   *
   * @param date 业务日期
   * @param workroleIds 被汇报对象IDS
   * @param roletypeId
   * @param addFilterConsumer 实际操作的过滤条件
   * @return
   */
  public DynamicObject[] queryRelations(
      Date date, List<Long> workroleIds, Long roletypeId, Consumer<QFilter> addFilterConsumer) {
    // An empty list returns null, not an empty array, and skips the query, so callers must check
    // for null. The ids are not used in the filter itself.
    if (workroleIds.isEmpty()) {
      return null;
    }
    HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_reportingrelation");
    QFilter datastatusFilter =
        new QFilter(
            "datastatus",
            "in",
            new String[] {"1", "2", "0"});
    QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
    QFilter roletypeFilter = new QFilter("reportingtype", "=", roletypeId);
    QFilter bsedFilter = new QFilter("bsed", "<=", HRDateTimeUtils.truncateDate(date));
    QFilter bsledFilter = new QFilter("bsled", ">=", HRDateTimeUtils.truncateDate(date));
    QFilter initStatusFilter = new QFilter("initstatus", "not in", new String[] {"0", "1"});
    // Drops relations whose parent is 0.
    QFilter parentFilter = new QFilter("parent", "!=", 0);
    // The chain is not reassigned, and datastatusFilter alone is passed to the consumer and the
    // query, so the combined condition is carried by that object.
    datastatusFilter
        .and(iscurrentVersionFilter)
        .and(roletypeFilter)
        .and(bsedFilter)
        .and(bsledFilter)
        .and(initStatusFilter)
        .and(parentFilter);
    // 传入实际操作的过滤条件
    addFilterConsumer.accept(datastatusFilter);
    // Any conditions the consumer added to datastatusFilter are part of this query, so the
    // consumer must run before it.
    return helper.query("role,parent,reportingtype", new QFilter[] {datastatusFilter});
  }

  /**
   * 查询历史版本下的岗位
   *
   * @param boIds
   * @return
   */
  public DynamicObject[] queryPositionHisVersion(Set<Long> boIds) {
    // 岗位
    HRBaseServiceHelper workHelper = new HRBaseServiceHelper("hbpm_workroleshr");
    // Historical versions of the given boids with datastatus 0, 1 or 2 and no date window, so
    // every past version is returned.
    QFilter[] qFilters =
        new QFilter[] {
          // 状态
          new QFilter(
              "datastatus",
              "in",
              new String[]{
                "0",
                "1",
                "2"
              }),
          // 主版本
          new QFilter("boid", "in", boIds),
          // 历史版本
          new QFilter("iscurrentversion", "=", "0")
        };
    // Sorted by bsed descending, so the latest-starting version of each boid comes first.
    return workHelper.queryOriginalArray("boid, bsed, id, bsled,datastatus", qFilters, "bsed desc");
  }

  /**
   * 返回工作角色数据
   *
   * @param workRoleIds
   * @return
   */
  public DynamicObject[] queryWorkRoleById(Set<Long> workRoleIds) {
    // 构造查询服务
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_workroleshr");
    // 构造查询参数
    QFilter idFilter = new QFilter("boid", "in", workRoleIds);
    // Matches boid despite the parameter name, so every version of each work role is returned with
    // id, boid and initstatus.
    return serviceHelper.query("id,boid,initstatus", new QFilter[] { idFilter});
  }

  /**
   * 返回工作角色数据
   *
   * @param workRoleIds
   * @return
   */
  public DynamicObject[] queryWorkRoleByBoidId(Set<Long> workRoleIds, String selectProperties) {
    // 构造查询服务
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_workroleshr");
    // 构造查询参数
    QFilter idFilter = new QFilter("boid", "in", workRoleIds);
    // The caller chooses the projected fields. The single boid filter is wrapped into the array
    // form the helper expects.
    return serviceHelper.queryOriginalArray(selectProperties, idFilter.toArray());
  }

  /**
   * 保存工作角色
   *
   * @param dynamicObjects
   */
  public void saveWorkRoles(DynamicObject[] dynamicObjects) {
    // 构造查询服务
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_workroleshr");
    serviceHelper.save(dynamicObjects);
  }

  /**
   * 根据id删除岗位
   *
   * @param pkId
   */
  public void deleteWorkRolesByIds(Object[] pkId) {
    // 构造查询服务
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_workroleshr");
    // pkId holds primary id values, not boids.
    serviceHelper.delete(pkId);
  }

  public DynamicObject getEmptyDyn() {
    // 构造查询服务
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_workroleshr");
    // Returns an unsaved object of the hbpm_workroleshr type, which can be filled and passed to
    // saveWorkRoles.
    return serviceHelper.generateEmptyDynamicObject();
  }

  /**
   * 根据boId查询所有初始化岗位数据
   * @param boIds
   * @return
   */
  public DynamicObject[] queryInitWorkRole(List<Long> boIds) {
    // 构造查询服务
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_workroleshr");
    QFilter boidFilter = new QFilter("boid", "in", boIds);
    QFilter initStatusFilter = new QFilter("initstatus", "in", new String[] { "0", "1" });
    QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
    // Loads full objects with initstatus 0 or 1 and datastatus exactly "1", which is the
    // complement of the initstatus filter used by queryWorkroleHis and queryRelations.
    return serviceHelper.loadDynamicObjectArray(new QFilter[] { boidFilter, initStatusFilter,dataStatusFilter});
  }
}
