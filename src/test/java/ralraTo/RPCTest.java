/*
 * Tests WSRPC.dispatch for local calls, remote calls over HTTP and over websocket, replica
 * failover, sharding, broadcast and rights checks. Remote targets are set through TestServer's
 * eureka and instance helpers, and tokens are seeded in AppCache once for the class.
 */
package ralraTo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static webApp.TestServer.eureka;
import static webApp.TestServer.instance;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

import util.AppCache;

import webApp.InnerMessageConsumer;
import webApp.TestServer;

public class RPCTest {
    static int port;
    /**
     * Port of a socket that was opened and closed again, so nothing listens there and calls to it
     * fail.
     */
    static int deadPort;

    @BeforeClass
    public static void start() throws Exception {
        port = TestServer.start();
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        // rpc-user is user 7 with no extra rights; rpc-admin is user 8 and both sysUser and
        // groupMaster.
        AppCache.setCache("token:rpc-user", "{\"id\":7,\"name\":\"u7\"}");
        AppCache.setCache("token:rpc-admin", "{\"id\":8,\"sysUser\":true,\"groupMaster\":true}");
    }

    /**
     * Clears the RPC scheme and shuts WSRPC down after each test, so no scheme setting or open
     * connection carries into the next test.
     */
    @After
    public void httpScheme() {
        System.clearProperty("/系统配置/RPC方案");
        WSRPC.shutdown();
    }

    /**
     * Mock request that only answers the tokenid header; every other call returns Mockito's
     * defaults.
     */
    static HttpServletRequest withToken(String token) {
        HttpServletRequest req = Mockito.mock(HttpServletRequest.class);
        Mockito.when(req.getHeader("tokenid")).thenReturn(token);
        return req;
    }

    static JSONObject whoAmI(String service, String token, String param) {
        return WSRPC.dispatch(service, "ralraTo.RightsProbe", "whoAmI", new JSONObject(param), withToken(token), null);
    }

    static JSONObject ping(String sharding) {
        return WSRPC.dispatch("script", "ralraTo.ConnectionValidCheck", "connectionValidCheck", new JSONObject(), null, null, false, 10, sharding);
    }

    @Test
    public void localCallsRunInThisService() {
        // An empty service name runs the call in this process; the answer is the param with
        // success and message added.
        JSONObject ret = WSRPC.dispatch("", "ralraTo.ConnectionValidCheck", "connectionValidCheck", new JSONObject("{x:1}"), null, null);
        assertEquals("{\"x\":1,\"success\":true,\"message\":\"pong\"}", ret.toString());
        assertTrue(WSRPC.dispatch("app", "webApp.AppInfo", "systemTableInitOK", new JSONObject(), null, null).getBoolean("systemTableInitOK", false));
        List<JSONObject> got = new CopyOnWriteArrayList<>();
        // Only messages tagged "t" reach this filter, so the "u" message below leaves got at one
        // entry.
        InnerMessageConsumer.addFilter("t", got::add);
        assertTrue(WSRPC.dispatch("", "webApp.InnerMessageConsumer", "onMessage", new JSONObject("{tag:'t',v:1}"), null, null).getBoolean("success", false));
        assertEquals(1, got.get(0).getInt("v", 0));
        assertTrue(WSRPC.dispatch("", "webApp.InnerMessageConsumer", "onMessage", new JSONObject("{tag:'u'}"), null, null).getBoolean("success", false));
        assertEquals(1, got.size());
        // An unknown class comes back as a failure message, not as a thrown exception.
        assertTrue(WSRPC.dispatch("", "no.SuchClass", "x", new JSONObject(), null, null).getString("message", "").contains("no.SuchClass.x 执行异常"));
    }

    @Test
    public void remoteCallOverHttpCarriesTheToken() {
        eureka("script", instance("script", port, ""));
        assertEquals(7, whoAmI("script", "rpc-user", "{}").getInt("id", 0));
        // With an empty token the remote RightsProbe refuses, and its message is passed back to
        // the caller.
        assertTrue(whoAmI("script", "", "{}").getString("message", "").endsWith("必须是登录后才能执行"));
    }

    @Test
    public void overlappingCallsOverWebsocketEachGetTheirAnswer() throws Exception {
        System.setProperty("/系统配置/RPC方案", "websocket");
        eureka("script", instance("script", port, ""));
        ExecutorService threads = Executors.newFixedThreadPool(6);
        List<Future<JSONObject>> answers = new ArrayList<>();
        // Twelve calls on six threads, each sleeping 200 ms, so several are in flight at once;
        // each answer must carry back its own x.
        for (int i = 0; i < 12; i++) {
            String param = "{x:" + i + ",sleep:200}";
            answers.add(threads.submit(() -> whoAmI("script", "rpc-user", param)));
        }
        for (int i = 0; i < 12; i++) {
            JSONObject ret = answers.get(i).get();
            assertEquals(i, ret.getInt("x", -1));
            assertEquals(7, ret.getInt("id", 0));
        }
        threads.shutdown();
        String status = WSRPC.status();
        // Once all calls are done, no pooled websocket connection is active.
        assertTrue(status, status.startsWith("ws://127.0.0.1:" + port + "/websocket/RPC?client=app  active: 0  idle:"));
        WSRPC.shutdown();
        assertEquals("", WSRPC.status());
    }

