// Stand-in for the platform's CLFTimestamper (availability library), which can't be had: the
// current time in Common Log Format.
package com.syrerio.xtela.availability.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CLFTimestamper {

  private SimpleDateFormat format = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z", Locale.ENGLISH);

  public synchronized void appendCurrentTimestamp(StringBuffer buffer) {
    buffer.append(format.format(new Date()));
  }
}
