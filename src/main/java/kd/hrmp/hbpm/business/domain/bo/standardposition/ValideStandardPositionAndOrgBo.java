/*
 * Carries one standard-position and org check through a microservice call. buildBos turns request
 * maps into beans, valideData fails each bean whose two ids are not both positive, and toMap turns
 * the beans back into response maps. The same key constants are used for parsing and output, so
 * requests and responses share key names. Nothing here sets valide, so it stays false unless a
 * caller sets it.
 */
package kd.hrmp.hbpm.business.domain.bo.standardposition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.hrmp.hbpm.business.domain.bo.common.MServiceBo;

/**
 * 标准岗位与行政组织校验：请求键 orgId、standardPositionId
 */
public class ValideStandardPositionAndOrgBo extends MServiceBo {
	public static final String ORG_ID = "orgId";
	public static final String STANDARD_POSITION_ID = "standardPositionId";
	/**
	 * 行政组织id
	 */
	private Long orgId;
	/**
	 * 标准岗位id
	 */
	private Long standardPositionId;
	/**
	 * 标准岗位是否适用于该行政组织
	 */
	private boolean valide;

	public static List<ValideStandardPositionAndOrgBo> buildBos(List<Map<String, Long>> list) {
		List<ValideStandardPositionAndOrgBo> bos = new ArrayList<>(list.size());
		for (Map<String, Long> map : list) {
			ValideStandardPositionAndOrgBo bo = new ValideStandardPositionAndOrgBo();
			// A null map still yields a bean with null ids, so the output keeps one entry per
			// input and valideData later marks that entry as failed.
			if (map != null) {
				bo.setOrgId(map.get(ORG_ID));
				bo.setStandardPositionId(map.get(STANDARD_POSITION_ID));
			}
			bos.add(bo);
		}
		return bos;
	}

	public static void valideData(List<ValideStandardPositionAndOrgBo> bos) {
		for (ValideStandardPositionAndOrgBo bo : bos) {
			// Both ids must be non-null and above zero; for example orgId 0, or a missing
			// standardPositionId, sets success to false.
			boolean success = bo.getOrgId() != null && bo.getOrgId() > 0
					&& bo.getStandardPositionId() != null && bo.getStandardPositionId() > 0;
			bo.setSuccess(success);
			if (!success) {
				// The message is only set on failure, so beans that pass keep a null errorMsg in
				// the output map.
				bo.setErrorMsg(ResManager.loadKDString("“组织”或“标准岗位”参数错误；",
						"ValideStandardPositionAndOrgBo_0", "hrmp-hbpm-business", new Object[0]));
			}
		}
	}

	public static List<Map<String, Object>> toMap(List<ValideStandardPositionAndOrgBo> bos) {
		List<Map<String, Object>> result = new ArrayList<>(bos.size());
		for (ValideStandardPositionAndOrgBo bo : bos) {
			Map<String, Object> map = new HashMap<>(8);
			map.put(ORG_ID, bo.getOrgId());
			map.put(STANDARD_POSITION_ID, bo.getStandardPositionId());
			map.put("valide", bo.isValide());
			map.put("success", bo.isSuccess());
			map.put("errorMsg", bo.getErrorMsg());
			result.add(map);
		}
		return result;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getStandardPositionId() {
		return standardPositionId;
	}

	public void setStandardPositionId(Long standardPositionId) {
		this.standardPositionId = standardPositionId;
	}

	public boolean isValide() {
		return valide;
	}

	public void setValide(boolean valide) {
		this.valide = valide;
	}
}
