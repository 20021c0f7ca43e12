/*
 * Holds the outcome of one crawl request: transaction IDs, host, port, protocol, URI, sizes,
 * status, throttle, modification time, and the constraint violations found for it. A request is
 * either ATOMIC or COMPOSITE. A composite also tracks how many atomic pieces it holds and an
 * aggregate size built up with addAggregateSize. Adding a violation sets wasViolated, which stays
 * set until clear() or copy() replaces it, and getClone() is built from clear() and copy().
 */
package com.syrerio.xtela.crawler.common.models;

import java.io.Serializable;
import java.util.Vector;

/** This is a self-contained class used to hold the result of a 
  * crawl.
  */
public class CrawlResult implements Serializable
{

   /**
    * The integer IDs, port, sizes, status and dateModified get -1 from their field initializers,
    * which run before this body. clear() sets the same values.
    */
   public CrawlResult()
   {
      host = "";
      protocol = "";
      protocolVersion = "";
      type = ATOMIC;
      unaggregatedResults = 0;
      URI = "";
      logName = "";
      authUser = "";
      referringURL = "";
      requestType = "";
      throttle = 0;
      wasViolated = false;
      constraintViolations = new Vector();
   }

   public void setReferringTransactionID(int referringTransactionID)
   {
      this.referringTransactionID = referringTransactionID;
   }
   
   public int getReferringTransactionID()
   {
      return referringTransactionID;
   }
   
   public void setTransactionID(int newValue)
   {
      transactionID = newValue;
   }

   public int getTransactionID()
   {
      return transactionID;
   }
   public String getLogName()
   {
      return logName;
   }
   public void setLogName(String newValue)
   {
      logName = newValue;
   }
   public String getAuthUser()
   {
      return authUser;
   }
   public void setAuthUser(String newValue)
   {
      authUser = newValue;
   }
   /**
    * Returns the live Vector, so elements added through it do not set wasViolated.
    */
   public Vector getConstraintViolations()
   {
      return constraintViolations;
   }
   /**
    * Replaces the list without touching wasViolated, so passing an empty Vector leaves an earlier
    * true value in place.
    */
   public void setConstraintViolations(Vector newValue)
   {
      constraintViolations = newValue;
   }
   public void addConstraintViolation(ConstraintViolation newValue)
   {
      constraintViolations.addElement(newValue);
      wasViolated = true;
   }
   /**
    * Removes the first element equal to the argument. Since ConstraintViolation defines no equals,
    * that means the same object. wasViolated stays true even when the list becomes empty.
    */
   public void removeConstraintViolation(ConstraintViolation newValue)
   {
      constraintViolations.removeElement(newValue);
   }
   public int getStatus()
   {
      return status;
   }
   public void setStatus(int newValue)
   {
      status = newValue;  
   }
   public int getAggregateSize()
   {
      return aggregateSize;  
   }
   public void setAggregateSize(int newValue)
   {
      aggregateSize = newValue;
   }
   public int getContentLength()
   {
      return contentLength;
   }
   public void setContentLength(int newValue)
   {
      contentLength = newValue;
   }
   /**
    * Adds to the running total with no overflow check. The field starts at -1, so a base is set
    * with setAggregateSize first; for example, set 0, then add 100 and 250 to get 350.
    */
   public void addAggregateSize(int newValue)
   {
      aggregateSize += newValue;
   }
   public int getPort()
   {
      return port;
   }
   /**
    * A port of -1 is replaced by the default for the current protocol, so setProtocol must be
    * called first. With protocol "HTTPS", setPort(-1) stores 443; with "http" or "" it stores 80.
    * Any other value, including 0, is kept as given.
    */
   public void setPort(int newValue)
   {
      if (newValue == -1) 
      {
         if (getProtocol().equalsIgnoreCase("https"))
         {
            this.port = 443;
         }
         else
         {
            this.port = 80;
         }
      }
	  else
      {
	      this.port = newValue;
	  }
   }
   public String getURI()
   {
      return URI;
   }
   public void setURI(String newValue)
   {
      URI = newValue;
   }
   /**
    * false means ATOMIC and true means COMPOSITE, matching the constants below.
    */
   public boolean getType()
   {
      return type;
   }
   public void setType(boolean newValue)
   {
      type = newValue;
   }
   public String getProtocol()
   {
      return protocol;
   }
   public void setProtocol(String newValue)
   {
      protocol = newValue;
   }

