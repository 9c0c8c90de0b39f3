package kd.bos.openapi.form.plugin.cloudUpdate.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The cloud APIs whose subscription is revoked, with the product line the service stamps on.
 */
public class ApiResourcePublishDto implements Serializable {
    private static final long serialVersionUID = 8390170935461532106L;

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
