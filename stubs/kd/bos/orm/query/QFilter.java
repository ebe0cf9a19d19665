package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the platform's query filter, kept as SQL with its parameters. Ops: in, =, >, is null.
 */
public class QFilter {

    private String sql;
    private final List<Object> params = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        String column = '"' + property + '"';
        if ("is null".equals(cp)) {
            sql = column + " is null";
        } else if ("in".equals(cp)) {
            params.addAll(value instanceof Collection ? (Collection<?>) value : Collections.singleton(value));
            sql = params.isEmpty() ? "1=0" : column + " in (" + String.join(",", Collections.nCopies(params.size(), "?")) + ")";
        } else {
            params.add(value);
            sql = column + " " + cp + " ?";
        }
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        return join("and", filter);
    }

    public QFilter or(QFilter filter) {
        return join("or", filter);
    }

    private QFilter join(String connector, QFilter filter) {
        sql = "(" + sql + ") " + connector + " (" + filter.sql + ")";
        params.addAll(filter.params);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The stand-in's own: the filter as an SQL condition, and its parameters. */
    public String toSql(List<Object> paramsOut) {
        paramsOut.addAll(params);
        return "(" + sql + ")";
    }
}
