/*
 * Checks the FormOpener helpers against a parent form opened through the host. A plain form opens
 * modal with no close callback. The API test form opens modal by default and inside a container
 * when api_test_type is 1. Error display puts the cause first and then the stack trace.
 */
package kd.bos.openapi.form.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Settings;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.openapi.form.plugin.HostTestBase;

class FormOpenerTest extends HostTestBase {

    @Test
    void showFormOpensModalWithCallbackOnlyWhenGiven() {
        Opener opener = openParent();
        // With a null callback no close callback is set, so closing the child records nothing on
        // the opener.
        FormOpener.showForm(opener, "openapi_digesttext", "a", params(), null);
        FormShowParameter p = host.top().getFormShowParameter();
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        assertNull(p.getCloseCallBack());
        host.close(host.top());
        assertTrue(opener.closed.isEmpty());
    }

    @Test
    void apiTestFormIsModalUnlessAppParameterEmbedsIt() {
        Opener opener = openParent();
        FormOpener.showApiTestForm(opener, "test", params("apiId", "1"), "apitest");
        assertEquals("openapi_testapi", host.top().getFormShowParameter().getFormId());
        assertEquals(ShowType.Modal, host.top().getFormShowParameter().getOpenStyle().getShowType());

        // With the setting at 1 the test form opens inside flex_test, which becomes visible, and
        // gets a close callback whose action id is the form id.
        Settings.set("api_test_type", "1");
        FormOpener.showApiTestForm(opener, "test", params("apiId", "1"), "apitest");
        FormShowParameter p = host.top().getFormShowParameter();
        assertEquals("openapi_testapi_l", p.getFormId());
        assertEquals(ShowType.InContainer, p.getOpenStyle().getShowType());
        assertEquals("flex_test", p.getOpenStyle().getTargetKey());
        assertEquals("openapi_testapi_l", p.getCloseCallBack().getActionId());
        assertEquals(Boolean.TRUE, ((FormView) opener.getView()).getVisible().get("flex_test"));
    }

    @Test
    void errorMessageShowsCauseMessageAndStackTrace() {
        Opener opener = openParent();
        // The shown text starts with the cause's class and message, followed after a bar by the
        // wrapper's trace.
        FormOpener.showErrorMessage(opener.getView(), new RuntimeException(new IllegalStateException("boom")));
        String shown = ((FormView) opener.getView()).getMessages().get(0);
        assertTrue(shown.startsWith("message: java.lang.IllegalStateException: boom | java.lang.RuntimeException"), shown);
    }
}
