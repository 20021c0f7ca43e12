/*
 * Writes a crawl report for one session. Accepted node completions become HTML table rows in a
 * gzip-compressed statistical file, and constraint violations become rows in a violations file,
 * both under basedir/tmp/SI/reports; connection problems break the statistical table with a
 * message. openResource creates the directories and writers, and the handle methods filter by
 * throttle bits and append rows. closeResource closes the writers and persists the SessionToken;
 * when that succeeds it uploads the three files through a BatchOutputStream, and then it deletes
 * them locally. shouldForward limits accept to the open span.
 */
package com.syrerio.xtela.crawler.forwarding.filters;

import com.syrerio.xtela.core.appsupport.FileUploadOutputStreamAdapter;
import com.syrerio.xtela.core.framework.wmi.WmiException;
import com.syrerio.xtela.core.uploader.BatchOutputStream;
import com.syrerio.xtela.crawler.common.models.ConstraintViolation;
import com.syrerio.xtela.crawler.common.models.CrawlResult;
import com.syrerio.xtela.crawler.forwarding.DataFilter;
import com.syrerio.xtela.crawler.forwarding.DataMsg;
import com.syrerio.xtela.crawler.forwarding.DebugMsg;
import com.syrerio.xtela.crawler.forwarding.InfoMsg;
import com.syrerio.xtela.crawler.forwarding.MsgBase;
import com.syrerio.xtela.crawler.forwarding.TraceMsg;
import com.syrerio.xtela.crawler.reporting.SessionToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

public class CompressedReportLogger implements DataFilter {

	//accepted messages: node completions, constraint violations and connection problems
	private int register = MsgBase.CWL_NODE_COMPLETION | MsgBase.CWL_CONSTRAINT_VIOLATION
			| MsgBase.CWL_CONNECTION_PROBLEM;

	//private member data
	private String tokenId;
	private File basedir, workdir, sessionFile, violationsFile, statisticsFile;
	private boolean shouldForward;
	private PrintWriter statistical, violations;
	private SessionToken sessionToken;
	private String taskId;
	/**
	 * Each is true when the next row of its file takes the even colour; every logged row flips it.
	 */
	boolean evenResults, evenConstraint;

	/**
	 * Reused holders: handle copies each payload in and clears them afterwards.
	 */
	private CrawlResult crawlResult;
	private ConstraintViolation constraintViolation;

	//static
	private static transient SimpleDateFormat simpleDateFormat;
	/**
	 * Static, so each constructor call replaces the formatter and position shared by all
	 * instances.
	 */
	private static transient FieldPosition fieldPosition;

	private CompressedReportLogger() {
	}// completely hidden for now (and forever)

	public CompressedReportLogger(File baseDir, String tId, String tName, String tTime,
			String rootUrl, String eName) {
		basedir = baseDir;
		taskId = tId;
		fieldPosition = new FieldPosition(0);
		simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy");

		sessionToken = new SessionToken();
		crawlResult = new CrawlResult();
		constraintViolation = new ConstraintViolation();
		sessionToken.setStartTime(new Date().getTime());
		sessionToken.setTaskId(tId);
		sessionToken.setTaskName(tName);
		sessionToken.setRootUrl(rootUrl);
		sessionToken.setEndpointName(eName);
		// tokenId joins the task id, tTime and the start time in hex, e.g. 7, t1 and 255 ms give
		// 7_t1_ff; it prefixes all three file names.
		tokenId = new StringBuffer(String.valueOf(tId)).append("_").append(tTime).append("_").append(
				Long.toHexString(sessionToken.getStartTime())).toString();
		sessionToken.setTokenId(tokenId);

		shouldForward = false;
		evenResults = evenConstraint = true;
	}// CompressedReportLogger

	/**
	 * Passes only while open, and only flags whose bits all lie in register. CWL_NODE_COMPLETION
	 * passes, while CRAWLER_MSG + TRACE, 0101 octal, fails on bit 0100, as do DataForwarder's
	 * debug and plain info flags.
	 */
	public boolean accept(int flag) {
		if (shouldForward && (flag & register) == flag)
			return true;
		else
			return false;
	}

