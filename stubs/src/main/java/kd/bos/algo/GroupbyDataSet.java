// Stand-in for the platform: a data set being grouped; finish() gives the group fields and the aggregates.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final DataSet source;

    private final String[] groupFields;

    /** Each aggregate: {kind, field, alias}. */
    private final List<String[]> aggregates = new ArrayList<>();

    public GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        aggregates.add(new String[]{"sum", field, alias});
        return this;
    }

    public GroupbyDataSet count(String alias) {
        aggregates.add(new String[]{"count", null, alias});
        return this;
    }

    public GroupbyDataSet count() {
        return count("count");
    }

    /** One row per distinct group, in the order groups first occur; a sum of no values is null. Read from the source when first read. */
    public DataSet finish() {
        Field[] fields = new Field[groupFields.length + aggregates.size()];
        for (int i = 0; i < groupFields.length; i++) {
            fields[i] = new Field(groupFields[i]);
        }
        for (int i = 0; i < aggregates.size(); i++) {
            fields[groupFields.length + i] = new Field(aggregates.get(i)[2]);
        }
        return new ListDataSet(new RowMeta(fields), () -> {
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Row row : source) {
                List<Object> key = new ArrayList<>();
                for (String g : groupFields) {
                    key.add(row.get(g));
                }
                Object[] out = groups.get(key);
                if (out == null) {
                    out = new Object[fields.length];
                    for (int i = 0; i < key.size(); i++) {
                        out[i] = key.get(i);
                    }
                    groups.put(key, out);
                }
                for (int i = 0; i < aggregates.size(); i++) {
                    String[] a = aggregates.get(i);
                    int at = groupFields.length + i;
                    out[at] = "count".equals(a[0]) ? (out[at] == null ? 1L : (Long) out[at] + 1)
                            : ListDataSet.add(out[at], row.get(a[1]));
                }
            }
            return new ArrayList<>(groups.values());
        });
    }
}
