/*
 * Builds a User from the JSON that AppCache holds for a token, which FF takes from the cookie, the
 * header or the parameter tokenid. Every field keeps its initial value when its key is absent. A
 * successful lookup also records a last-active stamp in AppCache.
 */
package app;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import util.AppCache;
import util.FF;

/**
 * The user of a token: the login, which belongs to the script service, keeps the user's JSON in
 * AppCache under token:&lt;tokenid&gt;. No token, or an unknown one, gives the user with id -1.
 */
public class User {
    private int id = -1;
    private String name = "";
    private String showName = "";
    private boolean sysUser = false;
    private boolean groupMaster = false;
    private String lastLoginClientCode = "";
    private String portraitLastUpdate = "";

    public static User getUserFromRequest(HttpServletRequest req) {
        return getUserFromToken(FF.getTokenIdFromRequest(req));
    }

    /** Finding the user stores lastActiveDate:&lt;id&gt; = yyyyMMddHHmmss. */
    public static User getUserFromToken(String tokenId) {
        User user = new User();
        // An empty token skips the lookup. AppCache returns the default "" both for a missing key
        // and for an empty stored value, so in each of these cases the untouched User with id -1
        // is returned.
        String s = tokenId.isEmpty() ? "" : AppCache.getCache("token:" + tokenId, "");
        if (s.isEmpty()) {
            return user;
        }
        // Every key is read with a fallback, so an absent field leaves the initial value in place
        // instead of failing.
        JSONObject js = new JSONObject(s);
        user.id = js.getInt("id", -1);
        user.name = js.getString("name", "");
        user.showName = js.getString("showName", "");
        user.sysUser = js.getBoolean("sysUser", false);
        user.groupMaster = js.getBoolean("groupMaster", false);
        user.lastLoginClientCode = js.getString("lastLoginClientCode", "");
        user.portraitLastUpdate = js.getString("portraitLastUpdate", "");
        // The stamp is written only when a token was found, under the id read from the JSON, which
        // is -1 when that key is missing.
        AppCache.setCache("lastActiveDate:" + user.id, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        return user;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getShowName() {
        return showName;
    }

    public boolean isSysUser() {
        return sysUser;
    }

    public boolean isGroupMaster() {
        return groupMaster;
    }

    public String getLastLoginClientCode() {
        return lastLoginClientCode;
    }

    public String getPortraitLastUpdate() {
        return portraitLastUpdate;
    }
}
