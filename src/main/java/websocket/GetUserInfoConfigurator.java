/*
 * Hook run during each WebSocket handshake. It reads the token from the query string or cookies,
 * resolves it to a User, and puts that user's fields and chosen client parameters into the
 * endpoint config's user properties, where the endpoint can read them on open.
 */
package websocket;

import java.util.List;
import java.util.Map;

import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

import app.User;

/**
 * Gives PushServer.onOpen, through the session's user properties, the user of the tokenid cookie
 * (or query parameter) and the client's myName, clientIP, clientPort and printAgent parameters,
 * each only when given.
 */
public class GetUserInfoConfigurator extends ServerEndpointConfig.Configurator {
    @Override
    public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
        Map<String, List<String>> query = request.getParameterMap();
        String tokenId = first(query, "tokenid");
        // Cookies are read after the query parameter, so a tokenid cookie overrides tokenid in the
        // query. With several such cookies, the last one wins.
        List<String> cookieHeaders = request.getHeaders().get("cookie");
        if (cookieHeaders != null) {
            for (String header : cookieHeaders) {
                for (String cookie : header.split(";")) {
                    String[] nameValue = cookie.trim().split("=", 2);
                    // A tokenid cookie with no "=" or an empty value is ignored and keeps whatever
                    // token was found before.
                    if (nameValue[0].equals("tokenid") && nameValue.length == 2 && !nameValue[1].isEmpty()) {
                        tokenId = nameValue[1];
                    }
                }
            }
        }
        // A missing token is passed on as the empty string, never as null.
        User user = User.getUserFromToken(tokenId == null ? "" : tokenId);
        Map<String, Object> properties = sec.getUserProperties();
        properties.put("currentUserId", user.getId());
        properties.put("currentUserName", user.getName());
        properties.put("currentUserShowName", user.getShowName());
        properties.put("lastloginclientcode", user.getLastLoginClientCode());
        properties.put("portraitLastUpdate", user.getPortraitLastUpdate());
        for (String name : new String[] {"myName", "clientIP", "clientPort", "printAgent"}) {
            if (query.containsKey(name)) {
                // printAgent is stored as a Boolean: "true" in any case gives TRUE, and any other
                // value, or a parameter with no value, gives FALSE. The other three are stored as
                // strings, or as null when the parameter has no value.
                properties.put(name, name.equals("printAgent") ? Boolean.valueOf(first(query, name)) : first(query, name));
            }
        }
    }

    /**
     * Returns null both for an absent name and for a name with an empty value list.
     */
    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
