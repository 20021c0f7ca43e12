/*
 * Runs one web crawl per execute() call and passes what the crawler reports through a data
 * forwarder to file loggers and forwarders. A static block sets up a shared trace service from an
 * optional "siteinvestigator" resource bundle, and an inner hook class writes labelled messages to
 * it. start() copies the task's parameters and constraints into the WebCrawler and then registers
 * the forwarder's filters, so it must run before execute(): those filters take the crawler's
 * constraint values. execute() uses a static flag under a lock so that a second crawl is refused
 * while one runs, applies bundle switches, adds a per-run report logger, runs the crawl and cleans
 * up. stop() asks the crawler to stop.
 */
package com.syrerio.xtela.crawler.controllers;

import com.syrerio.xtela.core.framework.event.EventDispatcher;
import com.syrerio.xtela.core.framework.event.EventDispatcherProxy;
import com.syrerio.xtela.core.framework.wmi.WmiException;
import com.syrerio.xtela.core.objectmodel.crawler.CrawlerAbstractTask;
import com.syrerio.xtela.core.objectmodel.crawler.CrawlerTaskConstraints;
import com.syrerio.xtela.core.objectmodel.crawler.CrawlerTaskParameters;
import com.syrerio.xtela.core.objectmodel.kernel.DBNoSuchElementException;
import com.syrerio.xtela.core.objectmodel.kernel.DBSyncException;
import com.syrerio.xtela.core.objectmodel.kernel.PDDateTime;
import com.syrerio.xtela.core.objectmodel.resources.EndPoint;
import com.syrerio.xtela.core.task.ExecutionFailedException;
import com.syrerio.xtela.core.task.Parameters;
import com.syrerio.xtela.core.task.TaskConstraints;
import com.syrerio.xtela.core.util.Trace;
import com.syrerio.xtela.core.util.TraceService;
import com.syrerio.xtela.crawler.WebCrawler;
import com.syrerio.xtela.crawler.common.ForwardingHook;
import com.syrerio.xtela.crawler.common.models.AuthRealm;
import com.syrerio.xtela.crawler.common.models.ConstraintViolation;
import com.syrerio.xtela.crawler.common.models.CrawlResult;
import com.syrerio.xtela.crawler.forwarding.DataForwarder;
import com.syrerio.xtela.crawler.forwarding.filters.CompressedReportLogger;
import com.syrerio.xtela.crawler.forwarding.filters.DebugXSiteForwarder;
import com.syrerio.xtela.crawler.forwarding.filters.HistoricalFileLogger;
import com.syrerio.xtela.crawler.forwarding.filters.HistoricalXSiteForwarder;
import com.syrerio.xtela.crawler.forwarding.filters.RealtimeFileLogger;
import com.syrerio.xtela.crawler.forwarding.filters.RealtimeXSiteForwarder;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Extends the crawler task base, whose getters (parameters, constraints, task, endpoint and
 * constraints IDs, name) supply every setting this controller passes on.
 */
public class TaskCrawlerController extends CrawlerAbstractTask {
  
  /**
   * One crawler per controller; start() and propertyChanges() configure it before the crawl, and
   * clear() is called on it after every crawl, successful or not.
   */
  private WebCrawler            webCrawler        = new WebCrawler();
  /**
   * Registered as the crawler's property-change listener in addDataFilters; execute() starts
   * forwarding only around the crawl and around the refusal notice.
   */
  private  DataForwarder         dataForwarder     = new DataForwarder();
  /**
   * Static, so it is shared by every controller instance in the class loader, and at most one of
   * them crawls at a time; it is read and written only while holding runningLock.
   */
  private  static Boolean       running           = null;
  private  static final Object  runningLock       = new Object();
  /**
   * Per-instance flag that is true while this controller's own crawl runs; the refusal path reads
   * it to avoid stopping forwarding that its own crawl is still using.
   */
  private boolean               crawling          = false;
  /**
   * Set once by the static block; every TaskForwardingHookImpl writes through it, and the static
   * block runs before any instance exists.
   */
  private  static TraceService  traceService      = null;
  private  static ResourceBundle configuration    = null;
  /**
   * Hook for the controller's own messages, labelled CONTROLLER; addDataFilters gives the
   * forwarders separate hooks with their own labels.
   */
  private TaskForwardingHookImpl taskForwardingHookImpl = new TaskForwardingHookImpl("CONTROLLER");
       
