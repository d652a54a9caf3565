package kd.hrmp.hbpm.business.service.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Weighs two reference values (a DynamicObject, an id or null): -1 only the left is set, 0 both
 * set with the same id, 1 only the right is set, 2 both set with different ids, -2 neither.
 */
public class DynamicObjectScale {
    private final long left;
    private final long right;

    public DynamicObjectScale(Object left, Object right) {
        this.left = idOf(left);
        this.right = idOf(right);
    }

    public int balance() {
        if (left == 0) {
            return right == 0 ? -2 : 1;
        }
        if (right == 0) {
            return -1;
        }
        return left == right ? 0 : 2;
    }

    private static long idOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
