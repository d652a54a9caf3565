/*
 * Keeps each enabled dark position's parent pointing at the one enabled leader of its admin org.
 * Every entry point gathers the dark positions to reconsider and the orgs whose leaders matter,
 * then hands them to reparent. reparent reads those orgs' leader positions, picks the new parent,
 * dates the change today and saves only the rows whose parent differs. Writes go through a
 * PositionServiceApplicationImpl built on each call, and no state is kept between calls. Enabling
 * sets the flag first and then re-fixes the positions' orgs; disabling touches only the flag.
 */
package kd.hrmp.hbpm.business.application.impl.position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbpm.business.application.position.IDarkPositionApplication;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;

/**
 * 影子岗位维护. Position writes go through a PositionServiceApplicationImpl made on each call (that
 * class builds this one in its fields).
 */
public class DarkPositionApplicationImpl implements IDarkPositionApplication {

    /**
     * Looks at every org given and always sends change messages; an empty set does nothing.
     */
    @Override
    public void fixDarkPositionRelation(Set<Long> adminOrgIds) {
        if (CollectionUtils.isEmpty(adminOrgIds)) {
            return;
        }
        // 组织下无上级的启用影子岗位
        List<DynamicObject> darkPositions = PositionQueryRepository.getInstance().queryDarkPositionByAdminOrgBoId(adminOrgIds)
            .values().stream().flatMap(List::stream).collect(Collectors.toList());
        reparent(darkPositions, adminOrgIds, true);
    }

    /**
     * Works in two passes. When isUpdate is true, dark positions whose parent is one of the
     * changed positions are released if that parent no longer qualifies. Then orgs where an
     * effective version is an enabled leader get all their dark positions re-fixed.
     */
    @Override
    public void maintainDarkPositionRelation(List<DynamicObject> positionVersions, boolean isUpdate, boolean isSendMsg) {
        // Pending versions are left for positionFutureEffect, which calls this again.
        List<DynamicObject> effective = positionVersions.stream()
            .filter(pos -> !"0".equals(pos.getString("datastatus"))).collect(Collectors.toList());
        if (effective.isEmpty()) {
            return;
        }
        if (isUpdate) {
            // Keyed by boid because a dark position's parent.id is looked up here; with repeated
            // boids the later version wins.
            Map<Long, DynamicObject> posByBoId = new HashMap<>(effective.size());
            effective.forEach(pos -> posByBoId.put(pos.getLong("boid"), pos));
            List<DynamicObject> released = PositionQueryRepository.getInstance()
                .queryDarkPositionByPositionBoIds(posByBoId.keySet()).stream().filter(dark -> {
                    DynamicObject parent = posByBoId.get(dark.getLong("parent.id"));
                    // A dark position is released when its parent is not in the batch, is
                    // disabled, is no longer a leader or sits in another org; for example, a
                    // leader moved from org 10 to org 20 releases its dark positions in org 10.
                    return !isEnabledLeader(parent) || parent.getLong("adminorg.id") != dark.getLong("adminorg.id");
                }).collect(Collectors.toList());
            // The released positions' own orgs are searched for a replacement leader.
            reparent(released, orgIds(released), isSendMsg);
        }
        Set<Long> leaderOrgIds = effective.stream().filter(DarkPositionApplicationImpl::isEnabledLeader)
            .map(pos -> pos.getLong("adminorg.id")).collect(Collectors.toSet());
        if (!leaderOrgIds.isEmpty()) {
            List<DynamicObject> darkPositions = PositionQueryRepository.getInstance()
                .queryDarkPositionByAdminOrgBoId(leaderOrgIds).values().stream().flatMap(List::stream)
                .collect(Collectors.toList());
            reparent(darkPositions, leaderOrgIds, isSendMsg);
        }
    }

