/*
 * Fills and keeps in step a form's job system fields: the design organization, the job system
 * scheme, the job, the grade and level schemes, and the low and high level and grade bounds, which
 * are shown as one text field per range. A host form plugin passes its events through to these
 * methods. registerListener hooks the clicks and lookups that beforeF7Select and click then
 * handle. click opens a modal range picker whose result comes back through closedCallBack, and
 * propertyChanged clears fields down the chain from organization to scheme to job to ranges.
 * afterBindData rebuilds the range text on load, and every path writes ranges through
 * setFieldRange so bound ids and text change together.
 */
package kd.hrmp.hbpm.business.utils;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.service.position.PositionServiceHelper;
import kd.hrmp.hbpm.common.constants.JobLevelGradeTextEnum;

/**
 * Has no fields, so the one shared instance holds no per-form state; each method works only on the
 * model and view passed in.
 */
public class JobLevelGradeRangeUtil {
	public static JobLevelGradeRangeUtil getInstance() {
		return JobLevelGradeRangeUtil.InstanceHolder.INSTANCE;
	}

	/**
	 * The JVM initializes this holder class once, on the first getInstance call, so the instance
	 * is created lazily.
	 */
	private static class InstanceHolder {
		private static JobLevelGradeRangeUtil INSTANCE = new JobLevelGradeRangeUtil();
	}

	/**
	 * 注册监听事件
	 *
	 * @param view
	 * @param formPlugin
	 * @param listener
	 */
	public void registerListener(IFormView view, AbstractFormPlugin formPlugin, BeforeF7SelectListener listener) {
		// These two keys are the ones click() handles; without this registration clicks on the
		// range fields never reach it.
		formPlugin.addClickListeners(new String[] { "joblevelrange", "jobgraderange" });
		// One listener is attached to all five lookups, and beforeF7Select later branches on the
		// field name. Each control must be a BasedataEdit, or the assignment fails with a
		// ClassCastException.
		BasedataEdit jobScmEdit = view.getControl("jobscm");
		jobScmEdit.addBeforeF7SelectListener(listener);
		BasedataEdit jobEdit = view.getControl("job");
		jobEdit.addBeforeF7SelectListener(listener);
		BasedataEdit jobGradeScmEdit = view.getControl("jobgradescm");
		jobGradeScmEdit.addBeforeF7SelectListener(listener);
		BasedataEdit jobLevelScmEdit = view.getControl("joblevelscm");
		jobLevelScmEdit.addBeforeF7SelectListener(listener);
		BasedataEdit orgdesignbu = view.getControl("orgdesignbu");
		orgdesignbu.addBeforeF7SelectListener(listener);
	}

	/**
	 * Called from the host's listener before a lookup opens. The three scheme lookups are
	 * cancelled with a tip until an organization is chosen. The job lookup is cancelled until a
	 * job system scheme is chosen, and otherwise lists only that scheme's jobs. The organization
	 * lookup gets a permission filter and its own list form, and any other field passes through
	 * unchanged.
	 */
	public void beforeF7Select(final BeforeF7SelectEvent evt, IDataModel model, IFormView view) {
		String fieldKey = evt.getProperty().getName();
		DynamicObject dataEntity = model.getDataEntity();
		if (Arrays.asList("jobscm", "joblevelscm", "jobgradescm").contains(fieldKey)) {
			Object bu = dataEntity.get("orgdesignbu");
			if (Objects.isNull(bu)) {
				evt.setCancel(true);
				view.showTipNotification(ResManager.loadKDString("请先选择“职位体系管理组织”。",
						"JobLevelGradeRangeUtil_2", "hrmp-hbpm-business"));
			}
		} else if (HRStringUtils.equals("job", fieldKey)) {
			DynamicObject jobScm = dataEntity.getDynamicObject("jobscm");
			if (HRObjectUtils.isEmpty(jobScm)) {
				evt.setCancel(true);
				view.showTipNotification(ResManager.loadKDString("请先选择“职位体系方案”。",
						"JobLevelGradeRangeUtil_3", "hrmp-hbpm-business"));
			} else {
				// The cast requires the lookup to open as a list. With scheme id 1001, the list
				// receives selectedJobscmid = 1001 and the filter jobscm = 1001.
				ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
				showParameter.getShowParameter().setCustomParam("selectedJobscmid", jobScm.getLong("id"));
				QFilter qFilter = new QFilter("jobscm", "=", jobScm.getLong("id"));
				showParameter.getListFilterParameter().setFilter(qFilter);
			}
		} else if (HRStringUtils.equals("orgdesignbu", fieldKey)) {
			// Besides the permission filter, this replaces the lookup form with
			// hbpm_burenamelistf7 and sets two custom parameters on it.
			ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(PermHelper.getHrPermFilter("homs_positionbill", "id"));
			showParameter.setCustomParam("isOrgF7TitleCustomized", "true");
			showParameter.setCustomParam("ServiceAppId", "hbpm");
			showParameter.setFormId("hbpm_burenamelistf7");
		}
	}

