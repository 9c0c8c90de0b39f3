/*
 * Tests the alarm-configuration form and the handling of message delivery results. The form tests
 * check that a new configuration gets the slow-interface default title and template, that the code
 * editors mirror the stored title and template, and that text typed into an editor is what save
 * stores. The delivery tests feed results keyed by channel message id and read the matching alarm
 * log back through Store.
 */
package kd.bos.openapi.form.plugin.msgalarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.CodeEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.openapi.common.model.DefaultAlarmMsgEnum;
import kd.bos.openapi.form.plugin.HostTestBase;
import kd.bos.orm.query.QFilter;

class AlarmTest extends HostTestBase {

    /**
     * Returns the text of the CodeEdit control with this key; the tests compare it with the model
     * fields to check that the two stay in step.
     */
    private static String editor(FormView view, String key) {
        return view.<CodeEdit>getControl(key).getText();
    }

    @Test
    void slowInterfaceDefaultsFillFieldsAndEditors() {
        FormView view = host.open("openapi_alarmconfig", params());
        assertEquals(DefaultAlarmMsgEnum.SLOWINTERFACE_MSG.getTitle(), view.getModel().getValue("msgtitle"));
        assertEquals(DefaultAlarmMsgEnum.SLOWINTERFACE_MSG.getMsg(), editor(view, "msgtemplate_codeedit"));
        // A typed title survives a switch to alarm type 2, while switching back to type 1 puts the
        // expected default text into the title editor.
        host.command("set msgtitle edited");
        host.command("set alarmtype 2");
        assertEquals("edited", view.getModel().getValue("msgtitle"));
        host.command("set alarmtype 1");
        assertEquals("慢接口告警", editor(view, "msgtitle_codeedit"));
    }

    @Test
    void editorsShowStoredTextAndSaveWhatIsTyped() {
        // A stored configuration of type 2 with its own title and a template holding a
        // placeholder.
        long id = (Long) Store.save(Store.fromJson("openapi_alarmconfig",
                JSONObject.parseObject("{\"alarmtype\":\"2\",\"msgtitle\":\"T\",\"msgtemplate\":\"M ${apiName}\"}"))).getPkValue();
        FormView view = host.open("openapi_alarmconfig", params("pk", id));
        assertEquals("T", editor(view, "msgtitle_codeedit"));
        assertEquals("M ${apiName}", editor(view, "msgtemplate_codeedit"));
        // Only the editor is written here, yet save must carry its text into msgtemplate and leave
        // msgtitle as it was.
        host.command("text msgtemplate_codeedit New ${apiUrl}");
        host.command("op save");
        DynamicObject saved = Store.byId("openapi_alarmconfig", id);
        assertEquals("New ${apiUrl}", saved.getString("msgtemplate"));
        assertEquals("T", saved.getString("msgtitle"));
    }

    @Test
    void deliveryResultIsWrittenToTheAlarmLog() {
        long id = (Long) Store.save(Store.fromJson("openapi_alarmlog", JSONObject.parseObject("{\"channelmsgid\":501,\"status\":\"1\"}"))).getPkValue();
        // 60 times 10 characters gives a 600-character error text, longer than the 500 characters
        // the remark keeps.
        StringBuilder longError = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            longError.append("0123456789");
        }
        // A failed result for message 501 sets the log status to "0" and cuts the error text to
        // 500 characters in remark.
        host.command("msgresult fail 501 {\"state\":\"fail\",\"errorinfo\":\"" + longError + "\"}");
        DynamicObject log = Store.byId("openapi_alarmlog", id);
        assertEquals("0", log.getString("status"));
        assertEquals(500, log.getString("remark").length());
        // A success result sets the status back to "1".
        host.msgResult(true, 501L, Collections.singletonMap("state", "success"));
        assertEquals("1", Store.byId("openapi_alarmlog", id).getString("status"));
        // Later calls with an empty map and with null leave the status at "1".
        host.msgResult(true, 501L, Collections.emptyMap());
        host.msgResult(false, 501L, null);
        assertEquals("1", Store.byId("openapi_alarmlog", id).getString("status"));
    }

    @Test
    void resultForAnUnknownMessageWritesNothing() {
        // No log carries channel message id 777, and the result must not create one.
        host.msgResult(false, 777L, Collections.singletonMap("state", "fail"));
        assertTrue(Store.find("openapi_alarmlog", new QFilter("channelmsgid", "=", 777L)).isEmpty());
    }
}
