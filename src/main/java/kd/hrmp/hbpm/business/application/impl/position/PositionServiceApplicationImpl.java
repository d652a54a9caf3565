package kd.hrmp.hbpm.business.application.impl.position;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.common.constants.EffectiveStatusEnum;

/**
 * 岗位应用服务: the position service the platform's forms, operations and tasks create. Its changes
 * take effect now, and the before-data of its change events are the stored versions in effect.
 */
public class PositionServiceApplicationImpl extends AbstractPositionServiceApplication {

    @Override
    protected EffectiveStatusEnum getEffectiveStatus() {
        return EffectiveStatusEnum.CurrentEffective;
    }

    /**
     * The stored history versions in effect (datastatus "1") of the given positions.
     */
    @Override
    protected DynamicObject[] getPositionHisVersions(List<DynamicObject> positions) {
        List<Long> boIds = positions.stream().map(pos -> pos.getLong("boid")).collect(Collectors.toList());
        return Arrays.stream(PositionQueryRepository.getInstance().queryPositionVersionByBoId(boIds))
            .filter(version -> "1".equals(version.getString("datastatus"))).toArray(DynamicObject[]::new);
    }
}
