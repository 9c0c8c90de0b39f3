// Stand-in host: the gateway's WSDL address: GET /kapi<urlformat>?wsdl describes the stored web-service API of that URL to a caller with a token from login.
package host;

import java.util.List;

import com.sun.net.httpserver.HttpExchange;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

final class WsdlRoute {

    private WsdlRoute() {
    }

    /** Answers a WSDL request (status and body), or null when the request asks for no WSDL. */
    static Object[] answer(HttpExchange exchange) {
        if (!"wsdl".equalsIgnoreCase(exchange.getRequestURI().getQuery())) {
            return null;
        }
        if (!Gateway.isAccessToken(exchange.getRequestHeaders().getFirst("access_token"))) {
            return new Object[]{401, "invalid access_token"};
        }
        String url = exchange.getRequestURI().getPath().substring("/kapi".length());
        List<DynamicObject> apis = Store.find("openapi_apilist", new QFilter("urlformat", "=", url));
        if (apis.isEmpty()) {
            return new Object[]{404, "no API " + url};
        }
        DynamicObject api = apis.get(0);
        String ns = api.getString("namespace");
        String op = api.getString("number");
        String in = api.getString("wsinputparam");
        String out = api.getString("wsoutputparam");
        return new Object[]{200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:tns=\"" + ns + "\" targetNamespace=\"" + ns + "\">\n"
                + "  <wsdl:message name=\"" + op + "Request\"><wsdl:part name=\"" + in + "\"/></wsdl:message>\n"
                + "  <wsdl:message name=\"" + op + "Response\"><wsdl:part name=\"" + out + "\"/></wsdl:message>\n"
                + "  <wsdl:portType name=\"" + op + "PortType\"><wsdl:operation name=\"" + op + "\">"
                + "<wsdl:input message=\"tns:" + op + "Request\"/><wsdl:output message=\"tns:" + op + "Response\"/></wsdl:operation></wsdl:portType>\n"
                + "</wsdl:definitions>\n"};
    }
}