    /**
     * Prefixes each message with its data type label and writes it to the shared trace service;
     * the loc argument is ignored, and only the info and debug methods write anything.
     */
    private class TaskForwardingHookImpl implements ForwardingHook {
        private String dataType;
        
        TaskForwardingHookImpl( String dataType ){
            this.dataType = dataType;
        }
        
        public void infoHook(String loc, String msg) {
           traceService.log(12, 1,
              dataType + " INFO  --  " + msg);          
        }
        public void debugHook (String loc, String msg){
           traceService.log(12, 1,
              dataType + " DEBUG  --  " + msg);
        }
        /**
         * Only t.toString() is written, so the message and class appear but no stack trace.
         */
        public void debugHook (String loc, Throwable t){
           traceService.log(12, 1,
              dataType + " THROWABLE  --  " + t.toString());
        }
        public void dataHook(CrawlResult crawl_result) {
            // ... not implemented
        }
        public void dataHook (ConstraintViolation v){
            // ... not implemented
        }
        public void traceHook(String loc, String msg) {
            // ... not implemented
        }

    }
  
  
  /**
   * Event type passed as the first argument of the notify call in dispatchEvent.
   */
  private final static String SITASKEVENT = "0x100000";
  /**
   * Replaced by a new proxy on every dispatchEvent call rather than kept between calls.
   */
  private EventDispatcher eventDispatcher;

  static {
    running = Boolean.FALSE;                // Used to indicate the execution of a CRAWL
                                            // If there is a previous CRAWL still running
                                            // don't start a new one
    String tsName       = "com.syrerio.xtela.core.util.DefaultTraceService";
    // Default trace switch string, used when the bundle or its "trace.switches" key is missing.
    String traceSwitch  = new StringBuffer(String.valueOf(new Integer(1))).append("-")
                      .append(new Integer(12))
                      .append(".")
                      .append(new Integer(0)).toString();
    String traceClass     = "SiteInvestigator";
    boolean timeStamp     = false;
    try {
      // If the bundle cannot be found, configuration stays null, and addDataFilters and
      // propertyChanges check for that before reading keys.
      configuration = ResourceBundle.getBundle("siteinvestigator");
    } catch (MissingResourceException e) { }
    // Each key is read in its own try, so a missing key keeps its default and the others are still
    // read; without the bundle every key keeps its default.
    if (configuration != null) {
      try { 
        tsName = configuration.getString("trace.service");
      } catch (MissingResourceException e) { }
      try { 
        traceSwitch = configuration.getString("trace.switches");
      } catch (MissingResourceException e) { }
      try {
        // Boolean.valueOf gives true only for "true" in any letter case; any other text gives
        // false.
        timeStamp = Boolean.valueOf(configuration.getString("trace.timestamp")).booleanValue();
      } catch (MissingResourceException e) { }
      try {
        traceClass = configuration.getString("trace.identity");
      } catch (MissingResourceException e) { }
    }
    // The service is loaded by the resolved name and then given the switches, timestamp flag and
    // identity chosen above.
    traceService = Trace.loadService(tsName);
    traceService.setSwitches(traceSwitch);
    traceService.setTimestamp(timeStamp);
    traceService.setClass(traceClass);
  }

  public TaskCrawlerController() {
    super();
  }

  public TaskCrawlerController(String resource) {
    super(resource);
  }

  /**
   * Because of the non-short-circuit &, constraints are read even when the parameters fail. The
   * filters are added even when initialisation fails.
   */
  public boolean start() {
    // True only when both objects are the crawler-specific types and the root URL parses.
    boolean initialised =
    populateParameters(getParameters()) &
    populateConstraints(getTaskConstraints());
    // Must follow the two populate calls, because the forwarders are built from the page sizes and
    // constraint lists the crawler holds at this point.
    addDataFilters();
    return initialised;
  }

