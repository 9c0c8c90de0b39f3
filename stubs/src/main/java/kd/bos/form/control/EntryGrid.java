// Stand-in for the platform: the grid of an entry (the entry of its key); it keeps the selected rows and its page.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends AbstractGrid {

    private int[] selectRows = new int[0];

    private String entryKey;

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    /** Shows that page (1-based). */
    public void setPageIndex(int pageIndex) {
        getEntryState().setCurrentPageIndex(pageIndex);
    }

    /** A grid that fetches its own pages loads one here; true when it did. */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return false;
    }

    /** The user sets the rows per page. */
    public void setPageRows(int rows) {
        getEntryState().setPageRows(rows);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    /** The host selects rows; a row click is heard for the first. */
    public void select(int[] rows) {
        selectRows = rows;
        if (rows.length > 0) {
            for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
                l.entryRowClick(new RowClickEvent(this, rows[0]));
            }
        }
    }
}
