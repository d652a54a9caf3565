package kd.bos.dataentity.utils;

import java.util.Objects;

/** Stand-in for the hosting platform: text helpers. */
public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
