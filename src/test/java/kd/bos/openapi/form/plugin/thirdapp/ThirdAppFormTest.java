/*
 * Drives the third_app form through the host harness and checks what it shows and stores. It
 * covers the strategy cards that a new, stored or copied app gets, the confirmation before a
 * stored enabled app is saved, and the locks on a preset app. It also covers the API picker's
 * filtering, strategies added, edited and deleted through returned dialog DTOs, the access-token
 * dialog and the save validators. Each test opens a view, drives it through run or host calls,
 * then reads the model, the visible and enabled maps, the opened dialogs and the last message.
 * Stored records come from data, and users 1, 5 and 6 are seeded before each test.
 */
package kd.bos.openapi.form.plugin.thirdapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.mvc.form.FormView;

class ThirdAppFormTest extends ThirdAppTestBase {

    @Test
    void newAppStartsWithTheAccessTokenCardAndTheCurrentUser() {
        // A new app, opened with no pk, gets only the access-token card (code 1), enhanced token
        // on, and the current user 1 as its single agency user. On this unsaved app the get-token
        // item is hidden and delete is disabled under child key 0.
        FormView view = host.open("third_app", params());
        assertEquals(Collections.singletonList("1"), cards(view));
        assertEquals(true, value(view, "isenhancetoken"));
        DynamicObject agency = view.getModel().getDataEntity().getDynamicObjectCollection("agencyuser").get(0);
        assertEquals(1L, agency.getLong("fbasedataid_id"));
        assertEquals(false, view.getVisible().get("bar_getaccesstoken"));
        assertEquals(false, view.<CardEntry>getControl("strategy").getChildStates().get("0.vtdelete.enable"));
    }

    @Test
    void savingAStoredEnabledAppAsksFirst() {
        FormView view = host.open("third_app", params());
        // The first save stores the app, which gives it a positive id and locks the number field.
        run("set number app1");
        host.item("bar_save");
        long id = Store.toId(value(view, "id"));
        assertTrue(id > 0);
        assertEquals(false, view.getEnabled().get("number"));
        // Enabling the stored app and changing its name makes the next save ask for confirmation,
        // tagged saveThirdApp, before it writes anything.
        run("set enable 1", "set name changed");
        host.item("bar_save");
        assertEquals("confirm: 修改第三方应用信息可能影响外部系统调用接口，请确认是否修改？ [saveThirdApp]", last(view));
        // Answering No leaves the stored name unset, while a second save answered Yes writes it.
        run("answer No");
        assertNull(Store.byId("third_app", id).get("name"));
        host.item("bar_save");
        run("answer Yes");
        assertEquals("changed", Store.byId("third_app", id).get("name"));
    }

    @Test
    void presetAppLocksItsApis() {
        // A preset app gets its allow-all-API switch and its API entry locked, and, being stored,
        // it shows the get-token item.
        long id = data("third_app", "{'number': 'p', 'is_preset': true}");
        FormView view = host.open("third_app", params("pk", id));
        assertEquals(false, view.getEnabled().get("allowallapi"));
        assertEquals(false, view.getEnabled().get("entryentity"));
        assertEquals(true, view.getVisible().get("bar_getaccesstoken"));
    }

    @Test
    void storedAppGetsItsCardsFromItsFlags() {
        // Each flag adds a card: digest adds 2, basic auth 4, signature 5, apiencryption 2 adds
        // 32, and allowip adds 11. The stored syspwd is copied into accesstoken_old.
        long id = data("third_app", "{'number': 'f', 'syspwd': 'h', 'is_digest': true, 'isbasicauth': '1',"
                + " 'is_signature': true, 'apiencryption': 2, 'allowip': true}");
        FormView view = host.open("third_app", params("pk", id));
        assertEquals(Arrays.asList("1", "2", "4", "5", "32", "11"), cards(view));
        assertEquals("h", value(view, "accesstoken_old"));
        assertEquals(true, view.<CardEntry>getControl("strategy").getChildStates().get("5.vtdelete.enable"));
        // Here apiencryption 1 and a single IP row give only cards 1 and 11.
        id = data("third_app", "{'number': 'g', 'apiencryption': 1, 'entryentity_ip': [{'startip': '1.1.1.1'}]}");
        assertEquals(Arrays.asList("1", "11"), cards(host.open("third_app", params("pk", id))));
    }

