package ralraTo;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.json.JSONObject;
import org.mockito.Mockito;

import util.FF;
import util.NamedThreadFactory;
import util.RPCBase;

import websocket.PushServer;

/**
 * Runs RPC calls in this service: RPC() for local and HTTP calls, and the websocket endpoint that
 * WSRPCClient connects to.
 */
@ServerEndpoint("/websocket/RPC")
public class WSRPCServer {
    private static final GenericObjectPool<HttpServletRequest> requests = new GenericObjectPool<>(new MockHttpServletRequestFactory());
    private static final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("WSRPCServer"));

    static {
        requests.setMaxTotal(-1);
    }

    /** Calls the public method methodName(JSONObject) of an instance of className, after its rights check. */
    public static JSONObject RPC(String className, String methodName, JSONObject param, HttpServletRequest req,
            HttpServletResponse res) {
        RPCBase obj = null;
        try {
            obj = RPCBase.newInstance(className);
            obj.init(req, res);
            String error = obj.rightVerify(className + "." + methodName, param);
            if (!error.isEmpty()) {
                return new JSONObject().put("success", false).put("message", error);
            }
            return (JSONObject) obj.getClass().getMethod(methodName, JSONObject.class).invoke(obj, param);
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            return new JSONObject().put("success", false).put("message", className + "." + methodName + " 执行异常：" + FF.exceptionMessage(cause));
        } finally {
            if (obj != null) {
                obj.clear();
                RPCBase.returnObject(obj);
            }
        }
    }

    /** A call as {className, methodName, param}, the form both the HTTP and the websocket scheme carry. */
    public static JSONObject RPC(JSONObject call, HttpServletRequest req, HttpServletResponse res) {
        Object param = call.getMap().get("param");
        return RPC(call.getString("className", ""), call.getString("methodName", ""),
                param instanceof JSONObject ? (JSONObject) param : new JSONObject(), req, res);
    }

    @OnOpen
    public void onOpen(Session session) {
        session.setMaxTextMessageBufferSize(PushServer.M10);
    }

    /** "ping" is answered "pong"; each call runs in a thread of its own, so calls may overlap. */
    @OnMessage
    public void onMessage(String message, Session session) {
        if (message.equals("ping")) {
            send(session, "pong");
            return;
        }
        executor.execute(() -> send(session, call(new JSONObject(message)).toString()));
    }

    /** The call runs with a request from the pool that carries the caller's decrypted token. */
    private static JSONObject call(JSONObject js) {
        long no = js.getLong(WSRPC.KEY_RalraToSequenceNo, 0);
        HttpServletRequest req = null;
        try {
            req = requests.borrowObject();
            Mockito.when(req.getHeader("tokenid")).thenReturn(FF.decryptString(js.getString(FF.ENCRYPTED_TOKENID, "")));
            return RPC(js, req, null).put(WSRPC.KEY_RalraToSequenceNo, no);
        } catch (Exception e) {
            return new JSONObject().put("success", false).put("message", FF.exceptionMessage(e)).put(WSRPC.KEY_RalraToSequenceNo, no);
        } finally {
            if (req != null) {
                requests.returnObject(req);
            }
        }
    }

    private static void send(Session session, String text) {
        synchronized (session) {
            try {
                session.getBasicRemote().sendText(text);
            } catch (IOException e) {
                FF.log(e);
            }
        }
    }
}
