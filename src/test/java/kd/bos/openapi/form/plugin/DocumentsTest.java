/*
 * Stores APIs through the host's data command and checks the documents and files built from them.
 * Swagger output is checked as JSON and YAML from SwaggerUtil, and PDFs are read back as text with
 * pdftotext. The .dts and SQL exports are checked as files and unpacked zips, and WSDL is fetched
 * from the test gateway with a real access token. The entry-row converters are checked too. Files
 * reach the test through the host's download list and are read with download(n). A separate JVM
 * run checks that exported files are UTF-8 whatever the default charset.
 */
package kd.bos.openapi.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Gateway;
import host.Meta;
import host.Settings;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.open.enums.ParamTypeEnum;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.login.utils.LoginUtils;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.form.util.ExportUtil;
import kd.bos.openapi.form.util.OpenApiDataToJsonFormatUtils;
import kd.bos.openapi.form.util.OpenApiDocToMapUtils;
import kd.bos.openapi.form.util.WsdlExportUtil;
import kd.bos.openapi.form.util.pdf.ExportAndDownloadUtil;
import kd.bos.openapi.form.util.pdf.ExportPdfForMetaSchemaAPI;
import kd.bos.openapi.form.util.swagger.SwaggerUtil;
import kd.bos.util.PasswordEncryptUtil;

/**
 * API documents and files, through the module's own code on stored APIs.
 */
class DocumentsTest extends HostTestBase {

    /**
     * A version-2 POST save API (httpmethod 1) of app 500, written with single quotes that apis()
     * turns into double ones. It has a required String number whose example is the JSON text
     * "M001", and an optional multi-value Entries row with a required Integer child qty (pid 12,
     * level 2). It also has an id response and one error code.
     */
    private static final String SAVE_API = "{'id': 1001, 'number': 'bd_save', 'name': '保存物料', 'discription': '保存物料数据',"
            + " 'urlformat': '/v2/bd/material/save', 'httpmethod': '1', 'apiservicetype': 0, 'operation': 'save', 'version': '2',"
            + " 'status': '1', 'appid': 500, 'bodyentryentity': [{'id': 11, 'pid': 0, 'body_level': 1, 'paramname': 'number',"
            + " 'paramtype': 'String', 'must': '1', 'example': '\\\"M001\\\"', 'bodyparamdes': '编码'}, {'id': 12, 'pid': 0, 'body_level': 1,"
            + " 'paramname': 'entries', 'paramtype': 'Entries', 'must': '0', 'example': '[]', 'is_req_mul_value': true}, {'id': 13, 'pid': 12,"
            + " 'body_level': 2, 'paramname': 'qty', 'paramtype': 'Integer', 'must': '1', 'example': '5'}], 'respentryentity':"
            + " [{'id': 21, 'pid': 0, 'resp_level': 1, 'respparamname': 'id', 'respparamtype': 'Long', 'respexample': '1'}],"
            + " 'errorcodeentity': [{'errorcode': 'E400', 'errorcodedesc': '参数错误'}]}";

    /**
     * A version-2 GET query API (httpmethod 0) carrying the web-service namespace and the input
     * and output names the WSDL tests look for; its number example is plain M001, and its DateTime
     * createtime is required.
     */
    private static final String QUERY_API = "{'id': 1002, 'number': 'bd_query', 'name': '查询物料', 'urlformat': '/v2/bd/material/query',"
            + " 'httpmethod': '0', 'apiservicetype': 0, 'operation': 'query', 'version': '2', 'status': '1', 'appid': 500,"
            + " 'namespace': 'http://example.org/bd', 'wsinputparam': 'req', 'wsoutputparam': 'resp', 'bodyentryentity':"
            + " [{'id': 31, 'pid': 0, 'paramname': 'number', 'paramtype': 'String', 'example': 'M001'}, {'id': 32, 'pid': 0,"
            + " 'paramname': 'createtime', 'paramtype': 'DateTime', 'must': '1'}], 'respentryentity': [{'id': 41, 'pid': 0,"
            + " 'resp_level': 1, 'respparamname': 'number', 'respparamtype': 'String', 'respexample': '\\\"M001\\\"'}]}";

