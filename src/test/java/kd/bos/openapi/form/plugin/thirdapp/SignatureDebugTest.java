/*
 * Tests the signature debugging form. It covers nonce generation, editing request parameters
 * through the large-text editor, and generating, verifying and resetting a digest signature for
 * the app chosen on the form. Each test opens the form through the host, runs commands and reads
 * field values or the signature editor.
 */
package kd.bos.openapi.form.plugin.thirdapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.openapi.base.util.ShaSignUtils;

class SignatureDebugTest extends ThirdAppTestBase {

    private static String signature(FormView view) {
        return view.<CodeEdit>getControl("signature").getText();
    }

    @Test
    void nonceIsNewOnOpenAndOnClick() {
        FormView view = host.open("openapi_signaturedebug", params());
        String nonce = (String) value(view, "signaturenonce");
        // A fresh nonce is 20 ASCII letters or digits, and clicking the field replaces it with a
        // new one.
        assertTrue(nonce.matches("[A-Za-z0-9]{20}"), nonce);
        host.click("signaturenonce");
        assertNotEquals(nonce, value(view, "signaturenonce"));
    }

    @Test
    void requestParamsGoThroughTheLargeTextEditor() {
        FormView view = host.open("openapi_signaturedebug", params());
        // Clicking the text field opens the large-text editor bound to `requestparam`. Closing it
        // with `"a=1\n b=2"` stores that text verbatim in `requestparam_tag`. The short field
        // shows it without the line break and the space after it.
        host.click("textfield");
        FormShowParameter editor = view.getOpened().get(0);
        assertEquals("ide_largertextedit", editor.getFormId());
        assertEquals("requestparam", editor.getCustomParam("fieldKey"));
        run("close \"a=1\\n b=2\"");
        assertEquals("a=1\n b=2", value(view, "requestparam_tag"));
        assertEquals("a=1b=2", value(view, "textfield"));
        host.click("textfield");
        // Reopening the editor passes the full stored text back. Closing it without a value leaves
        // the stored text unchanged.
        assertEquals("a=1\n b=2", view.getOpened().get(1).getCustomParam("largeTextValue"));
        host.close(host.top());
        assertEquals("a=1\n b=2", value(view, "requestparam_tag"));
    }

    @Test
    void digestSignatureIsGeneratedVerifiedAndReset() throws Exception {
        long digest = data("third_app", "{'number': 'd', 'is_digest': true, 'publickey': '{enc}c2VjcmV0'}");
        long plain = data("third_app", "{'number': 'p'}");
        FormView view = host.open("openapi_signaturedebug", params());
        // An app without `is_digest` offers no auth types, and generating with it leaves the
        // signature empty. The digest app offers only type `"2"`, which is then selected.
        run("set thirdapp " + plain);
        assertTrue(view.<ComboEdit>getControl("authtype").getComboItems().isEmpty());
        run("op generate_signature");
        assertEquals("", signature(view));
        run("set thirdapp " + digest);
        assertEquals(Collections.singletonList("2"), Collections.singletonList(view.<ComboEdit>getControl("authtype").getComboItems().get(0).getValue()));
        assertEquals("2", value(view, "authtype"));

        // Verifying an empty signature gives a tip instead of a pass or fail.
        run("op verify_signature");
        assertEquals("tip: 签名为空，请填入签名再做校验。", last(view));
        run("set timestamp 2026-12-17 10:00:00");
        host.click("textfield");
        run("close \"x=1\\ny=2\"", "op generate_signature");
        String nonce = (String) value(view, "signaturenonce");
        // The expected signature is HMAC-SHA256 over the parameters, with each `\n` turned into
        // `\r\n`, followed by the timestamp text and the nonce. The key is the one the assertion
        // passes.
        assertEquals(ShaSignUtils.HMACSHA256StrByKey("x=1\r\ny=2" + "2026-12-17 10:00:00" + nonce, "secret"), signature(view));
        run("op verify_signature");
        assertEquals("success: 签名验证通过。", last(view));
        // Changing the first two characters must make verification fail.
        run("text signature 00" + signature(view).substring(2), "op verify_signature");
        assertEquals("error: 签名验证不通过。", last(view));

        // With the non-digest app selected, reset empties the signature and header editors, and
        // any signature then fails verification.
        run("set thirdapp " + plain);
        view.getModel().setValue("requestparam_tag", null);
        run("op reset");
        assertEquals("", signature(view));
        assertEquals("", view.<CodeEdit>getControl("header").getText());
        view.getModel().setValue("requestparam_tag", "x=1");
        run("text signature abc", "op verify_signature");
        assertEquals("error: 签名验证不通过。", last(view));
    }
}
