package com.syrerio.xtela.crawler.forwarding.filters;

import com.syrerio.xtela.availability.util.CLFTimestamper;
import com.syrerio.xtela.core.uploader.BatchOutputStream;
import com.syrerio.xtela.core.util.CommonUUID;
import com.syrerio.xtela.crawler.common.ForwardingHook;
import com.syrerio.xtela.crawler.common.models.ConstraintViolation;
import com.syrerio.xtela.crawler.common.models.CrawlResult;
import com.syrerio.xtela.crawler.forwarding.DataFilter;
import com.syrerio.xtela.crawler.forwarding.DataMsg;
import com.syrerio.xtela.crawler.forwarding.DebugMsg;
import com.syrerio.xtela.crawler.forwarding.InfoMsg;
import com.syrerio.xtela.crawler.forwarding.MsgBase;
import com.syrerio.xtela.crawler.forwarding.TraceMsg;

import java.io.IOException;
import java.util.Vector;

/**
 * This HistoricalXSiteForwarder batches crawl results as CLF-like records
 * for the crawler parser service.
 */
public class HistoricalXSiteForwarder
  implements DataFilter
{
  private int                   register;
  private CrawlResult           crawlResult;
  private String                taskInfoID;
  private String                taskConstraintsID;
  private String                endpointID;
  private BatchOutputStream     batchOutputStream;
  private CLFTimestamper        clfTimestamper;
  private String []             contentViolationConstraints;
  private String []             contentValidationConstraints;
  private int []                responseCodeConstraints;
  private int                   minPageSize;
  private int                   maxPageSize;
  private int                   flushCount;
  private ForwardingHook        forwardingHook;

  private HistoricalXSiteForwarder()
  {
  }

  /**
   * Constructor for HistoricalXSiteForwarder class.
   */
  public HistoricalXSiteForwarder(String               taskInfoID,
                                  String               taskConstraintsID,
                                  String               endpointID,
                                  int                  minPageSize,
                                  int                  maxPageSize,
                                  int []               responseCodeConstraints,
                                  String []            contentViolationConstraints,
                                  String []            contentValidationConstraints,
                                  ForwardingHook       forwardingHook)
  {
    // CWL_NODE_COMPLETION is 0x4021. accept() only passes flags whose set bits all fall inside
    // 0x4000, 0x0020 and 0x0001.
    this.register                     = MsgBase.CWL_NODE_COMPLETION;

    // A single CrawlResult is reused for every message. handle() copies into it and clears it
    // afterwards, so nothing from one result carries into the next.
    this.crawlResult                  = new CrawlResult();
    this.taskInfoID                   = taskInfoID;
    this.taskConstraintsID            = taskConstraintsID;
    this.endpointID                   = endpointID;
    this.forwardingHook               = forwardingHook;
    this.clfTimestamper               = new CLFTimestamper();
    this.flushCount                   = 0;
  }

  /**
   * Ensure that the crawlResult are intended for this filter.
   */
  public boolean accept(int flags)
  {
    // Verify correct mask is included for data forwarding.
    //
    if((register & flags) != flags)
    {
      return false;
    }
    return true;
  }

  /**
   * Open the BatchOutputStream used to operate on the set of data chunks we hope to produce
   * during a single crawl transaction thread.
   */
  public boolean openResource()
  {
    boolean result = false;

    try
    {
      // The stream is named for the parser service that receives the batches. On IOException the
      // method returns false and batchOutputStream keeps its previous value.
      batchOutputStream = new BatchOutputStream("com.syrerio.xtela.core.appsupport.parser.CrawlerParserService", false);
      result = true;
    }
    catch(IOException e)
    {
      forwardingHook.debugHook("DEBUG_MESSAGE", "IOException in: HistoricalXSiteForwarder.openResource()\n");
      forwardingHook.debugHook("DEBUG_THROWABLE", e);
      forwardingHook.infoHook("INFO", "IOException in: HistoricalXSiteForwarder.openResource()\n");
    }

    forwardingHook.infoHook("INFO", "Result for attempt to open resource (HistoricalXSiteForwarder): "+result);
    return result;
  }

  /**
   * Flush and close the BatchOutputStream.
   */
  public boolean closeResource()
  {
    boolean result = false;

    try
    {
      // Buffered records are pushed out before the stream is closed, which happens even when the
      // flush fails.
      try { batchOutputStream.flush(false); } finally { batchOutputStream.close(); }
      result = true;
    }
    catch(IOException e)
    {
      forwardingHook.debugHook("DEBUG_MESSAGE", "IOException in: HistoricalXSiteForwarder.closeResource()\n");
      forwardingHook.debugHook("DEBUG_THROWABLE", e);
      forwardingHook.infoHook("INFO", "IOException in: HistoricalXSiteForwarder.closeResource()\n");
    }

    return result;
  }

  /**
   * Info messages are ignored by this filter.
   */
  public void handle(int flags, InfoMsg infoMsg)
  {
  }

  /**
   * Debug messages are ignored by this filter.
   */
  public void handle(int flags, DebugMsg debugMsg)
  {
  }

  /**
   * Batch the crawl result if it was not violated and is marked for aggregation.
   */
  public void handle(int flags, DataMsg dataMsg)
  {
    // See if this crawlResult should be forwarded to the collector. 
    //
    if((flags & MsgBase.CWL_NODE_COMPLETION) == MsgBase.CWL_NODE_COMPLETION)
    {
      crawlResult.copy(dataMsg.getCrawlResult());

      // Only non-violated results with the aggregate throttle bit are batched.
      //
      if(!crawlResult.getWasViolated())
      {
        // Throttle bit 0x2 marks the result for aggregation. Results without it are dropped
        // quietly.
        if((crawlResult.getThrottle() & 2) == 2)
        {
          batchCrawlResult();
        }
      }

      // Runs whether or not the result was batched, so the shared instance is empty before the
      // next message.
      crawlResult.clear();
    }
  }

  /**
   * Trace messages are ignored by this filter.
   */
  public void handle(int flags, TraceMsg traceMsg)
  {
  }

  /**
   * Format the current crawl result as a single record and write it to the
   * BatchOutputStream, flushing after every 100 records.
   */
  private void batchCrawlResult()
  {
    StringBuffer sb      = new StringBuffer();
    // Produces a request line such as "GET /index.html HTTP/1.0".
    String       request = ""+crawlResult.getRequestType() +
                           " " +
                           crawlResult.getURI() +
                           " " +
                           crawlResult.getProtocol() +
                           "/" +
                           crawlResult.getProtocolVersion();

    sb.append(CommonUUID.newUUID());                              // RecordID
    sb.append(" ");

    // An empty field becomes "-", as in Common Log Format, so the space-separated field positions
    // stay fixed.
    if(!taskInfoID.equals(""))
    {
      sb.append(taskInfoID);                                      // AgentUUID
    }
    else
    {
      sb.append("-");                                             // AgentUUID
    }
    sb.append(" ");
    if(!crawlResult.getHost().equals(""))
    {
      sb.append(crawlResult.getHost());                           // ClientName
    }
    else
    {
      sb.append("-");                                             // ClientName
    }
    sb.append(" ");
    if(!crawlResult.getLogName().equals(""))
    {
      sb.append(crawlResult.getLogName());                        // ClientID
    }
    else
    {
      sb.append("-");                                             // ClientID
    }
    sb.append(" ");
    if(!crawlResult.getAuthUser().equals(""))
    {
      sb.append(crawlResult.getAuthUser());                       // UserName
    }
    else
    {
      sb.append("-");                                             // UserName
    }
    sb.append(" ");
    sb.append("[");
    // The timestamp is taken when the record is written, not when the page was crawled.
    clfTimestamper.appendCurrentTimestamp(sb);                    // Timestamp
    sb.append("] ");
    sb.append("\"");

    if(!request.equals(""))
    {
      sb.append(request);                                         // RequestLine
    }
    else
    {
      sb.append("-");                                             // RequestLine
    }
    sb.append("\" ");
    sb.append(crawlResult.getStatus());                           // ResponseCode
    sb.append(" ");
    sb.append(crawlResult.getContentLength());                    // ContentLength
    sb.append(" ");
    sb.append("AS="+crawlResult.getAggregateSize());              // AggregateSize
    sb.append("&PN="+crawlResult.getPort());
    // The quote opened here is closed by the leading quote of the segment from
    // aggregateViolations(). The two pieces must keep that order.
    sb.append("&RU=\"");

    if(!crawlResult.getReferringURL().equals(""))
    {
      sb.append(crawlResult.getReferringURL());                   // ReferringURL
    }
    else
    {
      sb.append("-");                                             // ReferringURL
    }
    sb.append(aggregateViolations(crawlResult.getConstraintViolations()));
    // A NUL character ends each record inside the batch.
    sb.append((char)0);

    // Manage the Stream
    //
    try
    {
      // getBytes() uses the platform default charset.
      batchOutputStream.write(sb.toString().getBytes());
      // markRecord() follows write(), so the record boundary comes after the full record.
      batchOutputStream.markRecord();

      // The count rises only after a successful write. A write that throws drops the record and
      // does not count it.
      flushCount++;
      // Because the counter is incremented before the test, the flush happens on the 101st record
      // since the last flush, and then counting starts again from zero.
      if(flushCount > 100)
      {
        batchOutputStream.flush(false);
        flushCount = 0;
      }
    }
    catch(IOException e)
    {
      forwardingHook.debugHook("DEBUG_MESSAGE", "IOException generated in HistoricalXSiteForwarder.batchCrawlResult():");
      forwardingHook.debugHook("DEBUG_THROWABLE", e);
      forwardingHook.infoHook("INFO", "IOException in: HistoricalXSiteForwarder.batchCrawlResult()\n");
    }
    catch(Exception e)
    {
      forwardingHook.debugHook("DEBUG_MESSAGE", "Exception generated in HistoricalXSiteForwarder.batchCrawlResult():");
      forwardingHook.debugHook("DEBUG_THROWABLE", e);
      forwardingHook.infoHook("INFO", "Exception generated in HistoricalXSiteForwarder.batchCrawlResult():");
    }
  }

  /**
   * This method aggregates content violations and content validations into their own string segments.
   */
  private String aggregateViolations(Vector violations)
  {
    StringBuffer contentViolations = new StringBuffer();
    StringBuffer contentValidations = new StringBuffer();
    StringBuffer result = new StringBuffer();

    for(int i = 0; i < violations.size(); i++)
    {
      // Types other than 3 and 4 are skipped here.
      ConstraintViolation cv = (ConstraintViolation)violations.elementAt(i);

      // Type 4 is a content violation, type 3 a content validation.
      //
      if(cv.getType() == ConstraintViolation.CONTENT_VIOLATION)
      {
        contentViolations.append(cv.getSearchString());
        contentViolations.append(",  ");
      }
      else if(cv.getType() == ConstraintViolation.CONTENT_VALIDATION)
      {
        contentValidations.append(cv.getSearchString());
        contentValidations.append(",  ");
      }
    }

    String contentViolationsString  = contentViolations.toString();
    String contentValidationsString = contentValidations.toString();

    // Each entry is followed by the three-character separator ",  ", and this strips the last one.
    // For example, "a,  b,  " becomes "a,  b".
    if(contentViolationsString.length() > 3)
    {
      contentViolationsString = contentViolationsString.substring(0, contentViolationsString.length()-3);
    }
    
    if(contentValidationsString.length() > 3)
    {
      contentValidationsString = contentValidationsString.substring(0, contentValidationsString.length()-3);
    }

    // With no matching entries the result is "&SSV=""&SSA=""" with empty values.
    result.append("\"&SSV=\"");
    result.append(contentViolationsString);
    result.append("\"&SSA=\"");
    result.append(contentValidationsString);
    result.append("\"");

    // Return the aggregated violation segment.
    //
    return(result.toString());
  }
}
