// Stand-in for the platform: a list's filter area; it shows the tips added to it.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;
import kd.bos.form.control.Control;

public class FilterContainer extends Control {

    private final List<Tips> tips = new ArrayList<>();

    public void addTips(Tips tip) {
        tips.add(tip);
    }

    @Override
    public String describe() {
        StringBuilder s = new StringBuilder("filter");
        for (Tips t : tips) {
            s.append(" tip(").append(t.getType()).append("): ").append(t.getContent() == null ? null : t.getContent().getLocaleValue());
        }
        return tips.isEmpty() ? null : s.toString();
    }
}
