/*
 * Base class for RPC handler objects that are created and recycled through RPCClassBuilder
 * pooling. A caller binds the current request and response with init and checks access with
 * rightVerify before running a method; clear drops them when the object is returned. rightVerify
 * chains overridable hooks whose defaults only require login, so subclasses tighten access by
 * overriding them.
 */
package util;

import app.User;

import ralraTo.WSRPC;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Because this extends Throwable, the stack trace printed by stackTrace is the one captured when
 * the instance was constructed, not where stackTrace is called.
 */
public class RPCBase extends Throwable {
  static public String flatReturn = "jun_only_return_flat_string";
  public HttpServletRequest request;
  public HttpServletResponse response;
  public String className = "";

  /**
   * 通过RPCClassBuilder取得实例
   * @param className String
   * @return RPCBase
   */
  public static RPCBase newInstance(String className) throws Exception {
     return RPCClassBuilder.newInstance(className);
  }
  
  /**
   * 回收InstanceObject
   * @param obj Object
   */
  public static void returnObject(RPCBase obj) {
    RPCClassBuilder.returnObject(obj);
  }

  public RPCBase() {
 
  }

  public void init(HttpServletRequest req, HttpServletResponse res) {
    request = req;
    response = res;
  }
  
  public void clear(){
      request = null;
      response = null;
  }
  /**
   * 需要登录时request不能为null,否则进一步的调用出错
   * @param method String
   * @param param JSONObject
   * @return String
   */
  final public String rightVerify(String method, JSONObject param) {
    // Returns an empty string when allowed, otherwise a message naming the method. Checks run in
    // this order and stop at the first refusal, and a method allowed on one of the servers skips
    // all of them.
    if (mustCalledOnOneOfServers(method, param))
      return "";
    if (mustLogin(method, param)) {
      if (request == null)
        return method+"必须是登录后才能执行，但是被执行时 request =null ";
      User user = User.getUserFromRequest(request);
      // A negative id marks a request without a logged-in user.
      if (user.getId() < 0) {
        stackTrace();
        return method+"必须是登录后才能执行";
      }
      if (mustBeSysUser(method, param) && ! user.isSysUser())
        return method+"必须是有系统管理权限的人员才能执行";
      if (mustBeGroupMaster(method, param) && ! user.isGroupMaster())
        return method+"必须是部门管理员才能执行";
    }
    String err = verify(method, param);
    if (!err.isEmpty())
      return method+err;
    // Script checks run only when a subclass opts in, and they read request, so it must be set.
    if (canVerifyByScript(method, param)) {
      if (!rightVerifyByScript(method, param))
        return method+"在系统脚本中被控制为不允许执行";
    }
    boolean b = methodRightVerify(method,param);
    if (! b)
      return "method 被脚本控制了权限";
    return "";
  }

  /**
   * 是否必须登录，如果此处返回false那么后续没有管理员限制
   * @param method String
   * @param param JSONObject
   * @return boolean
   */
  public boolean mustLogin(String method, JSONObject param) {
    return true;
  }

  public boolean mustBeSysUser(String method, JSONObject param) {
    return  false;
  }

  public boolean mustBeGroupMaster(String method, JSONObject param) {
    return  false;
  }

  public String verify(String method, JSONObject param) {
    return "";
  }

  public boolean  canVerifyByScript(String method, JSONObject param) {
    return false;
  }

  public boolean mustCalledOnOneOfServers(String method, JSONObject param) {
    return false;
  }
  
  
  /**
   * Sends the method name, parameters and caller address details to the script service's runTask.
   * Any return value other than "false" in any case, including an empty one, allows the call,
   * while an exception refuses it.
   */
  private boolean rightVerifyByScript(String method, JSONObject param) {
    try {
      JSONObject req = new JSONObject();
      req.put("remoteAddr",request.getRemoteAddr());
      req.put("remoteHost",request.getRemoteHost());
      req.put("remoteUser",request.getRemoteUser());
      req.put("remotePort",request.getRemotePort());
      JSONObject p = new JSONObject();
      p.put("task",method);
      p.put("data",param);
      p.put("request",req);
      JSONObject ret =  WSRPC.dispatch("script","script.rpcTask", "runTask", p, request,response,false);
      String b = ret.getString("returnValue","");
      if (! b.equalsIgnoreCase("false"))
        return true;
    }catch (Exception e){
      FF.log(method + "脚本权限校验异常：" + FF.exceptionMessage(e));
      return false;
    }
    return false;
  }
  
  public boolean methodRightVerify(String method, JSONObject param){
    return true;
  }
  
  public void stackTrace(){
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      PrintStream pw = new PrintStream(buffer);
      printStackTrace(pw);
      StringTokenizer stk = new StringTokenizer(buffer.toString(), "\n");
      int n = 0;
      while (stk.hasMoreElements()) {
        String t = stk.nextToken();
        // Logs the first six lines of the trace: n is incremented before each check, and the break
        // comes after the sixth line.
        if (++n > 0) {
          FF.log(t);
        }
        if (n > 5) {
          break;
        }
      }
    } catch (Exception e) {
    }
  }


}
