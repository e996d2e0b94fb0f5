/*
 * WebSocket endpoint where each connection instance records user details from handshake properties
 * and joins the static connections set. Static methods push text to connections filtered by user
 * id and topic, list online users and file-service clients, and relay IM messages through WSRPC.
 * sendMessageAndGetResponse tags a message with a sequence number, stores an RPCContext in no2ctx
 * and waits on its semaphore. onMessage releases that semaphore when a reply carrying the same
 * number arrives.
 */
package websocket;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.json.JSONArray;
import org.json.JSONObject;

import util.AppCache;
import util.FF;

import ralraTo.RPCContext;
import ralraTo.WSRPC;

//综合了聊天服务器，推送服务器， 打印代理通信服务器。
//1、客户端发送过来的信息可以带topic
//2、服务器端推送消息时必须针对特定的topic(即使是默认的topic，也需要)
@ServerEndpoint(value ="/websocket/chat", configurator = GetUserInfoConfigurator.class)
public class PushServer {
	/**
	 * 10*1024*1024 = 10485760 bytes, set as the text and binary buffer limit only for print-agent
	 * sessions.
	 */
	public static int M10 = 10*1024*1024; //最大的打印消息缓冲区
	private static final AtomicLong connectionIds = new AtomicLong(0);
	/**
	 * A copy-on-write set lets send loops iterate over a snapshot while connections open and
	 * close.
	 */
	public static final Set<PushServer> connections = new CopyOnWriteArraySet<>();
	public static final String CS_TOPIC_FILESERVICE = "文件同步服务";
	/**
	 * Starts at 1, so 0 is never handed out; onMessage reads 0 as "no sequence number".
	 */
	static AtomicLong seqNumGenerator = new AtomicLong(1); // 指令编号发生器
	/**
	 * Pending synchronous calls by sequence number. An entry leaves when its reply arrives or in
	 * the sender's finally block.
	 */
	static ConcurrentHashMap<Long, RPCContext> no2ctx = new ConcurrentHashMap<>();
	public static String PONG = "";

	public Session session;
	public int userId;
	public String userName;
	public String userShowName;
	public String lastLoginClientCode;
	public String  portraitLastUpdate;
	public String clientIP="";
	public String clientComputerName = "";
	public String clientPort="";
	public boolean isPrintAgent = false;

	/**
	 * Stored as ",name,", so matching uses indexOf(",topic,"). Setting "a,b" gives ",a,b,", which
	 * matches both a and b.
	 */
	public String topic = ""; //主题(如果为空，则为接收所有主题的消息）
	public Date when;
	public long connectionID;

	public static int userCount() {
		HashMap<Integer, Integer> map = new HashMap<>();
		for (PushServer client : PushServer.connections) {
			// Negative ids are skipped and each id counts once, so two tabs of user 5 count as
			// one.
			if (client.userId < 0) {
				continue;
			}
			map.put(client.userId, 1);
		}
		return map.size();
	}

	// 相同name,相同IP的用户属同一个登录者（仅算一个）
	public static JSONArray onLineUserInfo() {
		HashMap<String, Integer> map = new HashMap<>();
		JSONArray ret = new JSONArray();
		for (PushServer client : PushServer.connections) {
			if (client.userId < 0) {
				continue;
			}

			// The key is userId@clientIP, so the same user from two IPs is listed twice.
			if (map.containsKey(client.userId + "@" + client.clientIP)) {
				continue;
			}

			JSONObject one = new JSONObject();
			one.put("id", client.userId);
			one.put("name", client.userName);
			one.put("showName", client.userShowName);
			one.put("lastLoginClientCode", client.lastLoginClientCode);
			one.put("portraitLastUpdate", client.portraitLastUpdate);

			one.put("ip", client.clientIP);
			
			String t = AppCache.getCache("lastActiveDate:" + client.userId, "");
			// A value of 14 or more digits is read as yyyyMMddHHmmss and shown as "yyyy-MM-dd
			// HH:mm:ss". Shorter values pass through as they are.
			if (t.length() >= 14)
				t = t.substring(0,4) + "-" + t.substring(4, 6) + "-" + t.substring(6, 8) + " " + t.substring(8,10) + ":" + t.substring(10,12) + ":" + t.substring(12,14);
			one.put("lastActiveTime", t);
			map.put(client.userId + "@" + client.clientIP, 1);

			ret.put(one);
		}

		return ret;

	}

