package kd.bos.db;

import java.sql.ResultSet;

/** Stand-in for the hosting platform: reads a JDBC result. */
@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
