// Stand-in for the task framework's crawler task base, which can't be had: holds what the host
// sets on a task before it calls start(), execute() and stop().
package com.syrerio.xtela.core.objectmodel.crawler;

import com.syrerio.xtela.core.task.ExecutionFailedException;
import com.syrerio.xtela.core.task.Parameters;
import com.syrerio.xtela.core.task.TaskConstraints;

public abstract class CrawlerAbstractTask {

  private String taskID = "";
  private String name = "";
  private String endPointID = "";
  private String taskConstraintsID = "";
  private Parameters parameters;
  private TaskConstraints taskConstraints;

  public CrawlerAbstractTask() {
  }

  /**
   * The host may name the resource the task runs under; this stand-in has no use for it.
   */
  public CrawlerAbstractTask(String resource) {
  }

  public abstract boolean start();

  public abstract void execute() throws ExecutionFailedException;

  public abstract void stop(int cause);

  public String getTaskID() { return taskID; }
  public void setTaskID(String taskID) { this.taskID = taskID; }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }

  public String getEndPointID() { return endPointID; }
  public void setEndPointID(String endPointID) { this.endPointID = endPointID; }

  public String getTaskConstraintsID() { return taskConstraintsID; }
  public void setTaskConstraintsID(String taskConstraintsID) { this.taskConstraintsID = taskConstraintsID; }

  public Parameters getParameters() { return parameters; }
  public void setParameters(Parameters parameters) { this.parameters = parameters; }

  public TaskConstraints getTaskConstraints() { return taskConstraints; }
  public void setTaskConstraints(TaskConstraints taskConstraints) { this.taskConstraints = taskConstraints; }
}
