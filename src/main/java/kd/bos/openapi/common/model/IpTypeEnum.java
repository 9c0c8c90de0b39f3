package kd.bos.openapi.common.model;

/**
 * The address kind of an IP rule: "0" IPv4 (also what an empty type means), "1" IPv6.
 */
public enum IpTypeEnum {
    IPV4("0"),
    IPV6("1");

    private final String type;

    IpTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
