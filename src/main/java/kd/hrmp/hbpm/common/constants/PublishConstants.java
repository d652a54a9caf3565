package kd.hrmp.hbpm.common.constants;

import java.util.Map;

/**
 * 岗位消息发布常量
 */
public class PublishConstants {

    /**
     * 变更操作 -> 消息中心变更事件（1010 新增、1020 变更、1030 禁用、1040 修订）
     */
    public static final Map<Long, Long> operateActionMap = Map.of(1010L, 1010L, 1020L, 1020L, 1030L, 1030L, 1040L, 1040L);

    /**
     * 消息中心变更事件 -> 消息发布编码
     */
    public static final Map<Long, String> msgPubNoMap = Map.of(1010L, "hbpm_position_add", 1020L, "hbpm_position_change",
            1030L, "hbpm_position_disable", 1040L, "hbpm_position_revise");
}
