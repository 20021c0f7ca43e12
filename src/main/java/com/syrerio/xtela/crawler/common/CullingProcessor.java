/*
 * Filters the links found on a page into a work list of URLs to visit. Raw link strings are
 * queued, and then process resolves each one against the resolver's base. Links the qualifier
 * accepts are kept together with their part-of-domain flag, and the recorded sizes of rejected
 * links are summed. dequeue moves the head of the work list into the current URL and domain flag,
 * which the getters then return.
 */
package com.syrerio.xtela.crawler.common;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

public class CullingProcessor {

  private Vector inQueue;
  private Vector outQueue;
  
  // history tools
  private TraversalHistory traversalHistory;
  
  // forwarding hook
  private ForwardingHook forwardingHook;

  // 'dequeued state' tools
  private boolean checkDomain;
  /**
   * Set only by dequeue, and kept until the next dequeue that finds an element.
   */
  private URL cullingURL;

  class CullingInternalQueue {

    private URL url;
    private boolean insideDomain;

    CullingInternalQueue(URL url, boolean insideDomain) {
      this.url = url;
      this.insideDomain = insideDomain;
    }

    public URL getURL() { return url; }
    public boolean getInsideDomain() { return insideDomain; }
  }


  private CullingProcessor() {}

  public CullingProcessor(ForwardingHook hook, TraversalHistory history) {
    inQueue = new Vector();
    outQueue = new Vector();
    forwardingHook = hook;
    traversalHistory = history;
  }

  public void queue(String url) {
    inQueue.addElement(url);
  }

  /**
   * On an empty out queue nothing changes, so the getters keep returning the previous URL and
   * flag; check size first.
   */
  public void dequeue() {
    
    CullingInternalQueue each = null;
    
    if (outQueue.size() > 0) {
      each = (CullingInternalQueue)outQueue.elementAt(0);
      checkDomain = each.getInsideDomain();
      cullingURL = each.getURL();
      outQueue.removeElementAt(0);
    }
  }

  public boolean getDomainCheck() { return checkDomain; }
  public URL getCullingURL() { return cullingURL; }
  
  
  public int process(RelativeResolver resolver, 
                     URLInclusionQualifier qualifier, 
                     boolean detectDuplicates) {
    
    URL url;
    String strUrl;
    String each;

    int score = 0;
    while (inQueue.size() > 0) {
      each = (String)inQueue.elementAt(0);
      inQueue.removeElementAt(0);

      // transform the url in relation to a base URL
      strUrl = resolver.resolveToString(each);
      
      // The resolver returns an empty string when resolution fails, so such links are skipped.
      if (!strUrl.equals("")) {

        try {
          url = new URL(strUrl);

          if (qualifier.qualifyURL(url)) {
            
            outQueue.addElement(new CullingInternalQueue(url, qualifier.getPartOfDomain()));
          } else {

            // add the size of the object.
            if (detectDuplicates) {
              
              // A rejected link adds to the score only when the history holds a positive size for
              // it; unknown URLs give -1. Example: rejected links with sizes 500, 0 and unknown
              // give a score of 500.
              int size = traversalHistory.getSizeOf(strUrl);
              if (size > 0) {
                
                score += size;
              }
            }
          }
        } catch (MalformedURLException e) {

          forwardingHook.debugHook(ForwardingHook.DEBUG_MESSAGE, 
                "An invalid URL was returned by the qualifier: \"" + strUrl + "\"");
        }        
      }
    }
    return score;
  }  

  
  public int size() {
    return outQueue.size();
  }
}
