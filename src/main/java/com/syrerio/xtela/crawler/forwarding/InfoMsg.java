package com.syrerio.xtela.crawler.forwarding;

import java.io.Serializable;

/**
 * Carries an informational text; type 1 is plain information, type 2 important information and
 * CWL_CONNECTION_PROBLEM a connection problem. msgId is always INFORMATIONAL.
 */
public class InfoMsg implements Serializable, MsgBase {

	private int type = 0, msgId = MsgBase.INFORMATIONAL;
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
		msgId = MsgBase.INFORMATIONAL;
	}// clean

}// end class
