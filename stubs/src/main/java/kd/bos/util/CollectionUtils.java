package kd.bos.util;

import java.util.Collection;

/** Stand-in for the hosting platform: collection helpers. */
public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
