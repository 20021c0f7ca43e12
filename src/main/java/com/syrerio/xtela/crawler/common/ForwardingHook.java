/*
 * Declares the one sink through which crawler components report trace, debug, info and data
 * events. Each hook takes one of the string constants as its type tag. The shown code passes trace
 * tags with a method signature, DEBUG_MESSAGE with text and INFO with dump lines, while dataHook
 * carries crawl results and constraint violations.
 */
package com.syrerio.xtela.crawler.common;

import com.syrerio.xtela.crawler.common.models.ConstraintViolation;
import com.syrerio.xtela.crawler.common.models.CrawlResult;

public interface ForwardingHook {

  public final static String CRAWLING = "CRAWLING";
  public final static String PARSING = "PARSING";
  public final static String CONTROLLER = "CONTROLLER";
  public final static String REALTIME = "REALTIME";
  public final static String HISTORICAL = "HISTORICAL";
  public final static String ADAPTING = "ADAPTING";
  public final static String INFO = "INFO";
  public final static String INFO_IMPORTANT = "INFO_IMPORTANT";
  public final static String TRACE_ENTRY = "TRACE_ENTRY";
  public final static String TRACE_EXIT = "TRACE_EXIT";
  public final static String TRACE_VALUE = "TRACE_VALUE";
  public final static String TRACE_STEP = "TRACE_STEP";
  public final static String TRACE_CTOR = "TRACE_CTOR";
  public final static String TRACE_INIT = "TRACE_INIT";
  public final static String DEBUG_MESSAGE = "DEBUG_MESSAGE";
  public final static String DEBUG_THROWABLE = "DEBUG_THROWABLE";
  public final static String DATA_CONSTRAINT = "DATA_CONSTRAINT";
  public final static String DATA_RESULT = "DATA_RESULT";
  public final static String INFO_CONNECT_PROBLEM = "INFO_CONNECT_PROBLEM";

  public void infoHook(String type, String message);  
  public void debugHook(String type, String message);
  public void debugHook(String type, Throwable throwable);
  public void dataHook(CrawlResult result);
  public void dataHook(ConstraintViolation cv);
  /**
   * The where argument names the method being entered or left, or the constructor.
   */
  public void traceHook(String type, String where);
}
