package com.syrerio.xtela.crawler.forwarding.filters;

import com.syrerio.xtela.crawler.common.models.CrawlResult;
import com.syrerio.xtela.crawler.forwarding.DataFilter;
import com.syrerio.xtela.crawler.forwarding.DataMsg;
import com.syrerio.xtela.crawler.forwarding.DebugMsg;
import com.syrerio.xtela.crawler.forwarding.InfoMsg;
import com.syrerio.xtela.crawler.forwarding.MsgBase;
import com.syrerio.xtela.crawler.forwarding.TraceMsg;

import java.io.PrintWriter;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**************************************************************************
 *
 * This class is an implementation of DataFilter.  It will accept
 * DataMsg results sent to it, and write each one as an HTML line
 * to the given PrintWriter.
 *
 ***************************************************************************/

public class HistoricalHTMLStreamer implements DataFilter
{

  /**
   * Same mask as HistoricalFileLogger, CWL_NODE_COMPLETION; see accept().
   */
  private int register;
  PrintWriter pw;
  String filename;
  private SimpleDateFormat simpleDateFormat;
  private String taskInfoID;
  private String endpointUUID;

  /**
   * The writer belongs to the caller. openResource() and closeResource() do nothing, and it is
   * never closed here.
   */
  public HistoricalHTMLStreamer(PrintWriter pw)
  {
    this.pw = pw;
    // mask of message ids this filter accepts
    register = MsgBase.CWL_NODE_COMPLETION;
    simpleDateFormat = new SimpleDateFormat();
    // Month names come from the default locale, since no locale is given.
    simpleDateFormat.applyPattern("dd/MMM/yyyy:HH:mm:ss");
    this.taskInfoID = "TASK_INFO_ID";
    this.endpointUUID = "ENDPOINT_UUID";
  }

  public boolean openResource() {
    return true;
  }

  public boolean closeResource()
  {
    return true;
  }

  /**
   * accept() is called to determine if a class should accept a message
   * for processing: all bits of msgId must be in the register mask.
   */
  public boolean accept(int msgId)
  {
    // msgId must be a subset of the mask, as in HistoricalFileLogger, so msgId 0 passes.
    if ( (register & msgId) != msgId )
      return false;
    else
      return true;
  }  /* accept() */

  public void handle(int msgId, DataMsg msg)
  {
    int type = msg.getType();
    if (type != DataMsg.RESULT) {
      return;
    }

    CrawlResult crawlResult = msg.getCrawlResult();

    // taskInfoID, transaction ID and endpointUUID are joined with no separator, e.g.
    // "TASK_INFO_ID" + "42" + "ENDPOINT_UUID".
    String uuid = new StringBuffer().append(taskInfoID).append(crawlResult.getTransactionID()).append(endpointUUID).toString();
    // Always GET and version 1.0, whatever the result's request type or protocol version. Protocol
    // "HTTP" gives "GET /a.html HTTP/1.0".
    String requestLine = new StringBuffer().append("GET ").append(crawlResult.getURI()).append(" ").append(crawlResult.getProtocol()).append("/1.0").toString();
    String host = crawlResult.getHost();
    String logName = crawlResult.getLogName();
    String authUser = crawlResult.getAuthUser();
    int status = crawlResult.getStatus();
    int contentLength = crawlResult.getContentLength();
    int port = crawlResult.getPort();
    String referringURL = crawlResult.getReferringURL();
    int aggregateSize = crawlResult.getAggregateSize();
    Vector violations = crawlResult.getConstraintViolations();

    writerLogEntry( uuid,
                    this.taskInfoID,
                    host,
                    logName,
                    authUser,
                    requestLine,
                    status,
                    contentLength,
                    port,
                    referringURL,
                    aggregateSize,
                    violations );



  } /* handle(DataMsg) */

  public void handle(int msgId, InfoMsg msg)
  {
  }

  public void handle(int msgId, DebugMsg msg)
  {
  }

  public void handle(int msgId, TraceMsg msg)
  {
  }

  private void writerLogEntry( String uuid,
                               String taskInfoId,
                               String host,
                               String logName,
                               String authUser,
                               String requestLine,
                               int status,
                               int contentLength,
                               int port,
                               String referringURL,
                               int aggregateSize,
                               Vector violations)
  {
    // escapeHtml() returns null for null, and appending a null String writes "null". A missing
    // field therefore shows as "null", not "-".
    StringBuffer buffer = new StringBuffer();

    // Endpoint UUID
    buffer.append(escapeHtml(uuid));
    buffer.append(" ");

    // Target host
    buffer.append(escapeHtml(host));
    buffer.append(" ");

    // Content logname
    buffer.append(escapeHtml(logName));
    buffer.append(" ");

    // Authorized user
    buffer.append(escapeHtml(authUser));
    buffer.append(" [");

    // Timestamp
    simpleDateFormat.format(new Date(), buffer, new FieldPosition(0));

    // Timezone offset
    buffer.append(" ");
    // The default time zone's current offset as in Common Log Format: +0100, -0500, +0530.
    buffer.append(new SimpleDateFormat("Z").format(new Date()));
    buffer.append("] ");

    // Request Line
    buffer.append(escapeHtml(requestLine));
    buffer.append(" ");

    // HTTP Status
    buffer.append(status);
    buffer.append(" ");

    // Content-Length
    buffer.append(contentLength);
    buffer.append(" ");

    // Port
    buffer.append(port);
    buffer.append(" \"");

    // Referring URL
    buffer.append(escapeHtml(referringURL));

    buffer.append("\" ");

    // Amount of bytes downloaded thus far
    buffer.append(aggregateSize);
    // Vector.toString() already wraps its elements in brackets, so violations appear as "[[a,
    // b]]".
    buffer.append(" [");

    // Violations
    buffer.append(escapeHtml(violations.toString()));
    buffer.append("]");

    // Each entry ends with "<br>" plus println's line separator.
    buffer.append("<br>");

    pw.println(buffer.toString());
    pw.flush();
  } /* writeLogEntry */

  /**
   * Encodes characters that have a special meaning in HTML so that the
   * given text is shown as plain text.
   */
  private static String escapeHtml(String text)
  {
    if (text == null)
      return null;

    StringBuffer out = new StringBuffer(text.length());
    // Each character is replaced at most once, so existing entities are escaped again: "&lt;"
    // becomes "&amp;lt;".
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&':  out.append("&amp;");  break;
        case '<':  out.append("&lt;");   break;
        case '>':  out.append("&gt;");   break;
        case '"':  out.append("&quot;"); break;
        case '\'': out.append("&#39;");  break;
        default:   out.append(c);
      }
    }
    return out.toString();
  }


}
