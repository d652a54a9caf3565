package kd.hrmp.hbpm.common.model.role;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reporting relations sorted after comparing old and new superiors: those to change and those to
 * disable.
 */
public class RelListsAfterCompareModel {
    private final List<DynamicObject> changeReportList = new ArrayList<>();
    private final List<DynamicObject> deleteReportList = new ArrayList<>();

    public List<DynamicObject> getChangeReportList() {
        return changeReportList;
    }

    public List<DynamicObject> getDeleteReportList() {
        return deleteReportList;
    }

    public void addChangeReportingRel(DynamicObject relation) {
        changeReportList.add(relation);
    }

    public void addDeleteReportingRel(DynamicObject relation) {
        deleteReportList.add(relation);
    }
}
