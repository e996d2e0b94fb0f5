/*
 * Gathers a request's input into one JSONObject for handlers, optionally merging a JSON body and
 * escaping quotes.
 */
package util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class BuildParamFromRequest {
    /**
     * The request's parameters, with a JSON body merged in when readBody is true. With sqlInject,
     * single quotes in the text values are doubled.
     */
    public static JSONObject buildParam(HttpServletRequest req, HttpServletResponse res, boolean readBody, boolean sqlInject)
            throws IOException {
        JSONObject ret = new JSONObject();
        // Each parameter keeps only its first value, which is what getParameter returns.
        Enumeration<String> names = req.getParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            ret.put(name, req.getParameter(name));
        }
        if (readBody) {
            Scanner scanner = new Scanner(req.getReader()).useDelimiter("\\A");
            String body = scanner.hasNext() ? scanner.next() : "";
            // Only a body starting with "{" is merged, and its keys override parameters of the
            // same name; any other body is ignored.
            if (body.trim().startsWith("{")) {
                ret.getMap().putAll(new JSONObject(body).getMap());
            }
        }
        if (sqlInject) {
            // The escaping runs after the merge, so it covers body values too, but only top-level
            // strings; numbers and nested objects are left unchanged. For example, O'Neil becomes
            // O''Neil.
            for (Map.Entry<String, Object> e : ret.getMap().entrySet()) {
                if (e.getValue() instanceof String) {
                    e.setValue(((String) e.getValue()).replace("'", "''"));
                }
            }
        }
        return ret;
    }
}
