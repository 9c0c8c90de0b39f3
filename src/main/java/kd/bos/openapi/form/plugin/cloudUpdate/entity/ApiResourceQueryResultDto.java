/*
 * One page of a paged cloud API query, as findApiByPage returns it: the page's items plus a count
 * that spans the whole query, so a caller can work out the number of pages.
 */
package kd.bos.openapi.form.plugin.cloudUpdate.entity;

import java.io.Serializable;
import java.util.List;

/**
 * One page of cloud APIs and the total count that matched the query.
 */
public class ApiResourceQueryResultDto implements Serializable {
    private static final long serialVersionUID = -6140381215950781342L;

    /**
     * Counts every match, not just this page's items; for example, 45 matches at a page size of 20
     * gives three pages.
     */
    private Long totalCount;
    private List<ApiResourceItemResultDto> apiList;

    public Long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Long totalCount) {
        this.totalCount = totalCount;
    }

    public List<ApiResourceItemResultDto> getApiList() {
        return apiList;
    }

    public void setApiList(List<ApiResourceItemResultDto> apiList) {
        this.apiList = apiList;
    }
}
