package com.syrerio.xtela.crawler.reporting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The SessionToken stores the current status of information pertinent to
 * a website audit: task, root URL, start and end times, and the location
 * of the session's result files.
 */

public class SessionToken implements Serializable {

  private String tokenId = "INITIALIZED";
  private String taskName;
  private String taskId;
  private String rootUrl = "http://INITIALIZED/";
  private String endpointName;
  private Long startTime;
  private Long endTime;
  /**
   * Not serialized. readState sets it again after loading.
   */
  private transient File workdir;
  /**
   * One formatter shared by all tokens, locked by every use. The time-zone overloads swap the zone,
   * and restore the original zone before releasing it.
   */
  private static transient SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
  private static transient FieldPosition fieldPosition = new FieldPosition(0);
  private Vector storeResultsTable;
  private boolean endOfPages;
  private int refreshIndex = 0;
  private int prevIndex = 0;
  /**
   * Number of statistical lines held in storeResultsTable at a time.
   */
  private final static int MAXNUMBERRESULTS = 1000;

  /**
   * Creates an empty SessionToken, which is not persisted.  A call to
   * persistState() must eventually be made if the token is to be saved.
   */
  public SessionToken() {
    this.taskId = "0";
    this.startTime = new Long((new Date()).getTime());
    this.endTime = new Long((new Date()).getTime());
    this.refreshIndex = 0;
    this.prevIndex = 0;
    this.endOfPages = false;
    this.storeResultsTable = new Vector();
  }

  public String getTokenId() {
    return this.tokenId;
  }

  public void setTokenId(String tokenId) {
    this.tokenId = tokenId;
  }

  public String getTaskName() {
    return this.taskName;
  }

  public void setTaskName(String taskName) {
    this.taskName = taskName;
  }

  public String getRootUrl() {
    return this.rootUrl;
  }

  public void setRootUrl(String rootUrl) {
    this.rootUrl = rootUrl;
  }

  public long getStartTime() {
    return this.startTime.longValue();
  }
  
  public void setEndpointName(String endpointName){
    this.endpointName=endpointName;
  }
  
  public String getEndpointName(){
    return this.endpointName;
  }
  
  public boolean getEndOfPages() {
    return this.endOfPages;
  }

  public String getFormattedStartTime() {
    StringBuffer sb = new StringBuffer();
    synchronized (simpleDateFormat) {
      simpleDateFormat.format(new Date(this.startTime.longValue()), sb, fieldPosition);
    }
    return sb.toString();
  }

  public String getFormattedStartTime(TimeZone tz) {
    StringBuffer sb = new StringBuffer();

    synchronized (simpleDateFormat) {
      TimeZone origTZ = simpleDateFormat.getTimeZone();
      simpleDateFormat.setTimeZone(tz);
      simpleDateFormat.format(new Date(this.startTime.longValue()), sb, fieldPosition);
      simpleDateFormat.setTimeZone(origTZ);
    }
    return sb.toString();
  }

  public void setStartTime(long startTime) {
    this.startTime = new Long(startTime);
  }

  public long getEndTime() {
    return this.endTime.longValue();
  }

  public void setEndTime(long endTime) {
    this.endTime = new Long(endTime);
  }
  
   public String getFormattedEndTime(TimeZone tz){
    StringBuffer sb = new StringBuffer();
    synchronized(simpleDateFormat){
    TimeZone origTZ = simpleDateFormat.getTimeZone();
    simpleDateFormat.setTimeZone(tz);
    simpleDateFormat.format(new Date(this.endTime.longValue()), sb, fieldPosition);
    simpleDateFormat.setTimeZone(origTZ);
    }
    return sb.toString();
  
}

  public String getFormattedEndTime() {
    StringBuffer sb = new StringBuffer();
    synchronized (simpleDateFormat) {
      simpleDateFormat.format(new Date(this.endTime.longValue()), sb, fieldPosition);
    }
    return sb.toString();
  }

