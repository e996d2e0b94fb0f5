/*
 * Routes RPC calls to services found through a Eureka client. A call to this app's own name, or to
 * an empty name, runs in-process. A broadcast goes to every registered instance. Any other call
 * picks one instance, preferring a matching sharding tag, and retries other replicas while the
 * result is flagged serverUnreachable. Remote calls go through OkHttpUtil by default, or over a
 * pooled WSRPCClient websocket when the configured scheme is not HTTP. The pools live in a static
 * map keyed by endpoint URL and shared by all threads, and init must run before any remote lookup.
 */
package ralraTo;

import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.EurekaClient;

import config.CacheConfig;

import http.OkHttpUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.MDC;

import rpc.RPC;

import util.EmulateHttpServletRequest;
import util.FF;

import webApp.App;

public class WSRPC extends RPC {

    /**
     * One pool of websocket clients per endpoint URL string; pools are created lazily and emptied
     * by shutdown.
     */
    private static ConcurrentHashMap<String, ObjectPool<WSRPCClient>> rpcClientMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<Integer, WSRPCServer> rpcServerMap = new ConcurrentHashMap<>();

    private static String HomeURL = "";
    /**
     * Null until init runs, so remote lookups throw until then and end in a null result or a
     * failure object.
     */
    private static EurekaClient eurekaClient = null;
    private static String virtualHostName = "";
    private static String hostIPAddress = "";
    /**
     * Key carrying the per-client sequence number that matches each websocket reply to its waiting
     * call.
     */
    public static String KEY_RalraToSequenceNo = "RalraToSequenceNo";
    /**
     * Set on a dispatchToService result when no open websocket client was obtained; dispatch then
     * tries another replica.
     */
    public static String KEY_ServerUnreachable = "serverUnreachable";

    /**
     * Shared EmulateHttpServletRequest that dispatch substitutes for a null request, the same
     * object on every thread.
     */
    public static EmulateHttpServletRequest EHR = new EmulateHttpServletRequest();

    public static void init(String homeURL, EurekaClient client, String vipName, String hostIP) {
        HomeURL = homeURL;
        eurekaClient = client;
        virtualHostName = vipName;
        hostIPAddress = hostIP;
    }

    private static ArrayList<HashMap<String, String>> getAllRPCServerInfoForService(String serviceName) throws Exception {

        ArrayList<HashMap<String, String>> ret = new ArrayList<>();

        List<InstanceInfo> serverInfoList = eurekaClient.getInstancesByVipAddress(serviceName, false);
        for (InstanceInfo nextServerInfo : serverInfoList) {
            Map<String, String> metadata = nextServerInfo.getMetadata();
            String local_ipaddress = metadata.get("local_ipaddress");
            String local_port = metadata.get("local_port");
            String contextPath = metadata.get("contextPath");
            String serviceTarget = FF.getStringFromMap(metadata,"APP_SERVICE_SHARDING","");
            String url = "ws://" + local_ipaddress + ":" + local_port + contextPath;
            
            HashMap<String, String> one = new HashMap<>();
            one.put("url", url);
            one.put("sharding", serviceTarget);
            ret.add(one);
        }
        return ret;

    }

