// Stand-in for the platform: a text with one value per language; the stand-in keeps the current one.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

import kd.bos.context.RequestContext;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public String getLocaleValue() {
        String v = get(RequestContext.get().getLang().toString());
        return v != null ? v : values().stream().filter(java.util.Objects::nonNull).findFirst().orElse(null);
    }

    /** The text in the default language (zh_CN), else the first one kept. */
    public String getDefaultItem() {
        String v = get(kd.bos.lang.Lang.zh_CN.toString());
        return v != null ? v : values().stream().filter(java.util.Objects::nonNull).findFirst().orElse(null);
    }

    public void setLocaleValue(String value) {
        put(RequestContext.get().getLang().toString(), value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
