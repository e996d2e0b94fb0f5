package util;

import config.CacheConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Small helpers used all over the project. */
public class FF {
    /** The key under which an RPC call carries the caller's token, encrypted. */
    public static final String ENCRYPTED_TOKENID = "encryptedTokenId";

    public static void log(String message) {
        System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + message);
    }

    public static void log(Throwable e) {
        log(exceptionMessage(e));
    }

    /** The message of the exception's deepest cause, with its class. */
    public static String exceptionMessage(Throwable e) {
        while (e.getCause() != null) {
            e = e.getCause();
        }
        return e.toString();
    }

    /** Joins two path parts with one "/". */
    public static String pathJoin(String path, String more) {
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        if (more.startsWith("/")) more = more.substring(1);
        return path + "/" + more;
    }

    public static boolean fileExists(String fileName) {
        return new File(fileName).exists();
    }

    public static void MkDirs(String path) {
        new File(path).mkdirs();
    }

    /** Deletes a file, or a folder with all it holds. */
    public static void deleteFile(String fileName) {
        File f = new File(fileName);
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child.getPath());
            }
        }
        f.delete();
    }

    /** The last n characters of s (all of s when it is shorter). */
    public static String right(String s, int n) {
        return s.length() <= n ? s : s.substring(s.length() - n);
    }

    /** Replaces every match of the regular expression. */
    public static String replaceAll(String s, String regex, String replacement) {
        return s.replaceAll(regex, replacement);
    }

    /** 0 when s is not a whole number. */
    public static int String2Int(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The number in s plus one, zero-padded to the length of s: "0007" gives "0008". */
    public static String stringInc(String s) {
        String next = String.valueOf(Long.parseLong(s) + 1);
        while (next.length() < s.length()) {
            next = "0" + next;
        }
        return next;
    }

    /** where op more; either side may be empty. */
    public static String appendWhere(String where, String more, String op) {
        if (more == null || more.trim().isEmpty()) return where;
        if (where.trim().isEmpty()) return more;
        return where + " " + op + " " + more;
    }

    public static String get_yyyyMMdd_Date(Date date) {
        return new SimpleDateFormat("yyyy.MM.dd").format(date);
    }

    public static String get_yyyyMMdd_HHmm_FormatedDate(Date date) {
        return new SimpleDateFormat("yyyy.MM.dd HH:mm").format(date);
    }

    /** A JVM system property as a number, or the default. */
    public static int getVMProperty(String name, int defaultValue) {
        return Integer.getInteger(name, defaultValue);
    }

    public static String getStringFromMap(Map map, String key, String defaultValue) {
        Object v = map.get(key);
        return v == null ? defaultValue : v.toString();
    }

    public static int getIntFromMap(Map map, String key, int defaultValue) {
        Object v = map.get(key);
        return v == null ? defaultValue : String2Int(v.toString());
    }

    /** The first column of the first row, "" when there is none or the query fails. */
    public static String getStringFromSQL(String dsn, String sql, Object... params) {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection(dsn);
            return getStringFromSQL(con, sql, params);
        } catch (Exception e) {
            log(sql + " 执行异常：" + exceptionMessage(e));
            return "";
        } finally {
            dbf.releaseConnection(con);
        }
    }

    public static String getStringFromSQL(Connection con, String sql, Object... params) {
        try (PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
            String s = rs.next() ? rs.getString(1) : null;
            return s == null ? "" : s;
        } catch (Exception e) {
            log(sql + " 执行异常：" + exceptionMessage(e));
            return "";
        }
    }

    /** Runs an insert, update, delete or DDL statement with its parameters. */
    public static int executeSQL(Connection con, String sql, Object... params) throws Exception {
        try (PreparedStatement ps = prepare(con, sql, params)) {
            return ps.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection con, String sql, Object... params) throws Exception {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    public static String getStringFromRequest(HttpServletRequest req, String name, String defaultValue) {
        String v = req.getParameter(name);
        return v == null ? defaultValue : v;
    }

    public static void setCookie(HttpServletResponse res, String name, String path, String value, int maxAge) {
        Cookie cookie = new Cookie(name, value);
        cookie.setPath(path);
        cookie.setMaxAge(maxAge);
        res.addCookie(cookie);
    }

    /** Cookie tokenid, else the header, else the parameter of that name, else "". */
    public static String getTokenIdFromRequest(HttpServletRequest req) {
        if (req == null) return "";
        Cookie[] cookies = req.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals("tokenid") && !cookie.getValue().isEmpty()) return cookie.getValue();
            }
        }
        String t = req.getHeader("tokenid");
        if (t == null || t.isEmpty()) t = req.getParameter("tokenid");
        return t == null ? "" : t;
    }

    private static Cipher cipher(int mode) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256")
                .digest(CacheConfig.get("/系统配置/加密密钥", "").getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
        return cipher;
    }

    /** AES with the key of the settings, as Base64 text. */
    public static String encryptString(String s) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            log(e);
            return "";
        }
    }

    /** The inverse of encryptString; "" when s was not encrypted with this key. */
    public static String decryptString(String s) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(s)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            log("解密失败：" + exceptionMessage(e));
            return "";
        }
    }
}
