// Stand-in for the platform: builds the show parameters of common forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** A modal lookup list of a bill (its list form), single or multi select. */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7Style) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        p.setFormId(billFormId + "_list");
        p.setLookUp(true);
        p.setMultiSelect(isMultiSelect);
        p.setF7Style(f7Style);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
