/*
 * Chooses, for each source within a bill group, which profit-center rows to emit. Rows are keyed
 * by every value except pfid and the clear fields, and a row is kept when its pfid equals its
 * profitcenter. A source with no kept row is emitted once, as its first row with the clear fields
 * set to null. Sources come out in first-seen order.
 */
package kd.macc.pct.algox.function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 按利润中心过滤受益对象：除pfid和clearFields外各字段相同的行来自同一来源，
 * 每个来源保留pfid等于单据利润中心的行；没有时保留一行并清空clearFields
 */
public class ProfitCenterFilterFunction extends AllocGroupFunction {

    private final List<String> clearFields;

    public ProfitCenterFilterFunction(RowMeta rowMeta, String[] clearFields) {
        super(rowMeta);
        this.clearFields = Arrays.asList(clearFields);
    }

    @Override
    public void reduce(Iterable<Row> rows, Consumer<Object[]> out) {
        // List keys compare element by element, so rows with equal values share one source.
        Map<List<Object>, List<Object[]>> sources = new LinkedHashMap<>();
        Map<List<Object>, Object[]> firstRows = new LinkedHashMap<>();
        for (Row row : rows) {
            Object[] values = values(row);
            List<Object> source = new ArrayList<>();
            for (int i = 0; i < values.length; i++) {
                if (!"pfid".equals(fields.get(i)) && !clearFields.contains(fields.get(i))) {
                    source.add(values[i]);
                }
            }
            firstRows.putIfAbsent(source, values);
            List<Object[]> kept = sources.computeIfAbsent(source, key -> new ArrayList<>());
            // A null pfid never matches. Example: a source with pfid 71 and 72 rows and
            // profitcenter 71 emits the 71 row; with profitcenter 73 it emits its first row with
            // the clear fields emptied.
            Long pfid = row.getLong("pfid");
            if (pfid != null && pfid.equals(row.getLong("profitcenter"))) {
                kept.add(values);
            }
        }
        sources.forEach((source, kept) -> {
            if (kept.isEmpty()) {
                Object[] values = firstRows.get(source);
                clearFields.forEach(field -> values[fields.indexOf(field)] = null);
                kept.add(values);
            }
            kept.forEach(out);
        });
    }
}
