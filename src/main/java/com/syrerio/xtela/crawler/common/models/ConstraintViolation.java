/*
 * Records one constraint broken during a crawl: its type, the transaction and its URL, the
 * referring URL, the response code, the page size, the search string and the throttle. clear()
 * restores the constructor defaults, and copy() overwrites every field from another instance.
 * getClone() uses both to produce an independent duplicate.
 */
package com.syrerio.xtela.crawler.common.models;

import java.io.Serializable;

public class ConstraintViolation implements Serializable
{
   /**
    * searchString is not set here; its field initializer supplies the empty string before this
    * body runs. The default type of -1 matches none of the type constants below.
    */
   public ConstraintViolation()
   {
      super();
      pageSize = -1;
      responseCode = -1;
      transactionID = -1;
      transactionURL = "";
      referringURL = "";
      type = -1;
      throttle = 0;
   }
   public void setType(int newValue)
   {
      type = newValue;
   }
   public int getType()
   {
      return type;
   }
   public void setTransactionID(int newValue)
   {
      transactionID = newValue;
   }
   public int getTransactionID()
   {
      return transactionID;
   }
   public void setResponseCode(int newValue)
   {
      responseCode = newValue;
   }
   public int getResponseCode()
   {
      return responseCode;
   }
   public void setPageSize(int newValue)
   {
      pageSize = newValue;
   }
   public int getPageSize()
   {
      return pageSize;
   }
public void setSearchString(String newSearchString)
{
    searchString = newSearchString;
}
public String getSearchString()
{
    return searchString;
}
public void setTransactionURL(String newTransactionURL)
{
    transactionURL = newTransactionURL;
}
public String getTransactionURL()
{
    return transactionURL;
}
public int getThrottle()
{
    return throttle;
}
public void setReferringURL(String newReferringURL)
{
    referringURL = newReferringURL;
}
public String getReferringURL()
{
    return referringURL;
}
public void setThrottle(int newThrottle)
{
  throttle = newThrottle;
}
public void clear()
{
   searchString = "";
   pageSize = -1;
   responseCode = -1;
   transactionID = -1;
   transactionURL = "";
   referringURL = "";
   type = -1;
   throttle = 0;
}
/**
 * Assigns all eight fields directly, so nothing from the previous state survives. A null argument
 * throws NullPointerException.
 */
public void copy(ConstraintViolation in_constraintViolation)
{
   type = in_constraintViolation.getType();
   transactionID = in_constraintViolation.getTransactionID();
   transactionURL = in_constraintViolation.getTransactionURL();
   responseCode = in_constraintViolation.getResponseCode();
   pageSize = in_constraintViolation.getPageSize();
   searchString = in_constraintViolation.getSearchString();
   throttle = in_constraintViolation.getThrottle();
   referringURL = in_constraintViolation.getReferringURL();
}

/**
 * copy() overwrites every field that clear() resets, so the clone matches this object field for
 * field, and changing one does not affect the other.
 */
public ConstraintViolation getClone()
{
   ConstraintViolation cloneConstraint = new ConstraintViolation();
   
   cloneConstraint.clear();
   cloneConstraint.copy(this);
   return cloneConstraint;
}
   
/** Enumeration of the Constraint Violation types that can be issued as a 
  * result of a crawl. */
public static final int PAGE_SIZE = 1;
/**
 * These are the values for setType. They run from 1 to 4, so the -1 set by the constructor and
 * clear() differs from each of them.
 */
public static final int RESPONSE_CODE = 2; 
public static final int CONTENT_VALIDATION = 3;
public static final int CONTENT_VIOLATION = 4;
   
   private int type;
   private int transactionID;
   private String transactionURL;
   private int responseCode;
   private int pageSize;
   private String searchString = "";
   private int throttle;
   private String referringURL;
}
