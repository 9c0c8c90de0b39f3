/*
 * These tests drive the openapi_sysparam form through the test host and check several behaviours:
 * log-level label visibility, the retention-day advice, the slow-API threshold range, and values
 * kept across a save and reopen. They also cover the plugin-list dialogs, which write JSON arrays
 * into common config group 7 and mirror them into the model. The two helpers must run in order:
 * app stores a bizapp record, and openWithApp sets that record as api_global_pluginappid, which
 * the apiplugin and authplugin dialogs require before they open.
 */
package kd.bos.openapi.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.openapi.base.util.CommonConfigUtil;

class OpenApiParameterPluginTest extends HostTestBase {

    /**
     * Saves a bos_devportal_bizapp with the given number and returns its primary key. The number,
     * not the key, is what later shows up inside the stored plugin JSON.
     */
    private static Object app(String number) {
        return Store.save(Store.fromJson("bos_devportal_bizapp", JSON.parseObject("{\"number\":\"" + number + "\"}"))).getPkValue();
    }

    /**
     * The app record is saved before the form opens, and the form opens before the id is set, so
     * the set command goes through the form's own change handling.
     */
    private FormView openWithApp() {
        Object id = app("plugapp");
        FormView view = host.open("openapi_sysparam", params());
        host.command("set api_global_pluginappid " + id);
        return view;
    }

    @Test
    void opensWithDevFlagLabelsAdviceAndThresholdRange() {
        // A fresh form starts with the dev flag on and the labels for the "full" log level
        // showing.
        FormView view = host.open("openapi_sysparam", params());
        assertEquals(Boolean.TRUE, view.getModel().getValue("api_sysconfig_dev"));
        assertEquals(Boolean.TRUE, view.getVisible().get("full_labelap"));
        assertEquals(Boolean.TRUE, view.getVisible().get("fulllog_days"));
        // Choosing the detail level shows the detail label and hides the full label.
        host.command("set api_log_level detail");
        assertEquals(Boolean.TRUE, view.getVisible().get("detail_labelap2"));
        assertEquals(Boolean.FALSE, view.getVisible().get("full_labelap"));

        // Thirty days is accepted quietly. Thirty-one raises only a confirmation, and the value 31
        // stays in the model.
        host.command("set api_log_days 30");
        assertTrue(view.getMessages().isEmpty());
        host.command("set api_log_days 31");
        assertTrue(view.getMessages().get(0).startsWith("confirm: 建议日志保留天数最多保留30天"));
        assertEquals(31, view.getModel().getValue("api_log_days"));

        // The allowed range is [3000,60000]. An out-of-range value is reported and reset to 0,
        // while the lower bound itself is accepted without adding a third message.
        host.command("set costdata_threshold 60001");
        assertEquals("error: 慢接口阈值超出范围[3000,60000]。", view.getMessages().get(1));
        assertEquals(0, view.getModel().getValue("costdata_threshold"));
        host.command("set costdata_threshold 3000");
        assertEquals(3000, view.getModel().getValue("costdata_threshold"));
        assertEquals(2, view.getMessages().size());
    }

    @Test
    void savedValuesShowWhenTheFormOpensAgainWithThePanelHidden() {
        FormView view = host.open("openapi_sysparam", params());
        // On a first open the panel's visibility is never set, so the map gives null. After a
        // saved record exists, reopening hides the panel.
        assertNull(view.getVisible().get("flexpanelap1"));
        host.command("set api_log_level summary");
        host.command("set api_log_days 7");
        // The save stores the values, and close plus reopen reads them back from storage rather
        // than from the live view.
        host.command("op save");
        host.command("close");
        view = host.open("openapi_sysparam", params());
        assertEquals("summary", view.getModel().getValue("api_log_level"));
        assertEquals(7, view.getModel().getValue("api_log_days"));
        assertEquals(Boolean.FALSE, view.getVisible().get("flexpanelap1"));
        assertEquals(Boolean.TRUE, view.getVisible().get("summary_labelap"));
    }

