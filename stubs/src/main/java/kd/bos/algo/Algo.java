// Stand-in for the platform: the entry to the algo engine, named by a key.
package kd.bos.algo;

public abstract class Algo {

    public static Algo create(String algoKey) {
        return new Algo() {
        };
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }
}
