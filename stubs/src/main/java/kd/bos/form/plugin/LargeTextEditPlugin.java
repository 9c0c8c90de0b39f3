// Stand-in for the platform: the large-text editor; it edits largeTextValue in field largetext and returns it on OK.
package kd.bos.form.plugin;

import java.util.EventObject;

public class LargeTextEditPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("largetext", getView().getFormShowParameter().getCustomParam("largeTextValue"));
    }

    @Override
    public void click(EventObject e) {
        getView().returnDataToParent(getModel().getValue("largetext"));
        getModel().setDataChanged(false);
        getView().close();
    }
}
