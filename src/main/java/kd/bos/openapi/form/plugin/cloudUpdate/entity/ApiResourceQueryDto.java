package kd.bos.openapi.form.plugin.cloudUpdate.entity;

import java.io.Serializable;

/**
 * A page query of cloud APIs: the filter, the page (1-based here, the service sends it 0-based),
 * the page size and the product line.
 */
public class ApiResourceQueryDto implements Serializable {
    private static final long serialVersionUID = 1796204532386402259L;

    private ApiResourceQueryParamDto data;
    private Integer pageNo;
    private Integer pageSize;
    private String productLine;

    public ApiResourceQueryParamDto getData() {
        return data;
    }

    public void setData(ApiResourceQueryParamDto data) {
        this.data = data;
    }

    public Integer getPageNo() {
        return pageNo;
    }

    public void setPageNo(Integer pageNo) {
        this.pageNo = pageNo;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public String getProductLine() {
        return productLine;
    }

    public void setProductLine(String productLine) {
        this.productLine = productLine;
    }
}
