/*
 * Base for group reducers that emit rows with the same fields they read: the result meta is the
 * input meta, and values copies a row into an array in that field order.
 */
package kd.macc.pct.algox.function;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.GroupReduceFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 分配结果按单据分组处理的基类：结果字段与输入字段相同
 */
public abstract class AllocGroupFunction extends GroupReduceFunction {

    protected final RowMeta rowMeta;
    protected final List<String> fields;

    protected AllocGroupFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        this.fields = Arrays.asList(rowMeta.getFieldNames());
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * Subclasses change these arrays by field index before emitting them.
     */
    protected Object[] values(Row row) {
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(fields.get(i));
        }
        return values;
    }
}
