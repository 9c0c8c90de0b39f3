package kd.bos.openapi.form.plugin.callback;

/**
 * The call-back addresses of one call-back record (fid): the common URL, the path-variable URL
 * and whether its basic-auth agent is usable ("1") or not ("0").
 */
public class CallBackInfo {

    private Long fid;

    private String commUrl;

    private String pathVarUrl;

    private String status;

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public String getCommUrl() {
        return commUrl;
    }

    public void setCommUrl(String commUrl) {
        this.commUrl = commUrl;
    }

    public String getPathVarUrl() {
        return pathVarUrl;
    }

    public void setPathVarUrl(String pathVarUrl) {
        this.pathVarUrl = pathVarUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
