/*
 * Overlays values as of a given date onto the admin organization and parent position references of
 * positions, either for a page of list rows or for the single position in a form model. fields is
 * a comma-separated choice of "adminorg" and "parent", and a null or empty value selects both.
 * Organization data comes from MserviceQueryRepository keyed by id string, and parent data from
 * PositionQueryRepository. Results are written into the referenced objects in place, so nothing is
 * returned.
 */
package kd.hrmp.hbpm.business.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.domain.repository.position.MserviceQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;

public class PositionHisQueryPageUtil {
    /**
     * Runs one query per field group for the whole page instead of one per row. An empty or null
     * page returns before any query, and a null date is passed through as it is.
     */
    public static void batchPositionHisList(String fields, DynamicObjectCollection pageData, Date date){
        if (Objects.isNull(pageData) || pageData.isEmpty()){
            return;
        }
        List<String> fieldList = null;
        if (HRStringUtils.isNotEmpty(fields)){
            // Entries are compared exactly as split: "adminorg,parent" selects both, while
            // "adminorg, parent" leaves " parent" unmatched.
            fieldList = Arrays.stream(fields.split(",")).collect(Collectors.toList());
        }
        //行政组织
        if (null == fieldList || fieldList.contains("adminorg")){
            List<Long> orgIds = pageData.stream().map(dy -> dy.getLong("adminorg.id")).collect(Collectors.toList());
            Map<String, Map<String, Object>> orgMaps = MserviceQueryRepository.getInstance().queryOrg(orgIds, date);
            if (!CollectionUtils.isEmpty(orgMaps)){
                pageData.forEach(dy -> {
                    DynamicObject org = dy.getDynamicObject("adminorg");
                    if (!HRObjectUtils.isEmpty(org)){
                        fillAdminOrgHis(orgMaps, org);
                    }
                });
            }
        }
        //上级岗位
        if (null == fieldList || fieldList.contains("parent")){
            // Rows without a parent have id 0 and add no id to the query.
            List<Long> parentIds = pageData.stream().map(dy -> dy.getLong("parent.id"))
                    .filter(id -> id != 0L)
                    .collect(Collectors.toList());
            DynamicObject[] dys = PositionQueryRepository.getInstance().queryPositionHisInfo(parentIds, date);
            if(!PositionUtils.isArrayEmpty(dys)){
                // History rows are matched by boid against each row's parent.id; when two rows
                // share a boid, the later one wins.
                Map<Long, DynamicObject> positions = Arrays.stream(dys).collect(Collectors.toMap(
                        dy -> dy.getLong("boid"), dy -> dy, (v1, v2) -> v2));
                pageData.forEach(dy -> {
                    DynamicObject pageParent = dy.getDynamicObject("parent");
                    DynamicObject po = positions.get(dy.getLong("parent.id"));
                    if (Objects.nonNull(po)){
                        // Only name and number are replaced; the parent's id stays the current
                        // one.
                        pageParent.set("name", po.getString("name"));
                        pageParent.set("number", po.getString("number"));
                    }
                });
            }
        }
    }

    /**
     * The map is keyed by id string, so the id is read as a string. It is then replaced by the vid
     * from the map, and the name and number follow.
     */
    private static void fillAdminOrgHis(Map<String, Map<String, Object>> orgMaps, DynamicObject org) {
        String orgId = org.getString("id");
        Map<String, Object> orgMap = orgMaps.get(orgId);
        if (!CollectionUtils.isEmpty(orgMap)){
            org.set("id", orgMap.get("vid"));
            org.set("name", orgMap.get("name"));
            org.set("number", orgMap.get("number"));
        }
    }

    public static void positionHisFieldFill(String fields, IDataModel model, Date date){
        List<String> fieldList = null;
        if (HRStringUtils.isNotEmpty(fields)){
            fieldList = Arrays.stream(fields.split(",")).collect(Collectors.toList());
        }
        // Unlike the batch path, a missing date here means the current time.
        if (Objects.isNull(date)){
            date = new Date();
        }
        DynamicObject position = model.getDataEntity();
        //行政组织
        if (null == fieldList || fieldList.contains("adminorg")){
            DynamicObject org = position.getDynamicObject("adminorg");
            if (Objects.nonNull(org)){
                Map<String, Map<String, Object>> orgMaps = MserviceQueryRepository.getInstance()
                        .queryOrg(Collections.singletonList(org.getLong("id")), date);
                if (!CollectionUtils.isEmpty(orgMaps)){
                    fillAdminOrgHis(orgMaps, org);
                }
            }
        }
        //上级岗位
        if (null == fieldList || fieldList.contains("parent")){
            DynamicObject parentDy = position.getDynamicObject("parent");
            if (Objects.nonNull(parentDy)){
                DynamicObject[] parent = PositionQueryRepository.getInstance().queryPositionHisInfo(Collections.singletonList(parentDy.getLong("id")), date);
                if (!PositionUtils.isArrayEmpty(parent)){
                    // Only the first result is used, and unlike the batch path the parent's id is
                    // replaced as well.
                    parentDy.set("id", parent[0].getLong("id"));
                    parentDy.set("name", parent[0].getString("name"));
                    parentDy.set("number", parent[0].getString("number"));
                }
            }
        }
    }

}
