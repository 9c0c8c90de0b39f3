/*
 * Holds one single-sign-on IP policy entry, a domain or IP string, plus the root id, entry id and
 * sequence kept by CommonEntryDto. ofThirdApp builds it from a saved entry row and takes the root
 * id from the parent row. ofEdit builds it from an edit-form row: the app id comes in as an
 * argument, the entry id comes from "thirdipid1", and seq is left null. A null row gives an empty
 * instance in both factories.
 */
package kd.bos.openapi.form.plugin.thirdapp.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class SsoIpPolicyDto extends CommonEntryDto implements Serializable {

    private String domainIp;

    public SsoIpPolicyDto() {

    }

    public static SsoIpPolicyDto ofThirdApp(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return new SsoIpPolicyDto();
        }
        return new SsoIpPolicyDto(((DynamicObject) dynamicObject.getParent()).getLong("id")
                , dynamicObject.getLong("id")
                , dynamicObject.getInt("seq")
                , dynamicObject.getString("domain_ip"));
    }

    public static SsoIpPolicyDto ofEdit(DynamicObject dynamicObject, Long thirdId) {
        if (dynamicObject == null) {
            return new SsoIpPolicyDto();
        }
        return new SsoIpPolicyDto(thirdId
                ,dynamicObject.getLong("thirdipid1")
                , null
                ,dynamicObject.getString("domain_ip"));
    }


    public SsoIpPolicyDto(Long rootId, Long id, Integer seq, String domainIp) {
        super(rootId,id,seq);
        this.domainIp = domainIp;
    }

    public String getDomainIp() {
        return domainIp;
    }

    public void setDomainIp(String domainIp) {
        this.domainIp = domainIp;
    }
}
