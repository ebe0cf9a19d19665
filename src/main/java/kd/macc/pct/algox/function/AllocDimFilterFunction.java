/*
 * Within each group, keeps only the rows whose cost object agrees with the bill on every
 * allocation dimension the bill fills in, and passes kept rows through with the input's fields.
 */
package kd.macc.pct.algox.function;

import java.util.function.Consumer;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 按单据的分配维度过滤成本对象：单据上每个有值的维度，成本对象的同名维度（costobject前缀）都要相等
 */
public class AllocDimFilterFunction extends AllocGroupFunction {

    public AllocDimFilterFunction(RowMeta rowMeta) {
        super(rowMeta);
    }

    @Override
    public void reduce(Iterable<Row> rows, Consumer<Object[]> out) {
        for (Row row : rows) {
            if (matchAllocDim(row)) {
                out.accept(values(row));
            }
        }
    }

    /**
     * Example: allocdim "project, lot" with project 9001 and no lot checks only costobjectproject,
     * comparing by toString, so 9001 matches "9001". A null allocdim, and bill values that are
     * null, blank or "0", never exclude a row.
     */
    private boolean matchAllocDim(Row row) {
        String allocDim = row.getString("allocdim");
        if (allocDim == null) {
            return true;
        }
        for (String dim : allocDim.split(",")) {
            dim = dim.trim();
            if (dim.isEmpty()) {
                continue;
            }
            Object billValue = row.get(dim);
            // 单据上没有值的维度不参与过滤
            if (billValue == null || billValue.toString().trim().isEmpty() || "0".equals(billValue.toString())) {
                continue;
            }
            Object costObjectValue = row.get("costobject" + dim);
            if (costObjectValue == null || !costObjectValue.toString().equals(billValue.toString())) {
                return false;
            }
        }
        return true;
    }
}
