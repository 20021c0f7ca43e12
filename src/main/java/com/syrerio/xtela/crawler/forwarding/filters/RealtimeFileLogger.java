package com.syrerio.xtela.crawler.forwarding.filters;

import com.syrerio.xtela.crawler.common.models.ConstraintViolation;
import com.syrerio.xtela.crawler.forwarding.DataFilter;
import com.syrerio.xtela.crawler.forwarding.DataMsg;
import com.syrerio.xtela.crawler.forwarding.DebugMsg;
import com.syrerio.xtela.crawler.forwarding.InfoMsg;
import com.syrerio.xtela.crawler.forwarding.MsgBase;
import com.syrerio.xtela.crawler.forwarding.TraceMsg;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This RealtimeFileLogger will forward these events to log in real-time to a file
 * as a log of constraint violations.
 */
public class RealtimeFileLogger
  implements DataFilter
{
  private int                   register;
  PrintWriter                   pw;
  String                        filename;
  private SimpleDateFormat      simpleDateFormat;

  public RealtimeFileLogger()
  {
    this.filename                   = "realtim.log";
    // CWL_CONSTRAINT_VIOLATION is 0x8021: bits 0x8000, 0x0020 and 0x0001. accept() rejects any
    // flag outside these bits.
    this.register                   = MsgBase.CWL_CONSTRAINT_VIOLATION;

    simpleDateFormat = new SimpleDateFormat();
    simpleDateFormat.applyPattern("dd/MM/yyyy:HH:mm:ss");
  }

  public RealtimeFileLogger(String filename)
  {
    this.filename                   = filename;
    this.register                   = MsgBase.CWL_CONSTRAINT_VIOLATION;

    simpleDateFormat = new SimpleDateFormat();
    // This pattern differs from the one set by the no-argument constructor, so the timestamp
    // format depends on which constructor was used.
    simpleDateFormat.applyPattern("MM.dd.yyyy HH:mm:ss");
  }

  public boolean openResource()
  {
    boolean result = false;

    try
    {
      // FileOutputStream truncates an existing file of this name. FileNotFoundException is an
      // IOException, so a missing directory makes this return false.
      pw = new PrintWriter(new FileOutputStream(filename));
      result = true;
    }
    catch(IOException e)
    {
    }
    return result;
  }

  public boolean closeResource()
  {
    pw.close();
    return true;
  }

  /**
   * A FileLogger is truly a file logger.  It logs events that are specified
   * as constraintViolations.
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
   * These messages are extremely easy to log.  We will only log constraint
   * violations.  Constraint violations are just a handful of attributes
   * dumped as a single string written out to the file.
   */
  public void handle(int flags, DataMsg dataMsg)
  {
    // The flags are not checked here, so this depends on accept() having filtered the messages.
    ConstraintViolation cv = dataMsg.getConstraintViolation();
    StringBuffer sb = new StringBuffer();

    sb.append("[");
    // format() appends to sb directly. A SimpleDateFormat instance is not safe for concurrent use.
    simpleDateFormat.format(new Date(), sb, new FieldPosition(0));
    sb.append("]");
    sb.append(" transaction_ID=");
    sb.append(cv.getTransactionID());
    sb.append(" transaction_URL=");
    sb.append("\"");
    sb.append(cv.getTransactionURL());
    sb.append("\"");
    sb.append(" type=");

    // Types: 1 page size, 2 response code, 3 content validation, 4 content violation.
    //
    if(cv.getType() == ConstraintViolation.RESPONSE_CODE)
    {
      sb.append("RESPONE_CODE value=");
      sb.append(cv.getResponseCode());
    }
    if(cv.getType() == ConstraintViolation.PAGE_SIZE)
    {
      sb.append("PAGE_SIZE value=");
      sb.append(cv.getPageSize());
    }
    if(cv.getType() == ConstraintViolation.CONTENT_VALIDATION)
    {
      sb.append("CONTENT_VALIDATION value=");
      sb.append("\"");
      sb.append(cv.getSearchString());
      sb.append("\"");
    }
    if(cv.getType() == ConstraintViolation.CONTENT_VIOLATION)
    {
      sb.append("CONTENT_VIOLATION value=");
      sb.append("\"");
      sb.append(cv.getSearchString());
      sb.append("\"");
    }

    pw.println(sb.toString());
    // Flushing every line keeps the log current in real time. PrintWriter swallows write errors,
    // so a failed write goes unreported.
    pw.flush();
  }

  public void handle(int flags, InfoMsg infoMsg)
  {
    return;
  }

  /**
   * Debug messages are ignored by this filter.
   */
  public void handle(int flags, DebugMsg debugMsg)
  {
  }

  /**
   * Trace messages are ignored by this filter.
   */
  public void handle(int flags, TraceMsg traceMsg)
  {
  }
}
