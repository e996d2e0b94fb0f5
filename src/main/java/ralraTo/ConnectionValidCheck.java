/*
 * Answers the ping that WSRPCClient sends: it marks the incoming param successful with message
 * "pong" and returns it, and it reports mustLogin false for every method.
 */
package ralraTo;

import org.json.JSONObject;

import util.RPCBase;

public class ConnectionValidCheck extends RPCBase {

    @Override
    public boolean mustLogin(String methodName, JSONObject param) {
        return false;
    }

    public JSONObject connectionValidCheck(JSONObject param){
        param.put("success",true);
        param.put("message","pong");
        return param;
    }


}
