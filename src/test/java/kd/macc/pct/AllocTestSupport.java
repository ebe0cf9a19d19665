/*
 * Shared base for the service tests. Before each test it drops every database object, reruns the
 * schema and example data scripts, and sets request user 10001. Its static helpers run SQL and
 * read rows back as lists or as stripped decimals for assertions.
 */
package kd.macc.pct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A fresh database with the schema and the example's data (org 100, cost account 200, period 400)
 * for each test, which adds its own rows.
 */
abstract class AllocTestSupport {

    static final Long ORG = 100L;
    static final Long COSTACCOUNT = 200L;
    static final Long PERIOD = 400L;

    @BeforeEach
    void loadData() {
        sql("drop all objects");
        sql("runscript from 'classpath:/pct-schema.sql'");
        sql("runscript from 'example/data.sql'");
        RequestContext.get().setUserId("10001");
    }

    static void sql(String sql) {
        DB.execute(DBRoute.of("test"), sql);
    }

    /**
     * Copies the rows into a list before the DataSet closes; value may be one id or a collection,
     * since the filter uses in.
     */
    static List<Row> rows(String table, String fields, String property, Object value, String orderBy) {
        List<Row> rows = new ArrayList<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("test", table, fields,
            new QFilter(property, "in", value).toArray(), orderBy)) {
            ds.forEach(rows::add);
        }
        return rows;
    }

    /** The bill's entries, one value of the field each, in entry order. */
    static List<BigDecimal> entries(String table, String field, long billId) {
        List<BigDecimal> values = new ArrayList<>();
        // Both this and decimals strip trailing zeros, so 200.00 and 200 compare equal even though
        // BigDecimal.equals looks at scale.
        rows(table, field, "fid", billId, "fseq").forEach(row -> values.add(row.getBigDecimal(field).stripTrailingZeros()));
        return values;
    }

    static Row bill(String table, long billId) {
        // Throws IndexOutOfBoundsException when no bill has the id.
        return rows(table, "*", "fid", billId, null).get(0);
    }

    /** The saved report's check details, as "type text". */
    static List<String> messages(Map<String, Object> result) {
        List<String> messages = new ArrayList<>();
        // Reads the details by the result's reportId, in seq order.
        rows("cad_allocreportdetail", "type,text", "reportid", result.get("reportId"), "seq")
            .forEach(row -> messages.add(row.getString("type") + " " + row.getString("text")));
        return messages;
    }

    static List<BigDecimal> decimals(String... values) {
        List<BigDecimal> decimals = new ArrayList<>();
        for (String value : values) {
            decimals.add(new BigDecimal(value).stripTrailingZeros());
        }
        return decimals;
    }
}
