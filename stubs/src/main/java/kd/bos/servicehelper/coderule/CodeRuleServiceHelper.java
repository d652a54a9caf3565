// Stand-in for the hosting platform's code rule service: an entity's rule is a bos_coderule row
// (bizobject = the entity); numbers are its prefix and a rising sequence.
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CodeRuleServiceHelper {
    private static final HRBaseServiceHelper RULES = new HRBaseServiceHelper("bos_coderule");

    public static boolean isExist(String entityNumber, DynamicObject dy, String orgId) {
        return rule(entityNumber) != null;
    }

    /** Gives each object the next number (set on its "number") and returns the numbers. */
    public static List<String> getNumbers(String entityNumber, List<DynamicObject> dys) {
        DynamicObject rule = rule(entityNumber);
        List<String> numbers = new ArrayList<>();
        for (DynamicObject dy : dys) {
            rule.set("seq", rule.getInt("seq") + 1);
            numbers.add(number(rule));
            dy.set("number", numbers.get(numbers.size() - 1));
        }
        RULES.save(new DynamicObject[] {rule});
        return numbers;
    }

    /** The number the next object would get, without taking it. */
    public static String readNumber(String entityNumber, DynamicObject dy, String orgId) {
        DynamicObject rule = rule(entityNumber);
        rule.set("seq", rule.getInt("seq") + 1);
        return number(rule);
    }

    private static DynamicObject rule(String entityNumber) {
        DynamicObject[] rules = RULES.loadDynamicObjectArray(new QFilter[] {new QFilter("bizobject", "=", entityNumber)});
        return rules.length == 0 ? null : rules[0];
    }

    private static String number(DynamicObject rule) {
        return rule.getString("prefix") + String.format("%04d", rule.getInt("seq"));
    }
}