	public static long getNextSequentNumber() {
		// getAndAdd returns the value before adding, so the first number is 1.
		return PushServer.seqNumGenerator.getAndAdd(1);
	}

	public static int connectionCount() {
		return connections.size();
	}

	@OnOpen
	public void onOpen(Session session) {
		if (session.getUserProperties().containsKey("printAgent")
				&& (boolean) session.getUserProperties().get("printAgent")) {
			session.setMaxTextMessageBufferSize(M10);
			session.setMaxBinaryMessageBufferSize(M10);
			isPrintAgent = true;
		}

		this.session = session;
		PushServer.connections.add(this);
		clientComputerName = (String) session.getUserProperties().get("myName");
		connectionID = connectionIds.incrementAndGet();
		// The cast unboxes, so the handshake must have set currentUserId.
		userId = (int) session.getUserProperties().get("currentUserId");
		userName = (String) session.getUserProperties().get("currentUserName");
		userShowName = (String) session.getUserProperties().get("currentUserShowName");
		lastLoginClientCode = (String) session.getUserProperties().get("lastloginclientcode");
		portraitLastUpdate = (String) session.getUserProperties().get("portraitLastUpdate");
		clientIP = (String) session.getUserProperties().get("clientIP");
		clientPort = (String) session.getUserProperties().get("clientPort");
		when = new Date();
	}

	@OnClose
	public void onClose() {
		PushServer.connections.remove(this);
	}

	// 以下方法支持在线设置和使用主题队列！！
	@javax.websocket.OnMessage
	public void onMessage(String message) {
		try {
			JSONObject js = new JSONObject(message);
			if (js != null) {
				String action = js.getString("action", "");
				if (action.equals("setTopic")) {
					// Replaces any earlier topic list rather than adding to it.
					topic = "," + js.getString("topic", "") + ",";
				}

				// 处理心跳
				if (action.equals("ping")) {
					// The pong goes to every connection of this user id. sendMessage lets "pong"
					// past the topic filter.
					sendMessage(userId, "pong", "pong");
				}

				// 处理IM消息
				if (action.equals("sendMessage")) {
					int toUserId = js.getInt("userid", 0);
					// This local topic, taken from the payload, shadows the field and picks the
					// receivers' topic.
					String topic = js.getString("topic", "");
					String msg = js.getString("message", "");
					JSONObject backMSG = new JSONObject();
					backMSG.put("message", msg);
					backMSG.put("fromUserId", this.userId);
					backMSG.put("toUserId", toUserId);
					sendMessage(toUserId, topic, backMSG.toString());
				}

				// 处理同步调用
				long no = js.getLong(WSRPC.KEY_RalraToSequenceNo, 0);
				// Any message with a positive sequence number completes the matching pending call.
				// The key is stripped before the reply is stored and the waiting sender is woken.
				if (no > 0) {
					RPCContext ctx = no2ctx.get(no);
					if (ctx != null) {
						no2ctx.remove(no);
						js.remove(WSRPC.KEY_RalraToSequenceNo);
						ctx.response = js;
						ctx.semp.release();
					}
				}

			}
		} catch (Exception e) {
		}
	}

	@OnError
	public void onError(Throwable t) throws Throwable {
	
	}

	////////////////////////////////////////////////////////////
	// 以下为全局方法（当userId为负数表示所有客户）
	///////////////////////////////////////////////////////////
	public static void broadcastMessage(String topic, String msg) {
		// -1 selects all users.
		sendMessage(-1, topic, msg);
	}

