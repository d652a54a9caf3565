package kd.bos.algo;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the hosting platform: one row of a DataSet, by lower-case column name. */
public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String column) {
        return values.get(column.toLowerCase());
    }

    public Long getLong(String column) {
        return DynamicObject.toLong(get(column));
    }
}