  public void execute() throws ExecutionFailedException {     

    // Check and set happen under one lock, so two concurrent calls cannot both see the flag as
    // false and both crawl.
    synchronized (runningLock) {
      // If crawler is found to be already running,
      // refuse to start and exit by throwing an ExecutionFailedException.
      if ( running.booleanValue() ) {     
        // This timestamp goes to dispatchEvent as its ObjectID argument.
        String timestamp = PDDateTime.toValue(new Date()).toString();
        // Forwarding is started only around the refusal notice and stopped again before the throw,
        // unless this controller's own crawl is forwarding through it: then it is left running.
        if ( !crawling )
        dataForwarder.startForwarding();
        
        // Trace event
        taskForwardingHookImpl.infoHook("INFO", "Attempting to enter execute()... Failed.");

        // Trace to  SI
        taskForwardingHookImpl.infoHook("INFO", "Crawler is currently running. Cannot execute Crawler sessions concurrently.");

        // Dispatch event
        dispatchEvent(SITASKEVENT, 30, getEndPointID(), timestamp, getTaskID(), 
            new StringBuffer("Job Name=\"").append(getName()).append("\" ")
               .append("Crawler is currently running. Cannot execute")
               .append(" Crawler sessions concurrently.").toString());
        if ( !crawling )
        dataForwarder.stopForwarding();
            throw new ExecutionFailedException("Crawler is currently running... " +
            "Cannot execute Crawler sessions concurrently."); 
      } 
      // Set before the lock is released; the finally at the end of the method resets it on every
      // path after this point.
      running = Boolean.TRUE;
      crawling = true;
    }

    taskForwardingHookImpl.infoHook("INFO", "Attempting to enter execute()... Succeeded.");    
    // The bundle switches are reapplied on every run, after the task parameters set in start(), so
    // for the same crawler setting the bundle value wins.
    propertyChanges();
    
    try {
        // If this property is unset, the value is null, new File(null) throws
        // NullPointerException, and the catch below reports it as an ExecutionFailedException.
        String taskHome = System.getProperty("xs.user.dir");

        // Built per run from the task ID, name, endpoint ID, the crawler's root URL and the
        // endpoint name looked up from the database.
        CompressedReportLogger logger = new CompressedReportLogger(new File(taskHome), this.getTaskID(),
                                                            this.getName(),this.getEndPointID(),
                                                            this.webCrawler.getRootURL().toString(),
                                                            this.getEndpointName(this.getEndPointID()));
     dataForwarder.addFilter (logger);
        // Forwarding brackets only the crawl, and the inner finally stops it even when startCrawl
        // throws.
        dataForwarder.startForwarding();
        try {
          this.webCrawler.startCrawl();
        } finally {
          dataForwarder.stopForwarding();
          // The per-run logger is removed, even when the crawl throws, so the next execute() does
          // not write into it.
          dataForwarder.removeFilter ( logger );
          this.webCrawler.clear();
        }
    } catch( Exception e){
      synchronized (runningLock) { 
        running = Boolean.FALSE;
      }
      taskForwardingHookImpl.debugHook("DEBUG_MESSAGE", 
          "In TaksCrawlerController.execute():\n"
          + "Unanticipated exception:\n");
       taskForwardingHookImpl.debugHook("DEBUG_THROWABLE", e);
       taskForwardingHookImpl.infoHook("INFO", "In TaksCrawlerController.execute():\nUnanticipated exception:\n");
       throw new ExecutionFailedException("Unanticipated exception: " + e.getMessage());
    } finally {
      // Reset on success and on failure, so a failed run never blocks later calls to execute().
      synchronized (runningLock) { 
        running = Boolean.FALSE;
        crawling = false;
      }
    }
  }

  /**
   * The cause argument is not used; the request goes straight to the crawler.
   */
  public void stop(int cause) {    
    webCrawler.stopCrawl();                    
  }