    @Test
    void copyKeepsNoSecretsNorCredentialCards() {
        // The source holds five strategy cards plus a password, a key and basic-auth rows. The
        // copy keeps only cards 1 and 11, blanks syspwd, turns digest off and empties the
        // basic-auth rows.
        long id = data("third_app", "{'number': 'src', 'syspwd': 'h', 'publickey': 'k', 'is_digest': true, 'isbasicauth': true,"
                + " 'entryentity_basicauth': [{'agentuserid': 5}], 'strategy': [{'strategytypeid': 1}, {'strategytypeid': 2},"
                + " {'strategytypeid': 4}, {'strategytypeid': 11}, {'strategytypeid': 31}]}");
        run("copy third_app " + id);
        FormView view = host.top();
        assertEquals(Arrays.asList("1", "11"), cards(view));
        assertEquals("", value(view, "syspwd"));
        assertEquals(false, value(view, "is_digest"));
        assertTrue(view.getModel().getEntryEntity("entryentity_basicauth").isEmpty());
    }

    @Test
    void closesWithoutTheChangePrompt() {
        // Even with an edited field, closing ends the view without the unsaved-changes prompt.
        FormView view = host.open("third_app", params());
        run("set name changed");
        host.close(view);
        assertTrue(view.isClosed());
        assertFalse(view.getMessages().contains("prompt: unsaved changes dropped"));
    }

    @Test
    void apiPickerSkipsChosenAndDisabledApis() {
        long on = data("openapi_apilist", "{'enable': '1'}");
        long off = data("openapi_apilist", "{'enable': '0'}");
        long other = data("openapi_apilist", "{'enable': '1'}");
        host.open("third_app", params());
        run("addrow entryentity", "addrow entryentity");
        // Picking "on" in row 0 lists both enabled APIs. Row 1 then lists only "other", since "on"
        // is already chosen, and picking the disabled API throws IllegalArgumentException.
        assertEquals(Arrays.asList(on, other), host.f7("apiservice", on, 0));
        assertEquals(Collections.singletonList(other), host.f7("apiservice", other, 1));
        assertThrows(IllegalArgumentException.class, () -> host.f7("apiservice", off, 1));
    }

    @Test
    void strategiesAreAddedEditedAndDeletedThroughTheirServices() {
        long id = data("third_app", "{'number': 's', 'enable': '0'}");
        FormView view = host.open("third_app", params("pk", id));
        // The add button opens a selector that carries the app id and a map of the strategy codes
        // already present, here only 1.
        host.click("flexaddstrategy");
        FormShowParameter selector = view.getOpened().get(0);
        assertEquals(id, (long) (Long) selector.getCustomParam("thirdId"));
        assertEquals(Collections.singletonMap("1", true), selector.<Map<String, Boolean>>getCustomParam("selectedStrategy"));
        // Returning a basic-auth DTO (code 4) with an agent-user map adds card 4 and a basic-auth
        // row for user 5, and shows a tip about the risk of basic auth.
        returnDto("{'strategyCode': '4', 'strategyId': 4, 'agentUserMap': {'77': {'entryId': 77, 'agentUserId': 5}}}");
        assertEquals("tip: 由于基本认证安全性较低，请谨慎保管基本认证密钥，并自行承担该认证方式可能导致的数据泄露风险！", last(view));
        host.click("flexaddstrategy");
        // Returning signature code 5 adds its card, with a success message asking for an
        // encryption strategy to be configured.
        returnDto("{'strategyCode': '5', 'strategyId': 5}");
        assertEquals("success: 签名认证已增加，请配置加密策略。", last(view));
        assertEquals(Arrays.asList("1", "4", "5"), cards(view));
        assertEquals(5L, view.getModel().getEntryEntity("entryentity_basicauth").get(0).getLong("agentuserid.id"));

        // Selecting row 1, the basic-auth card, caches its name. Modify then opens access_strategy
        // inline at height 332, passing the app model as JSON that holds agent user 5.
        run("select strategy 1");
        assertEquals("基本认证", view.getPageCache().get("strategyname"));
        host.click("vtmodify");
        FormShowParameter edit = host.top().getFormShowParameter();
        assertEquals("access_strategy", edit.getFormId());
        assertEquals("332", edit.getOpenStyle().getInlineStyleCss().getHeight());
        assertTrue(edit.<String>getCustomParam("thirdAppModel").contains("\"agentUserId\":5"));
        host.close(host.top());

        // Deleting the basic-auth card also clears isbasicauth and its rows. Row 0, the
        // access-token card, is refused as the default strategy and stays.
        host.click("vtdelete");
        assertEquals(Arrays.asList("1", "5"), cards(view));
        assertEquals(false, value(view, "isbasicauth"));
        assertTrue(view.getModel().getEntryEntity("entryentity_basicauth").isEmpty());
        run("select strategy 0");
        host.click("vtdelete");
        assertEquals("error: 访问令牌是默认策略，不能删除。", last(view));
        assertEquals(Arrays.asList("1", "5"), cards(view));
    }

