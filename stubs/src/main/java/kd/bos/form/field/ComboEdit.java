// Stand-in for the platform: a combo field; it shows its choices.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {

    private List<ComboItem> items = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        this.items = items == null ? new ArrayList<>() : items;
    }

    public List<ComboItem> getComboItems() {
        return items;
    }

    @Override
    public String describe() {
        List<String> out = new ArrayList<>();
        for (ComboItem i : items) {
            out.add(i.getValue() + "=" + i.getCaption());
        }
        return "items " + out;
    }
}
