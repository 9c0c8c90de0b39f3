/*
 * Tests PathvariablePluginUtil on stored test_endpoint records built from a URL format and three
 * body rows: id (Long, path variable, level 1), kind (int, path variable, level 2) and memo (Date,
 * not a path variable). It covers turning a URL into a placeholder pattern and rejecting a pattern
 * that another endpoint already uses. It also covers the ordered checks a single flagged parameter
 * must pass, and filling placeholders with examples or appending them.
 */
package kd.bos.openapi.form.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Store;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.form.plugin.HostTestBase;

class PathvariablePluginUtilTest extends HostTestBase {

    /**
     * The example for id is the JSON text "11" with its quotes, which the example replacement
     * strips.
     */
    static final String ROWS = "\"bodyentryentity\":[{\"paramname\":\"id\",\"paramtype\":\"Long\",\"ispathvariable\":true,\"example\":\"\\\"11\\\"\",\"body_level\":\"1\"},"
            + "{\"paramname\":\"kind\",\"paramtype\":\"int\",\"ispathvariable\":true,\"example\":\"a\",\"body_level\":\"2\"},"
            + "{\"paramname\":\"memo\",\"paramtype\":\"Date\",\"ispathvariable\":false,\"example\":\"m\"}]";

    FormView endpoint(String url) {
        // Saves an endpoint with the given urlformat and ROWS, then opens it by pk.
        long id = (Long) Store.save(Store.fromJson("test_endpoint", JSON.parseObject("{\"urlformat\":\"" + url + "\"," + ROWS + "}"))).getPkValue();
        return host.open("test_endpoint", params("pk", id));
    }

    @Test
    void urlFormatIsCheckedAgainstOtherEndpointsAndStored() {
        // An existing endpoint whose ext row holds /users/{}/x does not clash with /users/{}/{}.
        Store.save(Store.fromJson("test_endpoint", JSON.parseObject("{\"extentity\":[{\"ext_value\":\"/users/{}/x\"}]}")));
        FormView view = endpoint("/users/{uid}/{kind}");
        IDataModel model = view.getModel();
        PathvariablePluginUtil.handlePvUrlformat(model, view, "test_endpoint");
        // Each {name} becomes {}, so /users/{uid}/{kind} is stored as /users/{}/{}.
        assertEquals("/users/{}/{}", model.getValue("pvurlformat"));

        // The endpoint's own stored ext row with the same pattern passes while it is being edited.
        // It counts as a clash once isNew is in the page cache, and it also clashes for a second
        // endpoint with /users/{a}/{b}.
        model.getDataEntity().getDynamicObjectCollection("extentity").addNew().set("ext_value", "/users/{}/{}");
        Store.save(model.getDataEntity());
        PathvariablePluginUtil.handlePvUrlformat(model, view, "test_endpoint");
        view.getPageCache().put("isNew", "true");
        OpenApiException e = assertThrows(OpenApiException.class, () -> PathvariablePluginUtil.handlePvUrlformat(model, view, "test_endpoint"));
        assertEquals("存在相同格式含路径变量的请求地址，请修改。", e.getMessage());
        view.getPageCache().remove("isNew");
        FormView other = endpoint("/users/{a}/{b}");
        e = assertThrows(OpenApiException.class, () -> PathvariablePluginUtil.handlePvUrlformat(other.getModel(), other, "test_endpoint"));
        assertEquals("存在相同格式含路径变量的请求地址，请修改。", e.getMessage());

        // A URL with no placeholders sets pvurlformat to an empty string.
        model.setValue("urlformat", "/users");
        PathvariablePluginUtil.handlePvUrlformat(model, view, "test_endpoint");
        assertEquals("", model.getValue("pvurlformat"));
        // Flagging row 2, memo of type Date, as a path variable makes the type check fail.
        model.setValue("urlformat", "/users/{id}");
        model.setValue("ispathvariable", true, 2);
        e = assertThrows(OpenApiException.class, () -> PathvariablePluginUtil.handlePvUrlformat(model, view, "test_endpoint"));
        assertEquals("参与路径变量的请求参数类型只能为String、Long、Integer。", e.getMessage());
    }

    @Test
    void oneParameterIsCheckedInOrderAndUnflaggedOnFailure() {
        FormView view = endpoint("/users/{id}");
        IDataModel model = view.getModel();
        // The messages follow the check order: number required, name not empty, type only String,
        // Long or Integer, level only 1, no multiple values. Entry i of fixes makes check i pass.
        String[] messages = {"请先填写编码。", "参与路径变量的请求参数不能为空。", "参与路径变量的请求参数类型只能为String、Long、Integer。",
            "参与路径变量的请求参数层级只能为1。", "参与路径变量的请求参数不能为多值。"};
        String[][] fixes = {{"number", "ep"}, {"paramname", "id"}, {"paramtype", "Long"}, {"body_level", "1"}, {"is_req_mul_value", "false"}};
        // Row 1 (kind) is made to break the name, type and multi-value checks at once; its level 2
        // and the record's blank number break the others.
        model.setValue("paramname", "", 1);
        model.setValue("paramtype", "int", 1);
        model.setValue("is_req_mul_value", true, 1);
        for (int i = 0; i < messages.length; i++) {
            // Each failure clears the flag, so it is set again before every try. Once all five
            // checks pass, the flag stays true.
            model.setValue("ispathvariable", true, 1);
            OpenApiException e = assertThrows(OpenApiException.class, () -> PathvariablePluginUtil.checkPvButInvalid(model));
            assertEquals(messages[i], e.getMessage());
            assertEquals(false, model.getValue("ispathvariable", 1));
            model.setValue(fixes[i][0], fixes[i][1]);
        }
        model.setValue("ispathvariable", true, 1);
        PathvariablePluginUtil.checkPvButInvalid(model);
        assertEquals(true, model.getValue("ispathvariable", 1));
    }

    @Test
    void placeholdersTakeExamplesAndFlaggedParametersAreAppended() {
        FormView view = endpoint("/users/{id}");
        IDataModel model = view.getModel();
        // {id} takes its example 11, while {x} has no matching row and stays as it is. A URL
        // without placeholders comes back unchanged.
        assertEquals("/users/11/{x}", PathvariablePluginUtil.replaceUrlPathVariableToExample(model, "/users/{id}/{x}"));
        assertEquals("/users", PathvariablePluginUtil.replaceUrlPathVariableToExample(model, "/users"));
        // A {name} segment is appended for each flagged row in row order, so memo is skipped.
        assertEquals("/users/{id}/{kind}", PathvariablePluginUtil.splicePathVariable("/users", model));
    }
}
