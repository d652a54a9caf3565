package kd.bos.dataentity.utils;

/** Stand-in for the hosting platform: array helpers. */
public class ArrayUtils {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
