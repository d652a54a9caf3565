package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

/** Stand-in for the hosting platform: a localized text, language code to text; the current language is zh_CN. */
public class OrmLocaleValue extends LinkedHashMap<String, String> {
    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String text) {
        put("zh_CN", text);
    }

    public String getLocaleValue() {
        return containsKey("zh_CN") || isEmpty() ? get("zh_CN") : values().iterator().next();
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    public String getLocaleValue_en() {
        return get("en_US");
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
