/*
 * Tests PushServer's /websocket/chat endpoint against the shared server, using real WebSocket
 * clients that log in with a tokenid cookie. The cookie resolves through user records cached under
 * token:<name>. PushServer.connections is static and outlives each test, so every Client waits
 * until the server has finished setting up its connection, and the @After method closes all
 * connections and waits until none remain. The tests cover user listing, topic broadcasts, ping,
 * user-to-user messages, replies from print agents with timeouts, and the forwarding of messages
 * to the im service over RPC.
 */
package websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import ralraTo.RecordingService;
import ralraTo.WSRPC;

import util.AppCache;

import webApp.PushLog;
import webApp.TestServer;

public class PushServerTest {
    static int port;

    @BeforeClass
    public static void start() throws Exception {
        port = TestServer.start();
        // The records use unquoted names and single quotes, which JSONObject accepts; a client
        // whose cookie is tokenid=push-u2 is expected to act as user 2, and u3 has no showName.
        AppCache.setCache("token:push-u2", "{id:2,name:'u2',showName:'User 2'}");
        AppCache.setCache("token:push-u3", "{id:3,name:'u3'}");
    }

    /** A client of /websocket/chat; a print agent answers each numbered message when reply is set. */
    static class Client extends Endpoint {
        /**
         * Every text the server sends is queued here, so that next() and none() can wait for it.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Session session;
        /**
         * volatile because the test thread sets the flag and the WebSocket thread reads it.
         */
        volatile boolean reply;