	public static void sendMessage(int userid, String topic, String msg) {
		for (PushServer client : PushServer.connections) {
			try {
				// A client is skipped if the user id doesn't match when userid >= 0, or if its
				// topic list lacks the topic. A client with topic ",a,b," gets "b" but not "c",
				// unless the message is "pong" or its topic list is empty.
				if ((userid >= 0 && client.userId != userid) || (!msg.equals("pong") && !client.topic.isEmpty() && client.topic.indexOf("," + topic + ",") < 0)) {
					continue;
				}

				sendText(client.session, msg);
			} catch (Exception e) {
				// An IllegalStateException keeps the connection; any other error removes and
				// closes it.
				if (e instanceof IllegalStateException) {
					continue;
				}
				PushServer.connections.remove(client);
				try {
					client.session.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	// 同一会话上的发送串行进行；同步发送失败时改用异步发送
	public static void sendText(Session session, String msg) {
		// Locking the session serialises sends on it. A blocking send that throws IOException is
		// retried asynchronously.
		synchronized (session) {
			try {
				session.getBasicRemote().sendText(msg);
			} catch (IOException e) {
				session.getAsyncRemote().sendText(msg);
			}
		}
	}

	//获取连接上web打印系统的所有打印机的信息。
	public static JSONArray getOnlinePrintAgents() {
		JSONArray ret = new JSONArray();
		for (PushServer client : PushServer.connections) {
			// Only connections whose topic list names CS_TOPIC_FILESERVICE are listed; those with
			// an empty topic are not.
			if (client.topic.indexOf("," + CS_TOPIC_FILESERVICE + ",") >= 0) {
				JSONObject one = new JSONObject();
				one.put("name", client.clientComputerName);
				one.put("ip", client.clientIP);
				one.put("port", client.clientPort);
				ret.put(one);
			}
		}
		return ret;
	}
	
	//同步发送信息
	public static String sendMessageAndGetResponse(String computerName, String topic, String msg, int timeOutMilliSecond) {
		for (PushServer client : PushServer.connections) {
			try {
				// The first matching connection handles the call. An empty computerName matches
				// any computer, and an empty client topic matches any topic.
				if ((!computerName.isEmpty() && !computerName.equals(client.clientComputerName)) || (!client.topic.isEmpty() && client.topic.indexOf("," + topic + ",") < 0)) {
					continue;
				}
				long no = getNextSequentNumber();
				RPCContext ctx = new RPCContext();
				no2ctx.put(no, ctx);
				JSONObject js = new JSONObject(msg);
				js.put(WSRPC.KEY_RalraToSequenceNo, no);

				boolean isTimeout = false;
				try {
					long startTime = System.currentTimeMillis();
					ctx.semp.acquire(); //先清空锁
					
					sendText(client.session, js.toString());
					// Waits up to timeOutMilliSecond for onMessage to release the semaphore once
					// the numbered reply comes in.
					isTimeout = !ctx.semp.tryAcquire(timeOutMilliSecond, TimeUnit.MILLISECONDS); 
					if (!isTimeout) {
						// Returns the reply JSON with the sequence key already removed.
						return ctx.response.toString();
					}
					FF.log("websocket  call  " + js.toString() + " 序号:"  + computerName + ":" + no + " 超时 ,耗时： " + (System.currentTimeMillis() - startTime) + " ms \n" + "失败的调用是：" + js.toString() + "\n" + "移除： 序号:" + no);

					return new JSONObject().put("success", false).put("timeout", true).put("message", "调用超时:" + js.toString() + ", timeout=" + timeOutMilliSecond + " 毫秒").toString();
				}catch(Exception e) {
					return new JSONObject().put("success", false).put("message", e.getMessage()).toString();
				} finally {
					// Removing the entry makes onMessage ignore a reply that arrives late.
					no2ctx.remove(no);
				}
			} catch (Exception e) {
				JSONObject ret = new JSONObject().put("success", false);
				// An IllegalStateException returns an error at once. Other errors drop that
				// connection and move on to the next candidate.
				if (e instanceof IllegalStateException) {
					ret.put("message", FF.exceptionMessage(e));
					return ret.toString();
				}
				PushServer.connections.remove(client);
				try {
					client.session.close();
				} catch (IOException e1) {
				}
			}
		}
		// Reached when no connection matched or every match failed with a non-IllegalState error.
		JSONObject ret = new JSONObject().put("success", false).put("message", computerName + " 这个目标不存在");
		return ret.toString();
	}

	//通过IM服务发送消息
	public static void sendMessage(int fromUserId, int toUserId, String topic, JSONObject msg){
		// Writes the sender, receiver and topic into the caller's msg object itself. Dispatch
		// errors are logged, not thrown.
		msg.put("fromUserId", fromUserId);
		msg.put("toUserId", toUserId);
		msg.put("topic", topic);
		try {
			WSRPC.dispatch("im", "api.IM", "chat", msg, null, null, false);
		}catch(Exception e){
			FF.log(e);
		}
	}


}
