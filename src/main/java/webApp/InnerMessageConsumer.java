/*
 * Routes each incoming message by its "tag" to the MessageFilter registered for that tag. The
 * filter map is static and shared by every instance, and no method needs login.
 */
package webApp;

import java.util.HashMap;

import org.json.JSONObject;

import util.MessageFilter;
import util.RPCBase;

//作用：按tag将异步消息分发至注册的过滤器。 接口的实现由业务实现
public class InnerMessageConsumer  extends RPCBase {
	@Override
	public boolean mustLogin(String method, JSONObject param) {
		return false;
	}
	private static HashMap<String, MessageFilter> filterMap = new HashMap<String, MessageFilter>();
	/**
	 * Each tag holds one filter; registering the same tag again replaces the old filter.
	 */
	public static void addFilter(String tag, MessageFilter filter) {
		filterMap.put(tag, filter);
	}
	public JSONObject onMessage(JSONObject param) {
	    JSONObject ret = new JSONObject("{success:true}");
		String tag = param.getString("tag", "");
	    MessageFilter filter = filterMap.get(tag);
	    // A missing tag (read as "") or an unknown one still reports success and does nothing.
	    if(filter == null)
	    	return ret;
	    filter.onMessage(param);
	    return ret;
	}
	
}
