/*
 * Turns link strings into absolute URL strings relative to a base URL set with setBaseURL, and
 * reports failures through the hook instead of throwing.
 */
package com.syrerio.xtela.crawler.common;

import java.net.MalformedURLException;
import java.net.URL;

public class RelativeResolver {

  private URL baseURL;
  private ForwardingHook forwardingHook;


  private RelativeResolver() {}

  public RelativeResolver(ForwardingHook hook) {
    forwardingHook = hook;
  }

  /**
   * Returns an empty string on failure; with no base set, only absolute links resolve.
   */
  public String resolveToString(String relative) {

    URL url;
    String resolution = "";

    try {
      url = new URL(baseURL, relative);
      resolution = url.toString();
    } catch (MalformedURLException e) {

      forwardingHook.debugHook(ForwardingHook.DEBUG_MESSAGE, 
            "RELATIVE RESOLVE FAILED -- " + 
            "base=" + "\"" + baseURL + "\"" + ", " +
            "relative=" + "\"" + relative + "\"");
    }

    return resolution;
  }

  /**
   * A malformed base is logged and the previous base is kept.
   */
  public void setBaseURL(String base) {
    try {
      baseURL = new URL(base);
    } catch (MalformedURLException e) {

       forwardingHook.debugHook(ForwardingHook.DEBUG_MESSAGE, 
            "RELATIVE RESOLVE FAILED -- " + 
            "base=" + "\"" + base + "\"");
    }
  }
}
