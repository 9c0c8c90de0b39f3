package kd.bos.openapi.form.plugin.thirdapp.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An IP rule row: the address range, its policy type and its IP type.
 */
public class IpPolicyDto extends CommonEntryDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String startIp;

    private String endIp;

    private String policyType;

    private String ipType;

    public IpPolicyDto() {
    }

    public IpPolicyDto(Long rootId, Long id, Integer seq, DynamicObject row) {
        super(rootId, id, seq);
        this.startIp = row.getString("startip");
        this.endIp = row.getString("endip");
        this.policyType = row.getString("policytype");
        this.ipType = row.getString("iptype");
    }

    /**
     * A row of the stored app: the root id is its parent's id. A null row gives an empty DTO.
     */
    public static IpPolicyDto ofThirdApp(DynamicObject row) {
        if (row == null) {
            return new IpPolicyDto();
        }
        return new IpPolicyDto(((DynamicObject) row.getParent()).getLong("id"), row.getLong("id"), row.getInt("seq"), row);
    }

    /**
     * A row of the edit dialog: the id comes from thirdipid, seq is left null.
     */
    public static IpPolicyDto ofEdit(DynamicObject row, Long thirdId) {
        if (row == null) {
            return new IpPolicyDto();
        }
        return new IpPolicyDto(thirdId, row.getLong("thirdipid"), null, row);
    }

    public String getStartIp() {
        return startIp;
    }

    public void setStartIp(String startIp) {
        this.startIp = startIp;
    }

    public String getEndIp() {
        return endIp;
    }

    public void setEndIp(String endIp) {
        this.endIp = endIp;
    }

    public String getPolicyType() {
        return policyType;
    }

    public void setPolicyType(String policyType) {
        this.policyType = policyType;
    }

    public String getIpType() {
        return ipType;
    }

    public void setIpType(String ipType) {
        this.ipType = ipType;
    }
}
