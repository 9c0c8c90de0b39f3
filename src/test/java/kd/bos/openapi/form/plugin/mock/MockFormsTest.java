/*
 * Tests the mock-data guide of the API form: the guide offers a bill choice and a list choice, and
 * the record the user confirms fills the example column of the API form's body rows. apiWithGuide
 * builds the shared fixture: a mock_src record with an entry, a sub-entry and multi-basedata tags;
 * an API whose body rows map dotted paths into that record; and the guide opened as a child of the
 * API form. The asserts show strings written as quoted JSON text and numbers written bare. Each
 * test drives the host by selecting rows, focusing forms and clicking buttons, then reads the
 * results from the API form once it is back on top.
 */
package kd.bos.openapi.form.plugin.mock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.form.plugin.HostTestBase;
import kd.bos.url.UrlService;

class MockFormsTest extends HostTestBase {

    /**
     * Six body rows, whose order matters because example(apiForm, n) reads them by index.
     * body_level follows the depth of the objpropname path: 1 for a head field, 2 for entry.code,
     * 3 for entry.sub.x and 4 for entry.sub.tags.name. The last row maps the whole entry as
     * Entries and already holds the example "[]", which the list test expects to survive
     * unchanged.
     */
    private static final String BODY = "[{\"paramname\":\"number\",\"objpropname\":\"number\",\"body_level\":\"1\",\"paramtype\":\"String\"},"
            + "{\"paramname\":\"qty\",\"objpropname\":\"qty\",\"body_level\":\"1\",\"paramtype\":\"Integer\"},"
            + "{\"paramname\":\"code\",\"objpropname\":\"entry.code\",\"body_level\":\"2\",\"paramtype\":\"String\"},"
            + "{\"paramname\":\"x\",\"objpropname\":\"entry.sub.x\",\"body_level\":\"3\",\"paramtype\":\"String\"},"
            + "{\"paramname\":\"y\",\"objpropname\":\"entry.sub.tags.name\",\"body_level\":\"4\",\"paramtype\":\"String\"},"
            + "{\"paramname\":\"rows\",\"objpropname\":\"entry\",\"body_level\":\"1\",\"paramtype\":\"Entries\",\"example\":\"[]\"}]";

    /**
     * Primary key of the saved mock_src record, set by apiWithGuide; the list test selects this
     * key in the embedded list.
     */
    private Object record;

    /** An API form whose body maps fields of a mock_src record (an entry with a sub-entry holding tags), the guide opened from it. */
    private FormView apiWithGuide() {
        // The tag is saved first so that its key can go into the sub-entry's tags field before the
        // source record itself is saved.
        Object tag = Store.save(Store.fromJson("mock_tag", JSON.parseObject("{\"name\":\"red\"}"))).getPkValue();
        DynamicObject src = Store.fromJson("mock_src", JSON.parseObject("{\"number\":\"M1\",\"qty\":5,\"entry\":[{\"code\":\"E1\",\"sub\":[{\"x\":\"deep\"}]}]}"));
        // The path entry, then sub, then tags matches "entry.sub.tags.name" in BODY, which is
        // expected to yield the tag's name "red".
        src.getDynamicObjectCollection("entry").get(0).getDynamicObjectCollection("sub").get(0)
                .set("tags", Store.mulBasedata(params("type", "mulbasedata", "entity", "mock_tag"), tag));
        record = Store.save(src).getPkValue();
        Object api = Store.save(Store.fromJson("openapi_apilist", JSON.parseObject("{\"number\":\"api1\",\"bodyentryentity\":" + BODY + "}"))).getPkValue();
        // The API form is opened first and the guide second, as its child, so the guide's result
        // can return to this form; the guide gets formId mock_src so it offers that entity's data.
        FormView apiForm = host.open("openapi_customservlet", params("pk", api));
        host.child("openapi_mock_guide", params("formId", "mock_src"));
        return apiForm;
    }

