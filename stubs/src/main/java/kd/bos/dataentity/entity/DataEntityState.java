// Stand-in for the platform: the paging state of an object's entries (row count, first row, page size).
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataEntityState implements Serializable {

    private final Map<String, int[]> entries = new LinkedHashMap<>();

    /** {row count, start row index, page size} of the entry; -1 for a value not set. */
    public int[] getEntryState(String entryKey) {
        return entries.computeIfAbsent(entryKey.toLowerCase(), k -> new int[]{-1, -1, -1});
    }

    public void setEntryRowCount(String entryKey, int count) {
        getEntryState(entryKey)[0] = count;
    }

    public void setEntryStartRowIndex(String entryKey, int index) {
        getEntryState(entryKey)[1] = index;
    }

    public void setEntryPageSize(String entryKey, int size) {
        getEntryState(entryKey)[2] = size;
    }

    public boolean has(String entryKey) {
        return entries.containsKey(entryKey.toLowerCase());
    }
}
