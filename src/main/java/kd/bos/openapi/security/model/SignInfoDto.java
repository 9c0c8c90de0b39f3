/*
 * A serializable bean holding the four strings that the signing interface in
 * kd.bos.openapi.security takes beside a key; it only stores them and checks nothing, so null or
 * empty values reach the signer unchanged.
 */
package kd.bos.openapi.security.model;

import java.io.Serializable;

/**
 * What a digest signature covers: the content, the time and nonce sent beside it, and the kind of
 * authentication.
 */
public class SignInfoDto implements Serializable {

    /**
     * Fixed so that serialized instances stay readable across rebuilds; changing it stops older
     * serialized forms from being read.
     */
    private static final long serialVersionUID = -1190865541713658722L;

    private String content;

    private String dateTime;

    private String signatureNonce;

    private String authType;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getSignatureNonce() {
        return signatureNonce;
    }

    public void setSignatureNonce(String signatureNonce) {
        this.signatureNonce = signatureNonce;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }
}