        Client(String token, String query) throws Exception {
            ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
                @Override
                public void beforeRequest(Map<String, List<String>> headers) {
                    // An empty token still sends the cookie, and such a client counts as a
                    // connection but not as a user.
                    headers.put("Cookie", Collections.singletonList("tokenid=" + token));
                }
            }).build();
            int before = PushServer.connectionCount();
            ContainerProvider.getWebSocketContainer().connectToServer(this, config, new URI("ws://127.0.0.1:" + port + "/websocket/chat?" + query));
            // Waits up to 100 × 20 ms for the count to rise and for every connection to have its
            // when field set, so that tests do not act on a half-opened connection.
            for (int i = 0; i < 100 && (PushServer.connectionCount() == before || PushServer.connections.stream().anyMatch(c -> c.when == null)); i++) Thread.sleep(20);
        }

        @Override
        public void onOpen(Session session, EndpointConfig config) {
            this.session = session;
            session.addMessageHandler(new MessageHandler.Whole<String>() {
                @Override
                public void onMessage(String message) {
                    received.add(message);
                    // Only messages that carry a sequence number get a reply; echoing that number
                    // with printed:true is what lets the server match the answer to its waiting
                    // call.
                    if (reply && message.contains(WSRPC.KEY_RalraToSequenceNo)) {
                        JSONObject js = new JSONObject(message);
                        send(new JSONObject().put(WSRPC.KEY_RalraToSequenceNo, js.getLong(WSRPC.KEY_RalraToSequenceNo, 0)).put("printed", true).toString());
                    }
                }
            });
        }

        void send(String text) {
            session.getAsyncRemote().sendText(text);
        }

        String next() throws InterruptedException {
            // Gives null after 5 seconds, so a missing message fails its assertion and does not
            // hang the test.
            return received.poll(5, TimeUnit.SECONDS);
        }

        String none() throws InterruptedException {
            // The short wait is used to show that nothing more arrived.
            return received.poll(300, TimeUnit.MILLISECONDS);
        }
    }

    /** Waits until n connections have set their topic. */
    static void topicsSet(int n) throws InterruptedException {
        // Waits up to 250 × 20 ms, because setTopic is sent asynchronously and takes effect on the
        // server's own thread.
        for (int i = 0; i < 250 && PushServer.connections.stream().filter(c -> !c.topic.isEmpty()).count() < n; i++) Thread.sleep(20);
    }

    @After
    public void closeAll() throws Exception {
        // Closes the server-side sessions, then waits until every connection has left the static
        // set.
        for (PushServer one : PushServer.connections) one.session.close();
        for (int i = 0; i < 100 && PushServer.connectionCount() > 0; i++) Thread.sleep(20);
    }

    @Test
    public void usersAreListedOncePerAddress() throws Exception {
        new Client("push-u2", "clientIP=127.0.0.1");
        new Client("push-u2", "clientIP=127.0.0.1");
        new Client("", "");
        // Two connections of the same user from one address, plus one anonymous connection, give 3
        // connections but 1 user.
        assertEquals(3, PushServer.connectionCount());
        assertEquals(1, PushServer.userCount());
        // onLineUserInfo is a one-element array, so its brackets are stripped and the element is
        // parsed on its own.
        JSONObject user = new JSONObject(PushServer.onLineUserInfo().toString().replaceAll("^\\[|]$", ""));
        assertEquals("u2", user.getString("name", ""));
        assertEquals("User 2", user.getString("showName", ""));
        assertTrue(user.getString("lastActiveTime", "").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Emptying user 2's lastActiveDate entry must not remove the user from the list.
        AppCache.setCache("lastActiveDate:2", "");
        assertEquals(1, PushServer.onLineUserInfo().length());
    }

    @Test
    public void topicsPingAndMessagesBetweenUsers() throws Exception {
        Client a = new Client("push-u2", "");
        Client all = new Client("", "");
        Client from = new Client("push-u3", "");
        a.send("{\"action\":\"setTopic\",\"topic\":\"a\"}");
        from.send("{\"action\":\"setTopic\",\"topic\":\"z\"}");
        topicsSet(2);
        // Only "all", which has no topic, receives "b"; a connection with no topic is expected to
        // receive every broadcast.
        PushServer.broadcastMessage("b", "to b");
        assertEquals("to b", all.next());
        PushServer.broadcastMessage("a", "to a");
        assertEquals("to a", a.next());
        assertEquals("to a", all.next());
        from.send("{\"action\":\"ping\"}");
        assertEquals("pong", from.next());
        from.send("{\"action\":\"sendMessage\",\"userid\":2,\"topic\":\"a\",\"message\":\"hi\"}");
        // The sender's user id comes from its login; "all" is anonymous and must not receive the
        // message.
        assertEquals("{\"message\":\"hi\",\"fromUserId\":3,\"toUserId\":2}", a.next());
        // A PushLog tip reaches user 2 on topic "a" as plain text.
        new PushLog(2, "a").Tip("logged");
        assertEquals("logged", a.next());
        assertNull(all.none());
        assertNull(a.none());
    }

    @Test
    public void aClosedSessionStillListedDoesNotStopTheOthers() throws Exception {
        Client gone = new Client("", "");
        // After closeAll this is the only connection, so the first element belongs to "gone".
        PushServer closed = PushServer.connections.iterator().next();
        gone.session.close();
        for (int i = 0; i < 100 && PushServer.connectionCount() > 0; i++) Thread.sleep(20);
        // Puts the closed connection back, so that the broadcast meets a closed session before it
        // reaches "other".
        PushServer.connections.add(closed);
        Client other = new Client("", "");
        PushServer.broadcastMessage("t", "still sent");
        // Removed before the assertion, so the closed connection is not left behind if the
        // assertion fails.
        PushServer.connections.remove(closed);
        assertEquals("still sent", other.next());
    }

    @Test
    public void printAgentsAnswerSynchronousMessages() throws Exception {
        Client agent = new Client("", "myName=pc1&clientIP=127.0.0.1&clientPort=9100&printAgent=true");
        // pc2 has no address and never replies, so it serves as the agent whose calls time out.
        Client silent = new Client("", "myName=pc2&printAgent=true");
        agent.reply = true;
        agent.send("{\"action\":\"setTopic\",\"topic\":\"" + PushServer.CS_TOPIC_FILESERVICE + "\"}");
        silent.send("{\"action\":\"setTopic\",\"topic\":\"" + PushServer.CS_TOPIC_FILESERVICE + "\"}");
        topicsSet(2);
        assertTrue(PushServer.getOnlinePrintAgents().toString().contains("{\"name\":\"pc1\",\"ip\":\"127.0.0.1\",\"port\":\"9100\"}"));
        // The answer is pc1's reply, which the server matches to this call through the sequence
        // number.
        String answer = PushServer.sendMessageAndGetResponse("pc1", PushServer.CS_TOPIC_FILESERVICE, "{job:1}", 3000);
        assertTrue(answer, new JSONObject(answer).getBoolean("printed", false));
        // pc2 stays silent, so after the 300 limit the call answers with timeout true instead of
        // throwing.
        JSONObject timeout = new JSONObject(PushServer.sendMessageAndGetResponse("pc2", PushServer.CS_TOPIC_FILESERVICE, "{job:2}", 300));
        assertTrue(timeout.getBoolean("timeout", false));
        // A name that has no connection gets a message answer at once.
        assertEquals("nobody 这个目标不存在", new JSONObject(PushServer.sendMessageAndGetResponse("nobody", "x", "{}", 300)).getString("message", ""));
    }

    @Test
    public void messagesForTheImServiceReachIt() throws Exception {
        try (RecordingService im = new RecordingService("{success:true}")) {
            TestServer.eureka("im", TestServer.instance("im", im.port(), ""));
            // The call is expected to have reached the im service before sendMessage returns,
            // since the first recorded call is read right after.
            PushServer.sendMessage(3, 2, "a", new JSONObject().put("text", "hello"));
            JSONObject call = im.calls.get(0);
            assertEquals("api.IM.chat", call.getString("className", "") + "." + call.getString("methodName", ""));
            // The RPC param is the message as JSON text, with the sender, the recipient and the
            // topic appended.
            assertEquals("{\"text\":\"hello\",\"fromUserId\":3,\"toUserId\":2,\"topic\":\"a\"}", call.getString("param", ""));
        }
    }
}
