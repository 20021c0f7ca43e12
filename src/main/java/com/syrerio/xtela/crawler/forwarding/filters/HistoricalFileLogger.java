package com.syrerio.xtela.crawler.forwarding.filters;

import com.syrerio.xtela.availability.util.CLFTimestamper;
import com.syrerio.xtela.core.util.CommonUUID;
import com.syrerio.xtela.crawler.common.models.ConstraintViolation;
import com.syrerio.xtela.crawler.common.models.CrawlResult;
import com.syrerio.xtela.crawler.forwarding.DataFilter;
import com.syrerio.xtela.crawler.forwarding.DataMsg;
import com.syrerio.xtela.crawler.forwarding.DebugMsg;
import com.syrerio.xtela.crawler.forwarding.InfoMsg;
import com.syrerio.xtela.crawler.forwarding.MsgBase;
import com.syrerio.xtela.crawler.forwarding.TraceMsg;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

/**************************************************************************
 *
 * This class is an implementation of DataFilter.  It will accept
 * messages of type DataMsg and spit them out in Common Logfile Format
 * to a flatfile (single-file) based log. This generates a file based
 * on DataMsg results.
 *
 ***************************************************************************/

public class HistoricalFileLogger implements DataFilter
{
  /**
   * Mask CWL_NODE_COMPLETION, which is 16384 + 32 + 1; see accept().
   */
  private int register;
  PrintWriter pw;
  String filename;
  CLFTimestamper clfTimestamper;
  private String taskInfoID;
  private String endpointUUID;

  private HistoricalFileLogger(){};

  public HistoricalFileLogger(String filename)
  {
    this.filename = filename;
    // mask of message ids this filter accepts
    register = MsgBase.CWL_NODE_COMPLETION;
    // Fixed values, so every entry written by this instance carries the same taskInfoID.
    this.taskInfoID = "10122000";
    this.endpointUUID = "01011980";
		clfTimestamper = new CLFTimestamper();
  }

  /**
   * Opens the flatfile based log
   */
  public boolean openResource() {
    boolean opened = false;

    try {
      // FileOutputStream truncates an existing file, so each open starts the log empty. On failure
      // pw stays null and false is returned.
      pw = new PrintWriter(new FileOutputStream(filename));
      opened = true;
    } catch (IOException io) {}

    return opened;
  }

  /**
   * Closes output stream to log
   */
  public boolean closeResource() {
    pw.close();
    return true;
  }


  /**
   * Determines if a class should accept a message for processing:
   * all bits of msgId must be in the register mask.
   */
  public boolean accept(int msgId)
  {
    // Accepts only when every bit of msgId is in the mask. 33 (32 + 1) passes, while 3 fails
    // because bit 2 is outside it. msgId 0 always passes.
    if ( (register & msgId) != msgId )
      return false;
    else
      return true;
  }  /* accept() */


