package com.syrerio.xtela.crawler.forwarding;

import java.io.Serializable;

/**
 * Carries a trace text; the type names the trace kind (1 entry, 2 exit, 4 constructor, 8
 * initialisation, 16 step, 32 value). msgId is always TRACE.
 */
public class TraceMsg implements Serializable, MsgBase {

	private int type = 0, msgId = MsgBase.TRACE;
	private String message = "";

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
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
		type = 0;
		msgId = MsgBase.TRACE;
	}// clean

}// end class
