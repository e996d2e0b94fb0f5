package util;

import config.CacheConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.json.JSONObject;

/**
 * Database connections by name. The default connection, "", is the database of the settings (or of
 * IApp.getDBConfig()); another name gives null.
 */
public class DBF {
    private static final DBF instance = new DBF();

    private String url = CacheConfig.get("/系统配置/数据库/url", "jdbc:mariadb://localhost:3306/app");
    private String user = CacheConfig.get("/系统配置/数据库/user", "app");
    private String password = CacheConfig.get("/系统配置/数据库/password", "");

    private DBF() {
        try {
            Class.forName("org.mariadb.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            FF.log(e);
        }
    }

    public static DBF getInstance() {
        return instance;
    }

    /** url, user and password from the given configuration, each where it has one. */
    public void setConfig(JSONObject config) {
        url = config.getString("url", url);
        user = config.getString("user", user);
        password = config.getString("password", password);
    }

    public Connection getConnection(String dsn) throws SQLException {
        if (!dsn.isEmpty()) {
            return null;
        }
        return DriverManager.getConnection(url, user, password);
    }

    public void releaseConnection(Connection con) {
        if (con == null) {
            return;
        }
        try {
            con.close();
        } catch (SQLException e) {
            FF.log(e);
        }
    }
}
