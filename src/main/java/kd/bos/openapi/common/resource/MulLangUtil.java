package kd.bos.openapi.common.resource;

import kd.bos.dataentity.entity.OrmLocaleValue;

/**
 * Values of multi-language fields.
 */
public class MulLangUtil {

    private MulLangUtil() {
    }

    /**
     * A multi-language value holding the text for the current language.
     */
    public static OrmLocaleValue getLocaleStringBySingle(String text) {
        return new OrmLocaleValue(text);
    }
}
