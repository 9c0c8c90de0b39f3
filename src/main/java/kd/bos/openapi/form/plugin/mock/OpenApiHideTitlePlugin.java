package kd.bos.openapi.form.plugin.mock;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Opens the source bill or base data form embedded in the mock data page without its title.
 */
public class OpenApiHideTitlePlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setShowTitle(false);
    }
}