	public void handle(int flag, InfoMsg msg) {
		// Only connection problems, which DataForwarder types CWL_CONNECTION_PROBLEM, are written.
		if (msg.getType() == MsgBase.CWL_CONNECTION_PROBLEM)
			logConnectionError(msg.getMessage());
	}

	public void handle(int flag, DebugMsg msg) {
		//do nothing for this type now
	}

	/**
	 * Throttle bit 2 logs every result and bit 1 alone logs only violated ones, e.g. throttle 1
	 * with getWasViolated false writes nothing; violations need bit 1.
	 */
	public void handle(int flag, DataMsg msg) {
		// Copied for violation messages too; the clears at the end keep data from carrying into
		// the next call.
		crawlResult.copy(msg.getCrawlResult());
		//first the filter checks against the type & throttle
		if (msg.getType() == DataMsg.RESULT) {
			//THIS IS CONFUSING!
			//checks the throttle of the result itself...
			//cross check with the state of the wasViolated flag
			if ((crawlResult.getThrottle() & 2) == 2)
				logCrawlResult(crawlResult);
			else if (crawlResult.getWasViolated()
					&& (crawlResult.getThrottle() & 1) == 1) {
				logCrawlResult(crawlResult);
			}//if
		}//if
		if (msg.getType() == DataMsg.VIOLATION) {
			constraintViolation.copy(msg.getConstraintViolation());
			if ((constraintViolation.getThrottle() & 1) == 1) {
				logConstraintViolation(constraintViolation);
			}//if
			constraintViolation.clear();
		}//if
		crawlResult.clear();
	}

	public void handle(int flag, TraceMsg msg) {
		//do nothing for this type now
	}

	public boolean openResource() {
		boolean success = false;
		// Set before setup; if this returns false, DataForwarder drops the filter, so no message
		// reaches the unopened writers.
		shouldForward = true;

		String statisticalString = new StringBuffer(tokenId).append("_statistical.html.gz")
				.toString();
		String violationsString = new StringBuffer(tokenId).append("_violations.html.gz")
				.toString();
		String sessionTokenString = new StringBuffer(tokenId).append(".session.gz").toString();
		try {
			// Files are named and opened only when all three directories exist; an IOException is
			// printed and the result stays false.
			if (setupDirs()) {
				statisticsFile = new File(workdir, statisticalString);
				violationsFile = new File(workdir, violationsString);
				sessionFile = new File(workdir, sessionTokenString);

				// The writer chain ends in a GZIPOutputStream, so rows are compressed as they are
				// written.
				statistical = new PrintWriter(new OutputStreamWriter(new GZIPOutputStream(
						new FileOutputStream(statisticsFile))));
				violations = new PrintWriter(new OutputStreamWriter(new GZIPOutputStream(
						new FileOutputStream(violationsFile))));

				success = true;
			}//if
		} catch (IOException ex) {
			ex.printStackTrace(System.out);
		}//tryCatch
		return success;
	}// openResource

