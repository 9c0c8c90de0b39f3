/*
 * Runs a small dialog for editing a digest expression. Before binding, it fills a localized help
 * text and seeds the editor either with the caller's existing scriptText or with a default
 * template chosen by apiservicetype. Clicking OK returns the edited text to the parent under
 * "script_text" and closes the dialog.
 */
package kd.bos.openapi.form.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.StringUtil;

public class OpenApiDigestTextPlugin extends AbstractFormPlugin {

    private static final String BTNOK = "btnok";

    private static final String BTNCANCEL = "btncancel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTNOK, BTNCANCEL);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // The localized text contains %1$s, which String.format replaces with a tab and a newline
        // to split the help into two lines.
        this.getModel().setValue("tips", String.format(ResManager.loadKDString(
                "格式如下：#{$data.field} （其中”$data“为原完整入参）。%1$s"
                        + "如果需要多个字段，可采用如下格式："
                        + " #{$data.field1}，#{$data.field2} "
                        + "（其中“，”为分隔符，可自定义设置分隔符）。",
                "OpenApiDigestTextPlugin_0", "bos-open-formplugin", new Object[0]), "\t\n"));
        String apiservicetype = DataUtil.s(params.get("apiservicetype"));
        String scriptText = DataUtil.s(params.get("scriptText"));
        // Service type "0" gets the template #{$data.data.field}; any other type, or a missing
        // one, gets #{$data.field}.
        String preScript = "0".equals(apiservicetype) ? "#{$data.data.field}" : "#{$data.field}";
        // A non-empty scriptText from the caller always wins over the default template.
        this.getModel().setValue("digest_text", StringUtil.isNotEmpty(scriptText) ? scriptText : preScript);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control control = (Control) source;
            // Only the OK button is handled here; other clicks fall through to the base handling.
            if (BTNOK.equals(control.getKey())) {
                Map<String, Object> returns = new HashMap<>(1);
                Object text = this.getModel().getValue("digest_text");
                // The key "script_text" is what the parent reads from the returned map, whatever
                // its current value, even empty.
                returns.put("script_text", text);
                this.getView().returnDataToParent(returns);
                this.getView().close();
            }
        }
    }

}
