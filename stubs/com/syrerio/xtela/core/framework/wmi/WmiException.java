// Stand-in for the platform's WmiException, which can't be had.
package com.syrerio.xtela.core.framework.wmi;

public class WmiException extends Exception {

  public WmiException(String message) {
    super(message);
  }
}
