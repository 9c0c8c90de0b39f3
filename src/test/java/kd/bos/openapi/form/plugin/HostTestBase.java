package kd.bos.openapi.form.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import host.FormHost;
import host.Settings;
import host.Store;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

/**
 * A fresh host, store and settings for each test, and a parent plug-in that records its callbacks.
 */
public abstract class HostTestBase {

    protected FormHost host;

    /** A parent form's plug-in recording the closed callbacks it hears. */
    public static class Opener extends AbstractFormPlugin {
        public final List<ClosedCallBackEvent> closed = new ArrayList<>();

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            closed.add(e);
        }
    }

    @BeforeEach
    void freshHost() {
        Store.clear();
        Settings.clear();
        kd.bos.cache.CacheFactory.getCommonCacheFactory().clear();
        kd.bos.eye.api.armor.FlowRuleStore.clear();
        host = new FormHost(null);
    }

    protected static Map<String, Object> params(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Opens a plain parent form whose plug-in is an Opener. */
    protected Opener openParent() {
        FormView view = host.open("test_parent", params());
        Opener opener = new Opener();
        opener.setView(view);
        view.getPlugins().add(opener);
        return opener;
    }
}