    @Test
    void pluginsNeedAnAppAndAtMostOneEnabled() {
        FormView view = host.open("openapi_sysparam", params());
        // With no plugin app chosen, the click gives an error and no dialog is opened.
        host.click("api_global_apiplugin");
        assertEquals("error: 请先配置插件应用。", view.getMessages().get(0));
        assertTrue(view.getOpened().isEmpty());

        view = openWithApp();
        host.click("api_global_authplugin");
        assertEquals("ide_plugins", host.top().getFormShowParameter().getFormId());
        // Two enabled rows break the one-valid-plugin rule, so neither the model nor config key
        // group 7 receives a value.
        host.command("close {\"value\":[{\"FPlugin\":\"a.B\",\"Enabled\":true},{\"FPlugin\":\"a.C\",\"Enabled\":true}]}");
        assertEquals("error: 接口鉴权插件只支持一个有效的插件。", view.getMessages().get(0));
        assertNull(view.getModel().getValue("api_global_authplugin"));
        assertNull(CommonConfigUtil.getValue(7, "api_global_authplugin"));

        host.click("api_global_authplugin");
        // One enabled row and one disabled row are accepted. Every stored row, including the
        // disabled one at index 1, gets the app number "plugapp" filled in.
        host.command("close {\"value\":[{\"FPlugin\":\"a.B\",\"Enabled\":true},{\"FPlugin\":\"a.C\",\"Enabled\":false}]}");
        JSONArray stored = JSON.parseArray(CommonConfigUtil.getValue(7, "api_global_authplugin"));
        assertEquals("plugapp", stored.getJSONObject(1).getString("api_global_pluginappid"));
        assertEquals(stored.toJSONString(), view.getModel().getValue("api_global_authplugin"));
        // Reopening the dialog passes the stored list back as the "value" custom parameter, both
        // rows included.
        host.click("api_global_authplugin");
        assertEquals(2, ((List<?>) host.top().getFormShowParameter().getCustomParam("value")).size());
        host.command("close");

        // Switching the plugin app rewrites the appid of the stored rows to the new app's number,
        // and the model keeps the same JSON text as config.
        host.command("set api_global_pluginappid " + app("other"));
        stored = JSON.parseArray(CommonConfigUtil.getValue(7, "api_global_authplugin"));
        assertEquals("other", stored.getJSONObject(0).getString("api_global_pluginappid"));
        assertEquals(stored.toJSONString(), view.getModel().getValue("api_global_authplugin"));

        // Setting the field to an empty string writes an empty string to config, not null.
        view.getModel().setValue("api_global_authplugin", "");
        assertEquals("", CommonConfigUtil.getValue(7, "api_global_authplugin"));
    }

    @Test
    void tooLongPathsAndTokenPluginWithoutApp() {
        FormView view = openWithApp();
        host.click("api_global_apiplugin");
        // The name is 15 characters plus the index. Ten pieces of 16 and forty of 17 make 840
        // characters, which is over the 500-character total.
        StringBuilder longName = new StringBuilder();
        for (int i = 0; i < 50; i++) {
            longName.append("kd.bos.x.Plugin").append(i);
        }
        host.command("close {\"value\":[{\"FPlugin\":\"" + longName + "\",\"Enabled\":true}]}");
        assertEquals("error: 插件路径过长，所有插件路径字段合计不能超过500个字符。", view.getMessages().get(0));
        assertNull(CommonConfigUtil.getValue(7, "api_global_apiplugin"));

        // The token-extension dialog on a freshly opened form is accepted with no plugin-app
        // error, and its stored row carries an empty appid.
        view = host.open("openapi_sysparam", params());
        host.click("api_tokenext_plugin");
        host.command("close {\"value\":[{\"FPlugin\":\"a.T\",\"Enabled\":true}]}");
        assertTrue(view.getMessages().isEmpty());
        assertEquals("", JSON.parseArray(CommonConfigUtil.getValue(7, "api_tokenext_plugin")).getJSONObject(0).getString("api_global_pluginappid"));
    }
}
