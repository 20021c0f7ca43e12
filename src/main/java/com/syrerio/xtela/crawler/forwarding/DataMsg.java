/*
 * Message carrying either a crawl result (type RESULT) or a constraint violation (type VIOLATION).
 * Both holder objects exist from construction, and the setters pass the caller's object to the
 * holder's copy method rather than keeping its reference.
 */
package com.syrerio.xtela.crawler.forwarding;

import com.syrerio.xtela.crawler.common.models.ConstraintViolation;
import com.syrerio.xtela.crawler.common.models.CrawlResult;

import java.io.Serializable;

public class DataMsg implements Serializable, MsgBase {

	public final static int RESULT = 1;
	public final static int VIOLATION = 2;
	private int type = 0, msgId = MsgBase.DATA;
	private CrawlResult crawlResult = new CrawlResult();
	private ConstraintViolation constraintViolation = new ConstraintViolation();

	public CrawlResult getCrawlResult() {
		return crawlResult;
	}// getCrawlResult

	public int getType() {
		return type;
	}

	public void setCrawlResult(CrawlResult cResult) {
		crawlResult.copy(cResult);
	}// setCrawlResult

	public void setType(int type) {
		this.type = type;
	}

	public ConstraintViolation getConstraintViolation() {
		return constraintViolation;
	}

	public void setConstraintViolation(ConstraintViolation cViolate) {
		constraintViolation.copy(cViolate);
	}// setConstraintViolation

	public int getMsgId() {
		return msgId;
	}

	/**
	 * After clean both holders are null, so the setters would throw NullPointerException; type
	 * returns to 0.
	 */
	public void clean() {
		constraintViolation = null;
		crawlResult = null;
		type = 0;
		msgId = MsgBase.DATA;
	}// clean

}// end class
