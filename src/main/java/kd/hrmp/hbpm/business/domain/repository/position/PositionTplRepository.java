/*
 * Repository for hbpm_position templates, implemented as a holder-idiom singleton. Its methods
 * build QFilter conditions and run them through one shared static HRBaseServiceHelper, returning
 * either selected fields or fully loaded objects that can be updated. Many lookups narrow to
 * enabled templates (enable "1"), and some also to status "C". getTplAllFields reads entity
 * metadata rather than data, and PositionTplFieldRepository uses it to limit field rows to
 * properties the template entity defines.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import com.google.common.base.Joiner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class PositionTplRepository {

    private static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_positiontpl");

    public static PositionTplRepository getInstance() {
        return PositionTplRepositoryInstance.INSTANCE;
    }

    private static class PositionTplRepositoryInstance {
        private static PositionTplRepository INSTANCE = new PositionTplRepository();
    }

    public DynamicObject[] queryPositionTplNameById(List<Long> ids) {
        QFilter idFilter = new QFilter("id", "in", ids);
        return serviceHelper.query("name",new QFilter[]{idFilter});
    }

    public DynamicObject[] queryPositionTplPosFieldById(List<Long> ids, Set<String> fields) {
        // The base columns are always selected; because they sit in a Set, a caller field that
        // repeats one, such as "name", is selected once.
        Set<String> queryFieldSet = new HashSet<>(Arrays.asList("id", "name", "number", "enable", "status"));
        queryFieldSet.addAll(fields);
        // Joined as a comma-separated select list; HashSet gives no fixed column order.
        String queryFields = Joiner.on(",").join(queryFieldSet);
        QFilter idFilter = new QFilter("id", "in", ids);
        return serviceHelper.query(queryFields,new QFilter[]{idFilter});
    }

    public DynamicObject[] queryEnablePostplTypeByNameList(List<String> nameList,List<String> idList) {
        QFilter enableFilter =  new QFilter("enable", "=", "1");
        QFilter nameFilter = new QFilter("name", "in", nameList);
        // Records whose id is in idList never count as matches, so only other enabled templates
        // with a listed name are returned.
        QFilter idListFilter = new QFilter("id", "not in", idList);
        return serviceHelper.query("name,enable" ,new QFilter[]{enableFilter.and(nameFilter).and(idListFilter)});
    }

    public DynamicObject[] queryPostplNameEnableById(List<Long> ids) {
        QFilter idFilter = new QFilter("id", "in", ids);
        return serviceHelper.query("name,enable" ,new QFilter[]{idFilter});
    }

    public boolean isExistEnableName(DynamicObject data) {
        // The id is compared as a string; an empty id or "0" skips the self-exclusion, so every
        // enabled template with this name counts.
        String id = data.getString("id");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter nameFilter = new QFilter("name", "=", data.getString("name"));
        QFilter filter = enableFilter.and(nameFilter);
        // 排除自己的数据
        if (!HRStringUtils.isEmpty(id) && !HRStringUtils.equals("0", id)) {
            // Example: saving id 42 named "A" ignores row 42 itself, so only another enabled "A"
            // makes the result true.
            filter = new QFilter("id", "!=", data.getPkValue()).and(filter);
        }
        return serviceHelper.isExists(filter);
    }

    public DynamicObject[] queryPositionTplByBuIds(List<Long> orgIds) {
        QFilter idFilter = new QFilter("org", "in", orgIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Returns only enabled templates whose status is "C", with id, enable and org for each.
        QFilter statusFilter = new QFilter("status", "=", "C");
        return serviceHelper.query( "id,enable,org", new QFilter[]{idFilter, enableFilter,statusFilter});
    }

    public DynamicObject[] queryPositionTplByIds(List<Long> tplIds) {
        QFilter idFilter = new QFilter("id", "in", tplIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        // Uses the same enabled and status "C" rules as queryPositionTplByBuIds, but matches by id
        // and also returns ablemodifyfield and fieldrange.
        return serviceHelper.query( "id,enable,org,ablemodifyfield,fieldrange,enable", new QFilter[]{idFilter, enableFilter, statusFilter});
    }

    /**
     * 查询已停用的职位模板
     */
    public DynamicObject[] queryDisablePositionTplByIds(List<Long> tplIds) {
        QFilter idFilter = new QFilter("id", "in", tplIds);
        QFilter enableFilter = new QFilter("enable", "=", "0");
        // There is no status filter here: any listed template with enable "0" is returned.
        return serviceHelper.query( "id,enable,org,ablemodifyfield,fieldrange,enable", new QFilter[]{idFilter, enableFilter});
    }


    /**
     * 查询已停用的职位模板
     */
    public DynamicObject[] queryDisablePositionTplByIds(Object[] tplIds) {
        // Object[] overload with the same filters, for callers that already hold key values as an
        // array.
        QFilter idFilter = new QFilter("id", "in", tplIds);
        QFilter enableFilter = new QFilter("enable", "=", "0");
        return serviceHelper.query( "id,enable,org,ablemodifyfield,fieldrange,enable", new QFilter[]{idFilter, enableFilter});
    }

    public void update(List<DynamicObject> tpls) {
        // Copies the list into an array for the helper's update; an empty list gives an empty
        // array.
        serviceHelper.update(tpls.toArray(new DynamicObject[tpls.size()]));
    }

    public void update(DynamicObject[] tpls) {
        serviceHelper.update(tpls);
    }

    public DynamicObject[] queryUpgradeData() {
        // Matches templates whose org is null or 0, that is, rows with no organisation set; either
        // condition is enough, and full objects are loaded.
        QFilter qFilter = new QFilter("org", "=", null);
        QFilter orgQfilter = new QFilter("org", "=", 0L);
        qFilter.or(orgQfilter);
        return  serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject[] queryEnablePositionTplByName(List<String> tplNames) {
        QFilter qFilter = new QFilter("name", "in", tplNames);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Looks up enabled templates by name; the result carries the applicationscope entry fields
        // adminorg and containssubordinate alongside the header fields.
        return serviceHelper.query("id,number,org,status,issetscope,applicationscope.adminorg,applicationscope.containssubordinate", new QFilter[]{qFilter,enableFilter});
    }


    public DynamicObject[] queryEnablePositionTplByNumber(List<String> tplNumbers) {
        QFilter qFilter = new QFilter("number", "in", tplNumbers);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Same selection as queryEnablePositionTplByName, but matched on template number instead
        // of name.
        return serviceHelper.query("id,number,org,status,issetscope,applicationscope.adminorg,applicationscope.containssubordinate",
                       new QFilter[]{qFilter,enableFilter});
    }

    public Set<String> getTplAllFields(){
        // getAllEntities maps entity names to their types, and the key set of the main entity's
        // fields gives its property names.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("hbpm_positiontpl");
        Map<String, EntityType> entityTypeMap = entityType.getAllEntities();
        return entityTypeMap.get("hbpm_positiontpl").getFields().keySet();
    }

    /**
     * Loads full objects for one org id, with no enable or status filter.
     */
    public DynamicObject[] queryPositionTplOrgId(long orgId) {
        QFilter qFilter = new QFilter("org", "=", orgId);
        return  serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
    }
}