	/**
	 * 关闭dialog回调
	 *
	 * @param model
	 * @param returnData
	 * @param actionId
	 */
	public void closedCallBack(IDataModel model, Map<String, Object> returnData, String actionId) {
		// A null map leaves every field as it is.
		if (returnData == null) {
			return;
		}
		// These action ids must match the ones set as CloseCallBack in setCustomParamByJobRange. A
		// bound missing from the map comes back as null, and setFieldRange then clears that bound.
		if (StringUtils.equals("hjm_joblevelrange", actionId)) {
			DynamicObject lowJobLevel = (DynamicObject) returnData.get("lowjoblevel");
			DynamicObject highJobLevel = (DynamicObject) returnData.get("highjoblevel");
			setFieldRange("joblevelrange", lowJobLevel, "lowjoblevel", highJobLevel, "highjoblevel", model);
		} else if (StringUtils.equals("hjm_jobgraderange", actionId)) {
			DynamicObject lowJobGrade = (DynamicObject) returnData.get("lowjobgrade");
			DynamicObject highJobGrade = (DynamicObject) returnData.get("highjobgrade");
			setFieldRange("jobgraderange", lowJobGrade, "lowjobgrade", highJobGrade, "highjobgrade", model);
		}
	}

    public void afterBindData(IDataModel model, IFormView view) {
    	// Paired with endInit near the end; every setValue in between runs while the model is in
    	// init mode.
    	model.beginInit();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject jobScm = dataEntity.getDynamicObject("jobscm");
        DynamicObject highJobLevel = dataEntity.getDynamicObject("highjoblevel");
        DynamicObject lowJobLevel = dataEntity.getDynamicObject("lowjoblevel");
        DynamicObject highJobGrade = dataEntity.getDynamicObject("highjobgrade");
        DynamicObject lowJobGrade = dataEntity.getDynamicObject("lowjobgrade");
        // 无职位体系方案时，根据职等、职级回填职等方案和职级方案
        if (Objects.isNull(jobScm)) {
        	// The high bound is preferred over the low one as the source of the scheme. For
        	// example, if only a low grade is set, its grade scheme is used.
        	if (Objects.nonNull(highJobGrade)) {
        		model.setValue("jobgradescm", highJobGrade.getLong("jobgradescm.id"));
            } else if (Objects.nonNull(lowJobGrade)) {
            	model.setValue("jobgradescm", lowJobGrade.getLong("jobgradescm.id"));
            }
        	if (Objects.nonNull(highJobLevel)) {
        		model.setValue("joblevelscm", highJobLevel.getLong("joblevelscm.id"));
            } else if (Objects.nonNull(lowJobLevel)) {
            	model.setValue("joblevelscm", lowJobLevel.getLong("joblevelscm.id"));
            }
        }
        // The range text is derived data, so it is rebuilt here from the stored bounds instead of
        // trusting a saved value.
        setFieldRange("joblevelrange", lowJobLevel, "lowjoblevel", highJobLevel, "highjoblevel", model);
        setFieldRange("jobgraderange", lowJobGrade, "lowjobgrade", highJobGrade, "highjobgrade", model);
        view.updateView("joblevelrange");
        view.updateView("jobgraderange");
        // 处理职等方案和职级方案的可见性
        dealWithGradeLevelScmView(model, view);
        // 初始化期间的赋值不标记为数据已修改
        model.endInit();
        model.setDataChanged(false);
    	
    }


