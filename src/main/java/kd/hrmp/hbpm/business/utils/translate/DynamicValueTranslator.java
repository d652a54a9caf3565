/*
 * Resolves a string value to a referenced DynamicObject using lookup maps the context prepared per
 * property beforehand. A missing non-blank value is reported as a row error, except for parent. A
 * blank value falls back to an empty object from the entity's service helper. A single match is
 * returned as is, and several matches are narrowed to the current version.
 */
package kd.hrmp.hbpm.business.utils.translate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 动态属性值转译器
 * 适用与动态对象引用属性的join型赋值转译
 */
public class DynamicValueTranslator implements IValueTranslator<Class<String>, DynamicObject> {

    @Override
    public DynamicObject translate(ValueHandlerContext context, int index, String propertyName, Object value,
        Class<String> valueClass) {

        // 取上下文中预先准备好的基础数据
        Map<String, List<DynamicObject>> map = (Map<String, List<DynamicObject>>)context.getPreBaseData().get(propertyName);
        // No prepared map means the property has no reference data, so nothing can be resolved.
        if (map == null) {
            return null;
        }
        List<DynamicObject> dynamicObjects = map.get(valueClass.cast(value));

        //值非空但查不到数据时记录错误
        if (dynamicObjects == null && value != null
            && !HRStringUtils.isBlank(valueClass.cast(value))) {
            // An unmatched parent returns before the error is recorded, so it is silently left
            // unset.
            if ("parent".equals(propertyName)) {
                //parent 属性查不到时直接跳过，不记录错误
                return null;
            }
            List<String> message = context.getErrorsMsg().computeIfAbsent(index, x -> new ArrayList<>());
            message.add(String
                .format(Locale.ROOT, ResManager.loadKDString("“%1$s”的值“%2$s”查询结果不存在，请修改。",
                    "DynamicValueTranslator_0", "hrmp-hbpm-business", new Object[0]), propertyName, value));
        }

        //值为空串时，通过 PropertyNameToOrm 获取其entityName,然后通过 BaseDataServiceHelperMap 获取对应的服务类，生成空对象。兜底
        if (dynamicObjects == null && value != null
            && "".equals(valueClass.cast(value).trim())) {
            // Only empty or whitespace-only strings reach here, since the error branch above
            // skipped blank values.
            String entityName = context.getPropertyNameToOrm().get(propertyName);
            if (!HRStringUtils.isEmpty(entityName)) {
                HRBaseServiceHelper serviceHelper = context.getBaseDataServiceHelperMap().get(entityName);
                if(serviceHelper != null) {
                    return serviceHelper.generateEmptyDynamicObject();
                }
            }
        }
        // 查唯一值
        if (dynamicObjects != null && dynamicObjects.size() == 1) {
            return dynamicObjects.get(0);
        }


        // 多条记录，取当前版本的计入
        if (dynamicObjects != null && dynamicObjects.size() > 1) {
            DynamicObject dynamicObject = dynamicObjects.get(0);
            try {
                // This read throws when the entity has no iscurrentversion property, and the catch
                // then turns that into null.
                dynamicObject.get("iscurrentversion");

                List<DynamicObject> collect =
                    dynamicObjects.stream().filter(dyn -> "true".equals(dyn.getString("iscurrentversion")))
                        .collect(Collectors.toList());
                // If no record is marked current, get(0) throws and the catch also returns null.
                return collect.get(0);

            } catch (Exception ignore) {
                return null;
            }
        }

        return null;

    }

}
