// Stand-in for the platform: an entry shown as cards; it keeps each card's child states.
package kd.bos.form.cardentry;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    /** The rows of the card entry's data. */
    public static class EntryData {
        private final DynamicObject[] rows;

        EntryData(DynamicObject[] rows) {
            this.rows = rows;
        }

        public DynamicObject[] getDataEntitys() {
            return rows;
        }
    }

    private final Map<String, Boolean> childStates = new TreeMap<>();

    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    /**
     * This stub only records each state under row, key and kind; the platform sends them to the
     * client.
     */
    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String k : keys) {
            childStates.put(row + "." + k + ".visible", visible);
        }
    }

    public void setChildEnable(boolean enable, int row, String... keys) {
        for (String k : keys) {
            childStates.put(row + "." + k + ".enable", enable);
        }
    }

    public Map<String, Boolean> getChildStates() {
        return childStates;
    }

    @Override
    public String describe() {
        return childStates.isEmpty() ? null : "cards " + childStates;
    }
}