  /**
   * Hooks the forwarder to the crawler, then adds filters in a fixed order: the two file loggers,
   * only when the bundle has their keys, and then the three forwarders.
   */
  private void addDataFilters () {
      webCrawler.addPropertyChangeListener( dataForwarder );
      String fs = System.getProperty ( "file.separator" );      
      // Example: xs.user.dir "/opt/x" and separator "/" give "/opt/x/logs/", to which the
      // configured log file name is appended.
      String logDIR = System.getProperty( "xs.user.dir" ) + fs + "logs" + fs;
      //HISTORICAL XML LOG FILE LOGGER
      try {
        // A missing key throws before addFilter runs, so that logger is skipped and the remaining
        // filters are still added.
        if ( configuration != null )
        dataForwarder.addFilter ( new HistoricalFileLogger( logDIR + configuration.getString("logfile.statistical") ) );
      } catch ( MissingResourceException mre ){ /* trap */ }
      // REALTIME XML LOG FILE LOGGER
      try {
        if ( configuration != null )      
        dataForwarder.addFilter ( new RealtimeFileLogger( logDIR + configuration.getString("logfile.realtime") ) );
      } catch ( MissingResourceException mre ){ /* trap */ }
      // DEBUG XML SITE INVESTIGATOR FORWARDER
      dataForwarder.addFilter ( new DebugXSiteForwarder( 
                                  this.getTaskID() 
                                  ,this.getTaskConstraintsID() 
                                  ,this.getEndPointID() 
                                  ,traceService
                                  ,webCrawler.getMinPageSize()
                                  ,webCrawler.getMaxPageSize()
                                  ,webCrawler.getResponseCodeConstraints()
                                  ,webCrawler.getContentViolationConstraints()
                                  ,webCrawler.getContentValidationConstraints() ) 
                              );
      // REALTIME XML SITE INVESTIGATOR FORWARDER
      dataForwarder.addFilter ( new RealtimeXSiteForwarder( this.getTaskID() 
                                  ,this.getTaskConstraintsID() 
                                  ,this.getEndPointID() 
                                  ,webCrawler.getMinPageSize() 
                                  ,webCrawler.getMaxPageSize() 
                                  ,webCrawler.getResponseCodeConstraints()
                                  ,webCrawler.getContentViolationConstraints() 
                                  ,webCrawler.getContentValidationConstraints() 
                                  ,getName()
                                  ,new TaskForwardingHookImpl( "REALTIME" ) ) 
                              );
      // HISTORICAL XML SITE INVESTIGATOR FORWARDER
      dataForwarder.addFilter ( new HistoricalXSiteForwarder( this.getTaskID() 
                                  ,this.getTaskConstraintsID() 
                                  ,this.getEndPointID() 
                                  ,webCrawler.getMinPageSize() 
                                  ,webCrawler.getMaxPageSize()
                                  ,webCrawler.getResponseCodeConstraints()
                                  ,webCrawler.getContentViolationConstraints()
                                  ,webCrawler.getContentValidationConstraints() 
                                  ,new TaskForwardingHookImpl( "HISTORICAL" ) ) 
                              );      
  }
  /**
   * Without the bundle nothing changes; with it, each key is applied on its own, so a missing key
   * leaves that crawler setting as it was.
   */
  private void propertyChanges () {
    if (configuration == null) return;
    try {
        String  strSwitch = configuration.getString("switch.robots");
        webCrawler.setObeyRobots(Boolean.valueOf(strSwitch).booleanValue());  
    } catch (MissingResourceException e) { }
    try {
        // Uses the same "trace.identity" key the static block uses for the trace class.
        webCrawler.setAgentName(configuration.getString("trace.identity"));
    } catch (MissingResourceException e) { }
    try { 
        // Example: "mailto ftp" gives {"mailto", "ftp"}; repeated spaces are skipped, and an empty
        // value gives a zero-length array.
        String protocols = configuration.getString("crawler.protocols");
        StringTokenizer st = new StringTokenizer( protocols, " " );
        String [] protocolExclusion = new String [ st.countTokens() ];
        // The array length equals the token count, so both loop conditions end together.
        for ( int i=0; st.hasMoreTokens() && ( i < protocolExclusion.length ); i++)
           protocolExclusion[i] = st.nextToken();
        webCrawler.setProtocolExclusions(protocolExclusion);
    } catch (MissingResourceException e) { }
    try {
        String strSwitch = configuration.getString("switch.outsidedomains");
        webCrawler.setCheckOutsideDomains(
                             Boolean.valueOf(strSwitch).booleanValue());
    } catch (MissingResourceException e) { }    
  }


