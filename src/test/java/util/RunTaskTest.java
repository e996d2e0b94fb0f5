/*
 * Drives /runTask on the shared embedded server, with the script service pointed back at that same
 * server, so that the request runs through script.rpcTask. rpcTask answers the request data back
 * with "task" added. Each test then checks how that return value shapes the reply: the body, the
 * status code, the login cookie, and the sharding and quote doubling that are read from AppCache.
 * The @Before method resets Eureka to one unsharded instance, because some tests repoint it.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static webApp.TestServer.eureka;
import static webApp.TestServer.instance;

import java.net.ServerSocket;
import java.net.URLEncoder;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;

import http.OkHttpUtil;

import webApp.TestServer;

/** /runTask in the started web app, with the script stand-in found through a Mockito EurekaClient. */
public class RunTaskTest {
    static int port;

    @Before
    public void start() throws Exception {
        // Only the first call starts Tomcat; later calls return the same port.
        port = TestServer.start();
        eureka("script", instance("script", port, ""));
    }

    /**
     * The caller must close the Response it gets back.
     */
    static Response call(Request.Builder request) throws Exception {
        return OkHttpUtil.getOkHttpClient().newCall(request.build()).execute();
    }

    /**
     * Returns the builder so that callers can still add headers or change the method.
     */
    static Request.Builder get(String query) {
        return new Request.Builder().url("http://127.0.0.1:" + port + "/runTask?" + query);
    }

    static String body(Request.Builder request) throws Exception {
        try (Response response = call(request)) {
            return response.body().string();
        }
    }

    @Test
    public void answersTheScriptServicesReturnValue() throws Exception {
        // "task" comes first because it is already in the data, and rpcTask's put keeps a key's
        // place in the LinkedHashMap.
        assertEquals("{\"task\":\"t1\",\"a\":\"1\"}", body(get("task=t1&a=1")));
        // Here the data holds only "a", so "task", which comes from the header, is appended after
        // it.
        assertEquals("{\"a\":\"2\",\"task\":\"t2\"}", body(get("a=2").header("task", "t2")));
    }

    @Test
    public void returnValueSetsStatusAndLoginCookie() throws Exception {
        // A responseStatusCode in the return value becomes the HTTP status.
        try (Response response = call(get("task=t&responseStatusCode=202"))) {
            assertEquals(202, response.code());
        }
        // The token is encrypted with FF and URL-encoded to travel in the query; the cookie must
        // carry the decrypted value.
        String token = URLEncoder.encode(FF.encryptString("tok-1"), "UTF-8");
        try (Response response = call(get("task=t&$login$=true&token=" + token))) {
            assertTrue(response.header("Set-Cookie"), response.header("Set-Cookie").startsWith("tokenid=tok-1; Path=/"));
        }
    }

    @Test
    public void failuresArePrintedAndOptionsAnswered() throws Exception {
        // With no instances, the Mockito client throws on lookup, and that failure text comes back
        // as the body.
        eureka("script");
        assertEquals("无法定位script服务所在地址", body(get("task=t")));
        // OPTIONS must still be answered with 200 and an open CORS header while the script service
        // cannot be found.
        try (Response response = call(get("task=t").method("OPTIONS", null))) {
            assertEquals(200, response.code());
            assertEquals("*", response.header("Access-Control-Allow-Origin"));
        }
    }

    @Test
    public void shardingAndQuoteDoublingComeFromTheCache() throws Exception {
        int deadPort;
        // Binding port 0 and then closing the socket leaves a port that refuses connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        eureka("script", instance("script", deadPort, "s1"), instance("script", port, "s2"));
        // ScriptSharding:<task> names the sharding to use, so this task must reach the live s2
        // instance and never the dead s1.
        AppCache.setCache("ScriptSharding:sharded", "s2");
        assertEquals("{\"task\":\"sharded\"}", body(get("task=sharded")));
        AppCache.setCache("ScriptSharding:down", "s1");
        // Pinning the task to s1 sends it to the closed port, and the body reports the connection
        // failure.
        assertTrue(body(get("task=down")).contains("无法连接"));
        eureka("script", instance("script", port, ""));
        // With ScriptSQLInject:<task> set to true, single quotes in the parameters are doubled;
        // "plain" has no such entry, so its value is left as sent.
        AppCache.setCache("ScriptSQLInject:quoted", "true");
        assertEquals("{\"task\":\"quoted\",\"a\":\"it''s\"}", body(get("task=quoted&a=it's")));
        assertEquals("{\"task\":\"plain\",\"a\":\"it's\"}", body(get("task=plain&a=it's")));
    }
}