    /**
     * Returns the example of body row n as text, or null when nothing was written to it, as for
     * row 2 in the bill test.
     */
    private static String example(FormView apiForm, int row) {
        Object v = apiForm.getModel().getEntryEntity("bodyentryentity").get(row).get("example");
        return v == null ? null : v.toString();
    }

    @Test
    void guideShowsPicturesAndNeedsAChoice() {
        // Opened on its own, with no API form behind it, so only the guide's rows and its refusal
        // to confirm without a selection are checked.
        FormView guide = host.open("openapi_mock_guide", params("formId", "mock_src"));
        DynamicObjectCollection rows = guide.getModel().getEntryEntity("entryentity");
        // Picture URLs are absolute: the domain context URL and a slash come first, row 0 carries
        // the bill icon and row 1 the list icon.
        assertTrue(rows.get(0).getString("picturefield").startsWith(UrlService.getDomainContextUrl() + "/"));
        assertTrue(rows.get(0).getString("picturefield").endsWith("/open/open_icons/mock_bill3.png"));
        assertTrue(rows.get(1).getString("picturefield").endsWith("/open_icons/mock_list3.png"));
        assertEquals("选单", rows.get(1).get("title"));
        // No row is selected, so confirming shows the tip and opens nothing.
        host.click("btnok");
        assertEquals("tip: 请选择一条数据。", guide.getMessages().get(0));
        assertTrue(guide.getOpened().isEmpty());
    }

    @Test
    void listChoiceFillsBodyExamplesTwoLevelsUpAndReturnsTheRecord() {
        FormView apiForm = apiWithGuide();
        // Row 1 is the list choice.
        host.selectRows("entryentity", "1");
        host.click("btnok");
        // Confirming opens an openapi_mock_testdata dialog with the mock_src list embedded in its
        // contentpanel, so the list is on top and the dialog is its parent view.
        ListView list = (ListView) host.top();
        FormView dialog = (FormView) list.getParentView();
        assertEquals("openapi_mock_testdata", dialog.getFormShowParameter().getFormId());
        assertEquals(params("formId", "mock_src", "type", "list"), dialog.getFormShowParameter().getCustomParams());
        assertEquals(ShowType.InContainer, list.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("contentpanel", list.getFormShowParameter().getOpenStyle().getTargetKey());
        // The embedded list's page id is the dialog's page id joined to the form id by an
        // underscore.
        assertEquals(dialog.getPageId() + "_mock_src", list.getPageId());
        // In list mode the dialog hides comm_flex.
        assertEquals(Boolean.FALSE, dialog.getVisible().get("comm_flex"));
        assertFalse(list.getFormShowParameter().isShowTitle());

        host.focus("openapi_mock_testdata");
        // Nothing is selected in the list yet, so the dialog's confirm refuses with the same tip.
        host.click("btnok");
        assertEquals("tip: 请选择一条数据。", dialog.getMessages().get(0));

        // Selecting the saved record by its key lets the next confirm close the dialogs and fill
        // the examples.
        list.select(new ArrayList<>(Collections.singletonList(record)));
        host.click("btnok");
        assertEquals(apiForm, host.top());
        // Rows 0 to 4 read paths of depth one to four, and row 1 holds a number, so it comes back
        // unquoted; row 5 keeps its "[]".
        assertEquals("\"M1\"", example(apiForm, 0));
        assertEquals("5", example(apiForm, 1));
        assertEquals("\"E1\"", example(apiForm, 2));
        assertEquals("\"deep\"", example(apiForm, 3));
        assertEquals("\"red\"", example(apiForm, 4));
        assertEquals("[]", example(apiForm, 5));
    }

    @Test
    void billChoiceTakesTheEmbeddedFormsValuesAndRefusesABadType() {
        FormView apiForm = apiWithGuide();
        // Row 0 is the bill choice, which opens mock_src itself embedded in the dialog, so the
        // test edits its model directly.
        host.selectRows("entryentity", "0");
        host.click("btnok");
        FormView bill = host.top();
        assertEquals("mock_src", bill.getFormShowParameter().getFormId());
        assertFalse(bill.getFormShowParameter().isShowTitle());
        bill.getModel().setValue("number", "typed");
        // "abc" is not a valid qty, so confirm shows an error starting with "message: " and the
        // dialog stays on top.
        bill.getModel().setValue("qty", "abc");
        host.focus("openapi_mock_testdata");
        host.click("btnok");
        assertTrue(host.top().getMessages().get(0).startsWith("message: "), host.top().getMessages().toString());
        assertEquals("openapi_mock_testdata", host.top().getFormShowParameter().getFormId());
        // Once qty is valid, the confirm at the end goes through.
        bill.getModel().setValue("qty", "7");
        Object tag = Store.save(Store.fromJson("mock_tag", JSON.parseObject("{\"number\":\"T9\"}"))).getPkValue();
        // Two flex properties: f1 takes its values from mock_tag and f2 does not; the flex value
        // below is JSON keyed by these flexfield names.
        host.command("data bos_flex_property {\"name\":\"tag\",\"flexfield\":\"f1\",\"valuetype\":\"1\",\"valuesource\":\"mock_tag\"}");
        host.command("data bos_flex_property {\"name\":\"note\",\"flexfield\":\"f2\",\"valuetype\":\"3\"}");
        DynamicObject flex = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("001"));
        flex.set("value", "{\"f1\":" + tag + ",\"f2\":\"raw\"}");
        bill.getModel().setValue("flex", flex);
        // Row 5 is pointed at the flex field with type Flex, so its example is expected as an
        // object keyed by property name, with f1 resolved to the tag's number and f2 kept as raw
        // text.
        apiForm.getModel().getEntryEntity("bodyentryentity").get(5).set("objpropname", "flex");
        apiForm.getModel().getEntryEntity("bodyentryentity").get(5).set("paramtype", "Flex");
        host.click("btnok");
        assertEquals(apiForm, host.top());
        assertEquals("\"typed\"", example(apiForm, 0));
        assertEquals("7", example(apiForm, 1));
        // Row 2 maps entry.code and gets no example from the embedded bill's data.
        assertNull(example(apiForm, 2));
        assertEquals(JSON.parse("{\"tag\":{\"number\":\"T9\"},\"note\":\"raw\"}"), JSON.parse(example(apiForm, 5)));
    }

