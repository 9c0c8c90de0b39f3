package kd.bos.openapi.form.plugin.mock;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Opens the source list embedded in the mock data page without its title.
 */
public class OpenApiHideTitleListPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setShowTitle(false);
    }
}
