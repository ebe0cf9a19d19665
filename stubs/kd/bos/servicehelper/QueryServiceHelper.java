package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's entity queries: an entity is the table or view of the database behind
 * kd.bos.db.DB named after it, whose columns are named by property paths ("costdriver.name").
 * A field list is read as written, each field with an optional alias.
 */
public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select ");
        for (String field : selectFields.split(",")) {
            String property = field.trim().split("\\s+")[0];
            sql.append(property.contains(".") ? field.replace(property, '"' + property + '"') : field).append(',');
        }
        sql.setLength(sql.length() - 1);
        sql.append(" from ").append(entityName);
        String connector = " where ";
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            sql.append(connector).append(filter.toSql(params));
            connector = " and ";
        }
        if (orderBys != null) {
            sql.append(" order by ").append(orderBys);
        }
        return DataSet.query(sql.toString(), params.toArray());
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection objects = new DynamicObjectCollection();
        try (DataSet rows = queryDataSet(QueryServiceHelper.class.getName(), entityName, selectFields, filters, null)) {
            rows.forEach(row -> objects.add(new DynamicObject(row)));
        }
        return objects;
    }
}