    /**
     * Keeps only the dark positions whose parent.id is a key of leaderPositions, then lets
     * reparent choose their new parent in the given orgs; messages are always sent.
     */
    @Override
    public void clearDarkPositionRelation(Set<Long> adminOrgIds, Map<Long, DynamicObject> leaderPositions,
        List<DynamicObject> darkPositions) {
        List<DynamicObject> released = darkPositions.stream()
            .filter(dark -> leaderPositions.containsKey(dark.getLong("parent.id"))).collect(Collectors.toList());
        reparent(released, adminOrgIds, true);
    }

    @Override
    public void enableDarkPosition(DynamicObject[] positions) {
        new PositionServiceApplicationImpl().changePositionEnable(positions, "1");
        // Runs after the enable change because the org query looks for enabled dark positions.
        fixDarkPositionRelation(orgIds(Arrays.asList(positions)));
    }

    @Override
    public void disableDarkPosition(DynamicObject[] positions) {
        new PositionServiceApplicationImpl().changePositionEnable(positions, "0");
    }

    @Override
    public void updateDarkPosition(List<DynamicObject> positions) {
        if (!positions.isEmpty()) {
            new PositionServiceApplicationImpl().changePosition(positions, true);
        }
    }

    /**
     * Disables the enabled current dark positions among these boids (older ones a new dark position
     * replaces).
     */
    public void disableRepeatDarkPos(List<Long> positionBoIds) {
        if (positionBoIds.isEmpty()) {
            return;
        }
        List<Long> boIds = Arrays.stream(PositionQueryRepository.getInstance().queryEnableDarkPosByBoid(positionBoIds))
            .map(pos -> pos.getLong("boid")).collect(Collectors.toList());
        if (!boIds.isEmpty()) {
            disableDarkPosition(PositionQueryRepository.getInstance().queryPositionsById(boIds));
        }
    }

    /**
     * Each dark position gets the single enabled leader of its org as parent, or no parent when the
     * org has none or several or that leader is itself; those whose parent changes are saved as a
     * change from today.
     */
    private void reparent(List<DynamicObject> darkPositions, Collection<Long> adminOrgIds, boolean isSendMsg) {
        if (darkPositions.isEmpty()) {
            return;
        }
        // Only orgs with exactly one leader row get an entry, so dark positions in an org with
        // none, or with leaders A and B, end up without a parent.
        Map<Long, DynamicObject> leaderByOrg = new HashMap<>(adminOrgIds.size());
        Arrays.stream(PositionQueryRepository.getInstance().queryOrgPosition(new ArrayList<>(adminOrgIds)))
            .collect(Collectors.groupingBy(pos -> pos.getLong("adminorg.id"))).forEach((org, leaders) -> {
                if (leaders.size() == 1) {
                    leaderByOrg.put(org, leaders.get(0));
                }
            });
        // Taken once, so every changed row gets the same start date.
        Date today = HRDateTimeUtils.truncateDate(new Date());
        List<DynamicObject> changed = new ArrayList<>(darkPositions.size());
        for (DynamicObject dark : darkPositions) {
            DynamicObject leader = leaderByOrg.get(dark.getLong("adminorg.id"));
            leader = leader != null && leader.getLong("id") == dark.getLong("id") ? null : leader;
            // A missing leader counts as parent id 0. A dark position with parent 0 and leader 55
            // is set to 55; one already under 55 is left alone and not saved.
            if (dark.getLong("parent.id") != (leader == null ? 0L : leader.getLong("id"))) {
                dark.set("parent", leader);
                dark.set("bsed", today);
                changed.add(dark);
            }
        }
        if (!changed.isEmpty()) {
            // Sends one batch change for all moved dark positions.
            new PositionServiceApplicationImpl().changePosition(changed, isSendMsg);
        }
    }

    private static boolean isEnabledLeader(DynamicObject position) {
        return position != null && "1".equals(position.getString("enable")) && "1".equals(position.getString("isleader"));
    }

    /**
     * A set, so each org is queried once.
     */
    private static Set<Long> orgIds(List<DynamicObject> positions) {
        return positions.stream().map(pos -> pos.getLong("adminorg.id")).collect(Collectors.toSet());
    }
}
