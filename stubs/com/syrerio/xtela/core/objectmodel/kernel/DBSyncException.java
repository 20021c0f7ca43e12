// Stand-in for the platform database's DBSyncException, which can't be had.
package com.syrerio.xtela.core.objectmodel.kernel;

public class DBSyncException extends Exception {

  public DBSyncException(String message) {
    super(message);
  }
}
