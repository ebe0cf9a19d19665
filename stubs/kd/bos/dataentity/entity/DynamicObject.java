package kd.bos.dataentity.entity;

import kd.bos.algo.Row;

/**
 * Stand-in for the platform's entity object: one row that a query read.
 */
public class DynamicObject {

    private final Row row;

    public DynamicObject(Row row) {
        this.row = row;
    }

    public long getLong(String property) {
        return row.getLong(property);
    }

    public String getString(String property) {
        return row.getString(property);
    }
}
