// Stand-in for the platform: the session's open views.
package kd.bos.mvc;

import host.FormHost;
import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getViewNoPlugin(String pageId) {
        return FormHost.current().viewOf(pageId);
    }

    public IFormView getView(String pageId) {
        return FormHost.current().viewOf(pageId);
    }
}