    /**
     * Takes the next server from the client's rotation and recurses until that server's
     * APP_SERVICE_SHARDING tag equals sharding, ignoring case, or until the rotation comes back to
     * the first URL. In the second case that URL is returned despite its tag. Example: sharding
     * "b" with rotation u1(a), u2(b): u1 is recorded as loopUntilURL, then u2 matches and is
     * returned. Errors are logged and give null.
     */
    public static String getRPCServerInfoForService (String serviceName,String sharding ,String loopUntilURL) throws Exception {
        try {

            InstanceInfo nextServerInfo = eurekaClient.getNextServerFromEureka(serviceName, false);
            Map<String, String> metadata = nextServerInfo.getMetadata();
            String local_ipaddress = metadata.get("local_ipaddress");
            String local_port = metadata.get("local_port");
            String contextPath = metadata.get("contextPath");
        // Without local_ipaddress metadata, the registered IP and port are used with the path
        // "/"+serviceName, or with no path for the service named app.
        if( local_ipaddress == null )
        {
            FF.log("getRPCServerInfoForService  异常，无法获取 metaData ");
            local_ipaddress = nextServerInfo.getIPAddr();
            local_port = "" + nextServerInfo.getPort();
            contextPath = "/"+serviceName;
            if ( serviceName.equals("app"))
            {
                contextPath = "";
            }
        } 
          

        String url = "ws://" + local_ipaddress + ":" + local_port + contextPath;
        String serviceTarget = FF.getStringFromMap(metadata,"APP_SERVICE_SHARDING","");

        if ( serviceTarget.equalsIgnoreCase(sharding)){//分片相同
            return url ;
        }
        if ( url.equals(loopUntilURL))//如果轮询了一圈回到了起点，退出
        {
            return url;
        }

        return getRPCServerInfoForService(serviceName,sharding,loopUntilURL.isEmpty()?url:loopUntilURL);
    }
     catch (Exception e) {
            FF.log("getRPCServerInfoForService 异常："+FF.exceptionMessage(e));
            return null;
        }
    }

    public static void startServer() {

    }

    /**
     * Defaults to no broadcast, a 20 * 60 = 1200 second timeout and an empty sharding.
     */
    public static JSONObject dispatch(String serviceName, String className, String methodName, JSONObject param,
            HttpServletRequest req, HttpServletResponse res) {
        return dispatch(serviceName, className, methodName, param, req, res, false, 20 * 60);
    }

    public static JSONObject dispatch(String serviceName, String className, String methodName, JSONObject param,
            HttpServletRequest req, HttpServletResponse res, boolean broadcast) {
        return dispatch(serviceName, className, methodName, param, req, res, broadcast, 20 * 60);
    }

