package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

/** Stand-in for the hosting platform: collection helpers. */
public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }
}
