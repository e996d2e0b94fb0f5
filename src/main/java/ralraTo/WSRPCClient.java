/*
 * Websocket client endpoint that carries many RPC calls over one session. call tags each request
 * with a sequence number, registers an RPCContext under it, sends the JSON text and blocks on the
 * context's semaphore. onWholeMessage, fed by a partial-message handler, matches the reply to that
 * number and releases the waiting call. A single-thread timer sends "ping" every 60 seconds, and
 * the "pong" replies are dropped. start connects and triggers onOpen, while onClose, onError and
 * close hand the client to WSRPC.removeClient so its pool discards it.
 */
package ralraTo;

import java.io.IOException;
import java.net.URI;
import java.security.SecureRandom;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.json.JSONObject;

import util.FF;
import util.NamedThreadFactory;

import webApp.App;

public class WSRPCClient extends Endpoint {
    public ScheduledExecutorService timer  =Executors.newScheduledThreadPool(1,new NamedThreadFactory(App.appName+"-WSRPCClient")) ;
    /**
     * Updated only when a call gets its reply; pings do not refresh it.
     */
    long lastActionTime = System.currentTimeMillis();
    AtomicLong seqNumGenerator = new AtomicLong(0);
    /**
     * Waiting calls by sequence number; each entry leaves on reply or when call returns.
     */
    ConcurrentHashMap<Long,RPCContext> no2ctx = new ConcurrentHashMap<>() ;

	Session session;
	int messageCount = 0 ;
	URI endpointURI = null;
    /**
     * Collects partial frames until the last one completes a message.
     */
    private StringBuffer msgBuffer = new StringBuffer();
    public long clientNo ;


	public WSRPCClient(URI endpointURI,long clientNo) {
		this.endpointURI = endpointURI;
        this.clientNo = clientNo ;
	}

    public void reset(){
        messageCount = 0 ;
    }

    public  void shutdownPingTask(){
        if ( !timer.isShutdown()){
            timer.shutdown();
        }
    }

    @Override
    public void onClose(Session session, CloseReason closeReason){
        this.session = null ;
        FF.log(" websocket client [no:"+clientNo+"] id="+session.getId()+" closed");
        WSRPC.removeClient(this);
    }
    @Override
    public void onError(Session session, Throwable throwable) {
        FF.log(" websocket client  [no:"+clientNo+"]  id="+session.getId()+" error: "+throwable.getMessage());
        onClose(session,null);
    }
    @Override
    public void onOpen(Session session, EndpointConfig endpointConfig) {

        this.session = session;
        FF.log("websocket client  [no:"+clientNo+"]  id=" + session.getId());
        //每隔60秒就发送一个询问消息  server响应pong
        timer.scheduleWithFixedDelay(new Runnable(){
            @Override
            public void run() {
                try{sendMessage("ping");}catch(Exception e){};
            }
        }, 60, 60, TimeUnit.SECONDS);

        session.addMessageHandler(new MessageHandler.Partial<String>() {
            @Override
            public void onMessage(String message, boolean isLast) {
                 
                    msgBuffer.append(message);
                    
                    if (isLast) {
                        onWholeMessage(msgBuffer.toString());
                        msgBuffer = new StringBuffer();
                    }
            }
        });
	}

	/**
	 * True once more than 60 seconds have passed since the last answered call.
	 */
	public boolean connectionNeedValidCheck(){
		long now = System.currentTimeMillis();
		if ( now - lastActionTime > 60 * 1000 ){
			return true ;
		}
		return false ;
	}

	/**
	 * Calls ConnectionValidCheck on the server with a 300 ms timeout; a timeout yields success
	 * false.
	 */
	public JSONObject connectionValidCheck(){
		JSONObject param = new JSONObject().put("${rpcRouteRemoteAddr}$",App.IPADDRESS);
		JSONObject j = new JSONObject();
		j.put("className","ralraTo.ConnectionValidCheck");
		j.put("methodName","connectionValidCheck");
		j.put("param",param);
		JSONObject ret = call(j,300);	
		return	ret;
	}

	/**
	 * A reply without the sequence key maps to number 0, which is the first call's number. A reply
	 * whose call already gave up finds no context and is only logged.
	 */
	public void onWholeMessage(String message) {
        if ( message.equals("pong")){
          return ;
        }
        JSONObject js = new JSONObject(message);
        ++messageCount ;
        long no = js.getLong(WSRPC.KEY_RalraToSequenceNo,0);
        RPCContext ctx = no2ctx.get(no);
        if ( ctx ==null ){
            String error = App.appName+"  序号为"+clientNo+":"+no+"的请求已经因为等待超时无放弃了等待，返回值无法返回给调用方" ;
            FF.log(error);
        }else{
            no2ctx.remove(no) ;
            ctx.response = js ;
            ctx.semp.release();
        }
        

    }

    public void sendMessage(String message) throws IOException {
        session.getBasicRemote().sendText(message);
    }

	public JSONObject call(JSONObject js,int timeOutMilliSecond) {

        long startTime = System.currentTimeMillis();
        
        long no = this.getNextSequentNumber();
        RPCContext ctx = new RPCContext();
        no2ctx.put(no, ctx);
        js.put(WSRPC.KEY_RalraToSequenceNo,no);
        try{
            // A new context's semaphore holds one permit, and taking it here makes the tryAcquire
            // below wait until onWholeMessage releases. The context is registered before sending
            // so that a fast reply finds it.
            ctx.semp.acquire();//清空许可
            sendMessage(js.toString());
            if ( ctx.semp.tryAcquire(timeOutMilliSecond, TimeUnit.MILLISECONDS)){
                lastActionTime = System.currentTimeMillis();
                return ctx.response;
            }else{
                FF.log("websocket  call  "+js.toString() + " 序号:"+ clientNo +":"+no+" 超时 ,耗时： "+(System.currentTimeMillis()-startTime)+" ms \n"
                 + "失败的调用是："+js.toString() +"\n"
                 +"移除： 序号:"+ clientNo +":"+no );
                return new JSONObject().put("success", false).put("timeout", true).put("message",
				  "调用超时:" + js.toString() + ", timeout=" + timeOutMilliSecond + " 毫秒");
            }
        }catch(Exception e ){
            return new JSONObject().put("success",false).put("message",e.getMessage());
        }finally{
            // Removing the entry on every exit sends any late reply into the logged branch.
            no2ctx.remove(no) ;
        }
    }

    public long getNextSequentNumber (){
        return seqNumGenerator.getAndAdd(1);
    }

	public boolean start() throws DeploymentException, IOException{
		WebSocketContainer container = ContainerProvider.getWebSocketContainer();
		try {
			SSLContext sc = SSLContext.getInstance("TLS"); // setup ssl context with the default trust managers
			sc.init(null, null, new SecureRandom());
			// configuration
			ClientEndpointConfig config = ClientEndpointConfig.Builder.create().build();
			// Property read by the Tomcat websocket client for the TLS context of wss connections.
			config.getUserProperties().put("org.apache.tomcat.websocket.SSL_CONTEXT", sc);
			// The container calls onOpen on connect, which stores the session and starts the ping
			// timer.
			Session session = container.connectToServer( this, config ,endpointURI);
			return session.isOpen();
		}
		catch (Exception e) {
		    // Connection errors are logged and the method returns false.
		    FF.log( e );
		}
        return false ;
	}

	/**
	 * Removes the client from its pool first; a null session after onClose throws here, and that
	 * is ignored.
	 */
	public void close(){
        try{
            WSRPC.removeClient(this);
            session.close();
        }catch(Exception e ){

        }
    }
}
