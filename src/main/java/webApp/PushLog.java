/*
 * Ilog whose Tip pushes each info text to one user's websocket connections under a fixed topic,
 * through PushServer.sendMessage.
 */
package webApp;

import app.Ilog;

import websocket.PushServer;

public class PushLog implements Ilog {
	int userid;
	String type;
	public PushLog(int toUser, String type) {
		this.userid = toUser;
		this.type = type;
	}
	@Override
	public void Tip(String info) {
		PushServer.sendMessage(userid, type, info);
	}

}
