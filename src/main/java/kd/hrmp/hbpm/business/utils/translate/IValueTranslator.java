package kd.hrmp.hbpm.business.utils.translate;

/**
 * 引入值转译器：把第 index 行属性 propertyName 的单元格值转为目标值，出错时记入上下文
 *
 * @param <P> 值类型参数
 * @param <R> 转译结果
 */
public interface IValueTranslator<P, R> {

    R translate(ValueHandlerContext context, int index, String propertyName, Object value, P valueType);
}
