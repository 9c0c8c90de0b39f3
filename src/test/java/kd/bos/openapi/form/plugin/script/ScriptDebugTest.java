/*
 * Exercises the script debugging form and the script helper enums. The form tests open the form
 * through `debugger`, which sets the test password and enters the matching value. They then drive
 * the form with host commands and read back the newest message and the result editor. Other tests
 * call `OpenApiScript` directly to check the timeout, and check how the category enum derives
 * parents from ids. They also check that snippet ids are unique and that help documents fall back
 * across languages. The snippet test changes the request language and restores `zh_CN` in
 * `finally`.
 */
package kd.bos.openapi.form.plugin.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import host.Settings;
import kd.bos.context.RequestContext;
import kd.bos.form.control.CodeEdit;
import kd.bos.lang.Lang;
import kd.bos.mvc.form.FormView;
import kd.bos.openapi.base.script.OpenApiScript;
import kd.bos.openapi.base.util.LocalCacheUtil;
import kd.bos.openapi.form.plugin.HostTestBase;
import kd.bos.openapi.form.plugin.script.util.ScriptCategoryEnum;
import kd.bos.openapi.form.plugin.script.util.ScriptItem;
import kd.bos.openapi.form.plugin.script.util.ScriptItemEnum;

class ScriptDebugTest extends HostTestBase {

    /**
     * The password setting must exist before the form opens, and `test_validate` must match it.
     * Otherwise `execute` reports a wrong password and counts the attempt, as
     * `wrongPasswordsAreCountedUpToTen` shows.
     */
    private FormView debugger(String script) {
        Settings.set("ISC_TEST_PASSWORD", "s3cret");
        FormView view = host.open("openapi_scriptdebug", params());
        host.command("set test_validate s3cret");
        view.<CodeEdit>getControl("script_code").setText(script);
        return view;
    }

    /**
     * Messages pile up on the view across operations, so the newest is at index size - 1. If no
     * message was shown, this index is -1 and `get` throws.
     */
    private static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    private static String result(FormView view) {
        return view.<CodeEdit>getControl("script_result").getText();
    }

    @Test
    void runsScriptsAndExpressionsAndShowsFailures() {
        // A parenthesised object literal evaluates to an object, which the result editor shows as
        // JSON. Here 1 + 2 + 3 gives `"sum":6` beside `"text":"ok"`.
        FormView view = debugger("var a = [1, 2, 3]; ({sum: a[0] + a[1] + a[2], text: 'ok'})");
        host.command("op execute");
        assertEquals("success: 执行成功。", last(view));
        assertEquals("{\"sum\":6,\"text\":\"ok\"}", result(view));
        host.command("text script_code 'plain' + ' text'");
        host.command("op execute");
        assertEquals("plain text", result(view));
        // With `#{...}` placeholders, each one is evaluated and spliced into the surrounding text.
        // So `"#{ 'x' + 1 } and #{ 2 + 2 }"` yields `"x1 and 4"`. The earlier text without
        // placeholders is run as a script and gives `"plain text"`.
        host.command("text script_code #{ 6 * 7 }");
        host.command("op execute");
        assertEquals("42", result(view));
        host.command("text script_code #{ 'x' + 1 } and #{ 2 + 2 }");
        host.command("op execute");
        assertEquals("x1 and 4", result(view));
        // An undefined name makes evaluation fail. The tip reports failure and the result editor
        // holds the error text, which names `ReferenceError`.
        host.command("text script_code missing + 1");
        host.command("op execute");
        assertEquals("tip: 执行失败。", last(view));
        assertTrue(result(view).contains("ReferenceError"));
        // An empty script is caught before any evaluation and gets its own tip.
        view.<CodeEdit>getControl("script_code").setText("");
        host.command("op execute");
        assertEquals("tip: 脚本为空。", last(view));
    }

    @Test
    void wrongPasswordsAreCountedUpToTen() {
        FormView view = debugger("1");
        // Each wrong try shows the running count, so the loop expects 1, 2, … 10 in turn.
        host.command("set test_validate guess");
        for (int i = 1; i <= 10; i++) {
            host.command("op execute");
            assertEquals("error: 密码不正确，请重新填写。（已尝试" + i + "次）。", last(view));
        }
        // After ten failures even the matching password is refused, and nothing is evaluated, so
        // the result stays null.
        host.command("set test_validate s3cret");
        host.command("op execute");
        assertEquals("tip: 密码输入错误已超过最大限制次数：10，请联系管理员获取相应测试密码。", last(view));
        assertNull(result(view));
    }