    /**
     * App 500 is stored first, and its name is the tag the swagger document shows.
     */
    private void apis() {
        host.command("data bos_devportal_bizapp {\"id\": 500, \"name\": \"开放平台\"}");
        host.command("data openapi_apilist " + SAVE_API.replace('\'', '"'));
        host.command("data openapi_apilist " + QUERY_API.replace('\'', '"'));
    }

    /**
     * With no ids given, nothing is selected; the list still serves as the view whose downloads
     * the tests read, and the export-check test relies on the empty selection.
     */
    private ListView apiList(Object... selected) {
        apis();
        host.open("openapi_exportsql", params());
        ListView list = (ListView) host.top();
        list.select(new ArrayList<>(Arrays.asList(selected)));
        return list;
    }

    /**
     * Copies the host's n-th download, counted from 1, into a temp file and returns its bytes.
     */
    private byte[] download(int n) throws Exception {
        File f = File.createTempFile("download", ".bin");
        f.deleteOnExit();
        return host.download(n, f.getPath());
    }

    /**
     * Maps each entry name to its UTF-8 text, in zip order.
     */
    private static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> out = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                out.put(e.getName(), new String(Meta.readAll(in), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static String pdfText(byte[] pdf) throws Exception {
        File f = File.createTempFile("api", ".pdf");
        f.deleteOnExit();
        Files.write(f.toPath(), pdf);
        // Needs pdftotext on the path: -layout keeps the page layout and "-" sends the text to
        // stdout. The text is read in full before waitFor, so a full pipe cannot stall the child
        // process.
        Process p = new ProcessBuilder("pdftotext", "-layout", f.getPath(), "-").start();
        String text = new String(Meta.readAll(p.getInputStream()), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        return text;
    }

    @Test
    void swaggerDocumentsPathsParametersBodiesAndResponses() {
        apis();
        // Both stored APIs go into one document; each path is /kapi plus urlformat, under post or
        // get according to httpmethod.
        JSONObject doc = JSON.parseObject(SwaggerUtil.genSwaggerJson(Arrays.asList(1001L, 1002L)));
        assertEquals("3.0.3", doc.getString("openapi"));
        assertEquals(Gateway.url(), doc.getJSONArray("servers").getJSONObject(0).getString("url"));
        assertEquals("开放平台", doc.getJSONArray("tags").getJSONObject(0).getString("name"));
        JSONObject post = doc.getJSONObject("paths").getJSONObject("/kapi/v2/bd/material/save").getJSONObject("post");
        JSONObject body = post.getJSONObject("requestBody").getJSONObject("content").getJSONObject("application/json").getJSONObject("schema");
        // The request example wraps the body under data as an array, and the stored JSON text
        // "M001" arrives as a plain string.
        assertEquals("M001", body.getJSONObject("example").getJSONArray("data").getJSONObject(0).getString("number"));
        JSONObject item = body.getJSONObject("properties").getJSONObject("data").getJSONObject("items");
        // Entries becomes an array of objects and Integer becomes integer, nested under the items
        // of data.
        assertEquals("integer", item.getJSONObject("properties").getJSONObject("entries").getJSONObject("items")
                .getJSONObject("properties").getJSONObject("qty").getString("type"));
        // entries has must 0, so number is the only name in the body's required list.
        assertEquals("[\"number\"]", body.getJSONArray("required").toJSONString());
        // On the save path, the third parameter is the idempotency header.
        assertEquals("Idempotency-Key", post.getJSONArray("parameters").getJSONObject(2).getString("name"));
        JSONObject saved = post.getJSONObject("responses").getJSONObject("200").getJSONObject("content").getJSONObject("application/json")
                .getJSONObject("schema").getJSONObject("properties").getJSONObject("data").getJSONObject("properties");
        // A save answers with data.result typed as an array.
        assertEquals("array", saved.getJSONObject("result").getString("type"));
        assertFalse(saved.containsKey("totalCount"), "a save reports no total");
        // GET parameters keep their declared types (String, DateTime are strings), then the paging ones
        JSONArray query = doc.getJSONObject("paths").getJSONObject("/kapi/v2/bd/material/query").getJSONObject("get").getJSONArray("parameters");
        // Three parameters come before the body rows, so number is at index 3 and createtime at
        // index 4, the latter required because of its must 1.
        assertEquals("string", query.getJSONObject(3).getJSONObject("schema").getString("type"));
        assertEquals("string", query.getJSONObject(4).getJSONObject("schema").getString("type"));
        assertTrue(query.getJSONObject(4).getBoolean("required"));
        assertEquals("pageSize", query.getJSONObject(5).getString("name"));
        JSONObject answer = doc.getJSONObject("paths").getJSONObject("/kapi/v2/bd/material/query").getJSONObject("get")
                .getJSONObject("responses").getJSONObject("200").getJSONObject("content").getJSONObject("application/json").getJSONObject("schema");
        // The query's response example puts the rows under data.rows and parses the stored JSON
        // text example.
        assertEquals("M001", answer.getJSONObject("example").getJSONObject("data").getJSONArray("rows").getJSONObject(0).getString("number"));
        assertEquals("array", answer.getJSONObject("properties").getJSONObject("data").getJSONObject("properties").getJSONObject("rows").getString("type"));
        // The YAML of one API parses to a map that has the same path key.
        Map<String, Object> yaml = new Yaml().load(SwaggerUtil.genSwaggerYaml(Arrays.asList(1002L)));
        assertTrue(((Map<?, ?>) yaml.get("paths")).containsKey("/kapi/v2/bd/material/query"));
    }

    @Test
    void swaggerFailsForAnApiWithoutServedModel() {
        apis();
        // API 1003 has only a path and status 0; asking for it together with 1001 fails the whole
        // document with Data_NotFound instead of skipping it.
        Store.save(Store.fromJson("openapi_apilist", JSON.parseObject("{\"id\": 1003, \"urlformat\": \"/v2/x\", \"status\": \"0\"}")));
        OpenApiException e = assertThrows(OpenApiException.class, () -> SwaggerUtil.genSwaggerJson(Arrays.asList(1001L, 1003L)));
        assertEquals(ApiErrorCode.Data_NotFound, e.getErrorCode());
    }

    @Test
    void swaggerTypesDecimalsAsNumbersAndLongArraysAsIntegers() {
        // Service-type-2 APIs with no name or app: Decimal maps to number, Array<Long> to integer
        // items, and a GET's Decimal parameter to number as well.
        host.command("data openapi_apilist {\"id\": 3001, \"urlformat\": \"/v2/bd/price/save\", \"httpmethod\": \"1\", \"apiservicetype\": 2,"
                + " \"version\": \"2\", \"status\": \"1\", \"bodyentryentity\": [{\"id\": 91, \"pid\": 0, \"paramname\": \"price\","
                + " \"paramtype\": \"Decimal\"}, {\"id\": 92, \"pid\": 0, \"paramname\": \"ids\", \"paramtype\": \"Array<Long>\"}]}");
        host.command("data openapi_apilist {\"id\": 3002, \"urlformat\": \"/v2/bd/price/get\", \"httpmethod\": \"0\", \"apiservicetype\": 2,"
                + " \"version\": \"2\", \"status\": \"1\", \"bodyentryentity\": [{\"id\": 93, \"pid\": 0, \"paramname\": \"price\", \"paramtype\": \"Decimal\"}]}");
        JSONObject paths = JSON.parseObject(SwaggerUtil.genSwaggerJson(Arrays.asList(3001L, 3002L))).getJSONObject("paths");
        JSONObject body = paths.getJSONObject("/kapi/v2/bd/price/save").getJSONObject("post").getJSONObject("requestBody").getJSONObject("content")
                .getJSONObject("application/json").getJSONObject("schema").getJSONObject("properties");
        assertEquals("number", body.getJSONObject("price").getString("type"));
        assertEquals("integer", body.getJSONObject("ids").getJSONObject("items").getString("type"));
        JSONArray query = paths.getJSONObject("/kapi/v2/bd/price/get").getJSONObject("get").getJSONArray("parameters");
        assertEquals("number", query.getJSONObject(3).getJSONObject("schema").getString("type"));
    }

    @Test
    void pdfOfOneAndOfManyApisShowsTheirSections() throws Exception {
        FormView view = apiList();
        // generateSinglePdf returns a file path; download hands the file to the view and removes
        // the local copy.
        String one = ExportPdfForMetaSchemaAPI.generateSinglePdf(1001L);
        ExportAndDownloadUtil.download(view, one, "保存物料.pdf");
        assertFalse(new File(one).exists());
        String text = pdfText(download(1));
        // The section titles and rows the single-API PDF must contain, including the nested qty
        // marked with └ and the error-code row.
        for (String s : new String[]{"保存物料", "基本信息", "用途说明：保存物料数据", "请求方式：POST", "请求头部", "Idempotency-Key",
            "请求参数说明", "└ qty", "请求结构示例", "返回参数说明", "successCount", "返回结构示例", "错误码解释", "E400", "参数错误"}) {
            assertTrue(text.contains(s), s + " in\n" + text);
        }
        assertFalse(text.contains("lastPage"), "a save answers no query page");
        // A batch PDF of both APIs in one file: the query's paging parameters appear, and the part
        // after its name has no request example.
        ExportAndDownloadUtil.download(view, ExportPdfForMetaSchemaAPI.batchGeneratePdf(new Object[]{1001L, 1002L}), "apis.pdf");
        text = pdfText(download(2));
        assertTrue(text.contains("保存物料") && text.contains("查询物料") && text.contains("pageSize"), text);
        assertFalse(text.substring(text.indexOf("查询物料")).contains("请求结构示例"), "a GET API has no request example");
    }

    @Test
    void pdfSectionsFollowVersionAndServiceType() throws Exception {
        FormView view = apiList();
        // A version-1 GET of service type 2 whose Array response rows holds a String name; its URL
        // parameter billno is stored under open_apiservice_new with the same id.
        host.command("data openapi_apilist {\"id\": 2001, \"name\": \"旧查询\", \"urlformat\": \"/app/v1/get\", \"httpmethod\": \"0\","
                + " \"apiservicetype\": 2, \"version\": \"1\", \"status\": \"1\", \"respentryentity\": [{\"id\": 51, \"pid\": 0,"
                + " \"respparamname\": \"rows\", \"respparamtype\": \"Array\"}, {\"id\": 52, \"pid\": 51, \"respparamname\": \"name\","
                + " \"respparamtype\": \"String\", \"respexample\": \"\\\"x\\\"\"}]}");
        host.command("data open_apiservice_new {\"id\": 2001, \"urlparamentryentity\": [{\"urlparamname\": \"billno\","
                + " \"urlparamtype\": \"String\", \"urlparammust\": \"1\", \"urlparamdes\": \"单号\"}]}");
        // A version-2 script API of service type 3 with one required String a.
        host.command("data openapi_apilist {\"id\": 2003, \"name\": \"脚本\", \"urlformat\": \"/app/v2/script\", \"httpmethod\": \"1\","
                + " \"apiservicetype\": 3, \"version\": \"2\", \"status\": \"1\", \"bodyentryentity\": [{\"id\": 81, \"pid\": 0,"
                + " \"paramname\": \"a\", \"paramtype\": \"String\", \"must\": \"1\", \"example\": \"q\"}]}");
        ExportAndDownloadUtil.download(view, ExportPdfForMetaSchemaAPI.batchGeneratePdf(new Object[]{2001L, 2003L}), "apis.pdf");
        String text = pdfText(download(1));
        // The text is split at the second API's name, so the batch must keep the order 2001, then
        // 2003.
        String old = text.substring(0, text.indexOf("脚本"));
        assertTrue(old.contains("请求方式：GET") && old.contains("billno") && old.contains("单号") && old.contains("└ name"), old);
        assertFalse(old.contains("Idempotency-Key") || old.contains("错误码解释"), "a version-one API has neither");
        String script = text.substring(text.indexOf("脚本"));
        // The script API shows a multi-value marker, an errorCode 0 result example and the
        // error-code section, even though it has no error rows stored.
        assertTrue(script.contains("多值") && script.contains("\"errorCode\":\"0\"") && script.contains("错误码解释"), script);
        // For the version-1 API, the response example holds rows as an object containing name x,
        // parsed from the stored JSON text.
        JSONObject doc = JSON.parseObject(SwaggerUtil.genSwaggerJson(Arrays.asList(2001L)));
        assertEquals("x", doc.getJSONObject("paths").getJSONObject("/kapi/app/v1/get").getJSONObject("get").getJSONObject("responses")
                .getJSONObject("200").getJSONObject("content").getJSONObject("application/json").getJSONObject("schema")
                .getJSONObject("example").getJSONObject("rows").getString("name"));
    }

    @Test
    void downloadCachesTheFileOnceAndNamesTheMissingPath() throws Exception {
        FormView view = apiList();
        // The file sits in the working directory. download removes it once cached, the first fetch
        // returns hello and the second throws. A missing path fails with that path in the message.
        File f = new File("download-test.txt");
        Files.write(f.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        ExportAndDownloadUtil.download(view, f.getPath(), "hello.txt");
        assertFalse(f.exists());
        assertEquals("hello", new String(download(1), StandardCharsets.UTF_8));
        assertThrows(IllegalStateException.class, () -> download(1), "a one-time URL leads once");
        Exception e = assertThrows(Exception.class, () -> ExportAndDownloadUtil.download(view, "./no-such-file", "x.txt"));
        assertEquals("从./no-such-file地址下载文件失败！", e.getMessage());
    }

    @Test
    void dtsExportOfSelectedApisAsOneFileOrZip() throws Exception {
        ListView list = apiList(1001L, 1002L);
        // Comma-separated fields left out of the .dts, so namespace and appid come out null.
        Settings.set("custom_export_apidts", "namespace,appid");
        // With false, export writes one JSON array file holding an entity and a data object per
        // selected API; the save's data keeps all three body rows, child included.
        ExportUtil.export(list, list.getSelectedRows(), false);
        JSONArray dts = JSON.parseArray(new String(download(1), StandardCharsets.UTF_8));
        assertEquals(2, dts.size());
        assertEquals("openapi_apilist", dts.getJSONObject(0).getString("entity"));
        JSONObject save = dts.getJSONObject(0).getJSONObject("data");
        assertEquals("bd_save", save.getString("number"));
        assertEquals(3, save.getJSONArray("bodyentryentity").size());
        assertNull(dts.getJSONObject(1).getJSONObject("data").get("namespace"));
        assertNull(save.get("appid"));
        // With true and a group name, export zips one .dts per API, named from the API's name and
        // number, and offers the zip through a one-time URL.
        ExportUtil.export(list, list.getSelectedRows(), true, "开放平台");
        Map<String, String> zip = unzip(download(2));
        assertEquals(2, zip.size());
        assertTrue(zip.keySet().stream().anyMatch(n -> n.startsWith("API服务_保存物料(bd_save)_") && n.endsWith(".dts")), zip.keySet().toString());
        assertTrue(list.getDownloads().get(1).contains("onetime="));
    }

    @Test
    void dtsExportChecksSelectionAndData() {
        ListView list = apiList();
        // No selection and an id with no record fail with different messages.
        OpenApiException none = assertThrows(OpenApiException.class, () -> ExportUtil.export(list, list.getSelectedRows(), false));
        assertEquals("请选择要导出的数据。", none.getMessage());
        list.select(new ArrayList<>(Arrays.asList(999L)));
        OpenApiException gone = assertThrows(OpenApiException.class, () -> ExportUtil.export(list, list.getSelectedRows(), false));
        assertEquals("未找到要导出的数据。", gone.getMessage());
    }

    @Test
    void wsdlChecksItsSettingsAndExportsTheGatewaysAnswer() throws Exception {
        // Each missing setting adds its own message, joined in order: the empty namespace first,
        // then the missing input name; the output name is present, so it adds none.
        OpenApiException e = assertThrows(OpenApiException.class, () -> WsdlExportUtil.checkWebserviceInfo("", null, "resp"));
        assertEquals("请配置命名空间。请配置输入参数。", e.getMessage());
        // With all three present, no exception is thrown.
        WsdlExportUtil.checkWebserviceInfo("ns", "req", "resp");
        FormView view = apiList();
        String address = Gateway.url() + "/kapi/v2/bd/material/query?wsdl";
        // A token the gateway rejects makes the export fail; a real token downloads the gateway's
        // WSDL, whose target namespace and input name come from the stored API.
        assertThrows(OpenApiException.class, () -> WsdlExportUtil.exportWsdl(view, address, "not-a-token", "bd_query"));
        WsdlExportUtil.exportWsdl(view, address, accessToken(), "bd_query");
        String xml = new String(download(1), StandardCharsets.UTF_8);
        assertTrue(xml.contains("targetNamespace=\"http://example.org/bd\"") && xml.contains("name=\"req\""), xml);
        // The cached file is named by the API number and a 14-digit timestamp.
        assertTrue(kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().get(view.getDownloads().get(0)).name
                .matches("bd_query_\\d{14}\\.xml"), "opened as the plain cache URL, named by number and time");
    }

    @Test
    void wsdlAndDtsFilesAreUtf8OnAServerOfAnotherCharset() throws Exception {
        // The query API is stored again with a Chinese input name, so any charset loss would show
        // in the WSDL.
        host.command("data openapi_apilist " + QUERY_API.replace('\'', '"').replace("\"req\"", "\"请求\""));
        // The arguments of exportWsdl, as a JSON array for the host's call command.
        String wsdl = "[\"" + Gateway.url() + "/kapi/v2/bd/material/query?wsdl\", \"" + accessToken() + "\", \"bd_query\"]";
        File dir = Files.createTempDirectory("latin1").toFile();
        File job = new File(dir, "job.txt");
        // the host shell in a JVM whose default charset is ISO-8859-1 exports a .dts of its own API and this host's WSDL
        Files.write(job.toPath(), Arrays.asList("data openapi_apilist " + SAVE_API.replace('\'', '"'), "open openapi_exportsql", "select 1001",
                "call ExportUtil.export [false]", "call WsdlExportUtil.exportWsdl " + wsdl, "download 1 " + new File(dir, "a.dts"),
                "download 2 " + new File(dir, "a.xml")), StandardCharsets.UTF_8);
        // Runs the same JDK and classpath with the default charset forced to ISO-8859-1; the
        // child's combined output goes to out.txt and is shown when an assertion fails.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=ISO-8859-1", "-cp",
                System.getProperty("java.class.path"), "host.FormHost", job.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(dir, "out.txt")).start();
        assertEquals(0, p.waitFor());
        String out = new String(Files.readAllBytes(new File(dir, "out.txt").toPath()), StandardCharsets.UTF_8);
        // Both files, read as UTF-8, must hold the Chinese names intact.
        assertTrue(new String(Files.readAllBytes(new File(dir, "a.dts").toPath()), StandardCharsets.UTF_8).contains("保存物料"), out);
        assertTrue(new String(Files.readAllBytes(new File(dir, "a.xml").toPath()), StandardCharsets.UTF_8).contains("name=\"请求\""), out);
    }

    /** An access token from the gateway's login, for a stored app and user. */
    private static String accessToken() throws Exception {
        // App 77's secret is stored with the salt derived from its id, the same way the app
        // service stores it, so the gateway accepts "secret" for it.
        DynamicObject app = Store.save(Store.fromJson("third_app", JSON.parseObject("{\"id\": 77, \"number\": \"wsdl_app\", \"enable\": true}")));
        app.set("syspwd", PasswordEncryptUtil.encryptPasswordWithSalt(LoginUtils.getCorrectUserIDSalt("77"), "secret"));
        Store.save(app);
        // The user is looked up by phone. getAppToken trades the app number and secret for an app
        // token, and login trades the user and that token for the access token.
        Store.save(Store.fromJson("bos_user", JSON.parseObject("{\"id\": 78, \"phone\": \"13800000000\"}")));
        String appToken = post("/api/getAppToken.do", "{\"appId\": \"wsdl_app\", \"appSecuret\": \"secret\"}").getString("app_token");
        return post("/api/login.do", "{\"user\": \"13800000000\", \"apptoken\": \"" + appToken + "\"}").getString("access_token");
    }

    private static JSONObject post(String path, String body) throws Exception {
        // setDoOutput turns the request into a POST; the body is sent as UTF-8, and the data
        // object of the reply is returned.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(Gateway.url() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return JSON.parseObject(new String(Meta.readAll(c.getInputStream()), StandardCharsets.UTF_8)).getJSONObject("data");
    }

    @Test
    void convertersTurnEntryRowsIntoExamplesAndDocumentation() {
        apis();
        DynamicObject api = Store.byId("openapi_apilist", 1001L);
        DynamicObjectCollection body = api.getDynamicObjectCollection("bodyentryentity");
        // The example map nests child rows under their parent, so entries becomes a list holding
        // qty 5.
        Map<String, Object> example = OpenApiDataToJsonFormatUtils.transferToMap(body, "bodyentryentity");
        assertEquals("{\"number\":\"M001\",\"entries\":[{\"qty\":5}]}", JSON.toJSONString(example));
        assertEquals(3, body.size(), "transferToMap works on a copy");
        assertEquals(ParamTypeEnum.ENTRIES, ParamTypeEnum.getParamTypeByInputFlag("entries"));
        // LONG converts "7" to 7L and returns text it cannot parse unchanged.
        assertEquals(7L, ParamTypeEnum.LONG.getFinalValue(ParamTypeEnum.LONG, "7"));
        assertEquals("x", ParamTypeEnum.LONG.getFinalValue(ParamTypeEnum.LONG, "x"));
        // getResultData takes the column names for type, name and value; the rows are read again
        // from the record.
        Map<String, Object> typed = OpenApiDataToJsonFormatUtils.getResultData(api.getDynamicObjectCollection("bodyentryentity"),
                "paramtype", "paramname", "example");
        assertEquals("[{\"qty\":\"5\"}]", JSON.toJSONString(typed.get("entries")), "Entries rows are a list; Integer is no type the enum converts");
        // getListData returns the two top-level rows, shows must 1 as Y, and lists qty under the
        // items of entries.
        List<Map<String, Object>> doc = OpenApiDocToMapUtils.getListData(Store.byId("openapi_apilist", 1001L)
                .getDynamicObjectCollection("bodyentryentity"), "paramtype", "paramname", "example");
        assertEquals(2, doc.size());
        assertEquals("Y", doc.get(0).get("must"));
        assertEquals("qty", ((Map<?, ?>) ((List<?>) doc.get(1).get("items")).get(0)).get("paramname"));
    }

    @Test
    void asyncDataPreviewsAndDownloadsTheStoredCall() throws Exception {
        // A 600-character request: the form shows only 500 characters, while querydetail downloads
        // the full request and response as JSON.
        StringBuilder longInput = new StringBuilder("{\"text\":\"");
        for (int i = 0; i < 600; i++) {
            longInput.append('x');
        }
        longInput.append("\"}");
        host.command("data open_asyncdata {\"id\": 7001, \"inputpara\": " + JSON.toJSONString(longInput.toString())
                + ", \"outputpara\": \"{\\\"status\\\":true}\"}");
        host.open("open_asyncdata", params("pk", "7001"));
        assertEquals(500, host.top().getModel().getValue("inputpara").toString().length());
        host.command("op querydetail");
        JSONObject log = JSON.parseObject(new String(download(1), StandardCharsets.UTF_8));
        assertEquals(600, log.getJSONObject("request").getString("text").length());
        assertTrue(log.getJSONObject("response").getBoolean("status"));
        assertTrue(host.top().getDownloads().size() == 1 && host.top().getMessages().isEmpty());
        // A new record with no stored call gives a tip instead of a download.
        host.open("open_asyncdata", params());
        host.command("op querydetail");
        assertEquals("[tip: No log info exists.]", host.top().getMessages().toString());
    }

    @Test
    void callLogMarksLongTextsAndDownloadsTheDetail() throws Exception {
        // A 2000-character request is shown cut and ending in "...", while the short response
        // stays whole. querydetail downloads the detail record with the same id, as a request
        // block and a response block.
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 2000; i++) {
            longText.append('a');
        }
        host.command("data openapi_log_data {\"id\": 8001, \"opname\": \"save\", \"traceid\": \"t1\", \"request\": \"" + longText
                + "\", \"response\": \"{}\"}");
        host.command("data openapi_log_detail {\"id\": 8001, \"reqpara_tag\": \"{\\\"a\\\":1}\", \"resppara_tag\": \"ok\"}");
        host.open("openapi_log_data", params("pk", "8001"));
        assertTrue(host.top().getModel().getValue("request").toString().endsWith("a..."));
        assertEquals("{}", host.top().getModel().getValue("response"));
        host.command("op querydetail");
        assertEquals("request:\n{\"a\":1}\nresponse:\nok", new String(download(1), StandardCharsets.UTF_8));
        host.command("data openapi_log_data {\"id\": 8002, \"opname\": \"save\", \"traceid\": \"t2\", \"request\": \"\", \"response\": \"\"}");
        host.open("openapi_log_data", params("pk", "8002"));
        host.command("op querydetail");
        assertEquals("[tip: 没有找到详细日志。]", host.top().getMessages().toString());
    }

    @Test
    void sqlExportZipsOneScriptPerApiAndChecksTheSelection() throws Exception {
        ListView list = apiList(1001L, 1002L);
        // The zip holds one script per API, named by id, name and number; each script deletes the
        // API's row before writing it again.
        host.command("op exportsql");
        Map<String, String> zip = unzip(download(1));
        assertEquals(2, zip.size(), zip.keySet().toString());
        String save = zip.get("API服务_1001_保存物料(bd_save).sql");
        assertTrue(save.contains("DELETE FROM t_openapi_apilist WHERE fid = 1001;") && save.contains("'bd_save'"), save);
        List<Object> many = new ArrayList<>();
        // 101 ids exceed the limit of 100, so the operation fails with a tip.
        for (long i = 0; i < 101; i++) {
            many.add(i);
        }
        list.select(many);
        assertFalse(host.top().invokeOperation("exportsql").isSuccess());
        assertEquals("tip: 导出数量不能超过100条，请重新选择。", list.getMessages().get(0));
        // An unknown id fails with a message and adds no second download.
        list.select(new ArrayList<>(Arrays.asList(999L)));
        host.command("op exportsql");
        assertTrue(list.getMessages().get(1).contains("导出SQL失败。"), list.getMessages().toString());
        assertEquals(1, list.getDownloads().size());
    }
}
