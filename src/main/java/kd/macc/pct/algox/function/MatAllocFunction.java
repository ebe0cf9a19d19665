/*
 * After the amount rounding and numbering, rounds the allocated quantities against the base
 * quantity, at the precision in the first row's matprecision, which must be a non-null Number.
 */
package kd.macc.pct.algox.function;

import java.util.List;

import kd.bos.algo.RowMeta;

/**
 * 材料耗用分配：按单据处理分配金额和分配数量的精度和尾差，并生成分录序号
 */
public class MatAllocFunction extends CostCenterAllocFunction {

    public MatAllocFunction(RowMeta rowMeta, int amtprecision) {
        super(rowMeta, amtprecision);
    }

    @Override
    protected void finish(List<Object[]> billRows) {
        super.finish(billRows);
        // 数量按物料基本单位精度处理
        Object matprecision = billRows.get(0)[fields.indexOf("matprecision")];
        spread(billRows, "allocqty", "baseqty", ((Number) matprecision).intValue());
    }
}
