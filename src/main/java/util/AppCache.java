package util;

import java.sql.Connection;

/** A cache of texts kept in table app_cache, so that every service on the database shares it. */
public class AppCache {
    public static String getCache(String key, String defaultValue) {
        String v = FF.getStringFromSQL("", "select cachevalue from app_cache where cachekey=?", key);
        return v.isEmpty() ? defaultValue : v;
    }

    public static void setCache(String key, String value) {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection("");
            FF.executeSQL(con, "replace into app_cache(cachekey, cachevalue) values(?, ?)", key, value);
        } catch (Exception e) {
            FF.log("AppCache.setCache 异常：" + FF.exceptionMessage(e));
        } finally {
            dbf.releaseConnection(con);
        }
    }
}
