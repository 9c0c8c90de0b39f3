// Stand-in for the platform: a list box; it keeps its items and the active one, and fires clicks.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

public class Listbox extends Control {

    private final List<ListboxItem> items = new ArrayList<>();

    private final List<ListboxClickListener> listeners = new ArrayList<>();

    private String active;

    public void addListboxClickListener(ListboxClickListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The items sent replace those the list box showed. */
    public void addItems(List<ListboxItem> added) {
        items.clear();
        items.addAll(added);
    }

    public void activeItem(String id) {
        active = id;
    }

    /** The user clicks an item: it becomes active and the listeners hear it. */
    public void click(String id) {
        active = id;
        ListboxEvent e = new ListboxEvent(this, id);
        for (ListboxClickListener l : new ArrayList<>(listeners)) {
            l.listboxClick(e);
        }
    }

    @Override
    public String describe() {
        StringBuilder s = new StringBuilder("listbox");
        for (ListboxItem i : items) {
            s.append(' ').append(i.getId().equals(active) ? "*" : "").append(i.getId()).append("=\"").append(i.getText()).append('"');
        }
        return s.toString();
    }
}
