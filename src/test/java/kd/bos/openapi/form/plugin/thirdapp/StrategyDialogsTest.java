/*
 * Tests the strategy dialogs of the third-party app form: IP access (code 11), SSO IP (code 12)
 * and API encryption (code 32). A dialog is opened in one of two ways: from a stored app by
 * selecting a strategy card and clicking `vtmodify`, or directly with a JSON `thirdAppModel`. Rows
 * are edited with host commands, and `confirm_ext` writes them back into the app form.
 * `StrategyUpdateRouteService` is also called directly for validators and confirm. The encryption
 * tests also download the certificate to a temporary file and regenerate it after a Yes answer.
 */
package kd.bos.openapi.form.plugin.thirdapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Store;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyUpdateRouteService;

class StrategyDialogsTest extends ThirdAppTestBase {

    /**
     * Opens the IP dialog directly with strategy code 11 and the given model JSON, with no app
     * form behind it.
     */
    private FormView ipDialog(String model) {
        return host.open("acesscl_strategy_edit", params("strategycode", "11", "thirdAppModel", model));
    }

    @Test
    void ipStrategyRoundTripsThroughTheDialog() {
        long id = data("third_app", "{'number': 'ip', 'entryentity_ip': [{'startip': '10.0.0.1', 'endip': '10.0.0.9',"
                + " 'policytype': '1', 'iptype': '0'}, {'startip': '10.0.1.1', 'endip': '10.0.1.9'}]}");
        FormView app = host.open("third_app", params("pk", id));
        run("select strategy 1");
        host.click("vtmodify");
        FormView dialog = host.top();
        assertEquals(2, dialog.getModel().getEntryRowCount("entryentity_ip"));
        // The app's second row has no policy type stored, and the dialog shows it as `"0"`.
        assertEquals("0", value(dialog, "policytype", 1));
        // This edits row 0, adds row 2 and confirms, which closes the dialog and writes three rows
        // into the app. The new row's `thirdipid` becomes its entry id, so saving persists all
        // three.
        run("set endip 10.0.0.5 0", "op newentry", "set startip 10.0.2.1 2", "set endip 10.0.2.2 2", "set policytype 2 2",
                "op confirm_ext");
        assertTrue(dialog.isClosed());
        assertEquals(3, app.getModel().getEntryRowCount("entryentity_ip"));
        assertEquals("10.0.0.5", value(app, "endip", 0));
        assertEquals(value(dialog, "thirdipid", 2), app.getModel().getEntryEntity("entryentity_ip").get(2).get("id"));
        run("op save");
        assertEquals(3, Store.byId("third_app", id).getDynamicObjectCollection("entryentity_ip").size());
    }

    @Test
    void ipRowsAreCheckedRowByRow() {
        FormView dialog = ipDialog("{'id': 7}");
        run("op newentry", "set startip 10.0.0.9 0", "set endip 10.0.0.1 0", "set policytype 1 0", "op newentry",
                "set startip 10.0.0.300 1", "op confirm_ext");
        assertEquals("error: 序号：1, 校验错误：结束IP必须大于起始IP。   \n序号：2, 校验错误：请输入正确的IPv4，范围0.0.0.0 ~ 255.255.255.255。 请选择IP策略。   \n",
                last(dialog));
        // Setting `iptype` to 5 makes the code-11 validator throw. Code 99 also throws, while code
        // 3 has no validator and returns null.
        run("set iptype 5 1");
        assertThrows(OpenApiException.class, () -> StrategyUpdateRouteService.getValidatorByStrategyCode("11").validate(dialog.getModel()));
        assertThrows(OpenApiException.class, () -> StrategyUpdateRouteService.getValidatorByStrategyCode("99"));
        assertNull(StrategyUpdateRouteService.getValidatorByStrategyCode("3"));
    }

    @Test
    void noIpCheckDisablesTheListAndDropsEmptyRows() {
        FormView dialog = ipDialog("{'id': 7}");
        // Two rows are added but only the second gets a start IP. Ticking `allowip` drops the
        // empty row, disables the add button and IP fields, and greys the delete button. Unticking
        // restores them.
        run("op newentry", "op newentry", "set startip 1.1.1.1 1", "set allowip true");
        assertEquals(1, dialog.getModel().getEntryRowCount("entryentity_ip"));
        assertEquals(false, dialog.getEnabled().get("btnadd"));
        assertEquals(false, dialog.getEnabled().get("startip"));
        assertEquals("#999999", dialog.getControlMetadata().get("btndelete").get("fc"));
        run("set allowip false");
        assertEquals(true, dialog.getEnabled().get("startip"));
        assertEquals("themeColor", dialog.getControlMetadata().get("btndelete").get("fc"));
    }

