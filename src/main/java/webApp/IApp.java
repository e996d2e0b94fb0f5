/*
 * Base class of application hooks with empty bodies or null, zero or true defaults, for subclasses
 * to override. The hooks cover startup, shutdown and reset, database-pool and config events,
 * message-consumer registration, and host, port and app-name lookups. needDBPool is the one
 * default that returns true.
 */
package webApp;

import java.util.HashMap;

import javax.servlet.ServletContext;

import org.json.JSONObject;

public class IApp {
	public void initSomePath(ServletContext context) {
	}

	public JSONObject getDBConfig() {
		return null;
	}

	public void onStartup() {
	};
	public void afterInitSystemTable() {
		
	}
	public void beforeDBPoolInitOK() {
	}
	
	// 【注册消息消费机制】，由子类实现
	
	// 使用 RocketMQ
	public void registMessageConsumerToRocketMQ() {
	}
	//使用 ZBusMQ
	public void registMessageConsumerToZBusMQ() {
		
	}
	public void onShutdown() {};
	public void onReset() {};
	public boolean needDBPool() {
		return true;
	}
	//当参数refresh为true 时，立即更新；否则，优先从缓存读取
	public String getHostName(boolean refresh) {
		// The default returns null whatever refresh is.
		return null;
	}
	public int getNonSecurePort() {
		return 0;
	}
	
	//虚拟主机名
	public String getVirtualHostName() {
		return null;
	}
	
	public String getAppname() {
		return null;
	}
	public void registerAppMetadata(HashMap map) {
	}
	public void app_config_changed(JSONObject msg) {
	}
	public void dbpoolReseted(String dbpoolName) {
	}

}
