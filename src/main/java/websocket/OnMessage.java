/*
 * Callback for a message from one user to another, with its time and topic.
 */
package websocket;

import java.util.Date;

public interface OnMessage {
	public void onMesage(int fromUserId, int toUserId, Date when, String topic, String msg);
}
