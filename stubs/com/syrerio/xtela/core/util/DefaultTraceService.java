// Stand-in for the platform's default trace service, which can't be had: prints the lines whose
// switch lies in the set range, at or above the set level, to standard output.
package com.syrerio.xtela.core.util;

import java.util.Date;

public class DefaultTraceService implements TraceService {

  private int first = 1;
  private int last = 12;
  private int threshold = 0;
  private boolean timestamp;
  private String identity = "";

  public void setSwitches(String switches) {
    int dash = switches.indexOf('-');
    int dot = switches.indexOf('.');
    first = Integer.parseInt(switches.substring(0, dash).trim());
    last = Integer.parseInt(switches.substring(dash + 1, dot).trim());
    threshold = Integer.parseInt(switches.substring(dot + 1).trim());
  }

  public void setTimestamp(boolean timestamp) {
    this.timestamp = timestamp;
  }

  public void setClass(String identity) {
    this.identity = identity;
  }

  public void log(int traceSwitch, int level, String text) {
    if (traceSwitch >= first && traceSwitch <= last && level >= threshold) {
      System.out.println((timestamp ? "[" + new Date() + "] " : "") + identity + " [" + traceSwitch + "] " + text);
    }
  }
}
