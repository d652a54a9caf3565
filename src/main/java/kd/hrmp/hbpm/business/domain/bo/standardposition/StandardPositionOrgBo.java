/*
 * Holds, for one org id, the standard positions found for it and whether that org exists, and
 * flattens these holders into maps. buildBos creates one holder per id with only the org id set,
 * and callers fill in the remaining fields through the setters. toMap exports orgId, exist and
 * standardPositions but never parentOrg.
 */
package kd.hrmp.hbpm.business.domain.bo.standardposition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class StandardPositionOrgBo {
	public static final String SEPERATOR = "!";
	public static final Long ORGCOOPTYPE = 1010L;
	public static final String ORG_TEAM_ID = "orgTeamId";
	public static final String COOP_ORG_TEAM_ID = "coopOrgTeamId";
	/**
	 * 编制id
	 */
	private Long orgId;
	/**
	 * 编制父级编制id
	 */
	private List<Long> parentOrg;
	/**
	 * 标准岗位
	 */
	private List<DynamicObject> standardPositions;

	/**
	 * 是否存在此编制
	 */
	private boolean exist;

	public static List<StandardPositionOrgBo> buildBos(Collection<Long> orgIds){
		// Returns null rather than an empty list when orgIds is null or empty; duplicate ids
		// produce duplicate holders.
		List<StandardPositionOrgBo> list = null;
		if(orgIds != null && orgIds.size() > 0){
			list=new ArrayList<>(orgIds.size());
			for(Long id : orgIds){
				StandardPositionOrgBo bo=new StandardPositionOrgBo();
				bo.setOrgId(id);
				list.add(bo);
			}
		}
		return list;
	}

	public static List<Map<String,Object>> toMap(List<StandardPositionOrgBo> bos){
		// Applies the same null-instead-of-empty rule, and a null element yields a null entry in
		// the result.
		if (bos != null && bos.size() > 0){
			List<Map<String,Object>> result = new ArrayList<>(bos.size());
			for(StandardPositionOrgBo bo : bos){
				result.add(toMap(bo));
			}
			return result;
		}else{
			return null;
		}

	}

	public static Map<String,Object> toMap(StandardPositionOrgBo bo){
		if(bo == null){
			return null;
		}
		Map<String,Object> map=new HashMap<>(8);
		// Map keys are the literal strings "orgId", "exist" and "standardPositions"; exist is
		// false unless a caller set it.
		map.put("orgId",bo.getOrgId());
		map.put("exist",bo.isExist());
		map.put("standardPositions",bo.getStandardPositions());
		return map;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public List<Long> getParentOrg() {
		return parentOrg;
	}

	public void setParentOrg(List<Long> parentOrg) {
		this.parentOrg = parentOrg;
	}

	public List<DynamicObject> getStandardPositions() {
		return standardPositions;
	}

	public void setStandardPositions(List<DynamicObject> standardPositions) {
		this.standardPositions = standardPositions;
	}

	public boolean isExist() {
		return exist;
	}

	public void setExist(boolean exist) {
		this.exist = exist;
	}
}
