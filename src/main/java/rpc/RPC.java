package rpc;

import java.io.IOException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import ralraTo.WSRPCServer;

import util.BuildParamFromRequest;

/** Receives the HTTP scheme's calls: a POST of {className, methodName, param}, answered in JSON. */
@WebServlet(name = "RPC", urlPatterns = {"/RPC"})
public class RPC extends HttpServlet {
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
        req.setCharacterEncoding("UTF-8");
        JSONObject call = BuildParamFromRequest.buildParam(req, res, true, false);
        Object param = call.getMap().get("param");
        JSONObject ret = WSRPCServer.RPC(call.getString("className", ""), call.getString("methodName", ""),
                param instanceof JSONObject ? (JSONObject) param : new JSONObject(), req, res);
        res.setContentType("application/json;charset=UTF-8");
        res.getWriter().print(ret);
    }
}
