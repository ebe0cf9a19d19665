package kd.macc.cad.common.utils;

import kd.bos.algo.DataSet;

/**
 * Stand-in for the cost-accounting module's data-set utilities.
 */
public class DataSetUtils {

    /** b's columns lined up to a's field names, then a union. */
    public static DataSet union(DataSet a, DataSet b) {
        return a.union(b.select(a.getRowMeta().getFieldNames()));
    }
}
