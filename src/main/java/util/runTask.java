/*
 * Servlet at /runTask that forwards each call to a script task over WSRPC and writes the reply as
 * the response body. The task id comes from the "task" parameter or header. Cache entries keyed by
 * that id pick the sharding and decide whether parameters are built with SQL-injection checking.
 * GET, POST and OPTIONS all end in doGet, which first sets no-cache and CORS headers.
 */
package util;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import ralraTo.WSRPC;

@WebServlet(name = "runTask", urlPatterns = {"/runTask"})
public class runTask extends HttpServlet {

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
	@Override
	protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// OPTIONS goes through doPost into doGet, which answers it with status 200 and headers
		// only.
		doPost(req, resp);
	}
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setHeader("Pragma", "No-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("Expires", 0);
		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setHeader("Access-Control-Allow-Methods", "*");
		response.setHeader("Access-Control-Max-Age", "36000");
		response.setHeader("Access-Control-Allow-Headers", "*");
		response.setHeader("Access-Control-Allow-Credentials", "true");
		response.setCharacterEncoding("UTF-8");
		
		// The preflight stops here, after the CORS headers are already set.
		if(request.getMethod().equals("OPTIONS")){
			response.setStatus(200);
		    return;
		}

		
		String taskid = getTaskId(request);

		String sharding = AppCache.getCache("ScriptSharding:" + taskid, "");
		// Only the exact cached text "true" turns on SQL-injection checking; a missing entry falls
		// back to "false".
		boolean sqlInject = AppCache.getCache("ScriptSQLInject:" + taskid, "false").equals("true");
		JSONObject queryParam = BuildParamFromRequest.buildParam(request, response, true, sqlInject);
		
		JSONObject p = new JSONObject();
		p.put("task", taskid);
		p.put("data", queryParam);
		p.put("templateID", request.getHeader("templateid"));
		p.put("currentGUID", request.getHeader("currentGUID"));
		p.put("moduleDefineKey", request.getHeader("moduleDefineKey"));
		p.put("authorizationURL", request.getHeader("authorizationURL"));
		p.put("authorizationTemplate", request.getHeader("authorizationTemplate"));
		// Calls "runTask" on "script.rpcTask" in the "script" service, passing the request data,
		// forwarded headers and the task's sharding.
		JSONObject ret = WSRPC.dispatch("script", "script.rpcTask", "runTask", p, request, response, false, 3600, sharding);
		String returnValue = "";
		// On failure the error message becomes the body and the status code is left untouched.
		if(!ret.getBoolean("success", false)){
			returnValue = ret.getString("message", "");
			FF.log("脚本服务执行异常：" + returnValue);
		} else {
			returnValue = ret.getString("returnValue", "");
			// On success returnValue must be JSON object text. Otherwise the constructor throws
			// and no body is written.
			JSONObject js = new JSONObject(returnValue);
			int statusCode = js.getInt("responseStatusCode", 0);
			// A missing or zero responseStatusCode keeps the default status.
			if(statusCode != 0) {
				response.setStatus(statusCode);
			}
			
			// When the script flags "$login$", the "token" value is decrypted and set as the
			// "tokenid" cookie on path "/".
			if(js.getBoolean("$login$", false)){
				String tokenid = js.getString("token", "");
				FF.setCookie(response, "tokenid", "/", FF.decryptString(tokenid), -1);
			}
		}
		response.getWriter().print(returnValue);
    }
	
	public static String getTaskId(HttpServletRequest request) {
		
		// The parameter wins over the header, and the header name matches in any case. "?task="
		// with an empty value falls through to the headers, and "" comes back if neither is set.
		String taskid = request.getParameter("task");
		if(taskid == null){
			taskid = "";
		}
		if(!taskid.isEmpty()) {
			return taskid;
		}
		
		Enumeration<String> hn = request.getHeaderNames();
		while(hn.hasMoreElements()) {
			String key = hn.nextElement();
			String value = request.getHeader(key);
			if(key.equalsIgnoreCase("task")) {
				return value;
			}
		}
		return "";
		
	}

}
