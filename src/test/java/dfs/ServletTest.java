/*
 * Tests the /share and /imageForDoc servlets over HTTP, setting up their rows directly in the
 * database and checking visit counts, limits, expiry and image decoding.
 */
package dfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Base64;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.BeforeClass;
import org.junit.Test;

import http.OkHttpUtil;

import util.DBF;
import util.FF;

import webApp.TestServer;

/** /share and /imageForDoc in the started web app, with their tables in MariaDB. */
public class ServletTest {
    static int port;
    /**
     * Viewing URL of the file uploaded once for the class; every share row points at it.
     */
    static String url;

    @BeforeClass
    public static void start() throws Exception {
        port = TestServer.start();
        File src = Files.createTempFile("share", ".txt").toFile();
        Files.write(src.toPath(), "shared text".getBytes("UTF-8"));
        // The display name 报告.txt is what /share later sends back, percent-encoded, in
        // Content-Disposition.
        url = FileServer.getInstance(1).upload("share/s.txt", "报告.txt", src.getPath()).getString("url", "");
    }

    static Response get(String path) throws Exception {
        return OkHttpUtil.getOkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:" + port + path).build()).execute();
    }

    /**
     * Deletes before inserting so reruns start from a fresh row. expiry is milliseconds from now,
     * so a negative value makes the share already expired.
     */
    static void share(long id, long expiry, int limit) throws Exception {
        try (Connection con = DBF.getInstance().getConnection("")) {
            FF.executeSQL(con, "delete from app_urlshare where id=?", id);
            FF.executeSQL(con, "insert into app_urlshare(id, url, expirydate, limitcount, visitedcount) values(?, ?, ?, ?, 0)",
                    id, url, new Timestamp(System.currentTimeMillis() + expiry), limit);
        }
    }

    static String body(String path) throws Exception {
        try (Response response = get(path)) {
            return response.body().string();
        }
    }

    @Test
    public void sharedFileComesBackAsAnAttachment() throws Exception {
        // A limit of -1 serves the file without counting the visit, so visitedcount stays 0.
        share(101, 60000, -1);
        try (Response response = get("/share?101")) {
            assertEquals("attachment; filename=\"%E6%8A%A5%E5%91%8A.txt\"", response.header("Content-Disposition"));
            assertEquals("shared text", response.body().string());
        }
        assertEquals("0", FF.getStringFromSQL("", "select visitedcount from app_urlshare where id=101"));
    }

    @Test
    public void visitsAreCountedAndLimitsEndTheShare() throws Exception {
        // Limit 2: the first two visits return the file and count 1 and 2, the third returns an
        // empty body, and the row is gone afterwards.
        share(102, 60000, 2);
        assertEquals("shared text", body("/share?102"));
        assertEquals("1", FF.getStringFromSQL("", "select visitedcount from app_urlshare where id=102"));
        assertEquals("shared text", body("/share?102"));
        assertEquals("", body("/share?102"));
        assertEquals("", FF.getStringFromSQL("", "select id from app_urlshare where id=102"));
        // Expired a second ago: nothing is served and the row is removed.
        share(103, -1000, -1);
        assertEquals("", body("/share?103"));
        assertEquals("", FF.getStringFromSQL("", "select id from app_urlshare where id=103"));
        // An id followed by extra SQL text, with the space percent-encoded, returns nothing.
        assertEquals("", body("/share?103%20or%201=1"));
    }

    @Test
    public void documentImagesAreDecoded() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R'};
        try (Connection con = DBF.getInstance().getConnection("")) {
            // replace into keeps reruns from failing on an existing name.
            FF.executeSQL(con, "replace into app_document(name, value) values(?, ?)", "logo-1700000000000",
                    "data:image/png;base64," + Base64.getEncoder().encodeToString(png));
            // test_doc holds different image data under the same name, to see which table is read.
            FF.executeSQL(con, "create or replace table test_doc(name varchar(50), value text)");
            FF.executeSQL(con, "insert into test_doc values('logo-1700000000000', 'data:image/png;base64,b3RoZXI=')");
        }
        // All three queries, including ones naming another table or appending ";drop", must return
        // the app_document image, so the table parameter never switches the data read.
        for (String query : new String[] {"name=logo-1700000000000", "name=logo-1700000000000&table=app_document;drop", "name=logo-1700000000000&table=test_doc"}) {
            try (Response response = get("/imageForDoc?" + query)) {
                assertEquals("image/png", response.header("Content-Type"));
                // The header matches the millisecond count 1700000000000 in the document name.
                assertEquals("Tue, 14 Nov 2023 22:13:20 GMT", response.header("Last-Modified"));
                assertArrayEquals(png, response.body().bytes());
            }
        }
    }
}