	public boolean closeResource() {
		boolean persisted = false;
		// Upload order is session token, violations, statistics.
		File outputFiles[] = { sessionFile, violationsFile, statisticsFile };
		shouldForward = false;
		sessionToken.setEndTime(new Date().getTime());
		// Closing finishes the gzip streams, so the files are complete before upload; the writers
		// are null if openResource never got to them.
		if (violations != null)
			violations.close();
		if (statistical != null)
			statistical.close();
		// Upload runs only when persistState succeeds; IO and WMI failures are printed, the files
		// are still deleted, and persisted is returned.
		persisted = sessionToken.persistState(workdir);
		if (persisted) {
			try {
				BatchOutputStream bo = new BatchOutputStream(
						"com.syrerio.xtela.core.appsupport.parser.WSIParserService");
				bo.resetFlushAction();
				try {
					new FileUploadOutputStreamAdapter(taskId, bo).writeFiles(outputFiles);
					bo.markRecord();
					bo.flush(false);
				} finally {
					bo.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace(System.out);
			} catch (WmiException ex) {
				ex.printStackTrace(System.out);
			}
		}// if
		// Local files are deleted whatever the outcome, so a failed upload leaves no copy. They are
		// unset when openResource never got as far as naming them.
		if (sessionFile != null) {
			sessionFile.delete();
			violationsFile.delete();
			statisticsFile.delete();
		}
		return persisted;
	}// closeResource

	/**
	 * Writes one row of seven cells: link, request type, status, last-modified date, content
	 * length, aggregate size and referrer. tds opens a cell and font tag; each later cell closes
	 * the previous one and reopens with the same tds, keeping one colour and class per row.
	 */
	private void logCrawlResult(CrawlResult cResult) {
		String tds = "";
		// Even rows get #D5D5EE and odd rows #F0F0F0; violated results use the violated* classes.
		if (evenResults) {
			if (cResult.getWasViolated()) {
				tds = new StringBuffer("<td nowrap bgcolor=\"#D5D5EE\">").append(
						"<font class=\"violatedresulteven\">").toString();
				evenResults = false;
			} else {
				tds = new StringBuffer("<td nowrap bgcolor=\"#D5D5EE\">").append(
						"<font class=\"resultseven\">").toString();
				evenResults = false;
			}
		} else {
			if (cResult.getWasViolated()) {
				tds = new StringBuffer("<td nowrap bgcolor=\"#F0F0F0\">").append(
						"<font class=\"violatedresultodd\">").toString();
				evenResults = true;
			} else {
				tds = new StringBuffer("<td nowrap bgcolor=\"#F0F0F0\">").append(
						"<font class=\"resultsodd\">").toString();
				evenResults = true;
			}
		}// else

		String link = escapeHtml(new StringBuffer().append(cResult.getProtocol()).append("://")
				.append(cResult.getHost()).append(":").append(cResult.getPort()).append(
						cResult.getURI()).toString());
		statistical.print("<tr>");
		statistical.print(tds);
		if (cResult.getWasViolated()) {
			statistical.print(new StringBuffer("<a style=\"color:red\" href=\"").append(link)
					.append("\">").append(link).append("</a>").toString());
		} else {
			statistical.print(new StringBuffer("<a href=\"").append(link).append("\">").append(
					link).append("</a>").toString());
		}
		statistical.print(new StringBuffer("</font></td>").append(tds).toString());
		statistical.print(cResult.getRequestType());
		statistical.print(new StringBuffer("</font></td>").append(tds).toString());
		statistical.print(cResult.getStatus());
		statistical.print(new StringBuffer("</font></td>").append(tds).toString());
		statistical.print(formatLastModDate(cResult.getDateModified()));
		statistical.print(new StringBuffer("</font></td>").append(tds).toString());
		statistical.print(cResult.getContentLength());
		statistical.print(new StringBuffer("</font></td>").append(tds).toString());
		statistical.print(cResult.getAggregateSize());
		statistical.print(new StringBuffer("</font></td>").append(tds).toString());
		statistical.print(new StringBuffer("<a href=\"").append(
				escapeHtml(cResult.getReferringURL())).append("\">").append(
				escapeHtml(cResult.getReferringURL())).append("</a>").toString());
		statistical.print("</font></td>");
		statistical.print("</tr>");
		statistical.print("\n");
		statistical.flush();
	}//logCrawlResult

	/**
	 * Writes one four-cell row: a label for the type, the transaction URL, the measured value or
	 * escaped search string, and the referrer. evenConstraint alternates the colours independently
	 * of the results file.
	 */
	private void logConstraintViolation(ConstraintViolation cViolation) {
		String tds = "";
		if (evenConstraint) {
			tds = new StringBuffer("<td nowrap bgcolor=\"#D5D5EE\">").append(
					"<font class=\"violatedresulteven\">").toString();
			evenConstraint = false;
		} else {
			tds = new StringBuffer("<td nowrap bgcolor=\"#F0F0F0\">").append(
					"<font class=\"violatedresultodd\">").toString();
			evenConstraint = true;
		}// else
		violations.print("<tr>");
		violations.print(tds);
		// A type outside these four leaves the label and value cells empty.
		if (cViolation.getType() == ConstraintViolation.PAGE_SIZE)
			violations.print("Page Size");
		else if (cViolation.getType() == ConstraintViolation.RESPONSE_CODE)
			violations.print("Response Code");
		else if (cViolation.getType() == ConstraintViolation.CONTENT_VALIDATION)
			violations.print("Content Missing");
		else if (cViolation.getType() == ConstraintViolation.CONTENT_VIOLATION)
			violations.print("Undesirable Content Found");
		violations.print(new StringBuffer("</font></td>").append(tds).toString());
		violations.print(new StringBuffer("<a style=\"color:red\" href=\"").append(
				escapeHtml(cViolation.getTransactionURL())).append("\"").toString());
		violations.print(new StringBuffer(">").append(escapeHtml(cViolation.getTransactionURL()))
				.append("</a>").toString());
		violations.print(new StringBuffer("</font></td>").append(tds).toString());
		if (cViolation.getType() == ConstraintViolation.PAGE_SIZE)
			violations.print(cViolation.getPageSize());
		else if (cViolation.getType() == ConstraintViolation.RESPONSE_CODE)
			violations.print(cViolation.getResponseCode());
		else if (cViolation.getType() == ConstraintViolation.CONTENT_VALIDATION)
			violations.print(escapeHtml(cViolation.getSearchString()));
		else if (cViolation.getType() == ConstraintViolation.CONTENT_VIOLATION)
			violations.print(escapeHtml(cViolation.getSearchString()));
		violations.print(new StringBuffer("</font></td>").append(tds).toString());
		violations.print(new StringBuffer("<a href=\"").append(
				escapeHtml(cViolation.getReferringURL())).append("\">").append(
				escapeHtml(cViolation.getReferringURL())).append("</a>").toString());
		violations.print("</font></td></tr>");
		violations.flush();
	}// logConstraintViolation

	/**
	 * Ends the current table in the statistical file and opens a full-width one with the escaped
	 * message in a centred row; later result rows land in this new table.
	 */
	private void logConnectionError(String mesg) {
		statistical.print("</tr>");
		statistical.print("</table>");
		statistical
				.print("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"3\">");
		statistical.print("<tr>");
		statistical.print(new StringBuffer("<td align=\"center\" nowrap class=\"connectionmesg\">")
				.append(escapeHtml(mesg)).append("</td>").toString());
		statistical.print("</tr>");
		statistical.flush();
	}//logConnectionError

	/**
	 * Builds basedir/tmp/SI/reports one level at a time. basedir must already exist, and each
	 * mkdir is tried only if every earlier step held. workdir is set even when false is returned.
	 */
	private boolean setupDirs() {
		File tmpDir = new File(basedir, "tmp");
		File xTeleaBaseDir = new File(tmpDir, "SI");
		boolean tSetup = basedir.exists();
		//possibly necessary/initial creation...
		if (tSetup && !tmpDir.exists())
			tSetup &= tmpDir.mkdir();
		if (tSetup && !xTeleaBaseDir.exists())
			tSetup &= xTeleaBaseDir.mkdir();
		workdir = new File(xTeleaBaseDir, "reports");
		if (tSetup && !workdir.exists())
			tSetup &= workdir.mkdir();
		return tSetup;
	}// setupDirs

	/**
	 * Escapes the five characters that matter in HTML text and quoted attributes, e.g. a&b becomes
	 * a&amp;b.
	 */
	private static String escapeHtml(Object value) {
		// A null value becomes the text null.
		String text = String.valueOf(value);
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}// escapeHtml

	/**
	 * Zero or negative dates print Not Available; others use the shared MMM dd, yyyy pattern
	 * appended to sb.
	 */
	private String formatLastModDate(long date) {
		StringBuffer sb = new StringBuffer();
		if (date <= 0)
			sb.append("Not Available");
		else
			simpleDateFormat.format(new Date(date), sb, fieldPosition);
		return sb.toString();
	}// formatLastModDate

}// end class
