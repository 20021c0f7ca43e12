package com.syrerio.xtela.crawler.reporting;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SessionTokenCuller {

  public SessionTokenCuller() {
  }

  /**
   * Recursively searches below the given directory for SessionToken entries.
   * For each one encountered, it creates or extends a TaskSessions
   * entry, hashed by task id, and returns the collected set.  Because the
   * constituent SessionTokens of the TaskSessions are loaded from disk,
   * later changes to those SessionTokens are not written back.
   *
   * @param workdir the directory to search
   * @return an array of distinct TaskSessions containing copies of the various SessionTokens found; this may be an empty array if no SessionTokens were found
   */
  public TaskSessions[] cullTaskSessions(File workdir) {
    Hashtable tmpHash = new Hashtable();
    TokenLocationData[] allTokens = findTokens(workdir);
    TaskSessions mySessions;

    for(int current=0; current < allTokens.length; current++ ) {
      // readState never returns null, so the check below always passes. A token that failed to
      // load has taskId "0" and is grouped under that id.
      SessionToken token = SessionToken.readState(allTokens[current].getDir(), allTokens[current].getTokenId());
      if(token != null) {
        if(tmpHash.containsKey(token.getTaskId())) {
          // Removed and put back after the token is added, so each task id maps to exactly one
          // TaskSessions.
          mySessions = ((TaskSessions)tmpHash.remove(token.getTaskId()));
        } else {
          mySessions = new TaskSessions(token.getTaskId(), token.getTaskName(), token.getRootUrl());
        }
        mySessions.addSessionToken(token);
        tmpHash.put(mySessions.getTaskId(), mySessions);
      }
    }

    TaskSessions[] resultSessions = new TaskSessions[tmpHash.size()];

    // The array follows Hashtable enumeration order, not the order in which the tokens were found.
    Enumeration allElements = tmpHash.elements();
    int current = 0;
    while(allElements.hasMoreElements()) {
      resultSessions[current] = (TaskSessions)allElements.nextElement();
      current++;
    }

    return resultSessions;
  }

  class GZSessionFilenameFilter implements FilenameFilter {
    public boolean accept(File dir, String name) {
      boolean subsumed = false;
      // 11 is the length of ".session.gz". The suffix matches in any case, and the name must be
      // longer than the bare suffix.
      if(name.length() > 11 && name.substring(name.length() - 11, name.length()).toLowerCase().equals(".session.gz")) {
        subsumed = true;
      }
      return subsumed;
    }
  }

  class TokenLocationData {
    File dir;
    String tokenId;

    TokenLocationData(File dir, String tokenId) {
      this.dir = dir;
      this.tokenId = tokenId;
    }

    public File getDir() {
      return this.dir;
    }

    public String getTokenId() {
      return this.tokenId;
    }
  }

  /**
   * Depth first: tokens in this directory come before those in its subdirectories.
   */
  private TokenLocationData[] findTokens(File workdir) {
    Vector allTokens = new Vector();
    TokenLocationData[] myTokens;

    String[] sessionFiles = workdir.list(new GZSessionFilenameFilter());
    // A directory that can't be read holds no tokens that can be read.
    if(sessionFiles == null) return new TokenLocationData[0];
    for(int current=0; current<sessionFiles.length; current++) {
      // Strips the 11-char suffix to get the token id, so "42.session.gz" gives "42".
      allTokens.addElement(new TokenLocationData(workdir, sessionFiles[current].substring(0, sessionFiles[current].length()-11)));
    }

    String[] childrenFiles = workdir.list();
    for(int current=0; current<childrenFiles.length; current++) {
      File currentChild = new File(workdir, childrenFiles[current]);
      if(currentChild.isDirectory()) {
        myTokens = findTokens(currentChild);
        for(int i=0; i<myTokens.length; i++) {
          allTokens.addElement(myTokens[i]);
        }
      }
    }

    myTokens = new TokenLocationData[allTokens.size()];
    for(int current=0; current < allTokens.size(); current++) {
      myTokens[current] = (TokenLocationData)allTokens.elementAt(current);
    }
    return myTokens;
  }

}
