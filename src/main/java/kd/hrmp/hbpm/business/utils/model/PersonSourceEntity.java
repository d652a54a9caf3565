/*
 * Carries one entry of a request: its input (org, job, user, standard position, effect date,
 * bsled), the init batch, and the ids of the created position and work role. The success flag and
 * error message are read from MServiceBo. toMap turns a list of entries into plain maps.
 */
package kd.hrmp.hbpm.business.utils.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hrmp.hbpm.business.domain.bo.common.MServiceBo;

/**
 * 暗岗新增请求的一条数据：请求参数、校验结果和生成的岗位、工作角色
 */
public class PersonSourceEntity extends MServiceBo {

    private Long org;

    private Long job;

    private Long user;

    private Date effect;

    private Date bsled;

    private Long standardposition;

    /**
     * A primitive, so it reads 0 until set, while the Long fields read null.
     */
    private long initBatch;

    private Long position;

    private Long workrole;

    /**
     * One map per entry, in order; null for a null list.
     */
    public static List<Map<String, Object>> toMap(List<PersonSourceEntity> entities) {
        if (entities == null) {
            return null;
        }
        // The result keeps the input order. A null element in the list throws NullPointerException
        // at the first getter.
        List<Map<String, Object>> result = new ArrayList<>(entities.size());
        for (PersonSourceEntity entity : entities) {
            // A HashMap keeps no key order, and null values are stored as they are.
            Map<String, Object> map = new HashMap<>(16);
            map.put("org", entity.getOrg());
            map.put("job", entity.getJob());
            map.put("user", entity.getUser());
            map.put("standardposition", entity.getStandardposition());
            map.put("effect", entity.getEffect());
            map.put("bsled", entity.getBsled());
            // initBatch is boxed, so an unset batch appears as 0, not null.
            map.put("initbatch", entity.getInitBatch());
            map.put("position", entity.getPosition());
            map.put("workrole", entity.getWorkrole());
            // Key spellings differ: "initbatch" is in lower case and "ErrMsg" in mixed case, so
            // readers must use them exactly.
            map.put("success", entity.isSuccess());
            map.put("ErrMsg", entity.getErrorMsg());
            result.add(map);
        }
        return result;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getJob() {
        return job;
    }

    public void setJob(Long job) {
        this.job = job;
    }

    public Long getUser() {
        return user;
    }

    public void setUser(Long user) {
        this.user = user;
    }

    public Date getEffect() {
        return effect;
    }

    public void setEffect(Date effect) {
        this.effect = effect;
    }

    public Date getBsled() {
        return bsled;
    }

    public void setBsled(Date bsled) {
        this.bsled = bsled;
    }

    public Long getStandardposition() {
        return standardposition;
    }

    public void setStandardposition(Long standardposition) {
        this.standardposition = standardposition;
    }

    public long getInitBatch() {
        return initBatch;
    }

    public void setInitBatch(long initBatch) {
        this.initBatch = initBatch;
    }

    public Long getPosition() {
        return position;
    }

    public void setPosition(Long position) {
        this.position = position;
    }

    public Long getWorkrole() {
        return workrole;
    }

    public void setWorkrole(Long workrole) {
        this.workrole = workrole;
    }
}