    @Test
    public void unreachableReplicasAreSkippedInBothSchemes() {
        // In both schemes a dead replica next to a live one still gives success, while a dead
        // replica alone gives KEY_ServerUnreachable and success false.
        for (String scheme : new String[] {"HTTP", "websocket"}) {
            System.setProperty("/系统配置/RPC方案", scheme);
            eureka("script", instance("script", deadPort, ""), instance("script", port, ""));
            assertTrue(scheme, ping("").getBoolean("success", false));
            eureka("script", instance("script", deadPort, ""));
            JSONObject ret = ping("");
            assertTrue(scheme, ret.getBoolean(WSRPC.KEY_ServerUnreachable, false));
            assertFalse(ret.getBoolean("success", true));
        }
        // With no instances registered, the answer is a lookup failure message instead.
        eureka("script");
        assertEquals("无法定位script服务所在地址", ping("").getString("message", ""));
    }

    @Test
    public void shardingPicksTheInstanceAskedFor() {
        eureka("script", instance("script", deadPort, "s1"), instance("script", port, "s2"));
        // Sharding is matched without regard to case: "S2" picks the instance tagged "s2".
        assertTrue(ping("S2").getBoolean("success", false));
        assertTrue(ping("s1").getBoolean(WSRPC.KEY_ServerUnreachable, false));
    }

    @Test
    public void broadcastAsksEveryInstance() {
        // Two instances at the same port differ only by sharding, so the broadcast result must
        // list one answer for each, tagged with $serviceInfo and $sharding.
        eureka("script", instance("script", port, "a"), instance("script", port, "b"));
        JSONObject ret = WSRPC.dispatch("script", "ralraTo.ConnectionValidCheck", "connectionValidCheck", new JSONObject(), null, null, true);
        String url = "ws://127.0.0.1:" + port;
        // The remote-address entry is stripped before comparing.
        assertEquals("[{\"success\":true,\"message\":\"pong\",\"$serviceInfo\":\"" + url + "\",\"$sharding\":\"a\"},"
                + "{\"success\":true,\"message\":\"pong\",\"$serviceInfo\":\"" + url + "\",\"$sharding\":\"b\"}]",
                ret.getString("result", "").replaceAll(",\"\\$\\{rpcRouteRemoteAddr}\\$\":\"127.0.0.1\"", ""));
    }

    @Test
    public void rightsAreChecked() throws Exception {
        String probe = "ralraTo.RightsProbe.whoAmI";
        // Checks run in this order: login, system admin, group master, verify, then script; each
        // failure message is the class and method followed by the reason.
        assertEquals(probe + "必须是登录后才能执行", whoAmI("", "", "{}").getString("message", ""));
        assertEquals(7, whoAmI("", "rpc-user", "{}").getInt("id", 0));
        assertEquals(probe + "必须是有系统管理权限的人员才能执行", whoAmI("", "rpc-user", "{sys:true}").getString("message", ""));
        assertEquals(probe + "必须是部门管理员才能执行", whoAmI("", "rpc-user", "{master:true}").getString("message", ""));
        assertEquals(8, whoAmI("", "rpc-admin", "{sys:true,master:true}").getInt("id", 0));
        assertEquals(probe + "不行", whoAmI("", "rpc-user", "{verifyError:'不行'}").getString("message", ""));
        try (RecordingService script = new RecordingService("{\"success\":true,\"returnValue\":\"false\"}")) {
            eureka("script", instance("script", script.port(), ""));
            assertEquals(probe + "在系统脚本中被控制为不允许执行", whoAmI("", "rpc-user", "{script:true}").getString("message", ""));
            // The script call carries task as class.method and data as the call's param; the
            // request part is cut off before comparing.
            assertEquals("{\"task\":\"" + probe + "\",\"data\":{\"script\":true}}",
                    script.calls.get(0).getString("param", "").replaceAll(",\"request\".*}$", "}"));
        }
        eureka("script", instance("script", port, ""));
        // With the script service pointed at this server again, the call goes through and returns
        // user 7.
        assertEquals(7, whoAmI("", "rpc-user", "{script:true}").getInt("id", 0));
    }
}
