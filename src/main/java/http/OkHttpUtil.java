/*
 * Sends an RPC call to another service over HTTP through one shared OkHttpClient. A call that gets
 * no JSON reply comes back as a JSONObject with success false, not as an exception.
 */
package http;

import java.net.ConnectException;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import ralraTo.WSRPC;

import util.FF;

public class OkHttpUtil {
    /**
     * One client is shared by every caller; a per-call timeout is made by deriving a client from
     * it, not by changing it.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static OkHttpClient getOkHttpClient() {
        return client;
    }

    /**
     * The HTTP scheme of WSRPC: serverInfo ws://host:port/ctx is called at http://host:port/ctx/RPC
     * with {className, methodName, param}, and the caller's token as cookie tokenid.
     */
    public static JSONObject dispatchToService(HttpServletRequest req, HttpServletResponse res, String className,
            String methodName, JSONObject param, String serverInfo, int timeoutSecond) {
        String url = serverInfo.replaceFirst("^ws", "http") + "/RPC";
        JSONObject call = new JSONObject().put("className", className).put("methodName", methodName).put("param", param);
        Request request = new Request.Builder().url(url)
                .header("Cookie", "tokenid=" + FF.getTokenIdFromRequest(req))
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), call.toString()))
                .build();
        // newBuilder shares the base client's connection pool and dispatcher while setting this
        // call's read timeout to timeoutSecond seconds.
        OkHttpClient timed = client.newBuilder().readTimeout(timeoutSecond, TimeUnit.SECONDS).build();
        try (Response response = timed.newCall(request).execute()) {
            return new JSONObject(response.body().string());
        } catch (ConnectException e) {
            return new JSONObject().put("success", false).put(WSRPC.KEY_ServerUnreachable, true)
                    .put("message", "无法连接" + url + "：" + e.getMessage());
        } catch (Exception e) {
            return new JSONObject().put("success", false).put("message", url + " 调用异常：" + FF.exceptionMessage(e));
        }
    }
}
