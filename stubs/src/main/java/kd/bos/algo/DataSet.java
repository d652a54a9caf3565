package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/** Stand-in for the hosting platform: the rows an SQL query returned. */
public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
    }
}
