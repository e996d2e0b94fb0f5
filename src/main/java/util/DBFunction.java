package util;

import java.sql.Connection;

/** SQL function names that differ between databases. */
public class DBFunction {
    /** "len" on SQL Server, else "length". */
    public static String dbf_len(Connection con) {
        try {
            return con.getMetaData().getDatabaseProductName().equals("Microsoft SQL Server") ? "len" : "length";
        } catch (Exception e) {
            FF.log(e);
            return "length";
        }
    }
}
