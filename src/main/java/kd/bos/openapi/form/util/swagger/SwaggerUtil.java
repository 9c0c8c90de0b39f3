/*
 * Builds an OpenAPI 3.0.3 description of the chosen APIs from their openapi_apilist records and
 * their cached ApiModel, then serializes it to JSON with fastjson, or to YAML with SnakeYAML.
 * genSwaggerJson handles one id at a time: it adds a path, a GET or POST operation, header
 * parameters, then query parameters or a JSON request body, and finally a single 200 response.
 * Request and response fields are stored as flat entry rows linked by pid and id.
 * transferToSwaggerBody turns those rows into nested Schema maps through a recursive walk, and
 * setSwaggerTypeFromParaType and addItems map each type string to a schema type. The only shared
 * state is the static arraySet, which is filled once in the static initializer and only read after
 * that.
 */
package kd.bos.openapi.form.util.swagger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.openapi.base.dataservice.OpenApiDataUtil;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.form.util.ApiPluginUtil;
import kd.bos.openapi.form.util.OpenApiDataPreviewUtil;
import kd.bos.openapi.form.util.OpenApiDataToJsonFormatUtils;
import kd.bos.openapi.form.util.swagger.model.Info;
import kd.bos.openapi.form.util.swagger.model.MediaType;
import kd.bos.openapi.form.util.swagger.model.Operation;
import kd.bos.openapi.form.util.swagger.model.Parameter;
import kd.bos.openapi.form.util.swagger.model.Path;
import kd.bos.openapi.form.util.swagger.model.RequestBody;
import kd.bos.openapi.form.util.swagger.model.Response;
import kd.bos.openapi.form.util.swagger.model.Schema;
import kd.bos.openapi.form.util.swagger.model.Server;
import kd.bos.openapi.form.util.swagger.model.SwaggerModel;
import kd.bos.openapi.form.util.swagger.model.Tag;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.xdb.util.Pair;

import org.yaml.snakeyaml.Yaml;

/**
 * Stateless helper: every method is static and works only on its arguments, on the loaded records
 * and on the read-only arraySet.
 */
public class SwaggerUtil {
    private static final String PARAMNAME = "paramname";
    /**
     * Name of the request entry collection. As entryType it also makes
     * packageSwaggerRequestOrResponseBody read the paramname and paramtype columns instead of the
     * resp* columns.
     */
    private static final String BODYENTRYENTITY = "bodyentryentity";
    /**
     * Name of the response entry collection. As entryType it selects the respparamname,
     * respparamtype and is_resp_mul_value columns.
     */
    private static final String RESPENTRYENTITY = "respentryentity";

    /**
     * Column holding a response field's name, read whenever entryType is not BODYENTRYENTITY.
     */
    public static final String RESPPARAMNAME="respparamname";
    /**
     * Exact, case-sensitive type strings that setSwaggerTypeFromParaType maps to "array" once the
     * switch has found no match.
     */
    private static Set<String> arraySet = new HashSet<>();

    static {
        // The List<...> entries are also caught by the startsWith("List") check in
        // setSwaggerTypeFromParaType, so only the Array<...> entries change what that method
        // returns.
        arraySet.add("Array<String>");
        arraySet.add("Array<Long>");
        arraySet.add("Array<Integer>");
        arraySet.add("Array<Date>");
        arraySet.add("Array<Map>");
        arraySet.add("List<String>");
        arraySet.add("List<Integer>");
        arraySet.add("List<Long>");
        arraySet.add("List<Boolean>");
        arraySet.add("List<Short>");
        arraySet.add("List<Byte>");
        arraySet.add("List<Float>");
        arraySet.add("List<Double>");
        arraySet.add("List<Character>");
    }

