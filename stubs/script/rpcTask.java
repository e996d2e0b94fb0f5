/*
 * Stand-in for the script service's task runner, not a script engine: runTask answers the task's
 * data back as its returnValue, so that each branch of the caller can be driven from the request.
 */
package script;

import org.json.JSONObject;

import util.RPCBase;

public class rpcTask extends RPCBase {
    @Override
    public boolean mustLogin(String method, JSONObject param) {
        return false;
    }

    /** {success:true, returnValue: p.data as JSON text, with "task" added}. */
    public JSONObject runTask(JSONObject p) {
        Object data = p.getMap().get("data");
        JSONObject returnValue = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
        returnValue.put("task", p.getString("task", ""));
        return new JSONObject().put("success", true).put("returnValue", returnValue.toString());
    }
}
