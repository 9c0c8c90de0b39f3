package kd.bos.openapi.form.plugin.thirdapp.entity;

import java.io.Serializable;

/**
 * An entry row of a third-party app: the app's id (fid), the row's id and its seq.
 */
public class CommonEntryDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long fid;

    private Long entryId;

    private Integer seq;

    public CommonEntryDto() {
    }

    public CommonEntryDto(Long rootId, Long id, Integer seq) {
        this.fid = rootId;
        this.entryId = id;
        this.seq = seq;
    }

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }
}
