/*
 * Tests PositionTplRepository and PositionTplFieldRepository against templates and template fields
 * saved in each test. Template lookups are checked by number with their application scope rows, by
 * name against other enabled templates, and for upgrade data. Field number lists are checked
 * against the issyspreset and enable flags of the saved fields.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class PositionTplRepositoryTest extends StoreTest {
    private final PositionTplRepository repository = PositionTplRepository.getInstance();

    @Test
    void enabledTemplateByNumberWithItsApplicationScope() {
        String number = "TPL-" + newId();
        long org = newId();
        DynamicObject tpl = new HRBaseServiceHelper("hbpm_positiontpl").generateEmptyDynamicObject();
        tpl.set("number", number);
        tpl.set("enable", "1");
        tpl.set("status", "C");
        // The application scope row is added before saving, so the template and its scope are
        // stored together.
        DynamicObject scope = tpl.getDynamicObjectCollection("applicationscope").addNew();
        scope.set("adminorg", org);
        scope.set("containssubordinate", true);
        new HRBaseServiceHelper("hbpm_positiontpl").save(tpl);
        // A second, disabled template with the same number must not be returned, so exactly one is
        // found below.
        save("hbpm_positiontpl", "number", number, "enable", "0");

        DynamicObject[] found = repository.queryEnablePositionTplByNumber(List.of(number));

        assertEquals(1, found.length);
        DynamicObject row = found[0].getDynamicObjectCollection("applicationscope").get(0);
        assertEquals(org, row.getLong("adminorg.id"));
        assertTrue(row.getBoolean("containssubordinate"));
    }

    @Test
    void enabledNameCheckLeavesOutTheTemplateItself() {
        String name = "Template " + newId();
        DynamicObject saved = save("hbpm_positiontpl", "name", name, "enable", "1");
        DynamicObject fresh = new HRBaseServiceHelper("hbpm_positiontpl").generateEmptyDynamicObject();
        fresh.set("name", name);

        // An unsaved template with an enabled template's name is reported as a clash.
        assertTrue(repository.isExistEnableName(fresh));
        // The saved template is not a clash with itself.
        assertFalse(repository.isExistEnableName(saved));
        assertTrue(Arrays.stream(repository.queryUpgradeData()).anyMatch(t -> t.getLong("id") == saved.getLong("id")));
    }

    @Test
    void templateFieldsArePresetOrEnabledFieldsOfTheTemplateAndOfThePosition() {
        // The four fields cover preset/enabled flag pairs (1,0), (0,1), (0,0) and (1,1).
        save("hbpm_positiontplfield", "number", "status", "issyspreset", "1", "enable", "0");
        save("hbpm_positiontplfield", "number", "ablemodifyfield", "issyspreset", "0", "enable", "1");
        save("hbpm_positiontplfield", "number", "fieldrange", "issyspreset", "0", "enable", "0");
        save("hbpm_positiontplfield", "number", "posduty", "issyspreset", "1", "enable", "1");

        Set<String> numbers = PositionTplFieldRepository.getInstance().queryAllNumber();
        List<String> inBoth = PositionTplFieldRepository.getInstance().queryAllNumberListNew();

        assertTrue(numbers.containsAll(List.of("status", "ablemodifyfield")));
        // fieldrange (neither preset nor enabled) and posduty (preset and enabled) are both absent
        // from queryAllNumber.
        assertFalse(numbers.contains("fieldrange") || numbers.contains("posduty"));
        assertTrue(inBoth.contains("status"));
        // queryAllNumberListNew keeps status but drops ablemodifyfield, so it differs from
        // queryAllNumber.
        assertFalse(inBoth.contains("ablemodifyfield"));
    }
}