    public static JSONObject dispatch(String serviceName, String className, String methodName, JSONObject param,
            HttpServletRequest req, HttpServletResponse res, boolean broadcast,
            int timeoutSecond) {

        return dispatch(serviceName, className, methodName, param, req, res, broadcast, timeoutSecond, "");

    }
    /**
     * Returns the call's result, a failure object, or null when an exception escapes, so callers
     * must handle null.
     */
    public static JSONObject dispatch(String serviceName, String className, String methodName, JSONObject param,
            HttpServletRequest req, HttpServletResponse res, boolean broadcast,
           int timeoutSecond,String sharding) {



        // Carries the caller's GUID into the logging MDC for this thread, or clears the last one.
        if ( param.getMap().containsKey("currentGUID") ){
            MDC.put("currentGUID",param.getString("currentGUID", ""));
        } else {
            MDC.remove("currentGUID");
        }

        if (req == null) {
            req = EHR;
        }

        try {
            // Broadcast ignores sharding and tries each instance once, in list order. Failures
            // stay in the array, each tagged with $serviceInfo and $sharding, and the wrapper
            // always reports success.
            if (broadcast) {
                ArrayList<HashMap<String, String>> serverList = getAllRPCServerInfoForService(serviceName);
                JSONArray rets = new JSONArray();
                for (HashMap<String, String> one : serverList) {
                    String serverInfo = one.get("url");
                    String $sharding = one.get("sharding");
                    JSONObject obj = dispatchToService(serverInfo, className, methodName, param, req, res,
                            timeoutSecond);
                    obj.put("$serviceInfo", serverInfo);
                    obj.put("$sharding",$sharding);
                    rets.put(obj);
                }
                return new JSONObject().put("success", true).put("result", rets);
            } else {
                // The own app name, compared ignoring case, or an empty name runs in-process
                // through WSRPCServer without a network hop.
                if ((serviceName.equalsIgnoreCase(App.appName)) || (serviceName.equalsIgnoreCase(""))) {
                    return WSRPCServer.RPC(className, methodName, param, req, res);
                } else {
                    // 远程Service调用
                    HashSet<String> unableConnectedServerInfo = null;
                    // Retries only results flagged serverUnreachable, and returns the failure once
                    // any url fails a second time. Example: replicas u1 and u2 both down: u1 and
                    // u2 fail and are stored, then u1 comes back, is found in the set, and its
                    // failure is returned.
                    while (true) {
                        String serverInfo = getRPCServerInfoForService(serviceName,sharding,"");
                        if ( serverInfo == null ){
                            // A lookup error ends the call here, without the serverUnreachable
                            // flag.
                            return new JSONObject().put("success", false).put("message","无法定位"+serviceName+"服务所在地址") ; 
                        }
                        JSONObject ret = dispatchToService(serverInfo, className, methodName, param, req, res,
                                timeoutSecond);
                        boolean serverUnreachable = ret.getBoolean(KEY_ServerUnreachable, false);
                        if (!serverUnreachable) {
                            return ret;
                        } else {
                            FF.log(serverInfo + " 不可达，尝试" + serviceName + "的下一个副本");
                            if (unableConnectedServerInfo == null) {
                                unableConnectedServerInfo = new HashSet<String>();
                            }
                            if (unableConnectedServerInfo.contains(serverInfo)) {
                                // 轮询了一圈了
                                FF.log("没有可达的服务副本，放弃");
                                return ret;
                            }
                            unableConnectedServerInfo.add(serverInfo);
                            continue;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including a discovery failure during broadcast, returns null.
            return null ; 
        }

    }

    /**
     * With the RPC scheme config at its HTTP default, the call goes through OkHttpUtil. Any other
     * value borrows a pooled websocket client, which goes back to its pool afterwards.
     */
    public static JSONObject dispatchToService(String serverInfo, String className, String methodName, JSONObject param,
            HttpServletRequest req, HttpServletResponse res, int timeoutSecond) {
                    
        String RPCScheme = CacheConfig.get("/系统配置/RPC方案","HTTP");
        
        if ( RPCScheme.equals("HTTP")){
            return OkHttpUtil.dispatchToService(req, res, className, methodName, param, serverInfo, timeoutSecond);
        }

        long startTime = System.currentTimeMillis();
        WSRPCClient client = null;

        int tryTimes = 0;

        // Makes up to 1000 borrows. A client idle under 60 seconds is used directly, while an
        // older one must answer a 300 ms ping. A client that fails the ping is closed, which
        // invalidates it, before the next borrow. A null client stops the loop.
        while ( tryTimes++ < 1000 ){
            client = findRPCClient(serverInfo);
    
            if (client == null ) {
                break;
            }
            if (client.connectionNeedValidCheck() == false) {
                break;
            }
            JSONObject pingResult = client.connectionValidCheck();
            boolean success = pingResult.getBoolean("success", true);
            if (success) {
                FF.log(" 连接有效，使用它,测试连接耗时："+pingResult.getInt("",0));
                break;
            } else {
                FF.log("连接异常:"+pingResult.getString("message",""));
                FF.log("序号："+ client.clientNo + "的连接被抛弃，重新申请一个连接");
                client.close();
                // 重新获取连接
            }
        }
        if (client == null) {
            return new JSONObject().put("success", false).put(KEY_ServerUnreachable, true).put("message",
                    "WSRPC.dispatch失败 ，无法连接" + serverInfo);
        }

        // tryTimes is incremented in the loop test, so it is 1 when the first client served and 2
        // when one client failed its ping and the next passed.
        if ( tryTimes > 1 ){
            FF.log("尝试申请"+tryTimes+"次后，成功获取了一个websocket连接，下面使用它进行RPC通信");
        }
        long connectionValidCheckCost = System.currentTimeMillis() - startTime;

        // Written into the caller's param object itself, so the key remains after the call.
        param.put("${rpcRouteRemoteAddr}$", App.IPADDRESS);
        JSONObject j = new JSONObject();
        j.put("className", className);
        j.put("methodName", methodName);
        j.put("param", param);
        String tokenId = FF.getTokenIdFromRequest(req);
        
        j.put(FF.ENCRYPTED_TOKENID, FF.encryptString(tokenId));

        // Seconds become milliseconds here, e.g. the default 1200 s waits up to 1,200,000 ms.
        // Timeouts and send errors come back as failure objects.
        JSONObject ret = client.call(j, timeoutSecond * 1000);

        ret.put("connectionValidCheckCost", connectionValidCheckCost);
        ret.put("rpcTotalCost", (System.currentTimeMillis() - startTime));
        // The client goes back to its pool even when the call timed out.
        returnObject(client);
        return ret;
    }

    /**
     * If shutdown has already cleared the map, no pool is found and the client is just dropped.
     */
    private static void returnObject(WSRPCClient client) {
        try {

            String ws = client.endpointURI.toString();
            ObjectPool<WSRPCClient> pool = rpcClientMap.get(ws);
            if (pool == null) {
                return;
            } else {
                pool.returnObject(client);
            }
        

        } catch (Exception e) {
            FF.log(e);
        }
    }

    /**
     * Builds the pool key and creates the pool on first use. Returns null on any failure, such as
     * a borrow waiting past maxWaitMillis or a session that is not open.
     */
    private static WSRPCClient findRPCClient(String serverInfo) {

        try {
           
                String ws = serverInfo + "/websocket/RPC?client=" + App.appName;

                ObjectPool<WSRPCClient> pool = null;
                if (rpcClientMap.containsKey(ws)) {
                    pool = rpcClientMap.get(ws);
                } else {
                    // VM properties set the pool limits, defaulting to 500 clients total, at most
                    // 20 idle, at least 1 idle and a 30000 ms wait.
                    int maxTotal = FF.getVMProperty("APP_WSCLIENT_MAXTOTAL",500);
                    int maxIdle = FF.getVMProperty("APP_WSCLIENT_MAXIDLE",20);
                    int minIdle = FF.getVMProperty("APP_WSCLIENT_MINIDLE",1);
                    int maxWaitMillis = FF.getVMProperty("APP_WSCLIENT_MAXWAITMILLIS",30000);
                    WSRPCClientFactory factory = new WSRPCClientFactory(new URI(ws));
 
                    GenericObjectPoolConfig config = new GenericObjectPoolConfig();
                    config.setMaxTotal(maxTotal);
                    config.setMaxIdle(maxIdle);
                    config.setMinIdle(minIdle);
                    config.setMaxWaitMillis(maxWaitMillis);
                    pool = new GenericObjectPool(factory, config);
                    rpcClientMap.put(ws, pool);
                }
                WSRPCClient ret = pool.borrowObject();
                ret.reset();
                // A session cleared by onClose throws here, and the catch turns that into null as
                // well.
                if (!ret.session.isOpen())
                {
                    return null ;
                }
                else{
                    return ret; 
                }
               
        } catch (Exception e) {
            FF.log("findRPCClient获取可用的" + serverInfo + "服务连接时异常：" + e.getMessage() );
            return null;
        }

    }

    /**
     * Stops the ping timer and invalidates the client, so the pool destroys it and does not lend
     * it again; errors are ignored.
     */
    public static void removeClient(WSRPCClient client) {
        client.shutdownPingTask();
        String ws = client.endpointURI.toString();
        ObjectPool<WSRPCClient> pool = rpcClientMap.get(ws);
        if (pool == null) {
            return;
        } else {
            try {
                pool.invalidateObject(client);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Clears and closes every pool, then empties the map so later calls build fresh pools.
     */
    public static void shutdown() {
        Iterator<ObjectPool<WSRPCClient>> it = rpcClientMap.values().iterator();
        while (it.hasNext()) {
            ObjectPool<WSRPCClient> pool = it.next();
            try {
                pool.clear();
                pool.close();
            } catch (Exception e) {

            }
        }
        rpcClientMap.clear();
    }

    /**
     * One line per endpoint key, with its active and idle counts.
     */
    public static String status() {
        StringBuffer sb = new StringBuffer(1024);
        Iterator<String> it = rpcClientMap.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            ObjectPool<WSRPCClient> pool = rpcClientMap.get(key);
            sb.append(key + "  active: " + pool.getNumActive() + "  idle:" + pool.getNumIdle() + "  \n");
        }
        return sb.toString();
    }

}
