/*
 * A servlet at /RPC that reads the whole POST body as JSON, passes it with this request and
 * response to WSRPCServer.RPC, and writes the JSON reply.
 */
package rpc;

import java.io.IOException;
import java.util.Scanner;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import ralraTo.WSRPCServer;

/** Receives the HTTP scheme's calls: a POST whose body is {className, methodName, param}, answered in JSON. */
@WebServlet(name = "RPC", urlPatterns = {"/RPC"})
public class RPC extends HttpServlet {
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // The \A delimiter makes next() return the entire stream. An empty body becomes "{}", so
        // an empty call object reaches RPC.
        Scanner body = new Scanner(req.getInputStream(), "UTF-8").useDelimiter("\\A");
        JSONObject ret = WSRPCServer.RPC(new JSONObject(body.hasNext() ? body.next() : "{}"), req, res);
        res.setContentType("application/json;charset=UTF-8");
        res.getWriter().print(ret);
    }
}
