package kd.hrmp.hbpm.business.application.impl.position;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.common.constants.EffectiveStatusEnum;

/**
 * 岗位应用服务: the position service the platform's forms, operations and tasks create. Its changes
 * take effect now, and the before-data of its change events are the stored versions its current rows hold.
 */
public class PositionServiceApplicationImpl extends AbstractPositionServiceApplication {

    @Override
    protected EffectiveStatusEnum getEffectiveStatus() {
        return EffectiveStatusEnum.CurrentEffective;
    }

    /**
     * The stored history versions that the given positions' current rows hold (their sourcevid).
     */
    @Override
    protected DynamicObject[] getPositionHisVersions(List<DynamicObject> positions) {
        List<Long> boIds = positions.stream().map(pos -> pos.getLong("boid")).collect(Collectors.toList());
        PositionQueryRepository repository = PositionQueryRepository.getInstance();
        return repository.queryPositionsById(Arrays.stream(repository.queryPositionsById(boIds))
            .map(pos -> pos.getLong("sourcevid")).collect(Collectors.toList()));
    }
}