    /**
     * Returns the JSON text of the whole document, with paths in the order of apiIds because paths
     * is a LinkedHashMap. If any id's urlformat has no cached ApiModel, it throws OpenApiException
     * with Data_NotFound and returns nothing. If two APIs share a URL, the later one replaces the
     * earlier path entry.
     */
    public static String genSwaggerJson(List<Long> apiIds) {
        SwaggerModel swaggerModel = new SwaggerModel();
        // The OpenAPI version string is fixed here. The info version comes separately from
        // ApiPluginUtil.
        swaggerModel.setOpenapi("3.0.3");
        Info info = new Info();
        info.setDescription("Kingdee Open Api");
        info.setTitle(ResManager.loadKDString("金蝶云苍穹平台-开放平台-Api", "SwaggerUtil_0", "bos-open-formplugin", new Object[0]));
        info.setVersion(ApiPluginUtil.getCosmicVer());
        swaggerModel.setInfo(info);
        swaggerModel.setTags(new ArrayList<>());
        List<Server> servers = new ArrayList<>();
        Server server = new Server();
        // One server entry pointing at the current domain context URL, to which every "/kapi..."
        // path key is relative.
        server.setUrl(UrlService.getDomainContextUrl());
        servers.add(server);
        swaggerModel.setServers(servers);
        // genTags returns null when it finds no records; fastjson skips null fields by default, so
        // the tags key is then left out.
        swaggerModel.setTags(genTags(apiIds));
        Map<String, Path> paths = new LinkedHashMap<>();
        swaggerModel.setPaths(paths);
        apiIds.forEach(apiId -> {
            // This first load fetches only the listed fields, enough to get urlformat for the
            // ApiModel cache lookup.
            DynamicObject api = BusinessDataServiceHelper.loadSingle("openapi_apilist", "id,urlformat,discription,cosmicver,appid.name",
                    new QFilter[]{new QFilter("id", "=", apiId)});
            // The cache is keyed by urlformat; the model supplies the path URL, the summary and
            // the service type used at the response step.
            ApiModel apiModel = OpenApiDataUtil.getApiModelFromCache(api.getString("urlformat"));
            if (apiModel == null) {
                throw new OpenApiException(ApiErrorCode.Data_NotFound, "apiModel info not found");
            }
            // Reloads the full record, because the entry collections, httpmethod, apiservicetype
            // and operation are not among the fields loaded above.
            api = BusinessDataServiceHelper.loadSingle(apiId, "openapi_apilist");
            DynamicObjectCollection headerentryentity = api.getDynamicObjectCollection("headerentryentity");
            DynamicObjectCollection bodyentryentity = api.getDynamicObjectCollection(BODYENTRYENTITY);
            DynamicObjectCollection respentryentity = api.getDynamicObjectCollection(RESPENTRYENTITY);
            // Only httpmethod 0 yields a GET operation; any other value yields a POST.
            boolean isGet = api.getInt("httpmethod") == 0;
            Path path = new Path();
            // The path key is the model URL with "/kapi" in front; for example, a model URL
            // "/v2/app/query" becomes "/kapi/v2/app/query".
            paths.put("/kapi" + apiModel.getUrl(), path);
            path.setSummary(apiModel.getName());
            path.setDescription(api.getString("discription"));
            List<Parameter> parameters = new ArrayList<>();
            RequestBody requestBody = new RequestBody();
            Response response = new Response();
            // Only status 200 is described, and its Response object is filled after the operation
            // is attached.
            Map<String, Response> codeAndResMap = new LinkedHashMap<>();
            codeAndResMap.put("200", response);
            // The operation holds the same parameters list and response map that the later steps
            // fill. Attaching it first works only because those steps add to the same objects
            // rather than replacing them.
            if (isGet) {
                Operation get = new Operation();
                get.setSummary(apiModel.getName());
                get.setDescription("");
                // A GET carries no body; the POST branch keeps the requestBody that the else
                // branch below fills with content.
                get.setRequestBody(null);
                get.setResponses(codeAndResMap);
                get.setParameters(parameters);
                get.setTags(Collections.singletonList(api.getString("appid.name")));
                path.setGet(get);
            } else {
                Operation post = new Operation();
                post.setSummary(apiModel.getName());
                post.setDescription("");
                post.setRequestBody(requestBody);
                post.setResponses(codeAndResMap);
                post.setParameters(parameters);
                post.setTags(Collections.singletonList(api.getString("appid.name")));
                path.setPost(post);
            }
            // Each configured header row becomes a header parameter that is always optional and
            // string-typed, with its value as the example.
            headerentryentity.forEach(header -> {
                Parameter parameter = new Parameter();
                parameter.setName(header.getString("headername"));
                parameter.setIn("header");
                parameter.setRequired(Boolean.FALSE);
                parameter.setDescription(header.getString("headerdes"));
                parameter.setExample(header.getString("headervalue"));
                parameter.setSchema(new Schema("string"));
                parameters.add(parameter);
            });
            // The three default headers are added only when the record has no header rows, so any
            // configured header replaces all of the defaults.
            if (headerentryentity.size() <= 0) {
                preSetHeader(parameters);
            }
            if (isGet) {
                // For a GET, every body row becomes a flat query parameter. pid is not consulted,
                // so child rows appear next to top-level ones.
                bodyentryentity.forEach(bodyEntity -> {
                    Parameter parameter = new Parameter();
                    parameter.setDescription(bodyEntity.getString("bodyparamdes"));
                    parameter.setIn("query");
                    parameter.setName(bodyEntity.getString(PARAMNAME));
                    parameter.setRequired(bodyEntity.getBoolean("must"));
                    parameter.setExample(bodyEntity.getString("example"));
                    // The multi-value flag takes priority over paramtype and gives an "array"
                    // schema without items.
                    boolean isReqMulValue=bodyEntity.getBoolean("is_req_mul_value");
                    if (isReqMulValue) {
                        parameter.setSchema(new Schema("array"));
                    }else {
                        parameter.setSchema(new Schema(setSwaggerTypeFromParaType(bodyEntity.getString("paramtype"))));
                    }

                    parameters.add(parameter);
                });
                // Query operations served over GET also get paging parameters: pageSize is
                // required with example 10, and pageNo is optional with example 1.
                if (ApiServiceType.OPERATION.ordinal() == api.getInt("apiservicetype") && ApiOperationType.QUERY.getOp().equalsIgnoreCase(api.getString("operation"))) {
                    Parameter pageSize = new Parameter();
                    pageSize.setDescription(ResManager.loadKDString("分页参数，分页数量", "SwaggerUtil_4", "bos-open-formplugin", new Object[0]));
                    pageSize.setIn("query");
                    pageSize.setName("pageSize");
                    pageSize.setRequired(true);
                    pageSize.setExample("10");
                    pageSize.setSchema(new Schema("integer"));
                    parameters.add(pageSize);
                    Parameter pageNo = new Parameter();
                    pageNo.setDescription(ResManager.loadKDString("分页参数，查询页码", "SwaggerUtil_5", "bos-open-formplugin", new Object[0]));
                    pageNo.setIn("query");
                    pageNo.setName("pageNo");
                    pageNo.setRequired(false);
                    pageNo.setExample("1");
                    pageNo.setSchema(new Schema("integer"));
                    parameters.add(pageNo);
                }
            } else {
                // For a POST, the body is one application/json object schema. The blocks below
                // then rewrite its properties and example according to the service type and
                // operation.
                Map<String, MediaType> contentMap = new LinkedHashMap<>();
                MediaType mediaType = new MediaType();
                requestBody.setContent(contentMap);
                Schema requestSchema = new Schema();
                requestSchema.setType("object");
                // Top-level request fields, built from the rows under pid "0", with nested rows
                // turned into child schemas.
                Map<String, Object> propMap = transferToSwaggerBody(bodyentryentity, BODYENTRYENTITY);
                requestSchema.setProperties(propMap);
                // Only top-level rows (pid 0) decide the root required list; nested required lists
                // are set inside packageSwaggerRequestOrResponseBody.
                requestSchema.setRequired(findRequiredFiled(bodyentryentity, 0L));
                // The example payload comes from the same rows, so propMap and the example
                // describe the same fields.
                Map<String, Object> map = OpenApiDataToJsonFormatUtils.transferToMap(bodyentryentity, BODYENTRYENTITY);
                requestSchema.setExample(map);
                mediaType.setSchema(requestSchema);
                contentMap.put("application/json", mediaType);
                // Operation services wrap the fields under a "data" key. The save and query blocks
                // that follow set properties and example again, so the last block that matches
                // decides the final shape.
                if (ApiServiceType.OPERATION.ordinal() == api.getInt("apiservicetype")) {
                    Map<String, Object> opMap = new HashMap<>();
                    opMap.put("data", map);
                    requestSchema.setExample(opMap);
                    Map<String, Object> proNewMap = new HashMap<>();
                    Schema data = new Schema();
                    data.setType("object");
                    data.setProperties(propMap);
                    proNewMap.put("data", data);
                    requestSchema.setProperties(proNewMap);
                }
                // For save, "data" becomes an array of objects. The example wraps the map in a
                // singleton Set, which fastjson writes as a one-element JSON array.
                if (ApiServiceType.OPERATION.ordinal() == api.getInt("apiservicetype") && ApiOperationType.SAVE.getOp().equalsIgnoreCase(api.getString("operation"))) {
                    Map<String, Object> newMap = new HashMap<>();
                    newMap.put("data", Collections.singleton(map));
                    requestSchema.setExample(newMap);
                    Map<String, Object> proNewMap = new HashMap<>();
                    Schema data = new Schema();
                    data.setType("array");
                    Schema item = new Schema();
                    item.setProperties(propMap);
                    item.setType("object");
                    data.setItems(item);
                    proNewMap.put("data", data);
                    requestSchema.setProperties(proNewMap);
                }
                // For query, "data" stays an object and gets pageSize and pageNo integer siblings,
                // with examples 10 and 1.
                if (ApiServiceType.OPERATION.ordinal() == api.getInt("apiservicetype") && ApiOperationType.QUERY.getOp().equalsIgnoreCase(api.getString("operation"))) {
                    Map<String, Object> newMap = new HashMap<>();
                    newMap.put("data", map);
                    newMap.put("pageSize", 10);
                    newMap.put("pageNo", 1);
                    requestSchema.setExample(newMap);
                    Map<String, Object> proNewMap = new HashMap<>();
                    Schema data = new Schema();
                    data.setType("object");
                    data.setProperties(propMap);
                    Schema pageSize = new Schema();
                    pageSize.setType("integer");
                    Schema pageNo = new Schema();
                    pageNo.setType("integer");
                    proNewMap.put("data", data);
                    proNewMap.put("pageSize", pageSize);
                    proNewMap.put("pageNo", pageNo);
                    requestSchema.setProperties(proNewMap);
                }

            }
            // The service type here comes from the cached model as an ordinal, while the
            // surrounding checks read apiservicetype from the record.
            int apiType = apiModel.getApiServiceType().ordinal();
            response.setDescription("success");
            Map<String, MediaType> contentMap = new LinkedHashMap<>();
            MediaType mediaType = new MediaType();
            contentMap.put("application/json", mediaType);
            Schema responseSchema = new Schema();
            // The condition is true for any GET, for any apiType other than ordinal 0, and for
            // operation "query". Trace: a POST with apiType 0 and operation "save" makes it false,
            // so the else branch builds the standard envelope from buildDcByOp.
            if(isGet||!(apiType==0&&!(api.getString("operation").equalsIgnoreCase(ApiOperationType.QUERY.getOp())))){
                responseSchema.setType("object");
                // For query operations, the schema comes from the rows returned by
                // buildQueryEntryData, while the example comes from getDataPair on the record's
                // own response rows.
                if (ApiServiceType.OPERATION.ordinal() == api.getInt("apiservicetype") && ApiOperationType.QUERY.getOp().equalsIgnoreCase(api.getString("operation"))) {
                    DynamicObjectCollection respentry = ApiPluginUtil.buildQueryEntryData(ApiOperationType.QUERY.getOp(), respentryentity);
                    responseSchema.setProperties(transferToSwaggerBody(respentry,RESPENTRYENTITY));
                    // Only the map half of the returned pair is used, as the example.
                    Pair<Map<String,Object>,Boolean> result=OpenApiDataPreviewUtil.getDataPair("",RESPENTRYENTITY,respentryentity,api.getString("operation"),api.getInt("httpmethod"));
                    responseSchema.setExample(result.getKey());
                }else {
                    // In every other case, the schema and the example are both built straight from
                    // the record's response rows.
                    responseSchema.setProperties(transferToSwaggerBody(respentryentity,RESPENTRYENTITY));
                    Map<String, Object> map = OpenApiDataToJsonFormatUtils.transferToMap(respentryentity,RESPENTRYENTITY);
                    responseSchema.setExample(map);
                    // For script services, the example is wrapped in a
                    // data/status/errorCode/message envelope, with status true and errorCode "0".
                    if (ApiServiceType.SCRIPT.ordinal() == api.getInt("apiservicetype")) {
                        Map<String, Object> scriptMap = new HashMap<>();
                        scriptMap.put("data", map);
                        scriptMap.put("status", true);
                        scriptMap.put("errorCode", "0");
                        scriptMap.put("message", "");
                        responseSchema.setExample(scriptMap);
                    }
                }
            }else {
                // Builds synthetic rows for the standard response envelope and feeds them through
                // the same row-to-schema and row-to-example conversions as configured rows.
                DynamicObjectCollection opResCollections=buildDcByOp(api);
                responseSchema.setProperties(transferToSwaggerBody(opResCollections,RESPENTRYENTITY));
                responseSchema.setExample(OpenApiDataToJsonFormatUtils.transferToMap(opResCollections,RESPENTRYENTITY));
                responseSchema.setType("object");
            }
            mediaType.setSchema(responseSchema);
            response.setContent(contentMap);
        });
        // MapSortField sorts map keys when serializing, so the HashMap-based properties and
        // examples come out in a stable key order.
        return JSON.toJSONString(swaggerModel, SerializerFeature.MapSortField);
    }

