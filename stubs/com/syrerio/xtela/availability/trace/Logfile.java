// Stand-in for the platform's Logfile (availability library), which can't be had: appends
// time-stamped lines to a file.
package com.syrerio.xtela.availability.trace;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class Logfile {

  private String filename;

  public Logfile(String filename) {
    this.filename = filename;
  }

  /**
   * The stand-in writes every line whatever the level.
   */
  public void setDbgLvl(int dbgLvl) {
  }

  public void LogNotice(String message) {
    write("NOTICE", message, null);
  }

  public void LogError(String message) {
    write("ERROR", message, null);
  }

  public void LogException(String message, Exception e) {
    write("EXCEPTION", message + e, e);
  }

  private synchronized void write(String kind, String message, Exception e) {
    try (PrintWriter out = new PrintWriter(new FileWriter(filename, true))) {
      out.println("[" + new Date() + "] " + kind + ": " + message);
      if (e != null) {
        e.printStackTrace(out);
      }
    } catch (IOException io) {
      System.err.println("Logfile: cannot write " + filename + ": " + io);
    }
  }
}
