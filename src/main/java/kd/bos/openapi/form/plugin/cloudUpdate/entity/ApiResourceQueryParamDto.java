/*
 * Serializable bean carrying query filters: cloud, app and object codes, a list of API IDs, a sort
 * code, version, remark, isvid and status. It has only plain accessors, so any field never set
 * stays null, and the list is held by reference.
 */
package kd.bos.openapi.form.plugin.cloudUpdate.entity;

import java.io.Serializable;
import java.util.List;

public class ApiResourceQueryParamDto implements Serializable {
    private static final long serialVersionUID = 3011443623432939026L;

    private String cloudCode;
    private String appCode;
    private String objCode;
    /**
     * Stored by reference, so later adds or removes on the caller's list change this filter too.
     */
    private List<Long> apiIdList;
    private String customsortCode;
    private String version;
    private String remark;
    private String isvid;
    /**
     * Plain string with no validation; whatever a caller sets is kept as given.
     */
    private String status;

    public String getIsvid() {
        return isvid;
    }

    public void setIsvid(String isvid) {
        this.isvid = isvid;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getObjCode() {
        return objCode;
    }

    public void setObjCode(String objCode) {
        this.objCode = objCode;
    }

    public String getCustomsortCode() {
        return customsortCode;
    }

    public void setCustomsortCode(String customsortCode) {
        this.customsortCode = customsortCode;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCloudCode() {
        return cloudCode;
    }

    public void setCloudCode(String cloudCode) {
        this.cloudCode = cloudCode;
    }

    public List<Long> getApiIdList() {
        return apiIdList;
    }

    public void setApiIdList(List<Long> apiIdList) {
        this.apiIdList = apiIdList;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
