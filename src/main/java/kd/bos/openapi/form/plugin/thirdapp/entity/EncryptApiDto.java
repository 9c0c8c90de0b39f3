package kd.bos.openapi.form.plugin.thirdapp.entity;

import java.io.Serializable;

/**
 * An API whose calls are encrypted: the row's id and the API's id.
 */
public class EncryptApiDto extends CommonEntryDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long apiId;

    public EncryptApiDto() {
    }

    public EncryptApiDto(Long rootId, Long id, Integer seq, Long apiId) {
        super(rootId, id, seq);
        this.apiId = apiId;
    }

    public Long getApiId() {
        return apiId;
    }

    public void setApiId(Long apiId) {
        this.apiId = apiId;
    }
}
