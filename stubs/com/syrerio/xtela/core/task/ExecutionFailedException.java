// Stand-in for the task framework's ExecutionFailedException, which can't be had.
package com.syrerio.xtela.core.task;

public class ExecutionFailedException extends Exception {

  public ExecutionFailedException(String message) {
    super(message);
  }
}
