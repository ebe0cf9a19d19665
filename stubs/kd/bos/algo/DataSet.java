package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;

/**
 * Stand-in for the platform's data set. Each result is materialised as a table of the H2 database
 * behind kd.bos.db.DB, and each operation is handed to it as SQL. Expressions are read as the
 * files write them; only `0L` and `cast(x as String)` are put in H2's words. Join keys match null
 * to null, and rows keep their order.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private static final AtomicLong SEQ = new AtomicLong();
    private static final DBRoute ROUTE = DBRoute.of("algo");
    private static final Pattern GROUP_BY = Pattern.compile("(?i)\\sgroup\\s+by\\s");
    private final String table;
    private final RowMeta rowMeta;

    private DataSet(String table) {
        this.table = table;
        try (Statement statement = DB.getConnection().createStatement();
            ResultSet rs = statement.executeQuery("select * from " + table + " limit 0")) {
            ResultSetMetaData meta = rs.getMetaData();
            Field[] fields = new Field[meta.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                String type = meta.getColumnTypeName(i + 1);
                if ("NUMERIC".equals(type)) {
                    type += "(" + meta.getPrecision(i + 1) + "," + meta.getScale(i + 1) + ")";
                } else if (type.startsWith("CHARACTER")) {
                    type = "varchar";
                }
                fields[i] = new Field(meta.getColumnLabel(i + 1), new DataType(type));
            }
            this.rowMeta = new RowMeta(fields);
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * The stand-in's own entry: materialises a query's result as a data set.
     */
    public static DataSet query(String sql, Object... params) {
        String table = "algo_" + SEQ.incrementAndGet();
        DB.execute(ROUTE, "create table " + table + " as " + sql, params);
        return new DataSet(table);
    }

    static DataSet create(RowMeta rowMeta, List<Object[]> rows) {
        String table = "algo_" + SEQ.incrementAndGet();
        StringJoiner columns = new StringJoiner(",");
        StringJoiner marks = new StringJoiner(",");
        for (Field field : rowMeta.fields) {
            columns.add(field.name + " " + field.dataType.sqlType);
            marks.add("?");
        }
        DB.execute(ROUTE, "create table " + table + "(" + columns + ")");
        DB.executeBatch(ROUTE, "insert into " + table + " values(" + marks + ")", rows);
        return new DataSet(table);
    }

    private static String sql(String expression) {
        return expression.replaceAll("\\b(\\d+)L\\b", "cast($1 as bigint)")
            .replaceAll("(?i)\\bas\\s+String\\s*\\)", "as varchar)");
    }

    private DataSet derive(String select, String rest) {
        return query("select " + sql(select) + " from " + table + " " + rest);
    }

    public DataSet copy() {
        return derive("*", "order by _rowid_");
    }

    public DataSet select(String fields) {
        return derive(fields, "order by _rowid_");
    }

    public DataSet select(String[] fields) {
        return select(String.join(",", fields));
    }

    public DataSet filter(String condition) {
        return derive("*", "where " + sql(condition) + " order by _rowid_");
    }

    public DataSet addField(String expression, String name) {
        return derive(table + ".*," + expression + " " + name, "order by _rowid_");
    }

    public DataSet addNullField(String name) {
        return addField("cast(null as bigint)", name);
    }

    public DataSet removeFields(String[] fields) {
        List<String> names = new ArrayList<>(Arrays.asList(rowMeta.getFieldNames()));
        names.removeAll(Arrays.asList(fields));
        return select(names.toArray(new String[0]));
    }

    public DataSet orderBy(String[] fields) {
        return derive("*", "order by " + String.join(",", fields));
    }

    public DataSet distinct() {
        return derive("distinct *", "");
    }

    public DataSet union(DataSet... others) {
        StringBuilder sql = new StringBuilder("select * from ").append(table);
        for (DataSet other : others) {
            sql.append(" union all select * from ").append(other.table);
        }
        return query(sql.toString());
    }

    /**
     * Runs a select whose text has no FROM on this data set.
     */
    public DataSet executeSql(String sql) {
        Matcher matcher = GROUP_BY.matcher(sql);
        int at = matcher.find() ? matcher.start() : sql.length();
        return query(sql(sql.substring(0, at)) + " from " + table + sql.substring(at));
    }

    public Join join(DataSet other, JoinType type) {
        return new Join(other, type);
    }

    public Join leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    public GroupBy groupBy(String[] fields) {
        return new GroupBy(fields);
    }

    public boolean isEmpty() {
        return rows("select 1 from " + table + " limit 1").isEmpty();
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /**
     * Each call runs a fresh select on the backing table, so in this stub a data set can be
     * iterated any number of times, unlike the platform's data set, which can be traversed only
     * once.
     */
    @Override
    public Iterator<Row> iterator() {
        return rows("select * from " + table + " order by _rowid_").stream().map(row -> new Row(rowMeta, row)).iterator();
    }

    @Override
    public void close() {
        DB.execute(ROUTE, "drop table if exists " + table);
    }

    private static List<Object[]> rows(String sql) {
        List<Object[]> rows = new ArrayList<>();
        try (Statement statement = DB.getConnection().createStatement();
            ResultSet rs = statement.executeQuery(sql)) {
            int count = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[count];
                for (int i = 0; i < count; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
        return rows;
    }

    /**
     * A join being set up: on(left, right)... select(left fields, right fields) finish().
     */
    public class Join {

        private final DataSet other;
        private final JoinType type;
        private final List<String> conditions = new ArrayList<>();
        private final StringJoiner fields = new StringJoiner(",");

        private Join(DataSet other, JoinType type) {
            this.other = other;
            this.type = type;
        }

        public Join on(String left, String right) {
            conditions.add("a." + left + " is not distinct from b." + right);
            return this;
        }

        public Join select(String[] left, String[] right) {
            Arrays.stream(left).forEach(field -> fields.add("a." + field));
            Arrays.stream(right).forEach(field -> fields.add("b." + field));
            return this;
        }

        public DataSet finish() {
            return query("select " + sql(fields.toString()) + " from " + table + " a " + type.sql + " join "
                + other.table + " b on " + String.join(" and ", conditions) + " order by a._rowid_, b._rowid_");
        }
    }

    /**
     * A grouping being set up: sum(...)... finish(), or reduceGroup(function).
     */
    public class GroupBy {

        private final String[] keys;
        private final StringJoiner fields;

        private GroupBy(String[] keys) {
            this.keys = keys;
            this.fields = new StringJoiner(",");
            Arrays.stream(keys).forEach(fields::add);
        }

        public GroupBy sum(String field) {
            return sum(field, field);
        }

        public GroupBy sum(String field, String alias) {
            fields.add("sum(" + field + ") " + alias);
            return this;
        }

        public DataSet finish() {
            return derive(fields.toString(), "group by " + String.join(",", keys) + " order by min(_rowid_)");
        }

        public DataSet reduceGroup(GroupReduceFunction function) {
            Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
            for (Row row : DataSet.this) {
                List<Object> key = new ArrayList<>(keys.length);
                for (String field : keys) {
                    key.add(row.get(field));
                }
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
            List<Object[]> rows = new ArrayList<>();
            for (List<Row> group : groups.values()) {
                function.reduce(group, rows::add);
            }
            return create(function.getResultRowMeta(), rows);
        }
    }
}
