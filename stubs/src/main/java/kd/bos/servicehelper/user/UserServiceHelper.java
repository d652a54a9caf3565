// Stand-in for the hosting platform: the platform's own positions, kept in the store as bos_position (id = the
// position id the caller gives).
package kd.bos.servicehelper.user;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.Position;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class UserServiceHelper {

    private static final HRBaseServiceHelper POSITIONS = new HRBaseServiceHelper("bos_position");

    /** The flag is not modelled: disabled positions are returned as well. */
    public static Map<Long, Position> getPositions(List<Long> ids, boolean flag) {
        return find("id", ids, Position::getId);
    }

    public static Map<String, Position> getPositionsByNumber(List<String> numbers, boolean flag) {
        return find("number", numbers, Position::getNumber);
    }

    /** Adds or updates each position by id; a number that another position already has is refused. */
    public static Object addOrUpdatePositions(List<Position> positions) {
        OperationResult result = new OperationResult();
        for (Position position : positions) {
            QFilter sameNumber = new QFilter("number", "=", position.getNumber());
            if (POSITIONS.isExists(new QFilter[]{sameNumber, new QFilter("id", "!=", position.getId())})) {
                result.setSuccess(false);
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(position.getId(), "number " + position.getNumber() + " is taken"));
                continue;
            }
            DynamicObject row = POSITIONS.generateEmptyDynamicObject();
            row.set("id", position.getId());
            row.set("number", position.getNumber());
            row.set("name", position.getName());
            row.set("dpt", position.getDptId());
            row.set("remarks", position.getRemarks());
            row.set("ismainposition", position.isMainPosition());
            row.set("superiorposition", position.getSuperiorPositionId());
            row.set("enable", position.isEnable());
            POSITIONS.save(new DynamicObject[]{row});
            result.getSuccessPkIds().add(position.getId());
        }
        return result;
    }

    /** Id to error message, for the positions that could not be enabled. */
    public static Map<Long, String> enablePosition(Set<Long> ids) {
        return setEnable(ids, true);
    }

    public static Map<Long, String> disablePosition(Set<Long> ids) {
        return setEnable(ids, false);
    }

    private static Map<Long, String> setEnable(Set<Long> ids, boolean enable) {
        Map<Long, DynamicObject> rows = Arrays.stream(POSITIONS.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)}))
                .collect(Collectors.toMap(row -> row.getLong("id"), row -> row));
        Map<Long, String> errors = new HashMap<>();
        for (Long id : ids) {
            DynamicObject row = rows.get(id);
            if (row == null) {
                errors.put(id, "position " + id + " does not exist");
                continue;
            }
            row.set("enable", enable);
            POSITIONS.save(new DynamicObject[]{row});
        }
        return errors;
    }

    private static <K> Map<K, Position> find(String field, Collection<?> values, Function<Position, K> key) {
        return Arrays.stream(POSITIONS.loadDynamicObjectArray(new QFilter[]{new QFilter(field, "in", values)}))
                .map(row -> {
                    Position position = new Position();
                    position.setId(row.getLong("id"));
                    position.setNumber(row.getString("number"));
                    position.setName(row.getLocaleString("name"));
                    position.setDptId(row.getLong("dpt"));
                    position.setRemarks(row.getLocaleString("remarks"));
                    position.setMainPosition(row.getBoolean("ismainposition"));
                    position.setSuperiorPositionId(row.getLong("superiorposition"));
                    position.setEnable(row.getBoolean("enable"));
                    return position;
                }).collect(Collectors.toMap(key, position -> position));
    }
}
