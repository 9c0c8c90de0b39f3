/*
 * Reaches module methods through host.call, by qualified or short name with JSON arguments. The
 * calls cover two enum constant getters, a JSON builder over an entry-collection path, the
 * path-variable check on the open form's model, and error display on the open view.
 */
package kd.bos.openapi.form.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.form.plugin.HostTestBase;

/** The module's public calls that nothing in it calls, reached from the shell's call. */
class ShellCallsTest extends HostTestBase {

    @Test
    void enumConstantsFormModelsEntryRowsAndOverloads() {
        assertEquals("OpenScript-1", host.call("kd.bos.openapi.form.plugin.script.util.ScriptCategoryEnum.DB.getParentId", new JSONArray()));
        // getFinalValue receives the type name and the text 7 as arguments and returns the long 7.
        assertEquals(7L, host.call("kd.bos.form.plugin.open.enums.ParamTypeEnum.LONG.getFinalValue", JSON.parseArray("['LONG','7']")));

        Object id = Store.save(Store.fromJson("openapi_apilist", JSON.parseObject("{'number':'a','urlformat':'/u/{id}',"
                + "'bodyentryentity':[{'paramname':'id','paramtype':'Date','example':'5','body_level':'1'}]}"))).getPkValue();
        // The first argument names the entity, pk and entry, and the rest pick the type, name and
        // example fields. The Date-typed id comes out as the string 5.
        assertEquals(JSON.parse("{'id':'5'}"), JSON.parse((String) host.call("OpenApiDataToJsonFormatUtils.getJsonFormatData",
                JSON.parseArray("['openapi_apilist/" + id + "/bodyentryentity','paramtype','paramname','example']"))));

        FormView view = host.open("openapi_customservlet", params("pk", id));
        view.getModel().setValue("ispathvariable", true, 0);
        // Called with no arguments, the check works on the open view's model: the Date type of row
        // 0 fails and its flag is cleared.
        OpenApiException e = assertThrows(OpenApiException.class, () -> host.call("PathvariablePluginUtil.checkPvButInvalid", new JSONArray()));
        assertEquals("参与路径变量的请求参数类型只能为String、Long、Integer。", e.getMessage());
        assertEquals(false, view.getModel().getValue("ispathvariable", 0));

        // The two-string call shows title and detail on the open view, joined by a bar.
        host.call("FormOpener.showErrorMessage", JSON.parseArray("['t','d']"));
        assertEquals("message: t | d", view.getMessages().get(view.getMessages().size() - 1));
    }
}
