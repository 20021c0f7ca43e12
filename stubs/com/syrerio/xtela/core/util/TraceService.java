// Stand-in for the platform's TraceService interface, which can't be had.
package com.syrerio.xtela.core.util;

public interface TraceService {

  /**
   * Switches are written "first-last.level", e.g. "1-12.0".
   */
  public void setSwitches(String switches);

  public void setTimestamp(boolean timestamp);

  /**
   * The identity printed on every line.
   */
  public void setClass(String identity);

  public void log(int traceSwitch, int level, String text);
}
