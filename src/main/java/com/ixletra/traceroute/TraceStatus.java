/*
 * Wraps a payload and a TraceAction into a Message for the UI handler, encoding the action as its
 * ordinal.
 */
package com.ixletra.traceroute;

import android.os.Handler;
import android.os.Message;

public class TraceStatus {
	private Handler handler;
	
	public TraceStatus(Handler handler) {
		this.handler = handler;
	}

	public void send_status(Object msg, Enums.TraceAction action) {
		Message lmsg = new Message();
		lmsg.what = action.ordinal();
		lmsg.obj = msg;
		handler.sendMessage(lmsg);
	}
};
