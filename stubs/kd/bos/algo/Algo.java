package kd.bos.algo;

/**
 * Stand-in for the platform's data-set engine: data sets are computed by the H2 database behind
 * kd.bos.db.DB (see DataSet).
 */
public class Algo {

    public static Algo create(String name) {
        return new Algo();
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
