package kd.hrmp.hbpm.business.utils;

/**
 * Position helpers.
 */
public final class PositionUtils {
    private PositionUtils() {
    }

    public static boolean isArrayEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
