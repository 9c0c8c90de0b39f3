/*
 * A serializable carrier for one third-party app, filled by the app service's lookup or passed to
 * it for creation or update; it holds no logic and no defaults beyond Java's, so unset booleans
 * are false and unset ids and users null.
 */
package kd.bos.openapi.thirdapp;

import java.io.Serializable;

/**
 * A third-party app as the app service takes and gives it: accessToken is the plain secret.
 */
public class ThirdAppDto implements Serializable {

    /**
     * Fixed serialization id; changing it stops older serialized instances from being read.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Null or 0 counts as no id when the service looks apps up; after a create or update the
     * service writes the record's id here.
     */
    private Long id;
    /**
     * The key the service uses to find apps, to reject a duplicate on creation and to pick the
     * record to update.
     */
    private String number;
    private String name;
    /**
     * The lookup never fills it; when it is empty on a create or update, the stored secret is left
     * unchanged.
     */
    private String accessToken;
    private boolean allowallapi;
    /**
     * Written to the record as "1" or "0" and read back the same way.
     */
    private boolean enable;
    private boolean allowip;
    /**
     * Written on every create and update, together with the time of the change.
     */
    private Long modifier;
    /**
     * Creator, status and the auth and encryption flags from signAuthEnable through encryptAllApi
     * are written only when an app is created; an update ignores them.
     */
    private Long creator;
    private boolean signAuthEnable;
    private String status;
    private boolean basicAuthEnable;
    private boolean jwtAuthEnable;
    private boolean digestAuthEnable;
    private boolean encryptAllApi;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public boolean isAllowallapi() {
        return allowallapi;
    }

    public void setAllowallapi(boolean allowallapi) {
        this.allowallapi = allowallapi;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isAllowip() {
        return allowip;
    }

    public void setAllowip(boolean allowip) {
        this.allowip = allowip;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public boolean isSignAuthEnable() {
        return signAuthEnable;
    }

    public void setSignAuthEnable(boolean signAuthEnable) {
        this.signAuthEnable = signAuthEnable;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isBasicAuthEnable() {
        return basicAuthEnable;
    }

    public void setBasicAuthEnable(boolean basicAuthEnable) {
        this.basicAuthEnable = basicAuthEnable;
    }

    public boolean isJwtAuthEnable() {
        return jwtAuthEnable;
    }

    public void setJwtAuthEnable(boolean jwtAuthEnable) {
        this.jwtAuthEnable = jwtAuthEnable;
    }

    public boolean isDigestAuthEnable() {
        return digestAuthEnable;
    }

    public void setDigestAuthEnable(boolean digestAuthEnable) {
        this.digestAuthEnable = digestAuthEnable;
    }

    public boolean isEncryptAllApi() {
        return encryptAllApi;
    }

    public void setEncryptAllApi(boolean encryptAllApi) {
        this.encryptAllApi = encryptAllApi;
    }
}
