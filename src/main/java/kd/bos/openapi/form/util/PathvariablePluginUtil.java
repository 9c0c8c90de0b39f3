/*
 * Form-plugin helpers for REST endpoint forms whose request address uses path-variable
 * placeholders such as /users/{id}. handlePvUrlformat checks the body parameters and the address's
 * uniqueness on save and fills or clears the pvurlformat field. checkPvButInvalid checks a single
 * parameter's fields when it is marked as a path variable. replaceUrlPathVariableToExample fills
 * placeholders with example values, and splicePathVariable appends placeholders for flagged
 * parameters. Every check reports failure by throwing OpenApiException with a localized message,
 * and every method reads or writes the IDataModel it is given.
 */
package kd.bos.openapi.form.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.PathVariableUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 放置常用的路径变量工具方法
 */
public class PathvariablePluginUtil {

    /**
     * 处理RESTFul风格URL
     * @param model             bos_open_endpoint实体数据
     * @param entityName        实体名称
     * @param view              表单view
     */
    public static void handlePvUrlformat(IDataModel model, IFormView view, String entityName) {
        
        // 获取bos_open_endpoint.请求地址
        String urlformat = (String) model.getValue("urlformat");

        // 如果请求地址含有占位符，说明用户采用路径变量的形式构建接口地址
        if(PathVariableUtil.isPathVariableUri(urlformat)){
            // 检验当前REST服务请求参数与用户指定的参与路径变量的请求参数
            DynamicObjectCollection bodyEntity = model.getEntryEntity("bodyentryentity");
            // Each body row is checked, but only rows flagged ispathvariable can fail.
            for(DynamicObject obj : bodyEntity){
                String paramtype = obj.getString("paramtype");
                // This list also accepts the literal "int" besides the three DataType names,
                // unlike the stricter list in checkPvButInvalid.
                List<String> types = Arrays.asList(DataType.STRING.type(), DataType.INTEGER.type(), DataType.LONG.type(), "int");
                if(obj.getBoolean("ispathvariable") && !types.contains(paramtype)){
                    throw new OpenApiException(ApiErrorCode.ERROR, ResManager.loadKDString("参与路径变量的请求参数类型只能为String、Long、Integer。",
                            "PathvariablePluginUtil_3", "bos-open-formplugin"));
                }
            }

            // 组装bos_open_endpoint.带路径变量的请求地址
            String pvurlformat = PathVariableUtil.getPathVariableFormat(urlformat);
            // 需要校验携带路径变量的URL是否存在（用户新增REST服务，校验不用排除自己）
            String isNew = (String)view.getPageCache().get("isNew");
            // The page cache holds "isNew" as a string, so only the exact text "true" counts as a
            // new service; any other value, including null, takes the edit branch.
            if("true".equals(isNew)){
                // For a new service any existing record with the same format is a clash, since the
                // record being saved is not yet stored.
                boolean pvurlformatExists = QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter("extentity.ext_value","=", pvurlformat)});
                if(pvurlformatExists) {
                    throw new OpenApiException(ApiErrorCode.ERROR, ResManager.loadKDString("存在相同格式含路径变量的请求地址，请修改。",
                            "PathvariablePluginUtil_0", "bos-open-formplugin"));
                }
            }
            // 非新增，需要校验携带路径变量的URL是否存在（用户修订REST服务，校验需要排除自己）
            else {
                Object pkValue = model.getDataEntity().getPkValue();
                // When editing, all matching keys are fetched so the record's own key can be left
                // out; a clash exists only if some other record has the format.
                List<Object> pvurlformatKeys = QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter[]{new QFilter("extentity.ext_value","=", pvurlformat)}, null, Integer.MAX_VALUE);
                if (CollectionUtil.isNotEmpty(pvurlformatKeys) && !pvurlformatKeys.contains(pkValue)) {
                    throw new OpenApiException(ApiErrorCode.ERROR, ResManager.loadKDString("存在相同格式含路径变量的请求地址，请修改。",
                            "PathvariablePluginUtil_0", "bos-open-formplugin"));
                }
            }

            // The computed format is written only after every check passes, so a failed save
            // leaves the field unchanged.
            model.setValue("pvurlformat",pvurlformat);
        }else{
            // Addresses without placeholders clear the field so a stale format is not kept.
            model.setValue("pvurlformat","");
        }
    }

    /**
     * 检验当前REST服务是否使用合法的路径变量参数
     * @param model             bos_open_endpoint表单积累model
     */
    public static void checkPvButInvalid(IDataModel model){

        // 校验编码是否填写
        String number = (String) model.getValue("number");
        if(StringUtil.isEmpty(number)){
            // Each failed check first sets ispathvariable back to false, so the flag is unticked
            // before the exception reaches the user.
            model.setValue("ispathvariable", false);
            throw new OpenApiException(ApiErrorCode.ERROR, ResManager.loadKDString("请先填写编码。",
                    "PathvariablePluginUtil_1", "bos-open-formplugin"));
        }

        // 校验参数名称是否填写
        String paramname = (String) model.getValue("paramname");
        if(StringUtil.isEmpty(paramname)){
            model.setValue("ispathvariable", false);
            throw new OpenApiException(ApiErrorCode.ERROR, ResManager.loadKDString("参与路径变量的请求参数不能为空。",
                    "PathvariablePluginUtil_2", "bos-open-formplugin"));
        }

        // 校验参数类型是否合法
        String paramtype = (String) model.getValue("paramtype");
        List<String> types = Arrays.asList(DataType.STRING.type(), DataType.INTEGER.type(), DataType.LONG.type());
        // Only String, Integer and Long are accepted here.
        if(!types.contains(paramtype)){
            model.setValue("ispathvariable", false);
            throw new OpenApiException(ApiErrorCode.ERROR, ResManager.loadKDString("参与路径变量的请求参数类型只能为String、Long、Integer。",
                    "PathvariablePluginUtil_3", "bos-open-formplugin"));
        }

        // 参数所在层级
        String bodyLevel = (String) model.getValue("body_level");
        // Only top-level parameters (level "1") may be path variables.
        if(!"1".equals(bodyLevel)){
            model.setValue("ispathvariable", false);
            throw new OpenApiException(ApiErrorCode.ERROR, ResManager.loadKDString("参与路径变量的请求参数层级只能为1。",
                    "PathvariablePluginUtil_4", "bos-open-formplugin"));
        }

        // 校验参数是否为多值
        boolean is_req_mul_value = (Boolean) model.getValue("is_req_mul_value");
        // Unboxing assumes is_req_mul_value holds a Boolean; a multi-valued parameter cannot fill
        // a single path segment.
        if(is_req_mul_value){
            model.setValue("ispathvariable", false);
            throw new OpenApiException(ApiErrorCode.ERROR, ResManager.loadKDString("参与路径变量的请求参数不能为多值。",
                    "PathvariablePluginUtil_5", "bos-open-formplugin"));
        }
    }

    /**
     * 如果请求url是路径变量格式/users/{id}，将占位符格式换成示例值格式，例如/users/1111
     * @param model              bos_open_endpoint实体数据
     * @param urlformat         路径变量url
     * @return
     */
    public static String replaceUrlPathVariableToExample(IDataModel model, String urlformat){
        // 获取已经添加过的参数
        DynamicObjectCollection bodyEntity = model.getEntryEntity("bodyentryentity");
        // 验证当前的URLFORMAT是否为路径变量
        if(!PathVariableUtil.isPathVariableUri(urlformat)) {
            return urlformat;
        }
        // 将占位符格式换成示例值格式
        for (DynamicObject obj : bodyEntity) {
            String paramname = obj.getString("paramname");
            // Double quotes are stripped from the default-locale example, e.g. "\"1111\"" becomes
            // 1111, so /users/{id} turns into /users/1111.
            String example = obj.getLocaleString("example").getDefaultItem().replace("\"", "");
            String pathvariable = "{" + paramname + "}";
            // urlformat包含占位符才替换
            if (urlformat.contains(pathvariable)) {
                // Every occurrence of the placeholder is replaced; rows whose name has no
                // placeholder leave the URL unchanged.
                urlformat = urlformat.replace(pathvariable, example);
            }
        }
        return urlformat;
    }

    /**
     * 将参与路径变量的请求参数拼接到urlformat
     * @param urlFormat 请求地址
     * @param model bos_open_endpoint实体数据
     * @return  urlformat
     */
    public static String splicePathVariable(String urlFormat, IDataModel model) {
        StringBuilder builder = new StringBuilder(urlFormat);
        // Reads the body rows from the full data entity; rows are handled in entry order, so the
        // placeholders appear in that order.
        DynamicObjectCollection entryEntity = model.getDataEntity(true).getDynamicObjectCollection("bodyentryentity");
        // 拼接路径变量
        if (CollectionUtil.isNotEmpty(entryEntity)){
            for (DynamicObject object : entryEntity){
                // Example: "/users" with row id flagged and row name not flagged gives
                // "/users/{id}"; the cast assumes the field holds a Boolean.
                if ((Boolean) object.get("ispathvariable")) {
                    builder.append("/").append("{")
                        .append(object.get("paramname")).append("}");
                }
            }
        }
        return builder.toString();
    }

}
