/*
 * Validates a value against the enum values the context lists for its property: properties with no
 * list pass through unchanged, while a value outside the set is reported as a localized error for
 * its row and becomes null.
 */
package kd.hrmp.hbpm.business.utils.translate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

/**
 * 默认转译器，处理枚举类型转化
 */
public class DefaultTranslator implements IValueTranslator<Class<?>, Object> {

    @Override
    public Object translate(ValueHandlerContext context, int index, String propertyName, Object value,
        Class<?> valueType) {
        Map<String, Set<String>> numberToEnumValue = context.getNumberToEnumValue();
        Set<String> enumValues = numberToEnumValue.get(propertyName);
        //没有枚举可转。
        if (enumValues == null || enumValues.size() == 0) {
            return value;
        }

        if (!enumValues.contains(value)) {
            // Errors collect per row index; computeIfAbsent creates that row's list on its first
            // error.
            List<String> message = context.getErrorsMsg().computeIfAbsent(index, x -> new ArrayList<>());
            message.add(String
                .format(Locale.ROOT, ResManager.loadKDString("“%1$s”的值“%2$s”查询结果不存在，请修改。",
                    "DynamicValueTranslator_0", "hrmp-hbpm-business", new Object[0]), propertyName, value));
            return null;
        }

        return value;
    }
}
