package kd.bos.dataentity.resource;

/** Stand-in for the hosting platform: localized resources; returns the given text. */
public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
