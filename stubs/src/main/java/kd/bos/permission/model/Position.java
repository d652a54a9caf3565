// Stand-in for the hosting platform: one of the platform's own positions (kept by UserServiceHelper).
package kd.bos.permission.model;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class Position {
    private long id;
    private String number;
    private OrmLocaleValue name;
    private long dptId;
    private OrmLocaleValue remarks;
    private boolean mainPosition;
    private long superiorPositionId;
    private boolean enable;

    public long getId() { return id; }

    public void setId(long id) { this.id = id; }

    public String getNumber() { return number; }

    public void setNumber(String number) { this.number = number; }

    public OrmLocaleValue getName() { return name; }

    public void setName(OrmLocaleValue name) { this.name = name; }

    public long getDptId() { return dptId; }

    public void setDptId(long dptId) { this.dptId = dptId; }

    public OrmLocaleValue getRemarks() { return remarks; }

    public void setRemarks(OrmLocaleValue remarks) { this.remarks = remarks; }

    public boolean isMainPosition() { return mainPosition; }

    public void setMainPosition(boolean mainPosition) { this.mainPosition = mainPosition; }

    public long getSuperiorPositionId() { return superiorPositionId; }

    public void setSuperiorPositionId(long superiorPositionId) { this.superiorPositionId = superiorPositionId; }

    public boolean isEnable() { return enable; }

    public void setEnable(boolean enable) { this.enable = enable; }
}
