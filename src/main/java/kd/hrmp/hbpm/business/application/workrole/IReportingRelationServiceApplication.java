package kd.hrmp.hbpm.business.application.workrole;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hrmp.hbpm.common.constants.EffectiveStatusEnum;

/**
 * Reporting relations (hbpm_reportingrelation) between work roles. The system relation of a
 * position (reporting type 1010) runs from its work role to the work role of its parent position.
 * A failed call throws KDBizException.
 */
public interface IReportingRelationServiceApplication {

    /**
     * @param reportRelationEntryEntity other relations per position, keyed by the position id as a
     *        string; each row has reportcoreltype (reporting type), parent (work role) and
     *        effectdate
     */
    void createNewReportRelationAndSysReportRel(List<DynamicObject> positions,
        Map<String, DynamicObjectCollection> reportRelationEntryEntity, List<DynamicObject> newWorkRoles);

    void createSysReportRel(List<DynamicObject> workRoles);

    void updateSysReportRel(List<DynamicObject> positions, EffectiveStatusEnum effectiveStatus);

    void batchReviseSysReportRel(List<DynamicObject> positions);

    void updateReportRelation(List<DynamicObject> positions,
        Map<String, DynamicObjectCollection> reportRelationEntryEntity);

    void addReportRelations(List<DynamicObject> relations);

    void changeReportRelationsProp(String opType, List<DynamicObject> relations);

    void deleteAllReportingRelationByWorkRoles(List<Long> workRoleIds);

    void enableOrDisableReportRelations(List<DynamicObject> relations, String enable);

    void enableOrDisableReportRelations(List<DynamicObject> relations, String enable, Date effectDate);
}
