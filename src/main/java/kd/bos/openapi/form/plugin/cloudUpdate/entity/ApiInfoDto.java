package kd.bos.openapi.form.plugin.cloudUpdate.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The cloud API ids to fetch in full, with the product line the service stamps on.
 */
public class ApiInfoDto implements Serializable {
    private static final long serialVersionUID = 5211871660383142637L;

    private List<Long> apiIdList;
    private String productLine;

    public List<Long> getApiIdList() {
        return apiIdList;
    }

    public void setApiIdList(List<Long> apiIdList) {
        this.apiIdList = apiIdList;
    }

    public String getProductLine() {
        return productLine;
    }

    public void setProductLine(String productLine) {
        this.productLine = productLine;
    }
}
