/*
 * Carries one basic-auth agent user entry on top of the root id, entry id and sequence kept by
 * CommonEntryDto: the agent user id, a secret key, an enabled flag, an optional date window, a
 * system tag and a remark. Two static factories fill it from a DynamicObject row. ofThirdApp reads
 * a saved entry row whose parent is the app record, while ofBasicAuthEdit reads an edit-form row
 * whose parent holds the app id under "thirdId". Both return an empty instance for a null row
 * instead of throwing. Neither factory sets startDate or endDate, so these stay null unless a
 * caller sets them.
 */
package kd.bos.openapi.form.plugin.thirdapp.entity;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class BasicAgentUserDto extends CommonEntryDto implements Serializable {

    private static final long serialVersionUID = 2712692753985524205L;

    private Long agentUserId;

    private String secretKey;

    private Boolean status;

    private Date startDate;

    private Date endDate;

    private String systag;

    private String remark;

    public BasicAgentUserDto() {
    }

    /**
     * Root id, entry id and sequence go to CommonEntryDto; systag, remark and the dates are left
     * for the setters.
     */
    public BasicAgentUserDto(Long rootId, Long id, Integer seq, Long agentUserId, String secretKey, Boolean status) {
        super(rootId, id, seq);
        this.agentUserId = agentUserId;
        this.secretKey = secretKey;
        this.status = status;
    }

    public static BasicAgentUserDto ofThirdApp(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return new BasicAgentUserDto();
        }
        // The root id comes from the parent row's "id", so the row must hang under a parent that
        // is a DynamicObject for the cast to succeed, and "agentuserid.id" reads the id of the
        // referenced agent user.
        BasicAgentUserDto basicAgentUserDto = new BasicAgentUserDto(((DynamicObject) dynamicObject.getParent()).getLong("id")
                , dynamicObject.getLong("id")
                , dynamicObject.getInt("seq")
                , dynamicObject.getLong("agentuserid.id")
                , dynamicObject.getString("basesigncode")
                , dynamicObject.getBoolean("basicstatus"));
        basicAgentUserDto.setSystag(dynamicObject.getString("systag"));
        basicAgentUserDto.setRemark(dynamicObject.getString("remark"));
        return basicAgentUserDto;
    }

    public static BasicAgentUserDto ofBasicAuthEdit(DynamicObject dynamicObject){
        BasicAgentUserDto basicAgentUserDto = new BasicAgentUserDto();
        if (dynamicObject == null) {
            return basicAgentUserDto;
        }
        // Unlike ofThirdApp, this path takes the entry id from "basicauthid" instead of "id" and
        // sets no sequence.
        basicAgentUserDto.setAgentUserId(dynamicObject.getLong("agentuserid.id"));
        basicAgentUserDto.setEntryId(dynamicObject.getLong("basicauthid"));
        // The app id is read from the parent's "thirdId" field rather than its "id", and is stored
        // through setFid.
        basicAgentUserDto.setFid(((DynamicObject) dynamicObject.getParent()).getLong("thirdId"));
        basicAgentUserDto.setSecretKey(dynamicObject.getString("basesigncode"));
        basicAgentUserDto.setStatus(dynamicObject.getBoolean("basicstatus"));
        basicAgentUserDto.setSystag(dynamicObject.getString("systag"));
        basicAgentUserDto.setRemark(dynamicObject.getString("remark"));
        return basicAgentUserDto;
    }

    public Long getAgentUserId() {
        return agentUserId;
    }

    public void setAgentUserId(Long agentUserId) {
        this.agentUserId = agentUserId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getSystag() {
        return systag;
    }

    public void setSystag(String systag) {
        this.systag = systag;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
