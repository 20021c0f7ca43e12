// Stand-in for the platform's CommonUUID, which can't be had: hands on to java.util.UUID.
package com.syrerio.xtela.core.util;

import java.util.UUID;

public class CommonUUID {

  public static String newUUID() {
    return UUID.randomUUID().toString();
  }
}
