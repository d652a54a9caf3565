package kd.hrmp.hbpm.common.constants;

import java.util.Collections;
import java.util.Map;

/**
 * 变更事件常量
 */
public class ChangeEventConstants {

    /**
     * 事件来源类型 -> 来源实体（"10"：岗位）
     */
    public static final Map<String, String> sourceTypeEntity = Collections.singletonMap("10", "hbpm_positionhr");
}
