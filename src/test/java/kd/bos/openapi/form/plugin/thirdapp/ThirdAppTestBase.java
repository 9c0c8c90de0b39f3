/*
 * Gives the third-app tests their shared setup and readers. Each test starts with the local cache
 * rebuilt and three users stored, and ends with the request user set back to 1. Static helpers
 * read models, messages and card codes.
 */
package kd.bos.openapi.form.plugin.thirdapp;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import com.alibaba.fastjson.JSON;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.openapi.base.util.LocalCacheUtils;
import kd.bos.openapi.form.plugin.HostTestBase;

/**
 * Users 1 (current, with a phone) and 5, 6; stored records by JSON; the strategy codes of an app's cards.
 */
public abstract class ThirdAppTestBase extends HostTestBase {

    @BeforeEach
    void users() {
        LocalCacheUtils.cacheBuilder("");
        data("bos_user", "{'id': 1, 'name': 'admin', 'phone': '13800000000'}");
        data("bos_user", "{'id': 5, 'name': 'agent5'}");
        data("bos_user", "{'id': 6, 'name': 'agent6'}");
    }

    @AfterEach
    void currentUserAgain() {
        // Restores user 1 in case a test switched the request user.
        RequestContext.get().setUserId("1");
    }

    protected static long data(String entity, String json) {
        // Parses the single-quoted JSON, builds a record of the named entity, saves it and returns
        // its pk as a long.
        return Store.toId(Store.save(Store.fromJson(entity, JSON.parseObject(json))).getPkValue());
    }

    protected static List<String> cards(FormView view) {
        List<String> codes = new ArrayList<>();
        // Reads each strategy row's type number in row order, so comparisons with expected lists
        // also check the order.
        for (DynamicObject card : view.getModel().getEntryEntity("strategy")) {
            codes.add(card.getString("strategytypeid.number"));
        }
        return codes;
    }

    protected void run(String... lines) {
        for (String line : lines) {
            host.command(line);
        }
    }

    protected static Object value(FormView view, String key) {
        return view.getModel().getValue(key);
    }

    protected static Object value(FormView view, String key, int row) {
        return view.getModel().getValue(key, row);
    }

    protected static String last(FormView view) {
        // Returns the newest message; an empty message list makes get throw.
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    /** Closes the top dialog returning an edit DTO, as the selector or an edit dialog would. */
    protected void returnDto(String json) {
        host.command("close kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto " + json);
    }
}
