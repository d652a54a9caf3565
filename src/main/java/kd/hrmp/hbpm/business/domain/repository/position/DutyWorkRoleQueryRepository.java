/*
 * Data access for the hbpm_dutyworkroles entity, exposed through a lazily created singleton. Each
 * method builds its own HRBaseServiceHelper for that entity and runs one filtered query, load,
 * save or delete. Some lookups match on the row id and others on boid, so callers must pass the
 * matching kind of key. queryDutyWorkRoleToMap builds on queryDutyWorkRoleByIds to key the loaded
 * rows by id.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class DutyWorkRoleQueryRepository {
    private DutyWorkRoleQueryRepository(){}

    /**
     * Holder class: the JVM initialises INSTANCE only when getInstance first touches this class,
     * which gives lazy, thread-safe creation without locking.
     */
    private static class DutyWorkRoleQueryInstance {
        private static DutyWorkRoleQueryRepository INSTANCE = new DutyWorkRoleQueryRepository();
    }

    public static DutyWorkRoleQueryRepository getInstance() {
        return DutyWorkRoleQueryInstance.INSTANCE;
    }

    /**
     * Keys each loaded row by its own id; Collectors.toMap throws IllegalStateException if two
     * rows share an id.
     */
    public Map<Long, DynamicObject> queryDutyWorkRoleToMap(List<Long> positionIds){
        DynamicObject[] dutyWorkRoles = this.queryDutyWorkRoleByIds(positionIds);
        return Arrays.stream(dutyWorkRoles)
                .collect(Collectors.toMap(dutyWorkRole -> dutyWorkRole.getLong("id"),dutyWorkRole -> dutyWorkRole));
    }

    public DynamicObject[] queryDutyWorkRoleByIds(List<Long> positionIds){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_dutyworkroles");
        QFilter idFilter = new QFilter("id", "in", positionIds);
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
    }

    /**
     * Unlike queryDutyWorkRoleByIds, this reads only id, boid, bsed, bsled and eventid through
     * query rather than loading full objects.
     */
    public DynamicObject[] queryDutyWorkRoleByIds4Disable(List<Long> positionIds){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_dutyworkroles");
        QFilter idFilter = new QFilter("id", "in", positionIds);

        return  serviceHelper.query("id,boid,bsed,bsled,eventid",new QFilter[] { idFilter });
    }

    public boolean isExistNotEnable(List<Long> idList){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_dutyworkroles");
        QFilter idFilter = new QFilter("id", "in", idList);
        // The enable condition is added to idFilter, so the check is true when any listed id has
        // an enable value other than "10".
        idFilter.and(new QFilter("enable", "!=", "10"));
        return serviceHelper.isExists(idFilter);
    }

    public DynamicObject[] queryPositionHisVersion(Set<Long> boIds) {
        HRBaseServiceHelper dutyServiceHelper = new HRBaseServiceHelper("hbpm_dutyworkroles");
        // History versions are rows whose boid is in boIds, whose datastatus is 0, 1 or 2 and
        // whose iscurrentversion is "0"; sorting by bsed desc puts the latest start date first.
        QFilter[] qFilters = {new QFilter("datastatus", "in", new String[]{"0", "1", "2"}), new QFilter("boid", "in", boIds), new QFilter("iscurrentversion", "=", "0")};
        return dutyServiceHelper.queryOriginalArray("boid, bsed, id, bsled,datastatus", qFilters, "bsed desc");
    }

    public DynamicObject[] queryDutyWorkRoleByIdsAndStatus(List<Long> positionIds){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_dutyworkroles");
        // Matches on boid rather than id, so every row sharing a listed boid is returned with its
        // id and initstatus.
        QFilter idFilter = new QFilter("boid", "in", positionIds);
        return  serviceHelper.query("id,boid,initstatus",new QFilter[] { idFilter });
    }

    /**
     * This overload also filters on boid, not id, and selects the caller's comma-separated
     * properties through queryOriginalArray.
     */
    public DynamicObject[] queryDutyWorkRoleByIds(List<Long> positionIds, String selectProperties){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_dutyworkroles");
        QFilter idFilter = new QFilter("boid", "in", positionIds);
        return serviceHelper.queryOriginalArray(selectProperties, idFilter.toArray());
    }

    public void saveDutyWorkRole(DynamicObject[] dys){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_dutyworkroles");
        serviceHelper.save(dys);
    }

    public void deleteDutyWorkRolesByIds(Object[] pkIds){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_dutyworkroles");
        serviceHelper.delete(pkIds);
    }

    /**
     * Returns a new unsaved object of this entity type, which can be filled and passed to
     * saveDutyWorkRole.
     */
    public DynamicObject getEmptyDyn(){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_dutyworkroles");
        return serviceHelper.generateEmptyDynamicObject();
    }

    /**
     * All three filters must hold: boid listed, initstatus "0" or "1", and datastatus "1". Full
     * objects are loaded, so the result can be changed and saved.
     */
    public DynamicObject[] queryInitDutyWorkRole(List<Long> boIds){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_dutyworkroles");
        QFilter boidFilter = new QFilter("boid", "in", boIds);
        QFilter initStatusFilter = new QFilter("initstatus", "in", new String[]{"0","1"});
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        return  serviceHelper.loadDynamicObjectArray(new QFilter[]{boidFilter,initStatusFilter,dataStatusFilter});
    }

}
