// Stand-in for the platform database's date-time value, which can't be had.
package com.syrerio.xtela.core.objectmodel.kernel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PDDateTime {

  private Date date;

  private PDDateTime(Date date) {
    this.date = date;
  }

  public static PDDateTime toValue(Date date) {
    return new PDDateTime(date);
  }

  public String toString() {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
  }
}
