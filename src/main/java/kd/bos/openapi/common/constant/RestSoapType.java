package kd.bos.openapi.common.constant;

/**
 * The SOAP versions a REST body can be wrapped in, with the envelope namespace of each.
 */
public enum RestSoapType {
    SOAP1_1("http://schemas.xmlsoap.org/soap/envelope/"),
    SOAP1_2("http://www.w3.org/2003/05/soap-envelope");

    private final String envelopeNamespace;

    RestSoapType(String envelopeNamespace) {
        this.envelopeNamespace = envelopeNamespace;
    }

    public String getEnvelopeNamespace() {
        return envelopeNamespace;
    }
}