    @Test
    void unsetPasswordIsToldAndCountsAsWrong() {
        // `debugger` is not used here, so this test sets no test password. The form first tips
        // that the password is unset, then still counts the try as wrong attempt number 1.
        host.open("openapi_scriptdebug", params());
        host.command("set test_validate any");
        host.command("op execute");
        assertEquals(Arrays.asList("tip: 测试密码未设置!", "error: 密码不正确，请重新填写。（已尝试1次）。"), host.top().getMessages());
    }

    @Test
    void productionBlocksExecution() {
        // With `env.type` set to `prod`, the `execute` button is disabled when the form opens.
        // Invoking the operation anyway only shows a tip and leaves no result.
        Settings.set("env.type", "prod");
        FormView view = debugger("1");
        assertEquals(false, view.getEnabled().get("execute"));
        host.command("op execute");
        assertEquals("tip: 生产环境禁止执行。", last(view));
        assertNull(result(view));
    }

    @Test
    void longScriptStopsAtTimeout() {
        // The loop never ends by itself, so only the timeout set below can stop it. `eval` is
        // expected to throw an `Error`, not an `Exception`.
        OpenApiScript script = OpenApiScript.compile("while (true) {}");
        script.setTimeout(200);
        assertThrows(Error.class, script::eval);
    }

    @Test
    void categoryTreeDerivesParentsFromIds() {
        for (ScriptCategoryEnum c : ScriptCategoryEnum.values()) {
            // An id without a hyphen marks a root category: its parent id is `"0"` and `getParent`
            // is null. Every other category's parent id equals its parent's id.
            boolean root = c.getId().indexOf('-') < 0;
            assertEquals(root ? "0" : c.getParent().getId(), c.getParentId(), c.name());
            assertEquals(root, c.getParent() == null, c.name());
        }
        assertEquals(ScriptCategoryEnum.OPEN_SCRIPT_FUN, ScriptCategoryEnum.FILTERVALUE.getParent());
        assertEquals("OpenAPI工具", ScriptCategoryEnum.API_SDK.getParent().getName());
    }

    @Test
    void snippetsCarryTheirHelpWithLanguageFallBack() {
        // `Set.add` returns false on a repeated id, which fails the assertion and names the
        // duplicate.
        Set<String> ids = new HashSet<>();
        for (ScriptItemEnum e : ScriptItemEnum.values()) {
            ScriptItem item = e.getScriptItem();
            assertTrue(ids.add(item.getId()), item.getId());
            assertTrue(item.getContent().startsWith("# "), item.getNumber());
            assertEquals(e.getParent(), item.getGroup());
        }
        // With every add checked above, 18 distinct ids means 18 enum constants, each with its own
        // id.
        assertEquals(18, ids.size());
        assertEquals("OpenScript-6-1-2", ScriptItemEnum.THROW_EX.getScriptItem().getId());

        // The request language is `en_US` and the default is `zh_TW`. Without a `zh_TW` document,
        // the content equals the cached `zh_CN` entry. Once a `zh_TW` entry is cached for 60, that
        // one is returned. An unknown key gives null.
        try {
            RequestContext.get().setLang(Lang.en_US);
            Settings.set("lang.default", "zh_TW");
            assertEquals(ScriptItemEnum.getFileContent("DB.execute"), LocalCacheUtil.getCacheByKey("OpenAPI_Script_Document", "DB.execute_zh_CN"));
            LocalCacheUtil.setCacheByKey("OpenAPI_Script_Document", "DB.execute_zh_TW", "# DB.execute (zh_TW)", 60);
            assertEquals("# DB.execute (zh_TW)", ScriptItemEnum.getFileContent("DB.execute"));
            assertNull(ScriptItemEnum.getFileContent("No.such"));
        } finally {
            // Puts the request language back so later tests see `zh_CN`.
            RequestContext.get().setLang(Lang.zh_CN);
        }
    }
}