	/**
	 * operationKey is the name of the changed field. An organization change empties the scheme and
	 * everything below it. A scheme change clears the job and both separate schemes, then the
	 * ranges. A job change refills the ranges from the job's own bounds, or clears them. A grade
	 * or level scheme change clears just its own range.
	 */
	public void propertyChanged(IDataModel model, IFormView view, String operationKey) {
		if (HRStringUtils.equals(operationKey, "orgdesignbu")) {
			model.setValue("jobscm", null);
			view.updateView("jobscm");
			clearFieldValueWithJobScm(model, view);
		} else if (HRStringUtils.equals(operationKey, "jobscm")) {
			clearFieldValueWithJobScm(model, view);
		} else if (HRStringUtils.equals(operationKey, "job")) {
			clearFieldValueWithJob(model, view);
		} else if (HRStringUtils.equals(operationKey, "jobgradescm")) {
			clearJobGradeValue(model, view);
		}  else if (HRStringUtils.equals(operationKey, "joblevelscm")) {
			clearJobLevelValue(model, view);
		} else if (HRStringUtils.equals(operationKey, "jobgraderange")) {
			// Only an emptied text clears the bounds; a non-empty text is left as it is.
			String value = model.getDataEntity().getString("jobgraderange");
            if (HRStringUtils.isEmpty(value)) {
                clearJobGradeValue(model, view);
            }
		} else if (HRStringUtils.equals(operationKey, "joblevelrange")) {
			String value = model.getDataEntity().getString("joblevelrange");
            if (HRStringUtils.isEmpty(value)) {
                clearJobLevelValue(model, view);
            }
		}
	}

	/**
	 * Builds levelgradetext from one marker for each level or grade bound that the import source
	 * names but leaves null. For example, a source holding the low level key with a null value and
	 * no grade keys yields only the low level null marker.
	 */
	public void beforeImportData(DynamicObject dy, Map<String, Object> sourceData) {
		StringBuilder sb = new StringBuilder();
		appendNullTextSign(JobLevelGradeTextEnum.LEVEL, sb, sourceData);
		appendNullTextSign(JobLevelGradeTextEnum.GRADE, sb, sourceData);
		dy.set("levelgradetext", sb.toString());
    }

	private void appendNullTextSign(JobLevelGradeTextEnum textEnum, StringBuilder sb, Map<String, Object> sourceData) {
		// A key that is absent adds nothing, and only a key present with a null value adds its
		// marker. This keeps a column that was not imported apart from one imported empty.
		if (sourceData.containsKey(textEnum.getLowTextSign())) {
			if (sourceData.get(textEnum.getLowTextSign()) == null) {
				sb.append(textEnum.getLowTextNullSign());
			}
		}
		if (sourceData.containsKey(textEnum.getHighTextSign())) {
			if (sourceData.get(textEnum.getHighTextSign()) == null) {
				sb.append(textEnum.getHighTextNullSign());
			}
		}
	}

	/**
	 * 设置视图是否可见
	 */
	private void dealWithGradeLevelScmView(IDataModel model, IFormView view) {
		// 不存在职位体系方案，设置可见
		Boolean isVisible = Boolean.TRUE;
		// The two separate scheme fields are visible only while the job system scheme id is 0,
		// meaning no scheme is set.
		if (model.getDataEntity().getLong("jobscm.id") != 0) {
			isVisible = Boolean.FALSE;
		}
		view.setVisible(isVisible, new String[] { "jobgradescm", "joblevelscm" });
		view.updateView("jobgradescm");
		view.updateView("joblevelscm");
	}

