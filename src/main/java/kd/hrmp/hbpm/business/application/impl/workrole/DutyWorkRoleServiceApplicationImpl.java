/*
 * Turns position records into duty work role records of entity "hbpm_dutyworkroles" and pushes
 * them through DutyRolesApiServiceHelper, turning any unsuccessful ApiResult into a KDBizException
 * that carries the helper's message. Creation builds fresh objects keyed by the position id, while
 * update starts from the stored role found by the position's boid and overwrites only name,
 * number, enable and the two dates. The create and update entry points build the list first and
 * then send it, so the list they return is exactly what was sent.
 */
package kd.hrmp.hbpm.business.application.impl.workrole;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hrmp.hbpm.business.application.workrole.IDutyWorkRoleServiceApplication;
import kd.hrmp.hbpm.business.domain.repository.position.DutyWorkRoleQueryRepository;
import kd.hrmp.hbpm.business.service.workroles.DutyRolesApiServiceHelper;
import kd.hrmp.hbpm.common.constants.PositionConstants;

/**
 * @description :岗位发布任职资格token
 *
 */
public class DutyWorkRoleServiceApplicationImpl implements IDutyWorkRoleServiceApplication {

    @Override
    public List<DynamicObject> createNewDutyRole(List<DynamicObject> positions) {
        List<DynamicObject> dutyRoleFromPosition = createDutyRoleFromPosition(positions);
        // If the add call fails, the exception propagates and the built list is never returned to
        // the caller.
        addDutyRoles(dutyRoleFromPosition);
        return dutyRoleFromPosition;
    }

    @Override
    public List<DynamicObject> updateDutyRole(List<DynamicObject> positions) {
        List<DynamicObject> dutyRoles = updateDutyRoleFromPosition(positions);
        // The update path always passes the operation type "1" to changeDutyRolesProp; other
        // operation types are reachable only by calling changeDutyRoles directly.
        changeDutyRoles("1", dutyRoles);
        return dutyRoles;
    }

    @Override
    public void addDutyRoles(List<DynamicObject> dutyWorkRoleList) {
        ApiResult apiResult = DutyRolesApiServiceHelper.addDutyRoles(dutyWorkRoleList);
        // A failed call stops the caller with the helper's message; nothing in this class retries
        // or undoes roles already sent in earlier calls.
        if(!apiResult.getSuccess()){
            throw new KDBizException(apiResult.getMessage());
        }
    }

    @Override
    public void changeDutyRoles(String opType, List<DynamicObject> dutyRoles) {
        ApiResult apiResult = DutyRolesApiServiceHelper.changeDutyRolesProp(opType, dutyRoles);
        if(!apiResult.getSuccess()){
            throw new KDBizException(apiResult.getMessage());
        }
    }

    @Override
    public void deleteDutyRoles(List<Long> roleIds) {
        ApiResult apiResult = DutyRolesApiServiceHelper.deleteDutyRoles(roleIds);
        if(!apiResult.getSuccess()){
            throw new KDBizException(apiResult.getMessage());
        }
    }

    @Override
    public void enableOrDisableDutyRoles(List<DynamicObject> dutyRolesList, String enable) {
        ApiResult apiResult = DutyRolesApiServiceHelper.changeDutyWorkStatus(enable, dutyRolesList);
        if(!apiResult.getSuccess()){
            throw new KDBizException(apiResult.getMessage());
        }
    }


    @Override
    public void enableOrDisableDutyRoles(List<DynamicObject> dutyRolesList, String enable, Date effectDate) {
        ApiResult apiResult = DutyRolesApiServiceHelper.changeDutyWorkStatus(enable, dutyRolesList, effectDate);
        if(!apiResult.getSuccess()){
            throw new KDBizException(apiResult.getMessage());
        }
    }

    /**
     * 岗位参数集合，需要转化成岗位发布任职资格所需要的数据格式
     * @param positions
     * @return
     */
    public List<DynamicObject> createDutyRoleFromPosition(List<DynamicObject> positions) {
        // Conversion is one role per position, in input order; a null positions list fails here on
        // size().
        List<DynamicObject> dutyWorkRoleList = Lists.newArrayListWithExpectedSize(positions.size());
        // 转换成dutyWorkRoleList
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("hbpm_dutyworkroles");
        positions.stream().forEach(position ->{
            DynamicObject dutyWorkRole = new DynamicObject(dataEntityType);
            // The role id reuses the position's own id, whereas the update path looks roles up by
            // the position's boid.
            dutyWorkRole.set("id",position.getLong("id"));
            dutyWorkRole.set("name",position.getString("name"));
            dutyWorkRole.set("number",position.getString("number"));
            // 组织类型 、类型 分别设置岗位
            dutyWorkRole.set("teamtype",PositionConstants.ORGTEAM_TEAMTYPE_POSITION);
            // teamtype and orgtype both receive the same position constant.
            dutyWorkRole.set("orgtype",PositionConstants.ORGTEAM_TEAMTYPE_POSITION);
            // 停用启用、初始化状态、初始化数据来源、初始化批次、生效日期
            dutyWorkRole.set("enable",position.getString("enable"));
            dutyWorkRole.set("initstatus",position.getString("initstatus"));
            dutyWorkRole.set("initdatasource",position.getString("initdatasource"));
            dutyWorkRole.set("initbatch",position.getLong("initbatch"));
            dutyWorkRole.set("bsed",position.getDate("bsed"));
            dutyWorkRoleList.add(dutyWorkRole);
        });
        return dutyWorkRoleList;
    }

    // 岗位变更时修改岗位发布任职资格
    private List<DynamicObject> updateDutyRoleFromPosition(List<DynamicObject> positions){
        List<DynamicObject> dutyWorkRoleList  = Lists.newArrayListWithExpectedSize(positions.size());
        // If two positions share a boid, both look up the same stored role and produce two role
        // objects.
        List<Long> positionIds = positions.stream().map(position -> position.getLong("boid")).collect(Collectors.toList());
        Map<Long, DynamicObject> dutyWorkRoles = DutyWorkRoleQueryRepository.getInstance().queryDutyWorkRoleToMap(positionIds);
        for (DynamicObject position : positions) {
            // When no stored role matches the boid, dutyWorkRoleDB is null and is passed to the
            // copy as it is.
            DynamicObject dutyWorkRoleDB = dutyWorkRoles.get(position.getLong("boid"));
            DynamicObject dutyWorkRole = DutyWorkRoleQueryRepository.getInstance().getEmptyDyn();
            // The stored role's values go into a fresh empty object from the repository, and only
            // the five fields set below are then taken from the position.
            HRDynamicObjectUtils.copy(dutyWorkRoleDB,dutyWorkRole);
            // 名称 、编号、启用、生效日期、失效日期
            dutyWorkRole.set("name",position.getString("name"));
            dutyWorkRole.set("number",position.getString("number"));
            dutyWorkRole.set("enable",position.getString("enable"));
            dutyWorkRole.set("bsed",position.getDate("bsed"));
            // Only the update path sets bsled; createDutyRoleFromPosition never sets it.
            dutyWorkRole.set("bsled",position.getDate("bsled"));
            dutyWorkRoleList.add(dutyWorkRole);
        }
        return dutyWorkRoleList;
    }
}
