package com.syrerio.xtela.crawler.forwarding;

import java.io.Serializable;

/**
 * Carries either a debug text (type 2) or a Throwable (type 1); msgId is always DEBUG.
 */
public class DebugMsg implements Serializable, MsgBase {

	private int type = 0, msgId = MsgBase.DEBUG;
	private String message = "";
	private Throwable throwable;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getMsgId() {
		return msgId;
	}

	public void clean() {
		message = "";
		throwable = null;
		type = 0;
		msgId = MsgBase.DEBUG;
	}// clean

}// end class
