// Stand-in for the platform database's DBNoSuchElementException, which can't be had.
package com.syrerio.xtela.core.objectmodel.kernel;

public class DBNoSuchElementException extends Exception {

  public DBNoSuchElementException(String message) {
    super(message);
  }
}
