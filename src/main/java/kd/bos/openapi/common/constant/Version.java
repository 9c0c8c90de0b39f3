package kd.bos.openapi.common.constant;

/**
 * The API versions, as stored in the field version.
 */
public enum Version {

    ONE("1"),
    TWO("2");

    public static final String VERSION = "version";

    private final String ver;

    Version(String ver) {
        this.ver = ver;
    }

    public String getVer() {
        return ver;
    }
}
