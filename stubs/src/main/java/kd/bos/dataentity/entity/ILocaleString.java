// Stand-in for the platform: a multi-language text.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();

    void setLocaleValue(String value);

    /** The text in the default language. */
    String getDefaultItem();
}
