/*
 * Drives a test form that sends one request to a platform OpenAPI endpoint and shows the reply.
 * When the form data is created, the endpoint path and sample data passed in as custom parameters
 * become a full URL under the current domain, with a query string for GET or a formatted body for
 * POST; changing the protocol field rebuilds the body as JSON, XML or a SOAP 1.1/1.2 envelope.
 * Clicking send fetches an access token, builds a fresh HTTP client, checks that the URL stays on
 * the current host, scheme and port, and sends the request with token, account and identity
 * headers. A reply reporting unauthorized triggers one retry with a forced token, and the body,
 * message and trace id then fill three code editors.
 */
package kd.bos.openapi.form.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.RestSoapType;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.IOUtil;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.PathVariableUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.common.util.SysUtil;
import kd.bos.openapi.common.util.XmlUtil;
import kd.bos.openapi.common.wsdl.SoapUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.openapi.form.util.OpenApiTestUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

// 测试API插件
public class OpenApiTestApiPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(OpenApiTestApiPlugin.class);
    /**
     * Custom parameter keys read from the form show parameter: the sample request data, the
     * endpoint path that is appended after /kapi, and the flag that selects GET over POST.
     */
    private static final String PRE_DATA = "preData";           // 请求数据
    private static final String PRE_URL = "preUrl";             // 请求url
    private static final String IS_GET_METHOD = "isGetMethod";  // 接口的请求方式是get方法
    /**
     * Milliseconds used for the connect, pool-lease and socket timeouts in getRequestConfig, so
     * each stage may wait up to one minute.
     */
    private static final Integer TIME_OUT = 60000;
    /**
     * Values of the protocol field; any other value, or none, is treated as JSON by getReqStr and
     * getHeaderValue.
     */
    public static final String JSON_PROTOCOL = "json";
    public static final String XML = "xml";
    public static final String SOAP_1_1 = "soap1_1";
    public static final String SOAP_1_2 = "soap1_2";

    /**
     * Header name that carries the access token on both GET and POST test requests.
     */
    public static final String ACCESSTOKEN = "accessToken";
    /**
     * Only the send control gets a click listener, so click acts on that key alone.
     */
    private String[] buttons = new String[] {"send"};
    /**
     * Custom parameter keys for the input parameter name and namespace used when building XML or
     * SOAP bodies.
     */
    public static final String INPUTPARAM = "wsinputparam";
    public static final String NAMESPACE = "namespace";

    /**
     * Resource group passed to ResManager for every localized message in this class.
     */
    private static final String BOS_FORM_BUSINESS = "bos-open-formplugin";
    private static final String X_ACGW_IDENTITY = "x-acgw-identity";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(this.buttons);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // 测试API
        if (key.equals("send")) {
            FormShowParameter parameter = getView().getFormShowParameter();
            CodeEdit jsonCode = (CodeEdit) getView().getControl("jsoncode");
            // Text the user edited in the jsoncode editor wins, and the original custom parameter
            // is only a fallback when the editor has no text. For GET this value goes unused,
            // since testApi reads the URL field instead.
            Object preData = jsonCode.getText() != null ? jsonCode.getText() : parameter.getCustomParam(PRE_DATA);
            boolean isGetMethod = DataUtil.x(parameter.getCustomParam(IS_GET_METHOD));
            CodeEdit edit = (CodeEdit) getView().getControl("jsonresult");
            CodeEdit messageEdit = (CodeEdit) getView().getControl("jsonmessage");
            CloseableHttpResponse response = null;
            CloseableHttpClient httpClient = null;
            try {
                OpenApiTestUtil util = new OpenApiTestUtil();
                Map<String, Object> map = util.getAccessTokenByAppId();
                // A missing token stops the click before any HTTP call, and the thrown message
                // carries the util's request detail, or an empty string when there is none.
                if (null == map.get(OpenApiTestUtil.ACCESS_TOKEN)) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("获取accessToken失败，详细信息：%1$s", "OpenApiTestApiPlugin_9", BOS_FORM_BUSINESS, new Object[0]),map.get("request") != null ? map.get("request").toString() : ""));
                }
                // A new client is built for each click; the finally block closes it together with
                // the last response.
                httpClient = HttpClientBuilder.create().build();
                response = testApi(httpClient, parameter, preData, isGetMethod, map.get(OpenApiTestUtil.ACCESS_TOKEN).toString());
                String result = EntityUtils.toString(response.getEntity());
                JSONObject jsonObject = getResponseJsonObject(response, result);
                String traceId = response.getHeaders("traceId")[0].getElements()[0].getName();
                if (jsonObject != null && jsonObject.containsKey("status") && jsonObject.containsKey("errorCode")) {
                    boolean status = jsonObject.getBoolean("status");
                    String errorCode = jsonObject.getString("errorCode");
                    // Only a JSON reply with status false and the unauthorized error code leads to
                    // a retry, done once with a token from getAccessTokenByAppIdFocus. The retry's
                    // response, body, JSON and trace id replace the first ones, so everything
                    // shown comes from the second call.
                    if (!status && ApiErrorCode.HTTP_UNAUTHORIZED.getStatusCode().equals(errorCode)) {
                        map = util.getAccessTokenByAppIdFocus();
                        if (null == map.get(OpenApiTestUtil.ACCESS_TOKEN)) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("获取accessToken失败，详细信息：%1$s", "OpenApiTestApiPlugin_9", BOS_FORM_BUSINESS, new Object[0]),map.get("request") != null ? map.get("request").toString() : ""));
                        }
                        response = testApi(httpClient, parameter, preData, isGetMethod, map.get(OpenApiTestUtil.ACCESS_TOKEN).toString());
                        result = EntityUtils.toString(response.getEntity());
                        jsonObject = getResponseJsonObject(response, result);
                        traceId = response.getHeaders("traceId")[0].getElements()[0].getName();
                    }
                }
                // The notice depends only on the HTTP status code: for example 200 or 302 counts
                // as success, while 401 or 500 counts as failure.
                if (response.getStatusLine().getStatusCode() < 400) {
                    getView().showSuccessNotification(
                            ResManager.loadKDString("调用成功。", "OpenApiTestApiPlugin_1", BOS_FORM_BUSINESS, new Object[0]));
                } else {
                    getView().showErrorNotification(
                            ResManager.loadKDString("调用失败。", "OpenApiTestApiPlugin_2", BOS_FORM_BUSINESS, new Object[0]));
                }

                // A JSON message field is shown followed by the bare trace id. Otherwise the
                // OpenApi-Message header is used, with each double-spaced at marker moved onto a
                // new line so stack frames show one per line, and the trace id gets a traceId:
                // prefix. With neither present, the editor shows a blank line and the trace id.
                if (jsonObject != null && jsonObject.get("message") != null) {
                    String stack = jsonObject.get("message")!=null?jsonObject.get("message").toString():"";
                    messageEdit.setText(stack.concat("\n").concat(traceId));
                }else {
                    Header header = response.getFirstHeader("OpenApi-Message");
                    String message = "";
                    if(header != null) {
                        message = header.getValue();
                        message = message.replace("  at  ", "\n  at ");
                    }
                    messageEdit.setText(message.concat("\n").concat("traceId:"+traceId));
                }
                edit.setText(result);
            } catch (Throwable e) {
                edit.setText(e.getMessage());
                String msg = String.format(
                        ResManager.loadKDString("发生异常，调用失败 - %1$s。", "OpenApiTestApiPlugin_7", BOS_FORM_BUSINESS, new Object[0]), e.getMessage());
                getView().showErrorNotification(msg);
                log.info("发生异常，调用失败:", e);
            } finally {
                IOUtil.closeQuietly(response);
                IOUtil.closeQuietly(httpClient);
            }
        }
    }
    /**
     * Returns the reply body as a JSON object, or null when it is not valid JSON or is JSON of
     * another shape such as an array, because the failed cast is caught as well; callers then fall
     * back to the header message. A null response is rejected with an interface error.
     */
    private JSONObject getResponseJsonObject(CloseableHttpResponse response, String result) {
        if(response == null) {
            throw new KDBizException(ResManager.loadKDString("接口异常。", "OpenApiTestApiPlugin_0", BOS_FORM_BUSINESS, new Object[0]));
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = (JSONObject) JsonUtil.parseJson(result);
        }catch (Exception ex){
            log.info(ResManager.loadKDString("测试API时，返回结果不是json对象 ",
                    "OpenApiTestApiPlugin_3", BOS_FORM_BUSINESS, new Object[0])+ex);
        }
        return jsonObject;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        try {
            FormShowParameter parameter = getView().getFormShowParameter();
            // The original sample data is parsed from the custom parameter, not from the editor,
            // because the editor is filled only later in this method.
            Object preData = JsonUtil.parseJson((String) parameter.getCustomParam(PRE_DATA));
            boolean isGetMethod = DataUtil.x(parameter.getCustomParam(IS_GET_METHOD));
            String urlCosmic = UrlService.getDomainContextUrl();
            // Endpoint paths arrive without the /kapi prefix: for example /v2/x/{id} becomes
            // /kapi/v2/x/{id} and is later placed after the domain context URL.
            String preUrl = "/kapi" + parameter.getCustomParam(PRE_URL);
            Label meth = (Label)this.getControl("httpmethod");
            Label url = (Label)this.getControl("url");
            if (isGetMethod) {
                // GET has no body, so the body panel and protocol selector are hidden and only the
                // editable URL field is shown.
                getView().setVisible(Boolean.FALSE, "flexpanelap3", "protocol");
                getView().setVisible(true, "url_text");
                meth.setText("GET");
                Map<String, Object> getDataMap = getMethodData(preData);
                // An empty orderBy is dropped so the query string does not carry orderBy= with no
                // value.
                if ("".equals(getDataMap.get("orderBy"))) {
                    getDataMap.remove("orderBy");
                }
                StringBuilder sb = new StringBuilder();
                // Builds the query from the merged parameters. Each entry first gets an &
                // separator, but a key matching a {key} placeholder in the path is substituted
                // there and its separator is removed. Example: path /kapi/v2/x/{id} with name=a
                // then id=5 gives name=a, then name=a& trimmed back to name=a, and the path
                // becomes /kapi/v2/x/5.
                for (Map.Entry<String, Object> entry : getDataMap.entrySet()) {
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    Object value = entry.getValue();
                    // Array values repeat the key, e.g. tags [1,2] gives tags=1&tags=2; keys and
                    // values are appended as they are, and testApi later turns spaces into +.
                    if (value instanceof JSONArray) {
                        JSONArray valArray = (JSONArray)value;
                        for (int i = 0; i < valArray.size(); i++) {
                            sb.append(i == 0 ? "" : '&').append(entry.getKey()).append('=').append(valArray.get(i));
                        }
                    } else {
                        String key = entry.getKey();
                        String pathvariable = "{" + key + "}";
                        if (preUrl.contains(pathvariable)) {
                            if (sb.length() > 0) {
                                sb.replace(sb.length() - 1, sb.length(), "");
                            }
                            preUrl = preUrl.replace(pathvariable, String.valueOf(value));
                        } else {
                            sb.append(key).append('=').append(value);
                        }
                    }
                }
                // The ? is added only when some query pair remains, so a URL whose parameters all
                // went into the path has none; the path and then the domain are inserted in front.
                if (StringUtil.isNotEmpty(sb.toString())) {
                    sb.insert(0, '?');
                }
                sb.insert(0, preUrl);
                sb.insert(0, urlCosmic);
                String getUrl = sb.toString().trim();
                getModel().setValue("url_text",getUrl);
                // The built URL is also kept in the page cache under GetUrl, and the split panel
                // is collapsed for GET mode.
                getPageCache().put("GetUrl", getUrl);
                Container con = (Container)getControl("splitpanelap");
                con.setCollapse(true);
            } else {
                // POST shows both the protocol selector and the URL. The body editor starts as
                // pretty-printed JSON with null fields kept, whatever the protocol field holds,
                // until that field changes.
                getView().setVisible(Boolean.TRUE, "protocol", "url_text");
                getView().setVisible(Boolean.FALSE, "flexpanelap3");
                CodeEdit jsonCode = (CodeEdit) getView().getControl("jsoncode");
                if (preData != null) {
                    String json = JSON.toJSONString(preData, SerializerFeature.PrettyFormat,
                            SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
                    jsonCode.setText(json);
                }
                String urlvalue = urlCosmic + preUrl;
                // For paths with placeholders the same merged data fills them, but unlike GET
                // nothing moves into a query string and the body keeps every field. getMethodData
                // throws when the data is not a JSON object, which ends up as a notification
                // below.
                if (PathVariableUtil.isPathVariableUri(urlvalue)) {
                    Map<String, Object> getDataMap = getMethodData(preData);
                    for (Map.Entry<String, Object> entry : getDataMap.entrySet()) {
                        Object value = entry.getValue();
                        String key = entry.getKey();
                        String pathvariable = "{" + key + "}";
                        if (urlvalue.contains(pathvariable)) {
                            urlvalue = urlvalue.replace(pathvariable, String.valueOf(value));
                        }
                    }
                }
                getModel().setValue("url_text",urlvalue);
                meth.setText("POST");
            }
        } catch (KDException e) {
            // Platform exceptions show only their message, while any other exception opens the
            // shared error dialog.
            getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // In production the send button is disabled, so the form only previews the request there;
        // getReqStr enables it again only outside production.
        if (SysUtil.isProdEnv()) {
            getView().setEnable(Boolean.FALSE, "send");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Changing the protocol regenerates the body from the original sample data, which discards
        // any edits made in the editor.
        if(propName.equalsIgnoreCase("protocol")){
            FormShowParameter parameter = getView().getFormShowParameter();
            Object preData = JsonUtil.parseJson((String) parameter.getCustomParam(PRE_DATA));
            String protocolType = getModel().getValue("protocol") == null ? JSON_PROTOCOL : getModel().getValue("protocol").toString();
            CodeEdit jsonCode = (CodeEdit) getView().getControl("jsoncode");
            jsonCode.setText(getReqStr(protocolType,preData));
        }
    }

    /**
     * 进行API测试
     *
     * @param httpClient
     * @param parameter
     * @param data
     * @param isGetMethod
     * @param token
     */
    @SuppressWarnings("unchecked")
    private CloseableHttpResponse testApi(CloseableHttpClient httpClient, FormShowParameter parameter, Object data,
            boolean isGetMethod, String token) throws Exception {
        // When the request context has no third-party app id, it is filled from the third_app
        // record whose number is openapi_unittest, before any identity header is read.
        if(null == RequestContext.get().getApi3rdAppId() ) {
            RequestContext.get().setApi3rdAppId(QueryServiceHelper.queryOne("third_app", "Id", new QFilter("number", "=", "openapi_unittest").toArray()).getString("Id"));
        }
        Map<String, String> header = new HashMap<String, String>(4);
        if (isGetMethod) {
            // The URL comes from the url_text field as the user may have edited it; spaces become
            // + and double quotes are removed before the host check, so name=a b becomes name=a+b.
            String fullUrl = getModel().getValue("url_text").toString().replace(' ', '+').replace("\"", "");
            checkRequestUrl(fullUrl);
            return doGet(httpClient, fullUrl, token);
        }
        String fullUrl = getModel().getValue("url_text").toString().replace(' ', '+').replace("\"", "");
        checkRequestUrl(fullUrl);
        // Content-Type follows the protocol field and defaults to JSON when it is empty; the body
        // is the string form of the data that click passed in.
        String protocolType = getModel().getValue("protocol") == null ? JSON_PROTOCOL : getModel().getValue("protocol").toString();
        header.put("Content-Type", getHeaderValue(protocolType));
        header.put(ACCESSTOKEN, token);
        header.put("accountId", RequestContext.get().getAccountId());
        Map<String, String> identityByThirdApp = getIdentityByThirdApp();
        // The identity header is added only when the util returns a non-empty map.
        if (!CollectionUtil.isEmpty(identityByThirdApp)) {
            header.put(X_ACGW_IDENTITY, identityByThirdApp.get(X_ACGW_IDENTITY));
            log.info("api测试请求详情：url:{}；header中x-acgw-identity的值为:{}", getModel().getValue("url_text").toString(), header.get(X_ACGW_IDENTITY));
        }
        return doPost(httpClient, fullUrl, header, data.toString());
    }

    // 请求地址须与当前服务的域名、协议和端口一致
    private static void checkRequestUrl(String url) throws URISyntaxException {
        URI target = new URI(url);
        URI base = new URI(UrlService.getDomainContextUrl());
        if (target.getHost() == null || !target.getHost().equalsIgnoreCase(base.getHost())
                || !String.valueOf(target.getScheme()).equalsIgnoreCase(base.getScheme())
                || portOf(target) != portOf(base)) {
            throw new KDBizException(ResManager.loadKDString("参数格式错误。",
                    "OpenApiTestApiPlugin_5", BOS_FORM_BUSINESS, new Object[0]));
        }
    }

    private static int portOf(URI uri) {
        // Fills in default ports so an explicit and an implied port compare equal: https without a
        // port counts as 443, and any other scheme counts as 80.
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    private String getReqStr(String protocolType,Object preData){
        FormShowParameter parameter = getView().getFormShowParameter();
        String nameSpace = (String) parameter.getCustomParam(NAMESPACE);
        String inputParam = (String) parameter.getCustomParam(INPUTPARAM);
        String reqStr;
        if (XML.equalsIgnoreCase(protocolType)) {
            try {
                // XML bodies are built from the data with the input parameter name, and a
                // conversion error puts the error text into the editor instead of a body.
                reqStr = XmlUtil.objectToXml(preData, inputParam);
            } catch (Exception e) {
                reqStr = e.getMessage();
            }
            // Sending is enabled again outside production, which undoes a disable left by an
            // earlier SOAP choice.
            getView().setEnable(Boolean.valueOf(!SysUtil.isProdEnv()),"send");
        } else if (SOAP_1_1.equalsIgnoreCase(protocolType)) {
            // SOAP needs the input parameter name to wrap the data. When there is data but no
            // name, a hint is shown and sending is disabled. Only the xml and json branches enable
            // it again, outside production.
            if(preData != null && StringUtil.isEmpty(inputParam)) {
                reqStr = ResManager.loadKDString("若要使用soap报文，请填写webService信息的输入参数名。",
                    "OpenApiTestApiPlugin_4", BOS_FORM_BUSINESS, new Object[0]);
                getView().setEnable(Boolean.FALSE,"send");
             }else {
                try {
                    // The envelope uses the namespace and input parameter from the custom
                    // parameters, and an error becomes the editor text just as for XML.
                    reqStr = SoapUtil.getSoapXml(preData, RestSoapType.SOAP1_1, nameSpace, inputParam);
                } catch (Exception e) {
                    reqStr = e.getMessage();
                }
            }
        } else if (SOAP_1_2.equalsIgnoreCase(protocolType)) {
            if(preData != null && StringUtil.isEmpty(inputParam)) {
                reqStr = ResManager.loadKDString("若要使用soap报文，请填写webService信息的输入参数名。",
                    "OpenApiTestApiPlugin_4", BOS_FORM_BUSINESS, new Object[0]);
                getView().setEnable(Boolean.FALSE,"send");
            }else {
                try {
                    reqStr = SoapUtil.getSoapXml(preData, RestSoapType.SOAP1_2, nameSpace, inputParam);
                } catch (Exception e) {
                    reqStr = e.getMessage();
                }
            }
        } else {
            // JSON is the default for any other protocol value: pretty-printed, with null fields
            // kept and dates formatted.
            getView().setEnable(Boolean.valueOf(!SysUtil.isProdEnv()),"send");
            reqStr = JSON.toJSONString(preData, SerializerFeature.PrettyFormat,
                    SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
        }
        return  reqStr;
    }

    private String getHeaderValue(String protocolType){
        String header = null;
        // Maps the protocol to a Content-Type: xml gives application/xml, SOAP 1.1 gives text/xml,
        // SOAP 1.2 gives application/soap+xml, and anything else, null included, gives
        // application/json.
        if (XML.equalsIgnoreCase(protocolType)) {
            header = "application/xml";
        } else if (SOAP_1_1.equalsIgnoreCase(protocolType)) {
            header= "text/xml";
        } else if (SOAP_1_2.equalsIgnoreCase(protocolType)) {
            header = "application/soap+xml";
        } else {
            header = "application/json";
        }
        return  header;
    }

    /**
     * 获取GET请求的参数集合
     *
     * @param preData
     * @return
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getMethodData(Object preData) {
        // Only a JSON object is accepted; an array, a plain string or null raises the
        // parameter-format error.
        if (!(preData instanceof Map)) {
            throw new KDBizException(ResManager.loadKDString("参数格式错误。",
                    "OpenApiTestApiPlugin_5", BOS_FORM_BUSINESS, new Object[0]));
        }
        Map<String, Object> map = (Map<String, Object>)preData;
        // Parameters are the nested data object, if present, merged with every other top-level
        // entry, and a top-level key overwrites the same key inside data. The nested map itself is
        // filled, so the caller's parsed object changes too. Example: {data:{id:5}, orderBy:""}
        // gives {id:5, orderBy:""}.
        Map<String, Object> getDataMap = (Map<String, Object>)map.get("data");
        if (getDataMap == null) {
            // Without a data entry, a new map sized to the top level is used instead.
            getDataMap = new HashMap<String, Object>(map.size());
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if ("data".equals(entry.getKey())) {
                continue;
            }
            getDataMap.put(entry.getKey(), entry.getValue());
        }
        return getDataMap;
    }

    private RequestConfig getRequestConfig(){
        // Built afresh for each request, with one-minute connect, pool-lease and socket timeouts,
        // and with redirects followed.
        return RequestConfig
                .custom()
                .setConnectTimeout(TIME_OUT)
                .setConnectionRequestTimeout(TIME_OUT)
                .setSocketTimeout(TIME_OUT)
                .setRedirectsEnabled(true).build();
    }
    /**
     * GET测试
     *
     * @param httpClient
     * @param url
     * @param token
     * @return
     * @throws Exception
     */
    private CloseableHttpResponse doGet(CloseableHttpClient httpClient, String url, String token) throws Exception {
        // The URL goes through URIBuilder, so a malformed address fails before anything is sent.
        URIBuilder uriBuilder = new URIBuilder(url);
        HttpGet httpGet = new HttpGet(uriBuilder.build());
        Map<String, String> identityByThirdApp = getIdentityByThirdApp();
        if (!CollectionUtil.isEmpty(identityByThirdApp)) {
            httpGet.setHeader(X_ACGW_IDENTITY, identityByThirdApp.get(X_ACGW_IDENTITY));
            log.info("api测试请求详情：url:{}；header中x-acgw-identity的值为:{}", url, httpGet.getHeaders(X_ACGW_IDENTITY));
        }
        // The token and account headers match the POST ones; the Content-Type is set here even
        // though a GET carries no body.
        httpGet.setHeader("Content-Type", "application/x-www-form-urlencoded");
        httpGet.setHeader(ACCESSTOKEN, token);
        httpGet.setHeader("accountId", RequestContext.get().getAccountId());
        RequestConfig requestConfig = getRequestConfig();
        httpGet.setConfig(requestConfig);
        // The request runs on the client that click created, which closes it.
        return httpClient.execute(httpGet);
    }

    //获取到x-acgw-identity的Header值
    private Map<String, String> getIdentityByThirdApp() {
        // A new util is made for each call, and both doGet and the POST branch of testApi call
        // this, so each request asks for the identity once.
        OpenApiTestUtil util = new OpenApiTestUtil();
        return util.getIdentityByThirdApp();
    }

    /**
     * POST测试
     *
     * @param httpClient
     * @param url
     * @param header
     * @param reqStr
     * @return
     * @throws IOException
     */
    private CloseableHttpResponse doPost(CloseableHttpClient httpClient, String url, Map<String, String> header,
            String reqStr) throws IOException {
        HttpPost httpPost = new HttpPost(url);

        // The body is encoded as UTF-8, while the Content-Type that describes it comes from the
        // header map built in testApi.
        StringEntity entity = new StringEntity(reqStr, "UTF-8");
        RequestConfig requestConfig = getRequestConfig();
        httpPost.setConfig(requestConfig);

        httpPost.setEntity(entity);
        Set<Map.Entry<String, String>> entrySet = header.entrySet();
        // setHeader replaces any earlier header with the same name, so each map entry is sent
        // once.
        entrySet.stream().forEach(it -> httpPost.setHeader(it.getKey(), it.getValue()));
        return httpClient.execute(httpPost);
    }

}
