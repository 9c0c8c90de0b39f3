/*
 * Serializable mutable holder for one API record: its ID, number, name and a map of alternative
 * names, its owning app and object, HTTP method, operation, URL format, service type, version
 * fields, remark and a modification time. It has no logic beyond plain getters and setters. Each
 * setter stores the reference it is given and each getter returns that same reference, so the map
 * and the Date are shared with callers rather than copied.
 */
package kd.bos.openapi.form.plugin.cloudUpdate.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class ApiResourceItemResultDto implements Serializable {
    /**
     * Fixed so the serialized form stays compatible across recompiles; changing it makes
     * previously serialized instances fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 7408923616801051066L;

    private String productLine;
    /**
     * Boxed Long, so an unset ID reads back as null rather than 0; unboxing it without a null
     * check throws NullPointerException.
     */
    private Long apiId;
    private String number;
    private String name;
    /**
     * Stored by reference, so later changes to the caller's map show through this object.
     */
    private Map<String,String>  nameML;
    private String appId;
    private String appName;
    private String httpmethod;
    private String operation;
    private String urlformat;
    private String apiservicetype;
    private String version;
    private String isvid;
    private String cosmicver;
    private String remark;
    private String objId;
    private String objName;
    private String objNumber;
    /**
     * Date is mutable and the getter hands out this same instance, so a caller that modifies it
     * also changes the value held here.
     */
    private Date stdmodifytime;

    public Date getStdmodifytime() {
        return stdmodifytime;
    }

    public void setStdmodifytime(Date stdmodifytime) {
        this.stdmodifytime = stdmodifytime;
    }

    public String getObjName() {
        return objName;
    }

    public void setObjName(String objName) {
        this.objName = objName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getProductLine() {
        return productLine;
    }

    public void setProductLine(String productLine) {
        this.productLine = productLine;
    }

    public Long getApiId() {
        return apiId;
    }

    public void setApiId(Long apiId) {
        this.apiId = apiId;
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

    public String getHttpmethod() {
        return httpmethod;
    }

    public void setHttpmethod(String httpmethod) {
        this.httpmethod = httpmethod;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getUrlformat() {
        return urlformat;
    }

    public void setUrlformat(String urlformat) {
        this.urlformat = urlformat;
    }

    public String getApiservicetype() {
        return apiservicetype;
    }

    public void setApiservicetype(String apiservicetype) {
        this.apiservicetype = apiservicetype;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getIsvid() {
        return isvid;
    }

    public void setIsvid(String isvid) {
        this.isvid = isvid;
    }

    public String getCosmicver() {
        return cosmicver;
    }

    public void setCosmicver(String cosmicver) {
        this.cosmicver = cosmicver;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Map<String, String> getNameML() {
        return nameML;
    }

    /**
     * Keeps the caller's map itself, not a copy; passing null leaves getNameML returning null.
     */
    public void setNameML(Map<String, String> nameML) {
        this.nameML = nameML;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public String getObjNumber() {
        return objNumber;
    }

    public void setObjNumber(String objNumber) {
        // Unlike the name fields, objNumber is not read by any code here except its own getter.
        this.objNumber = objNumber;
    }
}
