/*
 * Extends ThirdAppDto with what an app edit form gathers before saving: agent users, the chosen
 * strategy, token settings, encryption rules and IP policies. Every member is a plain field with a
 * getter and setter. Nothing here validates or fills in defaults, apart from isShowDownloadCert
 * starting as false. Maps and lists therefore stay null until a caller sets them, so readers must
 * check for null. The entry collections are keyed by Long, and the SSO IP entries are
 * SsoIpPolicyDto objects built by that class's ofEdit or ofThirdApp.
 */
package kd.bos.openapi.form.plugin.thirdapp.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.thirdapp.ThirdAppDto;

/**
 * <p>
 * 第三方应用编辑模型
 * </p>
 */
public class ThirdAppEditDto extends ThirdAppDto implements Serializable {

    private static final long serialVersionUID = 3739512364526694058L;

    /**
     * As a primitive boolean this defaults to false; the accessors drop the "is" prefix, as
     * isAgencyUser and setAgencyUser.
     */
    private boolean isAgencyUser;
    /**
     * 代理人及是否默认代理人map
     */
    private Map<Long, Integer> agencyUserMap;
    /**
     * Holds full BasicAgentUserDto entries with key, status, tag and remark, whereas agencyUserMap
     * keeps only an Integer per agent.
     */
    private Map<Long, BasicAgentUserDto> agentUserMap;

    private String title;

    /**
     * A string code like the "1", "31" or "12" values that
     * StrategyUpdateRouteService.getValidatorByStrategyCode switches on.
     */
    private String strategyCode;

    private Long strategyId;

    /**
     * A type string of the kind StrategyUpdateRouteService.getStrategyUpdateService turns into a
     * StrategyTypeCodeEnum.
     */
    private String strategyType;

    /**
     * A String rather than a boolean, so callers compare text, and an unset value is null instead
     * of false.
     */
    private String isNew;

    private String accessTokenOld;

    /**
     * Boxed Integer, so an unset expiry stays null rather than reading as 0.
     */
    private Integer accessTokenExpire;
    /**
     * 加解密规则
     */
    private List<EncryptApiDto> encryptApiEditList;
    /**
     * ip策略
     */
    private Map<Long, IpPolicyDto> ipPolicyEditMap;

    /**
     * Initialised to false explicitly; its accessors are isShowDownloadCert and
     * setShowDownloadCert.
     */
    private boolean isShowDownloadCert = false;

    /**
     * One agent user id and secret held on their own, outside the entries in agentUserMap.
     */
    private Long signAgentUserId;

    private String signSecretKey;

    /**
     * Kept as a String, so any enabled or disabled test is a text comparison and null means unset.
     */
    private String authPluginEnable;
    //单点登录IP策略
    private Map<Long,SsoIpPolicyDto> ssoIpPolicyEditMap;

    public boolean isAgencyUser() {
        return isAgencyUser;
    }

    public void setAgencyUser(boolean agencyUser) {
        isAgencyUser = agencyUser;
    }

    public Map<Long, Integer> getAgencyUserMap() {
        return agencyUserMap;
    }

    public void setAgencyUserMap(Map<Long, Integer> agencyUserMap) {
        this.agencyUserMap = agencyUserMap;
    }

    public Map<Long, BasicAgentUserDto> getAgentUserMap() {
        return agentUserMap;
    }

    public void setAgentUserMap(Map<Long, BasicAgentUserDto> agentUserMap) {
        this.agentUserMap = agentUserMap;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStrategyCode() {
        return strategyCode;
    }

    public void setStrategyCode(String strategyCode) {
        this.strategyCode = strategyCode;
    }

    public Long getStrategyId() {
        return strategyId;
    }

    public void setStrategyId(Long strategyId) {
        this.strategyId = strategyId;
    }

    public String getStrategyType() {
        return strategyType;
    }

    public void setStrategyType(String strategyType) {
        this.strategyType = strategyType;
    }

    public String getIsNew() {
        return isNew;
    }

    public void setIsNew(String isNew) {
        this.isNew = isNew;
    }

    public String getAccessTokenOld() {
        return accessTokenOld;
    }

    public void setAccessTokenOld(String accessTokenOld) {
        this.accessTokenOld = accessTokenOld;
    }

    public Integer getAccessTokenExpire() {
        return accessTokenExpire;
    }

    public void setAccessTokenExpire(Integer accessTokenExpire) {
        this.accessTokenExpire = accessTokenExpire;
    }

    public List<EncryptApiDto> getEncryptApiEditList() {
        return encryptApiEditList;
    }

    public void setEncryptApiEditList(List<EncryptApiDto> encryptApiEditList) {
        this.encryptApiEditList = encryptApiEditList;
    }

    public Map<Long, IpPolicyDto> getIpPolicyEditMap() {
        return ipPolicyEditMap;
    }

    public void setIpPolicyEditMap(Map<Long, IpPolicyDto> ipPolicyEditMap) {
        this.ipPolicyEditMap = ipPolicyEditMap;
    }

    public boolean isShowDownloadCert() {
        return isShowDownloadCert;
    }

    public void setShowDownloadCert(boolean showDownloadCert) {
        isShowDownloadCert = showDownloadCert;
    }

    public Long getSignAgentUserId() {
        return signAgentUserId;
    }

    public void setSignAgentUserId(Long signAgentUserId) {
        this.signAgentUserId = signAgentUserId;
    }

    public String getSignSecretKey() {
        return signSecretKey;
    }

    public void setSignSecretKey(String signSecretKey) {
        this.signSecretKey = signSecretKey;
    }

    public String getAuthPluginEnable() {
        return authPluginEnable;
    }

    public void setAuthPluginEnable(String authPluginEnable) {
        this.authPluginEnable = authPluginEnable;
    }

    public Map<Long, SsoIpPolicyDto> getSsoIpPolicyEditMap() {
        return ssoIpPolicyEditMap;
    }

    public void setSsoIpPolicyEditMap(Map<Long, SsoIpPolicyDto> ssoIpPolicyEditMap) {
        this.ssoIpPolicyEditMap = ssoIpPolicyEditMap;
    }
}