    /**
     * 清除职位体系方案关联的其他字段值
     * @param model
     * @param view
     */
	private void clearFieldValueWithJobScm(IDataModel model, IFormView view) {
		// The job is cleared first, so the clearFieldValueWithJob call at the end finds no job and
		// clears both ranges.
		model.setValue("job", null);
		view.updateView("job");
		model.setValue("jobgradescm", null);
		view.updateView("jobgradescm");
		model.setValue("joblevelscm", null);
		view.updateView("joblevelscm");
		// Visibility is recomputed because the job system scheme may have just changed.
		dealWithGradeLevelScmView(model,view);
		clearFieldValueWithJob(model, view);
	}
	/**
	 * 清除职务关联的字段值
	 * @param model
	 * @param view
	 */
	private void clearFieldValueWithJob(IDataModel model, IFormView view) {
		// With a job, both ranges are copied from the job's own bounds; a job with low level P3
		// and high level P5 gives "P3-P5". Without a job, both ranges are emptied.
		DynamicObject job = (DynamicObject) model.getValue("job");
		if (job != null) {
			DynamicObject lowJobLevel = job.getDynamicObject("lowjoblevel");
			DynamicObject highJobLevel = job.getDynamicObject("highjoblevel");
			setFieldRange("joblevelrange", lowJobLevel, "lowjoblevel", highJobLevel, "highjoblevel", model);
			view.updateView("joblevelrange");
			DynamicObject lowJobGrade = job.getDynamicObject("lowjobgrade");
			DynamicObject highJobGrade = job.getDynamicObject("highjobgrade");
			setFieldRange("jobgraderange", lowJobGrade, "lowjobgrade", highJobGrade, "highjobgrade", model);
			view.updateView("jobgraderange");
		} else {
			clearJobGradeValue(model, view);
			clearJobLevelValue(model, view);
		}
	}
	/**
	 * 清除职等值
	 * @param model
	 * @param view
	 */
	private void clearJobGradeValue(IDataModel model, IFormView view) {
		// The text and both bounds are cleared together, so the text never names bounds that no
		// longer exist.
		model.setValue("jobgraderange", null);
		model.setValue("highjobgrade", null);
		model.setValue("lowjobgrade", null);
		view.updateView("jobgraderange");
	}
	/**
	 * 清除职务等级值
	 * @param model
	 * @param view
	 */
	private void clearJobLevelValue(IDataModel model, IFormView view) {
		model.setValue("joblevelrange", null);
		model.setValue("highjoblevel", null);
		model.setValue("lowjoblevel", null);
		view.updateView("joblevelrange");
	}

	/**
	 * For the two range keys, shows a tip when neither the job system scheme nor the matching
	 * grade or level scheme is set, and otherwise opens the modal picker. For example, with no job
	 * system scheme and a grade scheme set, clicking the grade range opens the picker. Any other
	 * key does nothing.
	 */
	public void click(IDataModel model, IFormView view, String operationKey, IFormPlugin formPlugin) {
		if (StringUtils.equals("joblevelrange", operationKey) || StringUtils.equals("jobgraderange", operationKey)) {
			// 未选择职位体系方案给出提示
			DynamicObject jobScm = model.getDataEntity().getDynamicObject("jobscm");
			DynamicObject jobGradeScm = model.getDataEntity().getDynamicObject("jobgradescm");
			DynamicObject jobLevelScm = model.getDataEntity().getDynamicObject("joblevelscm");

			// Each flag can be true only for the clicked range, so a missing grade scheme never
			// blocks the level picker.
			boolean isGradeScmEmpty = StringUtils.equals("jobgraderange", operationKey) && Objects.isNull(jobGradeScm);
			boolean isLevelScmEmpty = StringUtils.equals("joblevelrange", operationKey) && Objects.isNull(jobLevelScm);
			if (HRObjectUtils.isEmpty(jobScm) && (isGradeScmEmpty || isLevelScmEmpty)) {
				String msg = ResManager.loadKDString("请先选择“职位体系方案”或“职等方案”。", "JobLevelGradeRangeUtil_0", "hrmp-hbpm-business");
				if (isGradeScmEmpty) {
					msg = ResManager.loadKDString("请先选择“职位体系方案”或“职等方案”。", "JobLevelGradeRangeUtil_1", "hrmp-hbpm-business");
				}
				view.showTipNotification(msg);
			} else {
				// The picker opens modally, and its result returns through the close callback set
				// in setCustomParamByJobRange.
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				setCustomParamByJobRange(model, formPlugin, operationKey, showParameter);
				view.showForm(showParameter);
			}
		}
	}