    @Test
    void ipRowsGetKeysAndFullIpv6() {
        FormView dialog = ipDialog("{'id': 7}");
        // With `iptype` 1 (IPv6), a full address is stored padded and upper-cased, while
        // `"2001:db8::2"` is kept as typed. The row key assigned on creation survives later edits.
        run("op newentry", "set iptype 1 0", "set startip 2001:db8:0:0:0:0:0:1 0");
        long key = (Long) value(dialog, "thirdipid", 0);
        assertTrue(key > 0);
        assertEquals("2001:0DB8:0000:0000:0000:0000:0000:0001", value(dialog, "startip", 0));
        run("set endip 2001:db8::2 0");
        assertEquals("2001:db8::2", value(dialog, "endip", 0));
        run("set startip 2001:db8:0:0:0:0:0:3 0");
        assertEquals(key, value(dialog, "thirdipid", 0));
    }

    @Test
    void ssoIpRowsAreAddedDeletedAndReturned() {
        openParent();
        FormView dialog = host.open("acesscl_strategy_edit", params("strategycode", "12", "thirdAppModel",
                "{'id': 7, 'ssoIpPolicyEditMap': {'3': {'entryId': 3, 'seq': 1, 'domainIp': 'sso.example.com'}}}"));
        assertEquals("sso.example.com", value(dialog, "domain_ip", 0));
        host.click("btndeletessoip");
        assertEquals("tip: 请选择要删除的行。", last(dialog));
        host.click("btnaddssoip");
        assertTrue((Long) value(dialog, "thirdipid1", 1) > 0);
        run("set domain_ip 10.1.1.1 1", "select entity_ssoip 0");
        host.click("btndeletessoip");
        ThirdAppEditDto dto = StrategyUpdateRouteService.getStrategyUpdateService("12").confirm(dialog.getModel());
        assertEquals("10.1.1.1", dto.getSsoIpPolicyEditMap().values().iterator().next().getDomainIp());
        // Opening `select_strategy` as a child and closing it also closes the dialog.
        host.child("select_strategy", params());
        host.close(host.top());
        assertTrue(dialog.isClosed());
    }

    @Test
    void copiedAppKeepsEveryIpAndSsoRowThroughItsDialogs() {
        // The copied app has three strategy cards; cards 1 and 2 open the IP and SSO IP dialogs,
        // each preloaded with both rows. Confirming both dialogs must keep every row on the copy.
        long id = data("third_app", "{'number': 'cp', 'strategy': [{'strategytypeid': 1}, {'strategytypeid': 11}, {'strategytypeid': 12}],"
                + " 'entryentity_ip': [{'startip': '10.0.0.1', 'endip': '10.0.0.9', 'policytype': '1', 'iptype': '0'},"
                + " {'startip': '10.0.1.1', 'endip': '10.0.1.9', 'policytype': '1', 'iptype': '0'}],"
                + " 'entity_ssoip': [{'domain_ip': 'a.example.com'}, {'domain_ip': 'b.example.com'}]}");
        FormView app = host.copy("third_app", id);
        run("select strategy 1", "click vtmodify");
        assertEquals(2, host.top().getModel().getEntryRowCount("entryentity_ip"));
        run("op confirm_ext", "select strategy 2", "click vtmodify");
        assertEquals(2, host.top().getModel().getEntryRowCount("entity_ssoip"));
        run("op confirm_ext");
        assertEquals(Arrays.asList("10.0.0.1", "10.0.1.1"), sorted(app, "entryentity_ip", "startip"));
        assertEquals(Arrays.asList("a.example.com", "b.example.com"), sorted(app, "entity_ssoip", "domain_ip"));
    }

    /**
     * Returns one field from all rows, sorted, so the comparison ignores row order.
     */
    private static java.util.List<String> sorted(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(row -> row.getString(field)).sorted().collect(java.util.stream.Collectors.toList());
    }