  /**
   * Handle message passed in if it is a DataMsg result.
   * These are ultimately spit out to flatfile-based log via call to
   * writerLogEntry(). All logging done by this function.
   * @param msgId Integer identifier of msg
   * @param msg msg passed in
   */
  public void handle(int msgId, DataMsg msg)
  {
    int type = msg.getType();
    // Only type 1 messages produce an entry; all other data types are dropped.
    if (type != DataMsg.RESULT) {
      return;
    }

    CrawlResult crawlResult = msg.getCrawlResult();
    String reqType = crawlResult.getRequestType();
    String uri = crawlResult.getURI();
    String protocol = crawlResult.getProtocol();
    String protocolVersion = crawlResult.getProtocolVersion();

    // A fresh UUID is made per entry, so two entries for the same result still differ.
    String uuid = CommonUUID.newUUID();
    // E.g. "GET /index.html HTTP/1.1" from request type GET, protocol HTTP and version 1.1.
    String requestLine = reqType+" "+uri+" "+protocol+"/"+protocolVersion;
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

  /**
   * Messages of type INFO are ignored.
   */
  public void handle(int msgId, InfoMsg msg)
  { }

  /**
   * Messages of type DEBUG are ignored.
   */
  public void handle(int msgId, DebugMsg msg)
  { }

  /**
   * Messages of type TRACE are ignored.
   */
  public void handle(int msgId, TraceMsg msg)
  { }

  /**
   * Spits out to log messages received from DataMsg by adding them to a
   * StringBuffer object and printing buffer to stream.
   */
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
    // One entry has the layout: uuid taskInfoID host logName authUser [time] "request" status
    // length AS=..&PN=..&RU="referrer"&SSV="..."&SSA="...". Empty string fields become "-".
    StringBuffer buffer = new StringBuffer();

    // Entry UUID
    if (!uuid.equals(""))
      buffer.append(uuid);
    else
      buffer.append("-");

    // The next field is taken from the taskInfoID field, not the taskInfoId parameter. handle()
    // passes the field, so both agree.
    buffer.append(" ");

    // TaskInfoID
    if (!taskInfoID.equals(""))
      buffer.append(taskInfoID);
    else
      buffer.append("-");

    buffer.append(" ");

    // Target host
    if (!host.equals(""))
      buffer.append(host);
    else
      buffer.append("-");

    buffer.append(" ");

    // Content logname
    if (!logName.equals(""))
      buffer.append(logName);
    else
      buffer.append("-");

    buffer.append(" ");

    // Authorized user
    if (!authUser.equals(""))
      buffer.append(authUser);
    else
      buffer.append("-");

    buffer.append(" [");

    // Timestamp
		clfTimestamper.appendCurrentTimestamp(buffer);

    buffer.append("] \"");

    // Request Line
    if (!requestLine.equals(""))
      buffer.append(requestLine);
    else
      buffer.append("-");

    buffer.append("\" ");

    // HTTP Status
    buffer.append(status);

    buffer.append(" ");

    // Content-Length
    buffer.append(contentLength);

    buffer.append(" ");

    // Aggregation size, Port and Referring URL
    // Unnamed parameters:
    //   AS    -- Aggregation size
    //   PN    -- Port number
    //   RU    -- Referring URL
    buffer.append("AS="+aggregateSize);
    buffer.append("&PN="+port);
    // This quote is closed by the first character aggregateViolations() returns, so the two must
    // change together.
    buffer.append("&RU=\"");

    // Referring URL
    if (!referringURL.equals(""))
      buffer.append(referringURL);
    else
      buffer.append("-");

    // All the syntactic stuff of violations takes place here
    buffer.append(aggregateViolations(violations));

    // Null signifies end of logline for Common Logging
    buffer.append((char)0);

    // This uses print, not println. Entries are delimited only by the trailing NUL, with no line
    // separator, so a reader must split on '\0'.
    pw.print(buffer.toString());

    // Flushed per entry so the file holds every written entry even before closeResource().
    pw.flush();
  } /* writeLogEntry */

  // This works on the premise that two 'sets' exist -- SSV and SSA.
  // This is stuffed into the log in a quoted attribute which contains
  // the violations & their type pairs, so the stuff is simply teased
  // apart during the historical report.

  private String aggregateViolations(Vector violations) {
    // Type 4 violations go to SSV and type 3 to SSA, in Vector order. Other types are left out.
    StringBuffer ssvBuffer = new StringBuffer();
    StringBuffer ssaBuffer = new StringBuffer();
    StringBuffer result = new StringBuffer();

    for(int i=0 ; i<violations.size() ; i++) {
      ConstraintViolation violation = (ConstraintViolation)violations.elementAt(i);
      if (violation.getType() == ConstraintViolation.CONTENT_VIOLATION) {
        ssvBuffer.append(violation.getSearchString());
        ssvBuffer.append(",  ");
      } else if (violation.getType() == ConstraintViolation.CONTENT_VALIDATION) {
        ssaBuffer.append(violation.getSearchString());
        ssaBuffer.append(",  ");
      }
    }

    // The separator ",  " is three characters, so cutting three removes the last one: "a" and "b"
    // give "a,  b,  ", then "a,  b". A lone empty search string leaves exactly ",  " (length 3),
    // which is kept. No violations give "&SSV=""&SSA="".
    String ssv = ssvBuffer.toString();
    String ssa = ssaBuffer.toString();

    // lop off the trailing comma-space supplied above
    if (ssv.length() > 3) {
      ssv = ssv.substring(0, ssv.length()-3);
    }
    if (ssa.length() > 3) {
      ssa = ssa.substring(0, ssa.length()-3);
    }

    result.append("\"&SSV=\"");
    result.append(ssv);
    result.append("\"&SSA=\"");
    result.append(ssa);
    result.append("\"");
    return result.toString();
  }


}
