/*
 * Reads field definitions from hbpm_positiontplfield, keeping only numbers that name real
 * properties of the position template entity, and in the second query of the position entity too.
 * Each query keeps rows that are system preset or enabled and returns id, number and name; the
 * number helpers then project those rows to a Set or List. The allowed property names come from
 * PositionTplRepository.getTplAllFields and PositionQueryRepository.getPositionAllFields, so
 * metadata is read on every call.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PositionTplFieldRepository {

    private static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_positiontplfield");

    public static PositionTplFieldRepository getInstance() {
        return PositionTplFieldRepositoryInstance.INSTANCE;
    }

    private static class PositionTplFieldRepositoryInstance {
        private static PositionTplFieldRepository INSTANCE = new PositionTplFieldRepository();
    }


    public DynamicObject[] queryAll(){
        Set<String> tplAllFields = PositionTplRepository.getInstance().getTplAllFields();
        QFilter numberQFilter = new QFilter("number", "in", tplAllFields);
        QFilter qFilter = new QFilter("issyspreset", "=", "1");
        // Example: a row with issyspreset "0" and enable "1" passes, while one with both "0" is
        // dropped.
        qFilter.or(new QFilter("enable", "=", "1"));
        // numberQFilter.and(qFilter) wraps the preset-or-enabled pair, so the number condition
        // applies to both branches of the OR.
        return serviceHelper.query("id,number,name", new QFilter[]{numberQFilter.and(qFilter)});
    }

    public Set<String> queryAllNumber(){
        DynamicObject[] fields = queryAll();
        // A Set drops duplicate numbers; queryAllNumberList below keeps them in query order.
        return Arrays.stream(fields).map(field -> field.getString("number")).collect(Collectors.toSet());
    }

    public List<String> queryAllNumberList(){
        DynamicObject[] fields = queryAll();

        return Arrays.stream(fields).map(field -> field.getString("number")).collect(Collectors.toList());
    }

    public DynamicObject[] queryAllInTplAndPos(){
        Set<String> tplAllFields = PositionTplRepository.getInstance().getTplAllFields();
        Set<String> posAllFields = PositionQueryRepository.getInstance().getPositionAllFields();
        QFilter numberQFilter = new QFilter("number", "in", tplAllFields);
        // The number must be in both sets, that is, a property that exists on the template entity
        // and on the position entity.
        numberQFilter.and(new QFilter("number", "in", posAllFields));
        QFilter qFilter = new QFilter("issyspreset", "=", "1");
        qFilter.or(new QFilter("enable", "=", "1"));
        return serviceHelper.query("id,number,name", new QFilter[]{numberQFilter.and(qFilter)});
    }

    public List<String> queryAllNumberListNew(){
        DynamicObject[] fields = queryAllInTplAndPos();
        return Arrays.stream(fields).map(field -> field.getString("number")).collect(Collectors.toList());
    }
}
