/*
 * Records every URL the crawler has seen, with how often it was met, its content size and its
 * assigned transaction ID. Entries are stored by URL string. setIDOf also indexes the same entry
 * object by transaction ID, so a size or ID change shows through both tables. urlCollision must
 * create an entry before setSizeOf or setIDOf can update it.
 */
package com.syrerio.xtela.crawler.common;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

public class TraversalHistory {

  class TransactionEntry {
    
    int getFrequency() { return frequency; }
    void setFrequency(int frequency) { this.frequency = frequency; }
    
    int getSize() { return size; }
    void setSize(int size) { this.size = size; }
    
    Integer getTransactionID() { return transactionID; }
    void setTransactionID(Integer transactionID) { this.transactionID = transactionID;}
    
    void setUrl(String url) { this.url = url; }
    String getUrl() { return url; }
    
    int size = 0;
    int frequency = 0;
    String url = "";
    Integer transactionID = new Integer(-1);
  }
  
  private Hashtable traversalHistoryTable;
  private Hashtable transactionIDLookupTable;
  private ForwardingHook forwardingHook;
  
  
  private TraversalHistory() {}

  public TraversalHistory(ForwardingHook hook) {
    
    traversalHistoryTable = new Hashtable();
    transactionIDLookupTable = new Hashtable();
    forwardingHook = hook;
  }
  
  // increments entry usage frequency
  public boolean urlCollision(String url) {
    
    TransactionEntry entry = null;
    boolean collided = traversalHistoryTable.containsKey(url);
    
    if (collided) {
      entry = (TransactionEntry)traversalHistoryTable.get(url);
      entry.setFrequency(entry.getFrequency() + 1);
    } else {
      
      // create a new entry
      entry = new TransactionEntry();
      entry.setFrequency(1);
      entry.setUrl(url);
      traversalHistoryTable.put(url, entry);
    }
    
    entry = null;
    return collided;
  }
  
  /**
   * Gives -1 for an unknown URL, and 0 for a known one whose size was never set.
   */
  public int getSizeOf(String url) {
    
    int val = -1;
    if (traversalHistoryTable.containsKey(url)) {
      val = ((TransactionEntry)traversalHistoryTable.get(url)).getSize();
    }
    return val;
  }
  
  public boolean setSizeOf(String url, int size) {
    
    boolean result = false;
    if (traversalHistoryTable.containsKey(url)) {
      ((TransactionEntry)traversalHistoryTable.get(url)).setSize(size);
      result = true;
    }
    return result;
  }
  
  /**
   * Gives -1 both for an unknown URL and for a known one without an ID.
   */
  public int getTransactionIDOf(String url) {
    
    int tid = -1;
    if (traversalHistoryTable.containsKey(url)) {
      tid = ((TransactionEntry)traversalHistoryTable.get(url)).getTransactionID();
    }
    return tid;
  }
  
  /**
   * Returns an empty string when no entry was registered under that ID through setIDOf.
   */
  public String getUrlOf(int transactionID) {
    
    String url = "";
    Integer index = new Integer(transactionID);
    if (transactionIDLookupTable.containsKey(index)) {
      url = ((TransactionEntry)transactionIDLookupTable.get(index)).getUrl();
    }
    return url;
  }
  
  /**
   * The lookup uses the reformatted URL, so it succeeds only when the entry was recorded under
   * that exact form.
   */
  public boolean setIDOf(String url, int transactionID) {
    
    boolean result = false;
    Integer tid = new Integer(transactionID);
    String strippedURL = reformatURL(url);
    if (traversalHistoryTable.containsKey(strippedURL)) {    
      TransactionEntry entry = (TransactionEntry)traversalHistoryTable.get(strippedURL);
      entry.setTransactionID(tid);
      transactionIDLookupTable.put(tid, entry);
      result = true;
    }        
    return result;
  }
  
  public void dumpFrequency() {
            
    // Entries come out in Hashtable order, which is unspecified.
    Enumeration keys = traversalHistoryTable.keys();
    while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      TransactionEntry entry = (TransactionEntry)traversalHistoryTable.get(key);
      int tid = entry.getTransactionID(),
          size = entry.getSize(),
          freq = entry.getFrequency();
      String url = entry.getUrl();
            
      forwardingHook.infoHook(ForwardingHook.INFO, "[" + tid + "]: " + url + 
        " (frequency=" + freq + ", size=" + size + ")");
    }
  }

 
  public String reformatURL(String input) {
    
    String url;
    
    try {
      
      URL newurl = new URL(input);
      url = newurl.getProtocol() + "://" + newurl.getHost() + newurl.getFile();
      
    } catch (MalformedURLException e) {
      
      url = input;
    }    
    return url;
  }  
}
