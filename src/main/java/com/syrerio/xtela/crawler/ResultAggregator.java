package com.syrerio.xtela.crawler;

import com.syrerio.xtela.crawler.common.ForwardingHook;
import com.syrerio.xtela.crawler.common.models.CrawlResult;
import com.syrerio.xtela.crawler.testing.ConstraintFilter;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds composite results until all their child pages have reported. It adds the child sizes into
 * the parent, then forwards the parent.
 */
public class ResultAggregator {

  private ForwardingHook forwardingHook;
  ConstraintFilter constraintFilter;

  // pending composite CrawlResult objects, keyed by transaction id
  private Hashtable resultStore;
  
  // public constructor
  public ResultAggregator(ForwardingHook hook, ConstraintFilter filter) {
    forwardingHook = hook;
    forwardingHook.traceHook(ForwardingHook.TRACE_CTOR, "ResultAggregator(ForwardingHook, ConstraintFilter)");
    
    constraintFilter = filter;
    resultStore = new Hashtable();
  }  
  

  public synchronized void aggregate(CrawlResult result) {
    
    forwardingHook.traceHook(ForwardingHook.TRACE_ENTRY, "aggregate(CrawlResult)");
       
    Integer tid = null;
    
    // do the right thing
    if (result.getType()) {
      // we just encountered a composite entity, handle it here...
      if (!firedCompositeResult(result)) {
            
        // if we just received an object and we are not in a position
        // to fire the results, then store the object so we can aggregate
        // the sizes into its total.
        tid = new Integer(result.getTransactionID());
        // Only composites still waiting on children are stored, keyed by their own transaction id.
        // A second composite with the same id replaces the first.
        resultStore.put(tid, result);
      }
         
    } else {
      
      // single page, must aggregate the size with its parent if it
      // has a parent that is still being completed...
      tid = new Integer(result.getReferringTransactionID());
      // A page whose parent is not pending, because it already fired or was never stored, is
      // forwarded without aggregation.
      if (resultStore.containsKey(tid)) {
        
        CrawlResult parent = (CrawlResult)resultStore.get(tid);
        parent.addAggregateSize(result.getContentLength());
        // Example: a parent waiting on 2 pages fires when the second page arrives and the count
        // reaches 0. The parent is forwarded before that last page.
        parent.setUnaggregatedResults(parent.getUnaggregatedResults() - 1);
        
        // let's see if the filtering of the previous result has made this a 
        // candidate for an update...
        if (firedCompositeResult(parent)) {
          // remove the entry
          resultStore.remove(tid);
        }
      }
      
      // in either case, press on
      forwardingHook.dataHook(result);
    }
    
    forwardingHook.traceHook(ForwardingHook.TRACE_EXIT, "aggregate(CrawlResult)");
  }
  
  
  /**
   * Forwards every pending composite without the page-size check and does not remove them, so a
   * second call forwards them again.
   */
  public void purge() {
   
    // in some cases we may want to purge the aggregator
    // of any results that were not properly closed.
    Enumeration e = resultStore.keys();
    while (e.hasMoreElements()) {
      
      Integer tid = (Integer)e.nextElement();
      CrawlResult result = (CrawlResult)resultStore.get(tid);
      forwardingHook.dataHook(result);
    }
  }
  
  
  public int size() {
    return resultStore.size();
  }

  
  private boolean firedCompositeResult(CrawlResult result) {
    
    boolean val = false;
    // Zero or a negative count means no children are outstanding.
    if (result.getUnaggregatedResults() <= 0) {
      
      constraintFilter.triggerPageSize(result);
      
      forwardingHook.dataHook(result);
      val = true;
      
    }      
    return val;
  }
}
