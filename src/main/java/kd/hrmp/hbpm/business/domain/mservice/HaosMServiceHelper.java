/*
 * Static wrappers that forward administrative-organization queries to the remote "haos" service
 * through HRMServiceHelper.invokeHRMPService. Each one names the service interface and the method,
 * and passes the arguments as an Object array in the order the remote method takes them. Each
 * result is cast, unchecked, to the Map or List shape the caller expects.
 */
package kd.hrmp.hbpm.business.domain.mservice;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 *
 * 行政组织查询相关接口
 */
public class HaosMServiceHelper {

    /**
     * 查询行政组织信息
     * @param orgIdList  行政组织ID列表
     * @param effectDate 生效日期
     * @param needLongInfo 是否查询长信息
     * @return 行政组织信息
     */
    public static  Map<String, Map<String, Object>>  haosAdminOrgStructQuery(List<Long> orgIdList,Date effectDate,boolean needLongInfo){
        return (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos",
                 "IHAOSBatchAdminOrgStructQueryService", "adminOrgStructQuery", new Object[]{orgIdList, effectDate, needLongInfo});
    }

    /**
     * Calls batchGetSupOrgTeamInfo on IHAOSOrgTeamService; supportDateRange is packed into the
     * argument array as given, so a null reaches the remote call unchanged.
     */
    public static List<Map<String,Object>> haosBatchGetSupOrgTeamInfo(List<Long> orgIdList,Date effectDate,Long supportDateRange){
        return (List<Map<String,Object>>) HRMServiceHelper.invokeHRMPService("haos",
                "IHAOSOrgTeamService", "batchGetSupOrgTeamInfo", new Object[]{orgIdList, effectDate, supportDateRange});
    }

    /**
     * Despite sharing the name above, this overload takes organisation numbers and calls
     * batchGetAdminOrgInfoByNumberList on IHAOSBatchAdminOrgInfoQueryService.
     */
    public static Map<String,Map<String,Object>> haosBatchGetSupOrgTeamInfo(List<String> orgNumberList,Date effectDate){
        return (Map<String,Map<String,Object>>) HRMServiceHelper.invokeHRMPService("haos",
                "IHAOSBatchAdminOrgInfoQueryService", "batchGetAdminOrgInfoByNumberList", new Object[]{orgNumberList, effectDate});
    }
}
