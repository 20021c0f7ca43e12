// Stand-in for the task framework's crawler parameters, which can't be had: a plain holder.
package com.syrerio.xtela.core.objectmodel.crawler;

import com.syrerio.xtela.core.task.Parameters;

public class CrawlerTaskParameters implements Parameters {

  /**
   * Separates user name, password and realm name in a realm list entry.
   */
  public static String realmDelimiter = " ";

  private String rootURL;
  private String proxyUserName = "";
  private String proxyPassword = "";
  private String[] realmList = new String[0];
  private String[] domainList = new String[0];
  private String[] userExclusions = new String[0];
  private int nodeDepthLimit = -1;
  private int nodeLimit = -1;
  private int eventThrottle = 15;

  public String getRootURL() { return rootURL; }
  public void setRootURL(String rootURL) { this.rootURL = rootURL; }

  public String getProxyUserName() { return proxyUserName; }
  public void setProxyUserName(String proxyUserName) { this.proxyUserName = proxyUserName; }

  public String getProxyPassword() { return proxyPassword; }
  public void setProxyPassword(String proxyPassword) { this.proxyPassword = proxyPassword; }

  public String[] getRealmList() { return realmList; }
  public void setRealmList(String[] realmList) { this.realmList = realmList; }

  public String[] getDomainList() { return domainList; }
  public void setDomainList(String[] domainList) { this.domainList = domainList; }

  public String[] getUserExclusions() { return userExclusions; }
  public void setUserExclusions(String[] userExclusions) { this.userExclusions = userExclusions; }

  public int getNodeDepthLimit() { return nodeDepthLimit; }
  public void setNodeDepthLimit(int nodeDepthLimit) { this.nodeDepthLimit = nodeDepthLimit; }

  public int getNodeLimit() { return nodeLimit; }
  public void setNodeLimit(int nodeLimit) { this.nodeLimit = nodeLimit; }

  public int getEventThrottle() { return eventThrottle; }
  public void setEventThrottle(int eventThrottle) { this.eventThrottle = eventThrottle; }
}
