/*
 * Declares operations for dark positions and for standard positions checked against org teams.
 * Most methods take lists of loosely typed maps and return a map or a list of maps, so their keys
 * are fixed only by the implementation. The history query and the position, org and date
 * validation use typed parameter and result models instead.
 */
package kd.hrmp.hbpm.business.application.position;

import java.util.List;
import java.util.Map;

import kd.hrmp.hbpm.common.model.stdpos.QueryHisByOrgParam;
import kd.hrmp.hbpm.common.model.stdpos.QueryHisByOrgResult;
import kd.hrmp.hbpm.common.model.stdpos.ValidStdPosAndOrgAndDateParam;
import kd.hrmp.hbpm.common.model.stdpos.ValidStdPosAndOrgAndDateResult;

public interface IStandardPositionApplication {
	/**
	 * 新增暗岗
	 * @param darkPositionList
	 * @return
	 */
	Map<String,Object> addDarkPosition(List<Map<String, Object>> darkPositionList);

	/**
	 * 停用暗岗
	 * @param positionList
	 * @return
	 */
	Map<String, Object> disableDarkPosition(List<Map<String, Object>> positionList);

	/**
	 * 启用暗岗
	 * @param positionList
	 * @return
	 */
	Map<String, Object> enableDarkPosition(List<Map<String, Object>> positionList);

	/**
	 * 新增暗岗 已预检查不重复
	 * @param addDarkPositionParamList
	 * @return
	 */
	Map<String, Object> addDarkPositionByJob(List<Map<String, Object>> addDarkPositionParamList);

	/**
	 * 根据行政组织查询标准岗位
	 * @param orgTeamIds
	 * @return
	 */
	List<Map<String,Object>> queryStandardPositionByOrg(List<Long> orgTeamIds);

	/**
	 * 标准岗位与行政组织校验
	 * @param validStandardPositionAndOrgParamList
	 * @return
	 */
	List<Map<String,Object>> valideStandardPositionAndOrg(List<Map<String, Long>> validStandardPositionAndOrgParamList);

    /**
     * Has the same list-of-maps in, map out shape as addDarkPosition, with a separate entry point
     * for the init flow.
     */
    Map<String, Object> initAddDarkPosition(List<Map<String, Object>> initAddDarkPositionParamList);

	/**
	 * The by-job counterpart of initAddDarkPosition, matching the pairing of addDarkPosition with
	 * addDarkPositionByJob.
	 */
	Map<String, Object> initAddDarkPositionByJob(List<Map<String, Object>> newDarkPositionParamList);

	/**
	 * Each validate method returns a single map for the whole input list rather than one result
	 * per entry.
	 */
	Map<String,Object> validateAddDarkPosition(List<Map<String, Object>> validateAddDarkPositionParamList);

    Map<String,Object> validateAddDarkPositionByJob(List<Map<String, Object>> validateAddDarkPositionByJobParamList);

    /**
     * The typed parameter and result objects replace the map shapes used by the other queries.
     */
    QueryHisByOrgResult queryHisByOrg(QueryHisByOrgParam queryHisByOrgParam);

    ValidStdPosAndOrgAndDateResult validStandardPositionAndOrgAndDate(ValidStdPosAndOrgAndDateParam validStdPosAndOrgAndDateParam);

     /**
      * Takes the same org team id list as queryStandardPositionByOrg and adds the isHis flag,
      * returning the same list-of-maps shape.
      */
     List<Map<String,Object>> queryStandardPositionContainsHisByOrg(List<Long> orgTeamIds, boolean isHis);

}