   public String getProtocolVersion()
   {
      return protocolVersion;
   }
   public void setProtocolVersion(String newValue)
   {
      protocolVersion = newValue;
   }
   public int getUnaggregatedResults()
   {
      return unaggregatedResults;
   }
   public void setUnaggregatedResults(int newValue)
   {
      unaggregatedResults = newValue;
   }
   public String getReferringURL()
   {
      return referringURL;
   }
   public void setReferringURL(String newValue)
   {
      referringURL = newValue;
   }
   public String getHost()
   {
      return host;
   }
   public void setHost(String newValue)
   {
      host = newValue;
   }
   public String getRequestType()
   {
      return requestType;
   }
   public void setRequestType(String newValue)
   {
      requestType = newValue;
   }
   public int getThrottle()
   {
      return throttle;
   }
   public void setThrottle(int newValue)
   {
      throttle = newValue;
   }
   public boolean getWasViolated()
   {
      return wasViolated;
   }
   public void setDateModified(long newDateModified)
   {
      dateModified = newDateModified;
   }
   public long getDateModified()
   {
      return dateModified;
   }

   /**
    * Unlike the constructor, this also resets the int fields and dateModified to -1. It gives a
    * fresh empty violation list and leaves the old Vector with anyone still holding it.
    */
   public void clear()
   {
      transactionID = -1;
      referringTransactionID = -1;
      port = -1;
      contentLength = -1;
      aggregateSize = -1;
      status = -1;
      host = "";
      protocol = "";
      protocolVersion = "";
      type = ATOMIC;
      unaggregatedResults = 0;
      URI = "";
      logName = "";
      authUser = "";
      referringURL = "";
      requestType = "";
      throttle = 0;
      dateModified = -1;
      wasViolated = false;
      constraintViolations = new Vector();
   }
   /**
    * Reads port straight from the source, so the -1 substitution in setPort is not applied. The
    * violation Vector is cloned shallowly, giving a separate list that shares the
    * ConstraintViolation objects.
    */
   public void copy(CrawlResult in_CrawlResult)
   {
      transactionID = in_CrawlResult.getTransactionID();
      referringTransactionID = in_CrawlResult.getReferringTransactionID();
      port = in_CrawlResult.getPort();
      contentLength = in_CrawlResult.getContentLength();
      aggregateSize = in_CrawlResult.getAggregateSize();
      status = in_CrawlResult.getStatus();
      host = in_CrawlResult.getHost();
      protocol = in_CrawlResult.getProtocol();
      protocolVersion = in_CrawlResult.getProtocolVersion();
      unaggregatedResults = in_CrawlResult.getUnaggregatedResults();
      type = in_CrawlResult.getType();
      URI = in_CrawlResult.getURI();
      logName = in_CrawlResult.getLogName();
      authUser = in_CrawlResult.getAuthUser();
      referringURL = in_CrawlResult.getReferringURL();
      requestType = in_CrawlResult.getRequestType();
      throttle = in_CrawlResult.getThrottle();
      wasViolated = in_CrawlResult.getWasViolated();
      dateModified = in_CrawlResult.getDateModified();
      constraintViolations = (Vector) in_CrawlResult.getConstraintViolations().clone();
   }

   /**
    * clear() followed by copy() overwrites every field, so the clone has its own violation list
    * but holds the same ConstraintViolation elements.
    */
   public CrawlResult getClone()
   {
      CrawlResult cloneCrawlResult = new CrawlResult();
   
      cloneCrawlResult.clear();
      cloneCrawlResult.copy(this);
      return cloneCrawlResult;
   }

   private int referringTransactionID = -1;
   private int transactionID = -1;
   private int port = -1;
   private int contentLength = -1;
   private int aggregateSize = -1;
   private int status = -1;
   private String host;
   private String protocol;
   private String protocolVersion;
   private String URI;
   private String logName;
   private String authUser;
   private String referringURL;
   private String requestType;
   private int throttle;
   private long dateModified = -1L;
   private boolean wasViolated;
   private Vector constraintViolations;

   /**
     *  Enumeration of boolean values that indicate whether a request
     *  is an atomic request or a composite request (many atomic
     *  requests are embedded).
    */
   public final static boolean ATOMIC = false;
   public final static boolean COMPOSITE = true;

   private boolean type;

   /**
     *  If this request is a composite, then this variable holds the total
     *  number of non-composite pieces that comprise it.
    */
   
   private int unaggregatedResults;
}
