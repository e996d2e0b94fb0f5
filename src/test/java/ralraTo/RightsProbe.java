/*
 * RPC class used by RPCTest whose rights checks are driven entirely by flags in the call's param,
 * so each check can be switched on or off per call.
 */
package ralraTo;

import org.json.JSONObject;

import app.User;

import util.RPCBase;

/** An RPC class for the tests: its rights come from the call's param; whoAmI answers the caller's user id. */
public class RightsProbe extends RPCBase {
    @Override
    public boolean mustBeSysUser(String method, JSONObject param) {
        return param.getBoolean("sys", false);
    }

    @Override
    public boolean mustBeGroupMaster(String method, JSONObject param) {
        return param.getBoolean("master", false);
    }

    @Override
    public String verify(String method, JSONObject param) {
        // An empty string lets the call pass; any other text is put into the refusal message.
        return param.getString("verifyError", "");
    }

    @Override
    public boolean canVerifyByScript(String method, JSONObject param) {
        return param.getBoolean("script", false);
    }

    public JSONObject whoAmI(JSONObject param) throws InterruptedException {
        // The optional sleep makes concurrent calls overlap.
        Thread.sleep(param.getInt("sleep", 0));
        // request is the call's HTTP request held by RPCBase; x is echoed so callers can match
        // answers to calls.
        return new JSONObject().put("success", true).put("id", User.getUserFromRequest(request).getId()).put("x", param.getInt("x", 0));
    }
}