  public String getTaskId() {
    return this.taskId;
  }

  public void setTaskId(String task) {
    this.taskId = task;
  }

  protected void setWorkdir(File workdir) {
    this.workdir = workdir;
  }

  /**
   * Rejects names whose canonical path leaves the work directory. For example, tokenId "../x"
   * gives an IOException. A null workdir means the current directory.
   */
  private static File tokenFile(File workdir, String fileName) throws IOException {
    File file = new File(workdir, fileName);
    String base = (workdir == null ? new File(".") : workdir).getCanonicalPath();
    // The trailing separator keeps a sibling such as "/reports2" from passing the prefix test for
    // base "/reports".
    if (!base.endsWith(File.separator)) {
      base = base + File.separator;
    }
    if (!file.getCanonicalPath().startsWith(base)) {
      throw new IOException("Invalid session file name: " + fileName);
    }
    return file;
  }

  /**
   * Never returns null. On any read or class error it returns a fresh default token (tokenId
   * "INITIALIZED", taskId "0").
   */
  public static SessionToken readState(File workdir, String tokenId) {
    SessionToken s = null;

    try {
      ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(new FileInputStream(tokenFile(workdir, new StringBuffer().append(tokenId).append(".session.gz").toString()))));
      try { s = (SessionToken)ois.readObject(); } finally { ois.close(); }
      s.setWorkdir(workdir);
    } catch (IOException ioe) {
      System.err.println("IOException in setProperties:");
      ioe.printStackTrace(System.err);
      s = new SessionToken();
    } catch (ClassNotFoundException cnfe) {
      System.err.println("ClassNotFoundException in setProperties:");
      cnfe.printStackTrace(System.err);
      s = new SessionToken();
    }

