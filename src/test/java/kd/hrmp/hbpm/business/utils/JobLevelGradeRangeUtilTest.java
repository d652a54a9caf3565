/*
 * Exercises JobLevelGradeRangeUtil on the form side against platform objects that record what it
 * does: shown forms, tips, visibility, click keys and F7 listeners. Clicking a range field opens
 * the range form with the job scheme and job, and its close callback writes the chosen bounds and
 * the joined text back. Changing the job or the scheme refills or clears the bounds and texts.
 * afterBindData derives the schemes and texts from the stored bounds without marking the model
 * changed.
 */
package kd.hrmp.hbpm.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

class JobLevelGradeRangeUtilTest {
    private final JobFixture f = new JobFixture();
    private final JobLevelGradeRangeUtil util = JobLevelGradeRangeUtil.getInstance();
    /**
     * One view serves all steps of a test and collects every tip in order, so later tips are read
     * by index.
     */
    private final IFormView view = new IFormView();

    @Test
    void choosingALevelRangeSetsTheIdsAndTheText() {
        // All indexes are 0: no level or grade is set, only the fixture's job scheme and job.
        IDataModel model = new IDataModel(f.position(0, 0, 0, 0));
        util.click(model, view, "joblevelrange", new AbstractFormPlugin());
        FormShowParameter shown = view.shownForms.get(0);
        assertEquals("hjm_joblevelrange", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(Map.of("jobscmid", f.jobScm.getPkValue(), "job", f.job.getPkValue()), shown.getCustomParams());

        // The action id is taken from the shown form so that the callback is matched to the level
        // range; the returned map holds level objects L1 and L4.
        util.closedCallBack(model, Map.of("lowjoblevel", f.levels[1], "highjoblevel", f.levels[4]),
                shown.getCloseCallBack().getActionId());
        assertEquals(f.levels[1].getPkValue(), model.getDataEntity().getLong("lowjoblevel.id"));
        assertEquals("L4", model.getDataEntity().getDynamicObject("highjoblevel").getString("name"));
        // The text joins the low and high names with a hyphen, so L1 and L4 give L1-L4.
        assertEquals("L1-L4", model.getValue("joblevelrange"));
    }

    @Test
    void rangeFormWithoutSchemeShowsTheTip() {
        DynamicObject dy = f.position(0, 0, 0, 0);
        dy.set("jobscm", null);
        IDataModel model = new IDataModel(dy);
        // With the job scheme removed, neither range form opens, and each click adds the same tip
        // instead.
        util.click(model, view, "jobgraderange", new AbstractFormPlugin());
        util.click(model, view, "joblevelrange", new AbstractFormPlugin());
        assertEquals(List.of("请先选择“职位体系方案”或“职等方案”。", "请先选择“职位体系方案”或“职等方案”。"), view.tips);
        assertTrue(view.shownForms.isEmpty());

        // The event gets the field key from a lambda; with no job scheme, choosing a job is
        // cancelled with a tip.
        BeforeF7SelectEvent job = new BeforeF7SelectEvent(() -> "job", new ListShowParameter());
        util.beforeF7Select(job, model, view);
        assertTrue(job.isCancel());
        assertEquals("请先选择“职位体系方案”。", view.tips.get(2));
        // Removing the organisation makes the grade-scheme F7 ask for it first; this tip and the
        // previous one follow the two click tips, at indexes 2 and 3.
        dy.set("orgdesignbu", null);
        BeforeF7SelectEvent scheme = new BeforeF7SelectEvent(() -> "jobgradescm", new ListShowParameter());
        util.beforeF7Select(scheme, model, view);
        assertTrue(scheme.isCancel());
        assertEquals("请先选择“职位体系管理组织”。", view.tips.get(3));
    }

    @Test
    void jobListFollowsTheSchemeAndRangesFollowTheJob() {
        IDataModel model = new IDataModel(f.position(0, 0, 0, 0));
        ListShowParameter list = new ListShowParameter();
        BeforeF7SelectEvent job = new BeforeF7SelectEvent(() -> "job", list);
        // The job list is limited to the chosen scheme twice over: by a custom parameter and by
        // the filter text jobscm = id.
        util.beforeF7Select(job, model, view);
        assertFalse(job.isCancel());
        assertEquals(f.jobScm.getPkValue(), list.getCustomParams().get("selectedJobscmid"));
        assertEquals("jobscm = " + f.jobScm.getPkValue(), list.getListFilterParameter().getFilter().toString());

        ListShowParameter orgs = new ListShowParameter();
        // The organisation F7 is switched to its own list form with two custom parameters and the
        // filter id != 0.
        util.beforeF7Select(new BeforeF7SelectEvent(() -> "orgdesignbu", orgs), model, view);
        assertEquals("hbpm_burenamelistf7", orgs.getFormId());
        assertEquals(Map.of("isOrgF7TitleCustomized", "true", "ServiceAppId", "hbpm"), orgs.getCustomParams());
        assertEquals("id != 0", orgs.getListFilterParameter().getFilter().toString());

        // A job change copies the job's bounds: the fixture job spans L2-L3 and G1-G2, and its
        // high grade is grades[2].
        util.propertyChanged(model, view, "job");
        assertEquals("L2-L3", model.getValue("joblevelrange"));
        assertEquals("G1-G2", model.getValue("jobgraderange"));
        assertEquals(f.grades[2].getPkValue(), model.getDataEntity().getLong("highjobgrade.id"));
        // The newly saved job has only a high grade, grades[3], so the text is just G3 and the low
        // grade is cleared.
        model.setValue("job", JobFixture.save("hbjm_jobhr", "highjobgrade", f.grades[3].getPkValue()));
        util.propertyChanged(model, view, "job");
        assertEquals("G3", model.getValue("jobgraderange"));
        assertNull(model.getValue("lowjobgrade"));

        // Clearing the scheme clears the job, the bounds and the texts, and shows both the grade
        // scheme field and the level scheme field.
        model.setValue("jobscm", null);
        util.propertyChanged(model, view, "jobscm");
        assertNull(model.getValue("job"));
        assertNull(model.getValue("lowjobgrade"));
        assertNull(model.getValue("jobgraderange"));
        assertEquals(Map.of("jobgradescm", true, "joblevelscm", true), view.visible);
    }

    @Test
    void boundFormTakesItsSchemesAndRangesFromTheBounds() {
        AbstractFormPlugin plugin = new AbstractFormPlugin();
        BeforeF7SelectListener listener = new BeforeF7SelectListener() {};
        // Hooks the two range fields for clicks, in this order, and adds the given listener to the
        // organisation field.
        util.registerListener(view, plugin, listener);
        assertEquals(List.of("joblevelrange", "jobgraderange"), plugin.clickKeys);
        assertEquals(List.of(listener), view.<BasedataEdit>getControl("orgdesignbu").listeners);

        // Bounds are L1-L2 and G3-G3 with no job scheme, so only the bounds can decide the level
        // and grade schemes.
        DynamicObject dy = f.position(1, 2, 3, 3);
        dy.set("jobscm", null);
        IDataModel model = new IDataModel(dy);
        model.setValue("number", "J-BIND");
        util.afterBindData(model, view);
        assertEquals(f.levelScm.getPkValue(), dy.getLong("joblevelscm.id"));
        assertEquals(f.gradeScm.getPkValue(), dy.getLong("jobgradescm.id"));
        assertEquals("L1-L2", dy.getString("joblevelrange"));
        assertEquals("G3", dy.getString("jobgraderange"));
        assertEquals(Map.of("jobgradescm", true, "joblevelscm", true), view.visible);
        // Filling the schemes and texts at bind time must not leave the model flagged as changed.
        assertFalse(model.getDataChanged());
    }
}