    @Test
    void billChoiceLeavesTheRecordsLocaleTextAndReadsMulBasedataThroughItsBasedata() {
        FormView apiForm = apiWithGuide();
        host.selectRows("entryentity", "0");
        host.click("btnok");
        FormView bill = host.top();
        OrmLocaleValue name = new OrmLocaleValue();
        name.put("zh_CN", "苹果");
        name.put("en_US", "apple");
        // A locale text with two languages is set on the bill's data; rows 0 and 1 are then both
        // pointed at it.
        bill.getModel().getDataEntity().set("name", name);
        // Reuses the tag that apiWithGuide saved.
        Object tag = Store.find("mock_tag").get(0).getPkValue();
        bill.getModel().getDataEntity().set("tags", Store.mulBasedata(params("type", "mulbasedata", "entity", "mock_tag"), tag));
        DynamicObjectCollection body = apiForm.getModel().getEntryEntity("bodyentryentity");
        body.get(0).set("objpropname", "name");
        body.get(1).set("objpropname", "name");
        // Row 1 changes from Integer to String so that both rows read the text in the same way.
        body.get(1).set("paramtype", "String");
        // Row 3 now uses entry.tags.name, a path that passes through the multi-basedata tags
        // field.
        body.get(3).set("objpropname", "entry.tags.name");
        host.focus("openapi_mock_testdata");
        host.click("btnok");
        assertEquals(apiForm, host.top());
        // both rows on the same text get it encoded once; the record keeps its own text
        assertEquals("\"苹果\"", example(apiForm, 0));
        assertEquals("\"苹果\"", example(apiForm, 1));
        assertEquals("apple", name.get("en_US"));
        assertEquals("苹果", name.get("zh_CN"));
        // the second segment is a multi-basedata field: its rows lead to the base data
        assertEquals("\"red\"", example(apiForm, 3));
    }
}
