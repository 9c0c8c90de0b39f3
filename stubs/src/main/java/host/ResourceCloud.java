// Stand-in host: the resource cloud's API service on the gateway (find by page, find, revoke) over the stored cloud_api records, for the cloud_app apps.
package host;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

final class ResourceCloud {

    /** The setting holding the cloud's base URL. */
    static final String URL_SETTING = "resource.cloud.url";

    /** A setting: milliseconds the cloud waits before it answers. */
    static final String DELAY_SETTING = "resource.cloud.delay";

    /** The entity of the cloud's API records (the shell stores them with data). */
    static final String ENTITY = "cloud_api";

    /** The entity of the apps the cloud knows (number, publickey, accountid): its copy of the shared keys. */
    static final String APP_ENTITY = "cloud_app";

    static final String LOGIN_ERROR = "LOGIN_BIZ_ERROR";

    static final String BAD_REQUEST = "Data_Invalid";

    private static final String BASE = "/kapi/v2/kdec/kdec_open_resource/";

    /** The record fields the cloud answers with, by their lower-case store key. */
    private static final Map<String, String> FIELDS = new LinkedHashMap<>();

    static {
        for (String f : new String[]{"productLine", "apiId", "number", "name", "nameML", "appId", "appName", "httpmethod",
            "operation", "urlformat", "apiservicetype", "version", "isvid", "cosmicver", "remark", "objId", "objName",
            "objNumber", "stdmodifytime", "cloudCode", "appCode", "customsortCode", "status"}) {
            FIELDS.put(f.toLowerCase(), f);
        }
    }

    private ResourceCloud() {
    }

    static void routes() {
        Gateway.rawRoute(BASE + "apiupdate/findApiByPage", (h, body) -> signed(h, body, ResourceCloud::findApiByPage));
        Gateway.rawRoute(BASE + "apiupdate/findApi", (h, body) -> signed(h, body, ResourceCloud::findApi));
        Gateway.rawRoute(BASE + "apiservice/revoke", (h, body) -> signed(h, body, ResourceCloud::revoke));
    }

    private interface Work {
        Object answer(JSONObject body);
    }

    /** Checks the caller's app, account and signature against the cloud's own cloud_app record, then does the work. */
    private static JSONObject signed(Map<String, String> h, String body, Work work) throws Exception {
        List<DynamicObject> apps = Store.find(APP_ENTITY, new QFilter("number", "=", h.get("appid")));
        if (apps.isEmpty()) {
            return loginError("unknown app: " + h.get("appid"));
        }
        DynamicObject app = apps.get(0);
        if (!String.valueOf(app.getString("accountid")).equals(h.get("accountid"))) {
            return loginError("unknown account: " + h.get("accountid"));
        }
        String text = "2\n" + h.get("timestamp") + "\n" + h.get("signaturenonce") + "\n" + body;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(String.valueOf(app.getString("publickey")).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(h.get("signature"))) {
            return loginError("signature mismatch");
        }
        Object delay = Settings.get(DELAY_SETTING);
        if (delay != null) {
            Thread.sleep(Long.parseLong(delay.toString().trim()));
        }
        JSONObject answer = new JSONObject(true);
        try {
            Object data = work.answer(JSON.parseObject(body));
            answer.put("status", true);
            answer.put("data", data);
        } catch (IllegalArgumentException e) {
            answer.put("status", false);
            answer.put("errorCode", BAD_REQUEST);
            answer.put("message", e.getMessage());
        }
        return answer;
    }

    private static JSONObject loginError(String message) {
        JSONObject answer = new JSONObject(true);
        answer.put("status", false);
        answer.put("errorCode", LOGIN_ERROR);
        answer.put("errorMsg", message);
        return answer;
    }

    private static JSONObject part(JSONObject body, String key) {
        JSONObject part = body == null ? null : body.getJSONObject(key);
        if (part == null) {
            throw new IllegalArgumentException("missing " + key);
        }
        return part;
    }

    /** The ids of the part's apiIdList, as text. */
    private static List<String> ids(JSONObject part) {
        List<String> ids = new ArrayList<>();
        JSONArray list = part.getJSONArray("apiIdList");
        for (Object id : list == null ? new JSONArray() : list) {
            ids.add(String.valueOf(id));
        }
        return ids;
    }

    /** The published records (status "C" unless stored otherwise) of the product line, in store order. */
    private static List<JSONObject> records(String productLine) {
        List<JSONObject> out = new ArrayList<>();
        for (DynamicObject o : Store.find(ENTITY)) {
            JSONObject api = new JSONObject(true);
            for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
                api.put(FIELDS.getOrDefault(e.getKey(), e.getKey()), e.getValue());
            }
            api.putIfAbsent("apiId", o.getPkValue());
            api.putIfAbsent("status", "C");
            if (productLine == null || productLine.equals(api.getString("productLine"))
                || api.getString("productLine") == null) {
                out.add(api);
            }
        }
        return out;
    }

    /** Filters by the codes the query gives (a record without one has ""), and by the id list; pages 0-based. */
    private static Object findApiByPage(JSONObject body) {
        JSONObject query = part(body, "queryDto");
        JSONObject data = part(query, "data");
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject api : records(query.getString("productLine"))) {
            boolean hit = true;
            for (String code : new String[]{"cloudCode", "appCode", "customsortCode", "version", "status"}) {
                hit &= data.get(code) == null || data.getString(code).equals(String.valueOf(api.getOrDefault(code, "")));
            }
            hit &= data.get("objCode") == null || data.getString("objCode").equals(String.valueOf(api.getOrDefault("objNumber", "")));
            hit &= data.get("apiIdList") == null || ids(data).contains(api.getString("apiId"));
            if (hit) {
                hits.add(api);
            }
        }
        long size = query.getIntValue("pageSize") <= 0 ? Integer.MAX_VALUE : query.getIntValue("pageSize");
        long from = Math.max(0, query.getIntValue("pageNo")) * size;
        JSONObject page = new JSONObject(true);
        page.put("totalCount", hits.size());
        page.put("apiList", hits.subList((int) Math.min(from, hits.size()), (int) Math.min(from + size, hits.size())));
        return page;
    }

    /** The JSON text of each record the ids name, in their order. */
    private static Object findApi(JSONObject body) {
        JSONObject info = part(body, "apiInfoDto");
        List<String> found = new ArrayList<>();
        List<JSONObject> all = records(info.getString("productLine"));
        for (String id : ids(info)) {
            for (JSONObject api : all) {
                if (id.equals(api.getString("apiId")) && "C".equals(api.getString("status"))) {
                    found.add(api.toJSONString());
                }
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("apiDataList", found);
        return data;
    }

    /** Marks the records the ids name as revoked (status "D"); answers how many. */
    private static Object revoke(JSONObject body) {
        JSONObject publish = part(body, "publishDto");
        List<String> ids = ids(publish);
        int count = 0;
        for (DynamicObject o : Store.find(ENTITY)) {
            Object apiId = o.get("apiid") != null ? o.get("apiid") : o.getPkValue();
            if (ids.contains(apiId.toString())) {
                o.set("status", "D");
                Store.save(o);
                count++;
            }
        }
        return String.valueOf(count);
    }
}
