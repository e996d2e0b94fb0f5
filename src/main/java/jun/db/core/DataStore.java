/*
 * Keeps query rows in memory as maps keyed by lower-case column labels. Each setValue is also
 * recorded in a per-row change map, and deleted rows move to their own list. update() then sends
 * one delete per removed row and one update per row with changed updatable columns, matching rows
 * by the key columns, on a connection from DBF. retrieve() must run first because it creates each
 * row's change map, and setUpdateProperty must run before update() so the table and keys are set.
 */
package jun.db.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import util.DBF;
import util.FF;

/**
 * The rows of a query, read by retrieve(). Changed values and deleted rows are written back to the
 * table of setUpdateProperty, found by its key columns, by update().
 */
public class DataStore {
    private final String dsn;
    private final String sql;
    private String table = "";
    /**
     * Lower-case names, compared with the lower-case row keys; empty until setUpdateProperty is
     * called.
     */
    private List<String> keyColumns = new ArrayList<>();
    /**
     * The default "*" lets every changed column be written.
     */
    private List<String> updatableColumns = Arrays.asList("*");
    private final List<Map<String, Object>> rows = new ArrayList<>();
    /**
     * Index-aligned with rows: entry i holds only the columns set on row i since the last clear.
     */
    private final List<Map<String, Object>> changes = new ArrayList<>();
    private final List<Map<String, Object>> deleted = new ArrayList<>();

    public DataStore(String dsn, String sql) {
        this.dsn = dsn;
        this.sql = sql;
    }

    /** keyColumns and updatableColumns are comma lists, "*" for every column; the last argument is the identity column. */
    public void setUpdateProperty(String table, String keyColumns, String updatableColumns, String identityColumn) {
        this.table = table;
        // Splitting on commas together with the spaces around them turns "ID, Code" into [id,
        // code].
        this.keyColumns = Arrays.asList(keyColumns.toLowerCase().split("\\s*,\\s*"));
        this.updatableColumns = Arrays.asList(updatableColumns.toLowerCase().split("\\s*,\\s*"));
    }

    public void retrieve() throws Exception {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection(dsn);
            try (PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                // All three lists are cleared together so rows and changes stay the same length
                // and aligned by index.
                rows.clear();
                changes.clear();
                deleted.clear();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        // Labels are lower-cased, and get and setValue lower-case their column
                        // too, so lookups work whatever case the SQL used.
                        row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(row);
                    changes.add(new LinkedHashMap<>());
                }
            }
        } finally {
            dbf.releaseConnection(con);
        }
    }

    public int getRowCount() {
        return rows.size();
    }

    private Object get(int row, String col) {
        return rows.get(row).get(col.toLowerCase());
    }

    public String getString(int row, String col) {
        Object v = get(row, col);
        return v == null ? "" : v.toString();
    }

    public int getInt(int row, String col) {
        Object v = get(row, col);
        // A Number converts directly; anything else goes through String2Int, so null or
        // non-numeric text gives 0.
        return v instanceof Number ? ((Number) v).intValue() : FF.String2Int(v == null ? "" : v.toString());
    }

    public Date getDate(int row, String col) {
        return (Date) get(row, col);
    }

    public void setValue(int row, String col, Object value) {
        rows.get(row).put(col.toLowerCase(), value);
        // The value is stored in both the row and its change map, so update writes only the
        // columns that were actually set.
        changes.get(row).put(col.toLowerCase(), value);
    }

    public void deleteRow(int row) {
        // Removing from both lists keeps them aligned; every later row's index drops by one.
        deleted.add(rows.remove(row));
        changes.remove(row);
    }

    /** Writes the pending deletes and changed values; with clearAfterUpdate they are then forgotten. */
    public int update(boolean clearAfterUpdate) throws Exception {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        int count = 0;
        try {
            con = dbf.getConnection(dsn);
            // With keys [id, code] this builds " where id=? and code=?".
            String where = " where " + String.join("=? and ", keyColumns) + "=?";
            for (Map<String, Object> row : deleted) {
                // Each deleted row is matched by the key values it held when it was removed.
                count += FF.executeSQL(con, "delete from " + table + where, keyValues(row, new ArrayList<>()));
            }
            for (int i = 0; i < rows.size(); i++) {
                List<Object> values = new ArrayList<>();
                StringBuilder set = new StringBuilder();
                for (Map.Entry<String, Object> change : changes.get(i).entrySet()) {
                    if (updatableColumns.contains("*") || updatableColumns.contains(change.getKey())) {
                        set.append(set.length() == 0 ? "" : ", ").append(change.getKey()).append("=?");
                        values.add(change.getValue());
                    }
                }
                if (set.length() > 0) {
                    // The parameters are the changed values in SET order, followed by the key
                    // values, matching the placeholder order. Key values come from the current
                    // row, so a changed key column is matched by its new value.
                    count += FF.executeSQL(con, "update " + table + " set " + set + where, keyValues(rows.get(i), values));
                }
            }
            // Without clearing, a later update would send the same deletes and changes again.
            if (clearAfterUpdate) {
                deleted.clear();
                for (Map<String, Object> change : changes) {
                    change.clear();
                }
            }
            return count;
        } finally {
            dbf.releaseConnection(con);
        }
    }

    private Object[] keyValues(Map<String, Object> row, List<Object> values) {
        for (String key : keyColumns) {
            values.add(row.get(key));
        }
        return values.toArray();
    }
}
