/*
 * Exercises three groups of OpenAPI forms through the test host: the digest-text dialog, the
 * custom-group form and the read-only lists for async data, message queues and alarm logs. The
 * digest dialog is opened from a parent whose Opener plug-in records close callbacks, so the test
 * can see what the dialog hands back. Custom groups get their parent from the current_node
 * parameter, and the tests check the nesting limit. Each list must open an existing record in view
 * status.
 */
package kd.bos.openapi.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.openapi.form.util.FormOpener;

class FoundationFormsTest extends HostTestBase {

    @Test
    void digestTextDefaultsByServiceTypeAndReturnsTextToOpener() {
        // The Opener is attached to a plain parent view, so the dialog's closed callback lands in
        // opener.closed.
        Opener opener = openParent();
        FormOpener.showForm(opener, "openapi_digesttext", "digest", params("apiservicetype", "0"), "indigesttemplate");
        FormView dialog = host.top();
        assertEquals("#{$data.data.field}", dialog.getModel().getValue("digest_text"));
        assertTrue(dialog.getModel().getValue("tips").toString().contains("\t\n"));
        dialog.getModel().setValue("digest_text", "#{$data.data.name}");
        // Pressing OK closes the dialog, fires exactly one callback carrying the action id given
        // to showForm, and puts the edited script under script_text in a map; focus then returns
        // to the parent.
        host.click("btnok");
        assertEquals(1, opener.closed.size());
        assertEquals("indigesttemplate", opener.closed.get(0).getActionId());
        assertEquals("#{$data.data.name}", ((Map<?, ?>) opener.closed.get(0).getReturnData()).get("script_text"));
        assertEquals(opener.getView(), host.top());
    }

    @Test
    void digestTextPrefersPassedScriptAndOtherTypesUseFlatPath() {
        host.open("openapi_digesttext", params("apiservicetype", "1"));
        assertEquals("#{$data.field}", host.top().getModel().getValue("digest_text"));
        // A scriptText parameter wins over the default the service type would give.
        host.open("openapi_digesttext", params("apiservicetype", "0", "scriptText", "#{$data.x}"));
        assertEquals("#{$data.x}", host.top().getModel().getValue("digest_text"));
    }

    @Test
    void customGroupTakesParentFromCurrentNodeAndStopsAtLevelThree() {
        // Seeds g1 as an existing group, so the new group can name it as current_node.
        host.command("data open_customgroup {\"number\":\"g1\"}");
        host.open("open_customgroup", params("current_node", "g1"));
        host.command("set number g2");
        host.command("op save");
        DynamicObject saved = Store.find("open_customgroup", new kd.bos.orm.query.QFilter("number", "=", "g2")).get(0);
        assertEquals("g1", saved.getString("parent.number"));
        // A child of the top-level g1 is stored at level 2.
        assertEquals(2, saved.getInt("level"));

        host.open("open_customgroup", params("current_node", "g2"));
        host.command("set number g3");
        host.command("op save");
        // g4 would sit under g3 at level 4, so the save is refused with a tip and nothing is
        // stored.
        host.open("open_customgroup", params("current_node", "g3"));
        host.command("set number g4");
        host.command("op save");
        assertEquals("tip: 分组层级不能超过三级。", host.top().getMessages().get(0));
        assertTrue(Store.find("open_customgroup", new kd.bos.orm.query.QFilter("number", "=", "g4")).isEmpty());
    }

    @Test
    void customGroupWithoutCurrentNodeIsTopLevel() {
        host.open("open_customgroup", params());
        assertNull(host.top().getModel().getValue("parent"));
    }

    @Test
    void asyncDataMsgQueueAndAlarmLogListsOpenRecordsReadOnly() {
        for (String bill : new String[]{"open_asyncdata", "open_msgqueue", "openapi_alarmlog"}) {
            // An empty record is saved for each bill, and the list named bill plus _list must open
            // it by primary key in VIEW status; the bill name is the assertion message.
            long id = (Long) Store.save(Store.fromJson(bill, new com.alibaba.fastjson.JSONObject())).getPkValue();
            host.open(bill + "_list", params());
            FormView record = host.edit(id);
            assertEquals(OperationStatus.VIEW, record.getFormShowParameter().getStatus(), bill);
            assertEquals(id, record.getModel().getDataEntity().getPkValue());
        }
    }
}
