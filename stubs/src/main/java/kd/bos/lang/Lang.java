// Stand-in for the platform: the languages.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang get() {
        return kd.bos.context.RequestContext.get().getLang();
    }

    public static Lang defaultLang() {
        return zh_CN;
    }
}
