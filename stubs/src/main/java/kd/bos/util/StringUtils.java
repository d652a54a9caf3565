package kd.bos.util;

/** Stand-in for the hosting platform: text helpers. */
public class StringUtils {
    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