    /**
     * Returns one Tag for each distinct application name among the given APIs, or null when the
     * query finds no records. Each operation names its application through setTags.
     */
    private static List<Tag> genTags(List<Long> apiIds) {
        List<Tag> tags = new ArrayList<>(apiIds.size());
        // A single query with an "in" filter loads the application name for all ids at once; ids
        // with no record add nothing.
        DynamicObject[] appNames = BusinessDataServiceHelper.load("openapi_apilist",
                "appid.name",
                new QFilter[]{new QFilter("id", "in", apiIds.toArray())});
        List<String> appNameList = new ArrayList<>(appNames.length);
        for (int i = 0; i < appNames.length; ++i) {
            appNameList.add(appNames[i].getString("appid.name"));
        }
        // distinct() on the name strings keeps the first occurrence of each name, in load order.
        appNameList.stream().distinct().forEach(name -> {
            Tag tag = new Tag();
            tag.setName(name);
            tags.add(tag);
        });
        return tags.size() == 0 ? null : tags.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Builds the JSON and re-reads it with SnakeYAML, whose parser accepts this JSON as YAML. It
     * then dumps the resulting map, so any failure in genSwaggerJson propagates from here.
     */
    public static String genSwaggerYaml(List<Long> apiIds) {
        String json = genSwaggerJson(apiIds);
        Yaml yaml = new Yaml();
        // SnakeYAML loads mappings into insertion-ordered maps, so the dumped YAML keeps the key
        // order of the JSON.
        Map<String, Object> map = yaml.load(json);
        return yaml.dump(map);
    }


    /**
     * Collects the names of rows directly under pid whose "must" value is "true" in any case or
     * "1". It is used with 0L for the request root and with a parent row's id for nested objects.
     */
    private static List<String> findRequiredFiled(DynamicObjectCollection dynamicObjects, Long pid) {
        List<String> result = new ArrayList<>();
        dynamicObjects.forEach(it -> {
            if (it.getLong("pid") == pid && ("true".equalsIgnoreCase(it.getString("must")) || "1".equals(it.getString("must")))) {
                result.add(it.getString(PARAMNAME));
            }
        });
        // Returns null rather than an empty list, so fastjson leaves "required" out of the schema.
        return result.size() == 0 ? null : result;
    }

    /**
     * Entry point for the row-to-schema conversion. It starts at root pid "0" and returns a
     * LinkedHashMap, so properties keep row order.
     */
    public static Map<String, Object> transferToSwaggerBody(DynamicObjectCollection collection, String entryType) {
        Map<String, Object> resultMap = new LinkedHashMap<String, Object>(16);
        // The recursion reads the result of collection.clone() instead of the argument.
        DynamicObjectCollection temp = (DynamicObjectCollection) collection.clone();
        // The map built by the recursion is also the one returned; the initial capacity of 16 only
        // sizes it.
        resultMap = packageSwaggerRequestOrResponseBody(temp, "0", entryType, resultMap);
        return resultMap;
    }

    /**
     * Recursive tree walk: collects entries whose pid equals pid, descending into any entry that
     * some other entry names as its parent. Each level scans the whole collection, so the cost
     * grows with the square of the entry count, and a pid/id cycle would never end.
     */
    private static Map<String, Object> packageSwaggerRequestOrResponseBody(DynamicObjectCollection dynamicObjects, String pid, String entryType, Map<String, Object> resultMap) {
        // A single flag chooses which column names are read, so one walk serves both request and
        // response rows.
        boolean isBodyColl = BODYENTRYENTITY.equals(entryType);
        // A row is a parent when its primary key appears as some row's pid; this set makes that
        // check a single lookup. The root value "0" is in it whenever top-level rows exist.
        Set<String> pidSet = getPIdSet(dynamicObjects);
        for (DynamicObject top : dynamicObjects) {
            String topPid = top.getString("pid");
            if (!pid.equals(topPid)) {
                continue;
            }
            // The name becomes the property key. Two rows with the same name under one parent
            // leave only the later one in resultMap.
            String name = isBodyColl?top.getString(PARAMNAME):top.getString(RESPPARAMNAME);
            String paramType = isBodyColl?top.getString("paramtype"):top.getString("respparamtype");
            boolean isMulValue=top.getBoolean(isBodyColl?"is_req_mul_value":"is_resp_mul_value");
            String swaggerType=isMulValue?"array":setSwaggerTypeFromParaType(paramType);
            // Parent rows recurse with their own id as pid and become object schemas, or array
            // schemas when the type maps to "array".
            if (pidSet.contains(top.getPkValue().toString())) {
                Map<String, Object> childMap = new LinkedHashMap<String, Object>();
                // The child map is filled in place by the recursive call; its return value is not
                // needed.
                packageSwaggerRequestOrResponseBody(dynamicObjects, top.getString("id"), entryType, childMap);
                Schema schema = new Schema();
                // Example: a row "entries" of type Entries with children a and b becomes {type:
                // array, items: {type: object, properties: {a, b}}}.
                schema.setType(swaggerType);
                // swagger 数组类型需要加items属性
                if(swaggerType.equals("array")){
                    Schema schemaItems = new Schema("object");
                    // 将childMap也处理为items
                    schemaItems.setProperties(childMap);
                    schema.setItems(schemaItems);
                }else{
                    schema.setProperties(childMap);
                }
                // Nested required lists are written only for request bodies; response schemas
                // never get one.
                if(isBodyColl)
                schema.setRequired(findRequiredFiled(dynamicObjects, top.getLong("id")));
                resultMap.put(name, schema);
            } else {
                // Leaf rows become plain typed schemas. Leaf arrays take their item type from the
                // paramType text through addItems.
                Schema schema = new Schema(swaggerType);
                if(swaggerType.equals("array")){
                    addItems(paramType, schema); // Swagger支持array类型参数，但必须加上items属性才不报错
                }
                resultMap.put(name, schema);
            }
        }
        return resultMap;
    }

    /**
     * Gathers every pid value as a string, for the parent check in
     * packageSwaggerRequestOrResponseBody.
     */
    private static  Set<String> getPIdSet(DynamicObjectCollection dynamicObjects) {
        Set<String> set = new HashSet<>();
        for (DynamicObject entry : dynamicObjects) {
            set.add(entry.getString("pid"));
        }
        return set;
    }

    /**
     * Creates unsaved response rows describing the platform's operation result envelope: status,
     * errorCode, message and data, all at pid 0. The operation name decides which fields go under
     * data.
     */
    private  static   DynamicObjectCollection buildDcByOp(DynamicObject api) {
        String op = api.getString("operation");
        DynamicObjectCollection result = new DynamicObjectCollection();
        // Every synthetic row uses the record's response entry type, so it carries the same
        // columns the converters read.
        DynamicObjectType resType=api.getDynamicObjectCollection(RESPENTRYENTITY).getDynamicObjectType();
        DynamicObject errorCode = new DynamicObject(resType);
        DynamicObject message= new DynamicObject(resType);
        DynamicObject  status=new DynamicObject(resType);
        DynamicObject  data=new DynamicObject(resType);
        // The respexample values are JSON-quoted text; only name, type, pid, id and example are
        // set.
        status.set("respparamname","status");
        status.set("respparamtype","Boolean");
        status.set("pid",0L);
        status.set("id",ID.genLongId());
        status.set("respexample","\"true/false\"");
        errorCode.set("respparamname","errorCode");
        errorCode.set("respparamtype","String");
        errorCode.set("pid",0L);
        errorCode.set("id",ID.genLongId());
        errorCode.set("respexample",ResManager.loadKDString("\"成功时为0，失败时会返回错误码如400\"", "SwaggerUtil_1", "bos-open-formplugin", new Object[0]));
        message.set("respparamname","message");
        message.set("respparamtype","String");
        message.set("pid",0L);
        message.set("id",ID.genLongId());
        message.set("respexample", ResManager.loadKDString("\"成功时为空，失败时会返回错误信息如“操作失败”\"", "SwaggerUtil_2", "bos-open-formplugin", new Object[0]));
        data.set("respparamname","data");
        data.set("respparamtype","Object");
        data.set("respexample",new LocaleString("{}"));
        data.set("pid",0L);
        // data has the fixed id 999 so the fields below can point to it with pid 999; the other
        // ids come from ID.genLongId and only need to be unique.
        data.set("id",999L);
        result.add(status);
        result.add(errorCode);
        result.add(message);
        result.add(data);
        // Query adds paging fields and a "row" list under data, and the record's own response rows
        // are appended after them.
        if ("query".equalsIgnoreCase(op)){
            DynamicObject filter = new DynamicObject(resType);
            filter.set("respparamname","filter");
            filter.set("respparamtype","String");
            filter.set("pid",999L);
            filter.set("id",ID.genLongId());
            filter.set("respexample",ResManager.loadKDString("\"查询条件\"", "SwaggerUtil_3", "bos-open-formplugin", new Object[0]));
            result.add(filter);
            DynamicObject lastPage = new DynamicObject(resType);
            lastPage.set("respparamname","lastPage");
            lastPage.set("respparamtype","Boolean");
            lastPage.set("pid",999L);
            lastPage.set("id",ID.genLongId());
            lastPage.set("respexample","\"1\"");
            result.add(lastPage);
            DynamicObject pageNo = new DynamicObject(resType);
            pageNo.set("respparamname","pageNo");
            pageNo.set("respparamtype","Integer");
            pageNo.set("respexample","\"1\"");
            pageNo.set("pid",999L);
            pageNo.set("id",ID.genLongId());
            result.add(pageNo);
            DynamicObject pageSize = new DynamicObject(resType);
            pageSize.set("respparamname","pageSize");
            pageSize.set("respparamtype","Integer");
            pageSize.set("respexample","\"10\"");
            pageSize.set("pid",999L);
            pageSize.set("id",ID.genLongId());
            result.add(pageSize);
            DynamicObject totalCount = new DynamicObject(resType);
            totalCount.set("respparamname","totalCount");
            totalCount.set("respparamtype","Integer");
            totalCount.set("respexample","\"100\"");
            totalCount.set("pid",999L);
            totalCount.set("id",ID.genLongId());
            result.add(totalCount);
            DynamicObject row = new DynamicObject(resType);
            row.set("respparamname","row");
            row.set("respparamtype","List");
            // row has the fixed id 9999, which is the pid value the record's top-level rows are
            // given in bodiesClone.
            row.set("id",9999L);
            row.set("pid",999L);
            result.add(row);
            DynamicObjectCollection body=api.getDynamicObjectCollection(RESPENTRYENTITY);

            DynamicObjectCollection bodiesClone=new DynamicObjectCollection(body.getDynamicObjectType(),body);
            for (int i=0;i<body.size();i++){
                DynamicObject copy=new DynamicObject(resType);
                copy.set("id",body.get(i).get("id"));
                copy.set("pid",body.get(i).get("pid"));
                copy.set("respparamname",body.get(i).get("respparamname"));
                copy.set("respparamtype",body.get(i).get("respparamtype"));
                copy.set("respexample",body.get(i).get("respexample"));
                bodiesClone.add(copy);
            }
            bodiesClone.forEach(it->{
                if ("0".equals(it.getString("pid"))){
                    it.set("pid",9999L);
                }
            });
            result.addAll(body);
        }else {
            // Non-query operations report result, failCount and successCount under data.
            DynamicObject resultField=new DynamicObject(resType);
            resultField.set("respparamname","result");
            resultField.set("respparamtype","Array<Map>");
            resultField.set("respexample","\"[]\"");
            resultField.set("pid",999L);
            resultField.set("id",ID.genLongId());
            result.add(resultField);
            DynamicObject failCount = new DynamicObject(resType);
            failCount.set("respparamname","failCount");
            failCount.set("respparamtype","String");
            failCount.set("respexample","\"0\"");
            failCount.set("pid",999L);
            failCount.set("id",ID.genLongId());
            result.add(failCount);
            DynamicObject successCount = new DynamicObject(resType);
            successCount.set("respparamname","successCount");
            successCount.set("respparamtype","String");
            successCount.set("respexample","\"0\"");
            successCount.set("pid",999L);
            successCount.set("id",ID.genLongId());
            result.add(successCount);
            // Operations other than save also get filter and totalCount under data.
            if(!"save".equalsIgnoreCase(op)){
                DynamicObject filter = new DynamicObject(resType);
                filter.set("respparamname","filter");
                filter.set("respparamtype","String");
                filter.set("respexample","\"\"");
                filter.set("pid",999L);
                filter.set("id",ID.genLongId());
                result.add(filter);
                DynamicObject totalCount = new DynamicObject(resType);
                totalCount.set("respparamname","totalCount");
                totalCount.set("respparamtype","String");
                totalCount.set("respexample","\"100\"");
                totalCount.set("pid",999L);
                totalCount.set("id",ID.genLongId());
                result.add(totalCount);
            }
        }
        return result;
    }

    /**
     * Maps a declared parameter type to an OpenAPI type by exact, case-sensitive match; a null
     * typeStr makes the switch throw NullPointerException.
     */
    public static String setSwaggerTypeFromParaType(String typeStr) {
        // Examples: "Long" gives "integer", "DateTime" gives "string" and "Decimal" gives
        // "number", but lowercase "long" matches no case and falls through.
        switch (typeStr) {
            case "Integer":
            case "int":
            case "Long":
                return "integer";
            case "String":
            case "Date":
            case "DateTime":
                return "string";
            case "Boolean":
            case "boolean":
                return "boolean";
            case "float":
            case "double":
            case "Double":
            case "Float":
            case "Decimal":
                return "number";
            case "Entries":
                return "array";
        }
        // Fallback checks: arraySet names, a "[]" suffix or a "List" prefix give "array"; for
        // example, "String[]" and "List<Map>" both give "array".
        if(arraySet.contains(typeStr)||typeStr.endsWith("[]")||typeStr.startsWith("List")) {
            return "array";
        }
        // Any other type, such as "Map", "long" or a blank string, becomes "object".
        return "object";
    }

    /**
     * 添加swagger items
     */
    public static void addItems(String paramType, Schema schema) {
        // Chooses the item type by lowercase substring checks in a fixed order, so "Array<String>"
        // gives string items and "List<Long>" gives integer items. "Array<Date>" matches none and
        // gets object items, and a null paramType throws.
        paramType=paramType.toLowerCase();
        // "string" is tested first, so a type naming both string and another type gets string
        // items.
        if(paramType.contains("string")){
            schema.setItems(new Schema("string"));
        }else if(paramType.contains("integer")||paramType.contains("long")){
            schema.setItems(new Schema("integer"));
        }else if(paramType.contains("boolean")){
            schema.setItems(new Schema("boolean"));
        }else if(paramType.contains("double")||paramType.contains("float")||paramType.contains("decimal")){
            schema.setItems(new Schema("number"));
        }else{
            schema.setItems(new Schema("object"));
        }
    }



    /**
     * Adds the three default headers, Content-Type, accessToken and Idempotency-Key. Each is an
     * optional string with a localized description and example, and the caller uses them only when
     * no header rows exist.
     */
    private static void preSetHeader(List<Parameter> parameters) {
        Parameter parameterContentType = new Parameter();
        parameterContentType.setName("Content-Type");
        parameterContentType.setIn("header");
        parameterContentType.setRequired(Boolean.FALSE);
        parameterContentType.setExample("application/json");
        parameterContentType.setDescription(ResManager.loadKDString("内容格式", "SwaggerUtil_10", "bos-open-formplugin", new Object[0]));
        parameterContentType.setSchema(new Schema("string"));
        parameters.add(parameterContentType);

        Parameter parameterAccesstoken = new Parameter();
        parameterAccesstoken.setName("accessToken");
        parameterAccesstoken.setIn("header");
        parameterAccesstoken.setRequired(Boolean.FALSE);
        parameterAccesstoken.setExample(ResManager.loadKDString("获取的accessToken值", "SwaggerUtil_6", "bos-open-formplugin", new Object[0]));
        parameterAccesstoken.setDescription(ResManager.loadKDString("请求令牌", "SwaggerUtil_7", "bos-open-formplugin", new Object[0]));
        parameterAccesstoken.setSchema(new Schema("string"));
        parameters.add(parameterAccesstoken);

        Parameter parameterIdKey = new Parameter();
        parameterIdKey.setName("Idempotency-Key");
        parameterIdKey.setIn("header");
        parameterIdKey.setRequired(Boolean.FALSE);
        parameterIdKey.setExample(ResManager.loadKDString("唯一的requestId", "SwaggerUtil_8", "bos-open-formplugin", new Object[0]));
        parameterIdKey.setDescription(ResManager.loadKDString("非必传参数，防止接口被重复调用", "SwaggerUtil_9", "bos-open-formplugin", new Object[0]));
        parameterIdKey.setSchema(new Schema("string"));
        parameters.add(parameterIdKey);
    }
}
