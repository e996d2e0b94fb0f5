/*
 * Answers systemTableInitOK with App.systemTableInitOK. That method is the only one callable
 * without login; every other method requires it.
 */
package webApp;

import org.json.JSONObject;

import util.RPCBase;

public class AppInfo extends RPCBase {
	@Override
	public boolean mustLogin(String method, JSONObject param) {
		if(method.equals("webApp.AppInfo.systemTableInitOK")) {
			return false;
		}
		return true;
	}
	
	public JSONObject systemTableInitOK(JSONObject param) {
		JSONObject ret = new JSONObject("{success:true}");
		ret.put("systemTableInitOK", App.systemTableInitOK);
		return ret;
	}
	
}