	/**
	 * 根据不同跳转预设参数给跳转的动态表单设置值
	 * 
	 * @param model
	 * @param formPlugin
	 * @param operationKey
	 * @param showParameter
	 */
	private void setCustomParamByJobRange(IDataModel model, IFormPlugin formPlugin, String operationKey,
			FormShowParameter showParameter) {

		// Passes the current scheme, job and bound ids of the chosen range as custom parameters.
		// The picker form id doubles as the callback action id that closedCallBack matches on.
		DynamicObject position = model.getDataEntity();
		setPositionCustomParam(showParameter, position, "jobscmid", "jobscm.id");
		setPositionCustomParam(showParameter, position, "job", "job.id");
		if (StringUtils.equals("joblevelrange", operationKey)) {
			setPositionCustomParam(showParameter, position, "lowjoblevel", "lowjoblevel.id");
			setPositionCustomParam(showParameter, position, "highjoblevel", "highjoblevel.id");
			setPositionCustomParam(showParameter, position, "joblevelscm", "joblevelscm.id");
			showParameter.setFormId("hjm_joblevelrange");
			showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "hjm_joblevelrange"));
		} else {
			setPositionCustomParam(showParameter, position, "lowjobgrade", "lowjobgrade.id");
			setPositionCustomParam(showParameter, position, "highjobgrade", "highjobgrade.id");
			setPositionCustomParam(showParameter, position, "jobgradescm", "jobgradescm.id");
			showParameter.setFormId("hjm_jobgraderange");
			showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "hjm_jobgraderange"));
		}
	}

    /**
     * 给 动态表单设置 自定义参数
     * @param showParameter
     * @param dy
     * @param key
     * @param field
     */
    private void setPositionCustomParam(FormShowParameter showParameter, DynamicObject dy,
        String key, String field) {
        // Only a non-zero Long or Integer or a non-empty String becomes a parameter. A null, 0 or
        // "" value, or a value of any other type, is skipped, so the picker sees the key as
        // absent.
        if (Objects.isNull(dy)) {
            return;
        }
        Object value = dy.get(field);
        if (Objects.isNull(value)) {
            return;
        }
        if (value instanceof Long && (Long)value != 0L) {
            showParameter.setCustomParam(key, value);
        } else if (value instanceof Integer && (Integer)value != 0) {
            showParameter.setCustomParam(key, value);
        } else if (value instanceof String && !((String)value).isEmpty()) {
            showParameter.setCustomParam(key, value);
        }
    }

	/**
	 * 设置范围
	 * 
	 * @param rangeField
	 * @param lowObject
	 * @param lowField
	 * @param highObject
	 * @param highField
	 * @param model
	 */
	public void setFieldRange(String rangeField, DynamicObject lowObject, String lowField,
			DynamicObject highObject, String highField, IDataModel model) {
		// Builds a range's display text from the localized names and stores the bound ids. Low
		// "P3" and high "P5" give "P3-P5". Equal names give "P5". One bound alone gives its name,
		// and no names give "". A null bound empties its id field.
		String lowName = "";
		String highName = "";
		if (lowObject != null) {
			lowName = PositionServiceHelper.getLocalValue(lowObject, "name");
			model.setValue(lowField, lowObject.getLong("id"));
		} else {
			model.setValue(lowField, null);
		}
		if (highObject != null) {
			highName = PositionServiceHelper.getLocalValue(highObject, "name");
			model.setValue(highField, highObject.getLong("id"));
		} else {
			model.setValue(highField, null);
		}
		if (HRStringUtils.isEmpty(highName) && HRStringUtils.isEmpty(lowName)) {
			model.setValue(rangeField, "");
			return;
		}
		if (HRStringUtils.isEmpty(highName)) {
			model.setValue(rangeField, lowName);
		} else if (HRStringUtils.isEmpty(lowName)) {
			model.setValue(rangeField, highName);
		} else if (HRStringUtils.equals(lowName, highName)) {
			model.setValue(rangeField, highName);
		} else {
			model.setValue(rangeField, lowName + "-" + highName);
		}
	}
}
