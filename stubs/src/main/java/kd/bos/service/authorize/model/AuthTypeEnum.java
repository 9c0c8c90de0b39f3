// Stand-in for the platform: the gateway's authentication types.
package kd.bos.service.authorize.model;

public enum AuthTypeEnum {
    AUTH_TOKEN("1"), AUTH_DIGEST("2"), AUTH_BASIC("3"), AUTH_SIGN("4");

    private final String id;

    AuthTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