    return s;
  }

  /**
   * Copies only the root URL, the times, the task id and the task name. The endpoint name and the
   * cached statistics stay as they are. If the read fails, these fields take the default token's
   * values.
   */
  public void syncState(File workdir) {
    SessionToken s = SessionToken.readState(workdir, tokenId);
    this.setWorkdir(workdir);
    this.setRootUrl(s.getRootUrl());
    this.setStartTime(s.getStartTime());
    this.setEndTime(s.getEndTime());
    this.setTaskId(s.getTaskId());
    this.setTaskName(s.getTaskName());
  }

  public void syncState(File workdir, String tokenId) {
    this.tokenId = tokenId;
    this.syncState(workdir);
  }

  /**
   * Writes the whole token, cached statistics included, to "<tokenId>.session.gz" under workdir.
   * Returns false on an IOException.
   */
  public boolean persistState(File workdir) {
    boolean subsumed = false;

    try {
      ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(tokenFile(workdir, new StringBuffer().append(tokenId).append(".session.gz").toString()))));
      try { oos.writeObject(this); } finally { oos.close(); }
      subsumed = true;
    } catch (IOException ioe) {
      System.err.println("IOException in setProperties:");
      ioe.printStackTrace(System.err);
    }
    return subsumed;
  }

  /**
   * Streams "<tokenId>_violations.html.gz" to output in 8192-char chunks, flushing after each one.
   * It relies on workdir having been set, and returns false on any exception.
   */
  public boolean printViolations(PrintWriter output) {
    boolean subsumed = false;
    BufferedReader input;
    int bufferSize = 8192;
    char[] buffer = new char[bufferSize];
    int offset;

    try {
      input = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(tokenFile(this.workdir, new StringBuffer().append(tokenId).append("_violations.html.gz").toString())))));

      try {
        while((offset = input.read(buffer, 0, bufferSize)) > 0) {
          output.write(buffer, 0, offset);
          output.flush();
        }
      } finally {
        input.close();
      }
      subsumed = true;
    } catch (IOException e) {
      System.err.println("IOException encountered in printViolations()");
      e.printStackTrace(System.err);
    } catch (Exception e) {
      System.err.println("Exception encountered in printViolations()");
      e.printStackTrace(System.err);
    }
    return subsumed;
  }

  /**
   * Writes up to 100 lines of "<tokenId>_statistical.html.gz" starting at the given position.
   * Lines are read through a cache that holds one block of MAXNUMBERRESULTS lines and the 100
   * after it, so a page that starts in the block is whole.
   */
  public boolean printStatistics(PrintWriter output, String RefreshIndexPosition, String RefreshIndexSize) {
    boolean subsumed = false;
    LineNumberReader input;
    int offset;
    int startRange = 0;
    int maxRange = 1;

    // Reset on every call, so it reflects only this page.
    this.endOfPages = false;
    try {
      // Fall back to defaults when the parameters are not numbers.
      try {
        startRange = (new Integer(RefreshIndexPosition)).intValue();
        maxRange = (new Integer(RefreshIndexSize)).intValue();
      } catch (NumberFormatException nfe) {
        startRange = 0;
        maxRange = 1;
      }

      // Reload the cached block when the size is at most 1 or the
      // requested page does not lie within the cached lines.
      if (maxRange <= 1 || startRange + 100 > refreshIndex || startRange < prevIndex) {
        input = new LineNumberReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(tokenFile(this.workdir, new StringBuffer().append(tokenId).append("_statistical.html.gz").toString())))));

        // flush previous table
        if (storeResultsTable.size() > 0) {
          storeResultsTable.removeAllElements();
        }

        // refreshIndex is the end of the block of MAXNUMBERRESULTS lines holding the requested
        // position, and of the 100 lines after it
        refreshIndex = ((startRange / MAXNUMBERRESULTS) + 1) * MAXNUMBERRESULTS + 100;

        // prevIndex is the start of that block
        prevIndex = (startRange / MAXNUMBERRESULTS) * MAXNUMBERRESULTS;

        // read the block into the cache
        try {
          for (; input.getLineNumber() < refreshIndex; ) {
            // ready() serves as the end-of-file test. Reading stops as soon as no more input is
            // available.
            if (input.ready()) {
              if (input.getLineNumber() >= prevIndex) {
                // cannot set the storeResultsTable size because we don't know how many results will be present on the table
                storeResultsTable.addElement(input.readLine());
              } else {
                // just pass to the next line within buffered reader scope
                input.readLine();
              }
            } else {
              // (end of document already reached)
              break;
            }
          }
        } finally {
          input.close();
        }
      }

      // make the position relative to the cached block and show up to 100 lines from it
      if ((startRange / MAXNUMBERRESULTS) == 0) {
        maxRange = startRange + 100 - 1;
      } else {
        startRange -= prevIndex;
        maxRange = startRange + 100 - 1;
      }

      for (offset = startRange; offset < storeResultsTable.size() && offset <= maxRange; offset++) {
        output.write((String)storeResultsTable.elementAt(offset));
        output.flush();
      }

      // Set when the cache ran out before reaching maxRange, which means no further page exists.
      if (offset < maxRange) {
        this.endOfPages = true;
      }

      subsumed = true;
    } catch (IOException e) {
      System.err.println("IOException encountered in printViolations()");
      e.printStackTrace(System.err);
    } catch (Exception e) {
      System.err.println("Exception encountered in printViolations()");
      e.printStackTrace(System.err);
    }
    return subsumed;
  }

  public String toString() {
    StringBuffer serialRep = new StringBuffer();

    serialRep.append("[ tokenId=\"");
    serialRep.append(this.tokenId);
    serialRep.append("\" taskId=\"");
    serialRep.append(this.taskId);
    serialRep.append("\" taskName=\"");
    serialRep.append(this.taskName);
    serialRep.append("\" rootUrl=\"");
    serialRep.append(this.rootUrl);
    serialRep.append("\" startTime=");
    serialRep.append(this.startTime.toString());
    serialRep.append(" endTime=");
    serialRep.append(this.endTime.toString());
    serialRep.append(" ]");

    return serialRep.toString();
  }

}
