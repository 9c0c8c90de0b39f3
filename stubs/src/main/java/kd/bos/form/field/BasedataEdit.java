// Stand-in for the platform: a base data field with its F7 picker.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends Control {

    private final List<AfterF7SelectListener> listeners = new ArrayList<>();

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** The picker's list parameter for that entity, after the listeners set their filters. */
    public ListShowParameter fireBeforeF7Select(String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, p);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(e);
        }
        return p;
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The user picks a record (null clears the field): the model takes its id, then the listeners hear it. */
    public void pick(Object id) {
        pick(id, -1);
    }

    /** Picks a record for an entry row (-1: the header field). */
    public void pick(Object id, int row) {
        getModel().setValue(key, id, row);
        AfterF7SelectEvent e = new AfterF7SelectEvent(this);
        for (AfterF7SelectListener l : new ArrayList<>(listeners)) {
            l.afterF7Select(e);
        }
    }
}
