// Stand-in for the task framework's crawler constraints, which can't be had: a plain holder.
package com.syrerio.xtela.core.objectmodel.crawler;

import com.syrerio.xtela.core.task.TaskConstraints;

public class CrawlerTaskConstraints implements TaskConstraints {

  private int minPageSize = -1;
  private int maxPageSize = -1;
  private String[] verificationList = new String[0];
  private String[] constraintList = new String[0];
  private String[] responseCodeList = new String[0];

  public int getMinPageSize() { return minPageSize; }
  public void setMinPageSize(int minPageSize) { this.minPageSize = minPageSize; }

  public int getMaxPageSize() { return maxPageSize; }
  public void setMaxPageSize(int maxPageSize) { this.maxPageSize = maxPageSize; }

  /**
   * Content that must appear on every page.
   */
  public String[] getVerificationList() { return verificationList; }
  public void setVerificationList(String[] verificationList) { this.verificationList = verificationList; }

  /**
   * Content that must not appear on any page.
   */
  public String[] getConstraintList() { return constraintList; }
  public void setConstraintList(String[] constraintList) { this.constraintList = constraintList; }

  public String[] getResponseCodeList() { return responseCodeList; }
  public void setResponseCodeList(String[] responseCodeList) { this.responseCodeList = responseCodeList; }
}
