package kd.bos.openapi.common.wsdl;

import kd.bos.openapi.common.constant.RestSoapType;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.common.util.XmlUtil;

/**
 * SOAP messages for the web-service form of an API.
 */
public class SoapUtil {

    private SoapUtil() {
    }

    /**
     * A SOAP envelope of that version whose body holds the data as the element inputParam, in the
     * service's namespace when one is given.
     */
    public static String getSoapXml(Object data, RestSoapType type, String namespace, String inputParam) {
        boolean qualified = StringUtil.isNotEmpty(namespace);
        StringBuilder xml = new StringBuilder("<soap:Envelope xmlns:soap=\"").append(type.getEnvelopeNamespace()).append('"');
        if (qualified) {
            xml.append(" xmlns:ns=\"").append(namespace).append('"');
        }
        xml.append("><soap:Header/><soap:Body>");
        xml.append(XmlUtil.objectToXml(data, (qualified ? "ns:" : "") + inputParam));
        return xml.append("</soap:Body></soap:Envelope>").toString();
    }
}
