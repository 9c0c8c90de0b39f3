package kd.bos.openapi.form.plugin.cloudUpdate.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The full cloud APIs found: each item is the JSON text of one API, as the import form reads it.
 */
public class ApiInfoResultDto implements Serializable {
    private static final long serialVersionUID = -2313419587165210484L;

    private List<String> apiDataList;

    public List<String> getApiDataList() {
        return apiDataList;
    }

    public void setApiDataList(List<String> apiDataList) {
        this.apiDataList = apiDataList;
    }
}
