/*
 * Checks web app startup twice: through the shared server, by calling an RPC method and checking
 * the app name, and through a second, separate Tomcat. In that second server, the hooks of
 * TestIApp, which TestServer names as the application class, are recorded in their order of
 * execution. The metadata that was registered is then read from the Eureka client held in WSRPC,
 * and stopping that Tomcat must run onShutdown last.
 */
package webApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netflix.discovery.DiscoveryClient;

import java.lang.reflect.Field;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.Test;

import http.OkHttpUtil;

import ralraTo.WSRPC;

public class AppStartTest {
    @Test
    public void startsWithSystemTablesAndAnswersThroughRPC() throws Exception {
        int port = TestServer.start();
        String body = "{\"className\":\"webApp.AppInfo\",\"methodName\":\"systemTableInitOK\",\"param\":{}}";
        Request request = new Request.Builder().url("http://127.0.0.1:" + port + "/RPC")
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build();
        try (Response response = OkHttpUtil.getOkHttpClient().newCall(request).execute()) {
            JSONObject ret = new JSONObject(response.body().string());
            // The default is false, so a missing key fails the test.
            assertTrue(ret.getBoolean("systemTableInitOK", false));
        }
        assertEquals("app", App.appName);
    }

    @Test
    public void runsTheHooksOfTheConfiguredIApp() throws Exception {
        // The list is static and shared, so hooks from an earlier server start are cleared first.
        TestIApp.calls.clear();
        // A new Tomcat, not the shared one, so every hook runs again while the list is being
        // watched.
        Tomcat tomcat = TestServer.startTomcat();
        assertEquals(Arrays.asList("initSomePath", "afterInitSystemTable", "registerAppMetadata", "onStartup"), TestIApp.calls);
        Field client = WSRPC.class.getDeclaredField("eurekaClient");
        client.setAccessible(true);
        // The field is private and static; startup must leave a real DiscoveryClient there,
        // because the cast fails if a Mockito client from another test is still in place.
        DiscoveryClient eureka = (DiscoveryClient) client.get(null);
        assertEquals("yes", eureka.getApplicationInfoManager().getInfo().getMetadata().get("testMetadata"));
        // The web app is added at the context path "", so that is the value expected here.
        assertEquals("", eureka.getApplicationInfoManager().getInfo().getMetadata().get("contextPath"));
        tomcat.stop();
        assertEquals("onShutdown", TestIApp.calls.get(TestIApp.calls.size() - 1));
    }
}
