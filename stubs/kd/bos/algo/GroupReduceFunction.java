package kd.bos.algo;

import java.util.function.Consumer;

/**
 * Stand-in for the platform's group-reduce function: reduceGroup hands it the rows of each group,
 * and the rows it gives out, of its result row meta, make the new data set.
 */
public abstract class GroupReduceFunction {

    public abstract RowMeta getResultRowMeta();

    public abstract void reduce(Iterable<Row> rows, Consumer<Object[]> out);
}
