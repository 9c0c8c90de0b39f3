package kd.bos.open.res.model;

import java.io.Serializable;

/**
 * The resource-client application of this account: the app code the cloud knows it by, the shared
 * signing key, the cloud account and the cloud's address.
 */
public class ThirdAppApplyDto implements Serializable {

    private static final long serialVersionUID = 2862734310561045208L;

    private String thirdcode;

    private String publickey;

    private String secretKey;

    private String targetaccountid;

    private String targeturl;

    public String getThirdcode() {
        return thirdcode;
    }

    public void setThirdcode(String thirdcode) {
        this.thirdcode = thirdcode;
    }

    public String getPublickey() {
        return publickey;
    }

    public void setPublickey(String publickey) {
        this.publickey = publickey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getTargetaccountid() {
        return targetaccountid;
    }

    public void setTargetaccountid(String targetaccountid) {
        this.targetaccountid = targetaccountid;
    }

    public String getTargeturl() {
        return targeturl;
    }

    public void setTargeturl(String targeturl) {
        this.targeturl = targeturl;
    }

    /** The keys stay out of the text: it is logged. */
    @Override
    public String toString() {
        return "ThirdAppApplyDto{thirdcode=" + thirdcode + ", targetaccountid=" + targetaccountid + ", targeturl="
            + targeturl + "}";
    }
}