    @Test
    void accessTokenDialogNeedsASavedApp() {
        // An unsaved app gets a save-first error. A stored app opens getaccesstoken with its
        // number as client_id, its agency user id as the text "6", and a width of 600.
        FormView view = host.open("third_app", params());
        host.item("bar_getaccesstoken");
        assertEquals("error: 请先执行保存操作。", last(view));
        long id = data("third_app", "{'number': 't', 'isenhancetoken': true, 'agencyuser': [{'fbasedataid': 6}]}");
        view = host.open("third_app", params("pk", id));
        host.item("bar_getaccesstoken");
        FormShowParameter dialog = view.getOpened().get(0);
        assertEquals("getaccesstoken", dialog.getFormId());
        assertEquals("t", dialog.getCustomParam("client_id"));
        assertEquals("6", dialog.getCustomParam("userId"));
        assertEquals("600", dialog.getOpenStyle().getInlineStyleCss().getWidth());
    }

    @Test
    void saveChecksTheTimesThenEveryStrategy() {
        FormView view = host.open("third_app", params());
        // Save is refused while the last enable time is later than the last stop time, so the id
        // stays 0.
        run("set number v", "set lastenabletime 2026-02-01", "set laststoptime 2026-01-01", "op save");
        assertEquals("error: 系统最后启用时间必须小于系统最后停止时间。", last(view));
        assertEquals(0L, Store.toId(value(view, "id")));
        // With equal times and agency user switched on but no users chosen, save stops at the
        // agency-user check; choosing users 5 and 6 lets it store.
        run("set laststoptime 2026-02-01", "set isagencyuser true", "set agencyuser ", "op save");
        assertEquals("error: 请选择代理用户。", last(view));
        run("set agencyuser 5,6", "op save");
        assertTrue(Store.toId(value(view, "id")) > 0);
    }

    @Test
    void everyStrategyValidatorGuardsItsData() {
        // Each case gives a strategy code, stored fields that break that strategy's data, and the
        // expected error. The IP message carries a row number plus trailing spaces and a newline.
        String[][] cases = {
            {"2", "'is_digest': true", "摘要认证的密钥不能为空。"},
            {"4", "'entryentity_basicauth': [{'agentuserid': 5}, {'agentuserid': 5}]", "基本认证的代理用户不能重复。"},
            {"4", "'entryentity_basicauth': [{'basicstatus': '1'}]", "请选择基本认证的代理用户。"},
            {"5", "'is_signature': true", "签名认证的密钥不能为空。"},
            {"31", "'apiencryption': 1", "请选择要加密的API。"},
            {"11", "'entryentity_ip': [{'startip': '1.1.1.1', 'endip': '1.1.1.2'}]", "序号：1, 校验错误：请选择IP策略。   \n"},
        };
        for (String[] c : cases) {
            // Next to the tested code, each app also holds cards 1, 6 and 12. The tested card's
            // error must still be the last message after save.
            long id = data("third_app", "{'number': 'v" + c[0] + "', " + c[1] + ", 'strategy': [{'strategytypeid': 1},"
                    + " {'strategytypeid': 6}, {'strategytypeid': 12}, {'strategytypeid': " + c[0] + "}]}");
            FormView view = host.open("third_app", params("pk", id));
            run("op save");
            assertEquals("error: " + c[2], last(view));
        }
    }

    @Test
    void agencyUsersSwitchTheBasicAuthRows() {
        // The app is stored with agency user 5 and two active basic-auth rows, for users 5 and 6.
        long id = data("third_app", "{'number': 'b', 'isagencyuser': true, 'agencyuser': [{'fbasedataid': 5}],"
                + " 'entryentity_basicauth': [{'agentuserid': 5, 'basicstatus': '1'}, {'agentuserid': 6, 'basicstatus': '1'}]}");
        FormView view = host.open("third_app", params("pk", id));
        assertEquals(true, view.getVisible().get("agencyuser"));
        // Switching the agency user to 6 sets row 0 (user 5) inactive, keeps row 1 active and tips
        // that the statuses changed. Turning isagencyuser off then hides the field.
        run("set agencyuser 5", "set agencyuser 6");
        assertEquals("tip: 基本认证的代理用户状态有变化，请检查。", last(view));
        assertEquals("0", view.getModel().getEntryEntity("entryentity_basicauth").get(0).get("basicstatus"));
        assertEquals("1", view.getModel().getEntryEntity("entryentity_basicauth").get(1).get("basicstatus"));
        run("set isagencyuser false");
        assertEquals(false, view.getVisible().get("agencyuser"));
    }
}
