/*
 * Stand-in for the IM service, not an IM service: chat logs the message and answers it back; it
 * keeps and delivers nothing.
 */
package api;

import org.json.JSONObject;

import util.FF;
import util.RPCBase;

public class IM extends RPCBase {
    @Override
    public boolean mustLogin(String method, JSONObject param) {
        return false;
    }

    public JSONObject chat(JSONObject msg) {
        FF.log("IM chat: " + msg);
        return new JSONObject().put("success", true).put("message", msg);
    }
}