  /**
   * Returns "" when either database exception occurs; any unchecked exception reaches execute(),
   * which reports it as an ExecutionFailedException.
   */
  private String getEndpointName(String endpointID) {
    String endpointName = "" ;
    try {
      EndPoint endpoint = new EndPoint(endpointID);
      endpoint.sync();
      endpointName = endpoint.getName();
    } catch( DBSyncException dbex ){
      taskForwardingHookImpl.debugHook( "DEBUG_MESSAGE", new StringBuffer( "Can not retrieve End point name: EndpointID: " )
                  .append(endpointID ).toString() );
      taskForwardingHookImpl.infoHook( "INFO", new StringBuffer( "Can not retrieve End point name: EndpointID: " )
                  .append(endpointID ).toString() );
    } catch( DBNoSuchElementException dbex ){
      taskForwardingHookImpl.debugHook( "DEBUG_MESSAGE", new StringBuffer( "Can not retrieve End point name: EndpointID: " )
                  .append(endpointID ).toString() );
      taskForwardingHookImpl.infoHook( "INFO", new StringBuffer( "Can not retrieve End point name: EndpointID: " )
                  .append(endpointID ).toString() );
    }    
    return endpointName;
  }

  /* At this point in time the getRootURL() should point to the
     pointOfEntry of the webCrawler.
   */
  private boolean populateParameters(Parameters p){
    // Stays false unless p is CrawlerTaskParameters and the root URL parses; all the other
    // settings are applied even when the URL fails.
    boolean valid = false;
    if ( p instanceof CrawlerTaskParameters ) {
      CrawlerTaskParameters ctp = (CrawlerTaskParameters) p;
      this.webCrawler.setProxyUsername(ctp.getProxyUserName());
      this.webCrawler.setProxyPassword(ctp.getProxyPassword());
      String [] realmList = ctp.getRealmList();
      this.webCrawler.setAuthRealms( recomposeRealms( realmList ) );
      this.webCrawler.setAdditionalDomainInclusions(ctp.getDomainList());
      this.webCrawler.setAdditionalGlobalExclusions(ctp.getUserExclusions());
      // A value of -1 leaves the crawler's own limit in place; the same rule holds for the node
      // limit and the page sizes.
      if (ctp.getNodeDepthLimit() != -1)
         this.webCrawler.setMaxDepthLimit(ctp.getNodeDepthLimit());
      if (ctp.getNodeLimit() != -1)
         this.webCrawler.setMaxNodeLimit(ctp.getNodeLimit());
      // The cast keeps the low 16 bits, so 70000, for example, becomes 4464.
      this.webCrawler.setThrottle( (short) ctp.getEventThrottle() );
      try{
        // On MalformedURLException the crawler's root URL is left unchanged and the method returns
        // false.
        webCrawler.setRootURL(new URL(ctp.getRootURL()));
        valid = true;
      } catch (java.net.MalformedURLException mfu){
        taskForwardingHookImpl.debugHook( "DEBUG_MESSAGE", new StringBuffer( "Can't set rootURL to " )
                   .append(ctp.getRootURL() ).toString() );
        taskForwardingHookImpl.infoHook( "INFO", new StringBuffer( "Can't set rootURL to " )
                   .append(ctp.getRootURL() ).toString() );
      }
    }
    return valid;
  }

