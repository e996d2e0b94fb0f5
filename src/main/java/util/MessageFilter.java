/*
 * Callback for receiving one JSON message at a time.
 */
package util;

import org.json.JSONObject;

public interface MessageFilter {
    void onMessage(JSONObject message);
}
