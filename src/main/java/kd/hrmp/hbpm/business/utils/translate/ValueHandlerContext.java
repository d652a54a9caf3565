/*
 * Groups the mutable lookups shared by the translators of one import batch. The getters return the
 * live maps, not copies, so translators fill and read them directly. The maps are plain HashMaps
 * with no locking.
 */
package kd.hrmp.hbpm.business.utils.translate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 一批引入数据的转译上下文
 */
public class ValueHandlerContext {

    /** 属性 -> 可选的枚举值 */
    private final Map<String, Set<String>> numberToEnumValue = new HashMap<>();

    /** 行号 -> 错误信息 */
    private final Map<Integer, List<String>> errorsMsg = new HashMap<>();

    /** 属性 -> (单元格值 -> 预先查出的基础数据) */
    private final Map<String, Object> preBaseData = new HashMap<>();

    /** 属性 -> 基础数据实体标识 */
    private final Map<String, String> propertyNameToOrm = new HashMap<>();

    /** 实体标识 -> 服务类 */
    private final Map<String, HRBaseServiceHelper> baseDataServiceHelperMap = new HashMap<>();

    public Map<String, Set<String>> getNumberToEnumValue() {
        return numberToEnumValue;
    }

    /**
     * Lists are created by whoever adds the first error of a row; this class creates none.
     */
    public Map<Integer, List<String>> getErrorsMsg() {
        return errorsMsg;
    }

    /**
     * Values are typed Object, so readers cast the inner map themselves.
     */
    public Map<String, Object> getPreBaseData() {
        return preBaseData;
    }

    public Map<String, String> getPropertyNameToOrm() {
        return propertyNameToOrm;
    }

    public Map<String, HRBaseServiceHelper> getBaseDataServiceHelperMap() {
        return baseDataServiceHelperMap;
    }
}