  private boolean populateConstraints(TaskConstraints tc) {
    // True whenever tc is CrawlerTaskConstraints; a response code that is not an integer throws
    // NumberFormatException out of start().
    boolean valid = false;
    if ( tc instanceof CrawlerTaskConstraints ) {
      CrawlerTaskConstraints ctc = (CrawlerTaskConstraints) tc;
      if (ctc.getMinPageSize() != -1)
         this.webCrawler.setMinPageSize(ctc.getMinPageSize());
      if (ctc.getMaxPageSize() != -1)   
         this.webCrawler.setMaxPageSize(ctc.getMaxPageSize());
      this.webCrawler.setContentValidationConstraints(ctc.getVerificationList());
      this.webCrawler.setContentViolationConstraints(ctc.getConstraintList());
      // Example: {"200", "404"} becomes {200, 404}; parseInt does not trim, so " 200" throws.
      String [] rc = ctc.getResponseCodeList();
      int [] responseCodes = new int[ rc.length ];
      for (int i=0 ; i<responseCodes.length; i++ )
        responseCodes[i] = Integer.parseInt( rc[i] );
      this.webCrawler.setResponseCodeConstraints(responseCodes);
      valid = true;
    }
    return valid;
  }
   
  /**
   * Produces one AuthRealm per input string, in order; a string with fewer than three tokens gives
   * an AuthRealm with nothing set.
   */
  private AuthRealm[] recomposeRealms( String[] authrealms ) {
     AuthRealm[] realms = new AuthRealm[authrealms.length];
     for ( int i=0; i<authrealms.length; i++)   {
        StringTokenizer st = new StringTokenizer( authrealms[i], CrawlerTaskParameters.realmDelimiter );
        realms[i] = new AuthRealm();
        if ( st.countTokens() >= 3 ) {
          realms[ i ].setUsername( st.nextToken() );
          realms[ i ].setPassword( st.nextToken() );
          // nextToken("") switches to an empty delimiter set, so the rest of the string from the
          // current position becomes the realm name, including any further delimiter characters,
          // and only surrounding whitespace is trimmed.
          realms[ i ].setRealmName( st.nextToken("").trim() );
        }
     }
     return realms;
  }

  /**
   * Builds a new dispatcher proxy and sends the event; every exception is traced and swallowed, so
   * the refusal path in execute() still reaches its own throw.
   */
  private void dispatchEvent ( String EventType, int EtelaEventType
           ,String EndPointID, String ObjectID, String TaskID, String EventMessage ) {
    try{
        eventDispatcher = new EventDispatcherProxy();
        eventDispatcher.notify(EventType, EtelaEventType, getEndPointID()
                   , EndPointID, ObjectID, TaskID, getTaskConstraintsID(), EventMessage);
    } catch(WmiException wmi){
      taskForwardingHookImpl.debugHook("DEBUG_MESSAGE", "WmiException in: TaskCrawlerController.dispatchEvent()\n");
      taskForwardingHookImpl.debugHook("DEBUG_THROWABLE", wmi);
      taskForwardingHookImpl.infoHook("INFO", "The Event Dispatcher has encountered a critical problem while"
                    + " attempting to notify the following event");
    } catch (MalformedURLException mal ) {
      taskForwardingHookImpl.debugHook("DEBUG_MESSAGE", "Problem encountered TaskCrawlerController.dispatchEvent()\n.");
      taskForwardingHookImpl.debugHook("DEBUG_THROWABLE", mal);
      taskForwardingHookImpl.infoHook("INFO", "Problem encountered TaskCrawlerController.dispatchEvent()\n"
                   + ". Malformed URLException");
    } catch (IOException io) {
      taskForwardingHookImpl.debugHook("DEBUG_MESSAGE", "IOException in: TaskCrawlerController.dispatchEvent()\n");
      taskForwardingHookImpl.debugHook("DEBUG_THROWABLE", io);
      taskForwardingHookImpl.infoHook("INFO", "The Event Dispatcher has encountered a critical problem while"
                   + " attempting to notify the following event");
    } catch (Exception e) {
      taskForwardingHookImpl.debugHook("DEBUG_MESSAGE", "Exception in: TaskCrawlerController.dispatchEvent()\n");
      taskForwardingHookImpl.debugHook("DEBUG_THROWABLE", e);
      taskForwardingHookImpl.infoHook("INFO", "The Event Dispatcher has encountered a critical problem while"
                   + " attempting to notify the following event");
    }
  }
}
