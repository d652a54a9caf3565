/*
 * Runs each statement on a copy of the in-memory store rather than on a database: this stub
 * ignores the DBRoute argument (and the algoKey of queryDataSet), unlike the platform, which sends
 * the SQL to the database the route selects.
 */
package kd.hr.hbp.common.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Field;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.Store;

/**
 * Stand-in for the HR base platform: runs SQL for real on a fresh in-memory H2 database holding the store's rows
 * of the tables the statement names (columns from the schema); an UPDATE/DELETE/INSERT is written back to the store.
 */
public class HRDBUtil {
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, params, st -> {
            try (ResultSet rs = st.executeQuery()) {
                return handler.handle(rs);
            }
        }, false);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            List<Row> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(new Row(row));
            }
            return new DataSet(rows);
        });
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return run(sql, params, PreparedStatement::executeUpdate, true);
    }

    private interface Work<T> {
        T apply(PreparedStatement st) throws Exception;
    }

    private static <T> T run(String sql, Object[] params, Work<T> work, boolean writeBack) {
        synchronized (Store.class) {
            // Each call opens an unnamed in-memory H2 database that is dropped when the connection
            // closes, so nothing but the store's rows carries over from one call to the next; a
            // real database keeps its tables between statements.
            try (Connection c = DriverManager.getConnection("jdbc:h2:mem:")) {
                List<MainEntityType> tables = new ArrayList<>();
                for (MainEntityType t : EntityMetadataCache.all()) {
                    // a table is loaded once, from the entity it is named after (others are views of its rows)
                    if (t.getAlias().equalsIgnoreCase("t_" + t.getName()) && Pattern.compile("\\b" + Pattern.quote(t.getAlias()) + "\\b", Pattern.CASE_INSENSITIVE).matcher(sql).find()) {
                        tables.add(t);
                        load(c, t);
                    }
                }
                T result;
                try (PreparedStatement st = c.prepareStatement(sql)) {
                    for (int i = 0; params != null && i < params.length; i++) {
                        st.setObject(i + 1, params[i] instanceof Date ? new Timestamp(((Date) params[i]).getTime()) : params[i]);
                    }
                    result = work.apply(st);
                }
                if (writeBack) {
                    for (MainEntityType t : tables) {
                        writeBack(c, t);
                    }
                }
                return result;
            } catch (Exception e) {
                throw new KDException("SQL failed: " + sql + ": " + e);
            }
        }
    }

    private static List<Field> columns(MainEntityType t) {
        return new ArrayList<>(t.fields.values());
    }

    private static void load(Connection c, MainEntityType t) throws Exception {
        StringBuilder ddl = new StringBuilder("create table " + t.getAlias() + " (");
        StringBuilder marks = new StringBuilder();
        for (Field f : columns(t)) {
            String sqlType = switch (f.type()) {
                case "long", "ref" -> "bigint";
                case "int" -> "int";
                case "decimal" -> "decimal(38,10)";
                case "date" -> "timestamp";
                case "boolean" -> "char(1)";
                default -> "varchar(4000)";
            };
            ddl.append(marks.length() == 0 ? "" : ",").append(f.column()).append(' ').append(sqlType);
            marks.append(marks.length() == 0 ? "?" : ",?");
        }
        c.createStatement().execute(ddl.append(")").toString());
        try (PreparedStatement ins = c.prepareStatement("insert into " + t.getAlias() + " values (" + marks + ")")) {
            for (Map<String, Object> row : Store.rows(t.getName()).values()) {
                int i = 1;
                for (Field f : columns(t)) {
                    ins.setObject(i++, toColumn(f, row.get(f.name())));
                }
                ins.executeUpdate();
            }
        }
    }

    private static Object toColumn(Field f, Object v) {
        if (v instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) v).getLocaleValue();
        }
        if (v instanceof Boolean || f.type().equals("boolean")) {
            return Boolean.TRUE.equals(v) ? "1" : "0";
        }
        if (v instanceof Date) {
            return new Timestamp(((Date) v).getTime());
        }
        return v == null && (f.type().equals("long") || f.type().equals("ref")) ? 0L : v;
    }

    private static void writeBack(Connection c, MainEntityType t) throws Exception {
        Map<Long, Map<String, Object>> rows = Store.rows(t.getName());
        Map<Long, Map<String, Object>> kept = new HashMap<>();
        try (ResultSet rs = c.createStatement().executeQuery("select * from " + t.getAlias())) {
            while (rs.next()) {
                long id = rs.getLong("fid");
                Map<String, Object> row = rows.getOrDefault(id, new HashMap<>());
                for (Field f : columns(t)) {
                    Object v = rs.getObject(f.column());
                    if (!Objects.equals(toColumn(f, row.get(f.name())), v)) {
                        row.put(f.name(), v instanceof Timestamp ? new Date(((Timestamp) v).getTime())
                                : t.normalize(f.name(), v));
                    }
                }
                kept.put(id, row);
            }
        }
        rows.keySet().retainAll(kept.keySet());
        rows.putAll(kept);
    }
}