    /**
     * Opens the encryption dialog with code 32 for the given app id; the tests pass 0 for an
     * unsaved app.
     */
    private FormView encryptDialog(long appId) {
        return host.open("encrypt_strategy_edit", params("strategycode", "32", "thirdAppModel",
                "{'id': " + appId + ", 'strategyCode': '32', 'strategyId': 32}"));
    }

    @Test
    void encryptionDialogPicksEnabledApisAndConfirms() {
        long on = data("openapi_apilist", "{'enable': '1'}");
        long off = data("openapi_apilist", "{'enable': '0'}");
        FormView dialog = encryptDialog(0);
        // API encryption defaults to `"2"`, and encrypting all APIs hides the API list. The F7
        // rejects a disabled API but accepts an enabled one, and the new row gets a key.
        assertEquals("2", value(dialog, "apiencryption"));
        run("set encryptallapi true");
        assertEquals(false, dialog.getVisible().get("enstrategyentity"));
        run("set encryptallapi false");
        run("op newentry");
        assertThrows(IllegalArgumentException.class, () -> host.f7("apiservice1", off, 0));
        host.f7("apiservice1", on, 0);
        assertTrue((Long) value(dialog, "thirdencryptapiid", 0) > 0);
        // For an unsaved app (id 0), confirm only tips to save first and keeps the dialog open.
        run("op confirm_ext");
        assertEquals("tip: 请先执行保存操作。", last(dialog));
        assertFalse(dialog.isClosed());

        long id = data("third_app", "{'number': 'e'}");
        FormView app = host.open("third_app", params("pk", id));
        host.click("flexaddstrategy");
        // Simulates the dialog returning a code-32 DTO. The app gains card 32 after card 1, and
        // its API entry is filled with the enabled API.
        returnDto("{'strategyCode': '32', 'strategyId': 32, 'encryptApiEditList': [{'entryId': 9, 'apiId': " + on + "}]}");
        assertEquals(Arrays.asList("1", "32"), cards(app));
        assertEquals("2", String.valueOf(value(app, "apiencryption")));
        assertEquals(on, app.getModel().getEntryEntity("enstrategyentity").get(0).getLong("apiservice1.id"));
        run("set encryptallapi false", "select strategy 1");
        host.click("vtmodify");
        dialog = host.top();
        assertEquals(on, dialog.getModel().getEntryEntity("enstrategyentity").get(0).getLong("apiservice1.id"));
        // Removing every API row while not encrypting all APIs makes confirm fail with an error.
        run("op deleteentry", "select enstrategyentity 0", "op deleteentry", "op confirm_ext");
        assertEquals("error: 请选择要加密的API。", last(dialog));
    }

    @Test
    void certificateIsDownloadedAndRegenerated(@TempDir File dir) throws Exception {
        FormView dialog = encryptDialog(0);
        // Without a saved app, downloading and rebuilding both only tip to save first, and nothing
        // is downloaded.
        run("op downloadcert", "op rebuild");
        assertEquals("tip: 请先执行保存操作。", last(dialog));
        assertTrue(dialog.getDownloads().isEmpty());

        long id = data("third_app", "{'number': 'cert', 'apiencryption': 2}");
        dialog = encryptDialog(id);
        run("op downloadcert");
        File file = new File(dir, "cert.txt");
        run("download 1 " + file);
        String cert = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The downloaded text starts with the app number, the SM4 algorithm and a key line.
        // Trimmed, it equals the decoded `encryptcert` stored on the app.
        assertTrue(cert.startsWith("app=cert\nalgorithm=SM4\nkey="), cert);
        assertEquals(cert.trim(), EncrypterFactory.getEncrypter().decode(Store.byId("third_app", id).getString("encryptcert")).trim());

        // Rebuild asks for confirmation first. Yes stores a new certificate that differs from the
        // downloaded one.
        run("op rebuild");
        assertTrue(last(dialog).startsWith("confirm: 重新生成证书后"));
        run("answer Yes");
        assertEquals("success: 生成证书成功。", last(dialog));
        assertFalse(cert.trim().equals(EncrypterFactory.getEncrypter().decode(Store.byId("third_app", id).getString("encryptcert")).trim()));
        // With the app gone from the store, the rebuild reports failure.
        Store.delete("third_app");
        run("op rebuild", "answer Yes");
        assertEquals("error: 生成证书失败。", last(dialog));
    }
}
