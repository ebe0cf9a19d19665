/*
 * Collects each bill's rows into arrays and rounds the allocated amounts so they add up to the
 * bill total. It then numbers the rows from 1 in arrival order and emits them in that order.
 * Subclasses add steps by overriding finish.
 */
package kd.macc.pct.algox.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 成本中心内费用分配：按单据处理分配金额的精度和尾差，并生成分录序号
 */
public class CostCenterAllocFunction extends AllocGroupFunction {

    private final int amtprecision;

    public CostCenterAllocFunction(RowMeta rowMeta, int amtprecision) {
        super(rowMeta);
        this.amtprecision = amtprecision;
    }

    @Override
    public void reduce(Iterable<Row> rows, Consumer<Object[]> out) {
        List<Object[]> billRows = new ArrayList<>();
        for (Row row : rows) {
            billRows.add(values(row));
        }
        finish(billRows);
        billRows.forEach(out);
    }

    /**
     * Needs a seq field in the meta and at least one row.
     */
    protected void finish(List<Object[]> billRows) {
        spread(billRows, "allocamount", "amount", amtprecision);
        int seq = fields.indexOf("seq");
        for (int i = 0; i < billRows.size(); i++) {
            billRows.get(i)[seq] = i + 1;
        }
    }

    /**
     * Rounds each row's share HALF_UP to the precision; the last row takes the remainder, so that
     * the bill's rows add up to its total.
     */
    protected void spread(List<Object[]> billRows, String shareField, String totalField, int precision) {
        // Example: total 1000, shares 200, 466.666… and 333.333…, precision 2 gives 200 and
        // 466.67, and the last row gets 1000 − 200 − 466.67 = 333.33. The total is read from the
        // first row only, and the last row is not rounded itself, so it keeps the total's scale.
        int share = fields.indexOf(shareField);
        BigDecimal rest = toDecimal(billRows.get(0)[fields.indexOf(totalField)]);
        for (int i = 0; i < billRows.size() - 1; i++) {
            BigDecimal rounded = toDecimal(billRows.get(i)[share]).setScale(precision, RoundingMode.HALF_UP);
            billRows.get(i)[share] = rounded;
            rest = rest.subtract(rounded);
        }
        billRows.get(billRows.size() - 1)[share] = rest;
    }

    private static BigDecimal toDecimal(Object value) {
        // Goes through toString, so a Double keeps its printed digits; null counts as zero.
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
