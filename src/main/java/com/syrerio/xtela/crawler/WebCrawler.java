package com.syrerio.xtela.crawler;

import com.syrerio.xtela.availability.net.HttpURLConnectionHelper;
import com.syrerio.xtela.core.appsupport.parser.sax.util.DocumentEventMulticaster;
import com.syrerio.xtela.core.appsupport.parser.sax.util.ErrorEventMulticaster;
import com.syrerio.xtela.crawler.common.CullingProcessor;
import com.syrerio.xtela.crawler.common.ForwardingHook;
import com.syrerio.xtela.crawler.common.RelativeResolver;
import com.syrerio.xtela.crawler.common.TraversalHistory;
import com.syrerio.xtela.crawler.common.URLInclusionQualifier;
import com.syrerio.xtela.crawler.common.models.AuthRealm;
import com.syrerio.xtela.crawler.common.models.ConnectionInfo;
import com.syrerio.xtela.crawler.common.models.ConstraintViolation;
import com.syrerio.xtela.crawler.common.models.CrawlResult;
import com.syrerio.xtela.crawler.common.models.QualifiedURL;
import com.syrerio.xtela.crawler.parsing.RobotsParser;
import com.syrerio.xtela.crawler.parsing.handlers.DirectiveSelectiveDocumentHandler;
import com.syrerio.xtela.crawler.parsing.handlers.InlineSelectiveDocumentHandler;
import com.syrerio.xtela.crawler.parsing.handlers.TraversalSelectiveDocumentHandler;
import com.syrerio.xtela.crawler.testing.ConstraintFilter;
import com.syrerio.xtela.crawler.util.URLStackQueue;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.ParserFactory;

/**
 *  This class is the primary abstraction for all Web interrogation and
 *  caching activity that will be invoked during use of the Site
 *  Investigator tool. It is a general purpose web crawler designed to
 *  exhaustively locate and cache certain web pages. Unless disabled, it
 *  honours robots.txt exclusions. Configuration of this class is
 *  implemented via variety of setters and the parameter envelope that accompanies
 *  these.
 *  <p>
 *  Once the crawl has been initiated, most of the setters for the crawl
 *  argument parameters are locked out.
 *
 *
 * @see TraversalHistory
 * @see CrawlResult
 * @see URLInclusionQualifier
 * @see RelativeResolver
 * @see CullingProcessor
 */
public class WebCrawler {

    //Configuration Parameters
    private URL rootURL;
    private String proxyUsername;
    private String proxyPassword;
    private String[] contentValidationConstraints;
    private String[] contentViolationConstraints;
    private int[] responseCodeConstraints;
    private AuthRealm[] authRealms;
    private int maxDepthLimit;
    private int maxNodeLimit;
    private int minPageSize;
    private int maxPageSize;
    private long maxTimeLimit;
    private int nodesQueued;
    private int nodesVisited;
    private int currentDepth;
    private long currentTime;
    private int throttle;

    //Internal Components
    private String[] domainAliases;
    private URLStackQueue urlStackQueue;
    private CullingProcessor compositeCuller;
    private CullingProcessor atomicCuller;
    private URLInclusionQualifier urlInclusionQualifier;
    private TraversalHistory traversalHistory;
    private RelativeResolver relativeResolver;
    private boolean immutable;

    //Last results forwarded through the data hooks
    private CrawlResult crawlResult;
    private ConstraintViolation constraintViolation;

    //SIT Specific: Implementing Event Management and Parsing
    private PropertyChangeSupport propertyChangeSupport;

    //SIT Specific: Parsing capabilities
    private Parser parser;
    private DocumentEventMulticaster documentEventMulticaster;
    private ErrorEventMulticaster errorEventMulticaster;
    private CrawlerForwardingHookImpl crawlForwardingHook;
    private CrawlerForwardingHookImpl parseForwardingHook;
    private ConstraintFilter constraintFilter;
    private ConnectionProcessor connectionProcessor;

    //Internal Control
    private int exitStatus;
    private boolean shouldTrace;
    private volatile boolean shouldRun;
    private long timeToSleep;
    private boolean obeyRobots;

    //Constants
    public static final String CRAWLER_NAME = "SiteInvestigator";
    public static final String CRAWLER_VERSION = "1.5";
    /**
     * "SiteInvestigator/1.5" by default. It is the agent for both connections and robots.txt
     * matching, and it is read when the crawl starts.
     */
    private String agentName = CRAWLER_NAME + "/" + CRAWLER_VERSION;
    public static final short SESSION_COMPLETE = 0;
    public static final short SESSION_INCOMPLETE = 1;
    public static final short DEPTH_LIMIT_EXCEEDED = 2;
    public static final short NODE_LIMIT_EXCEEDED = 4;
    public static final short TIME_LIMIT_EXCEEDED = 8;
    public static final short USER_INTERRUPTED = 16;
    public static final short UNANTICIPATED_ERROR = 32;
    public static final short NO_ERROR = 256;

    //SIT Specific constructor
    public WebCrawler() {

        //Global Initializations
        immutable = false;
        shouldRun = true;
        // 256 + 1 = 257 means "running, nothing went wrong". startCrawl turns exactly this value
        // into SESSION_COMPLETE at the end; any stopCrawl replaces it first.
        exitStatus = WebCrawler.NO_ERROR + WebCrawler.SESSION_INCOMPLETE;
        domainAliases = new String[0];

        //Initialize SIT Hooks (for specialized forwarding)
        crawlForwardingHook = new CrawlerForwardingHookImpl("CRAWLING");
        parseForwardingHook = new CrawlerForwardingHookImpl("PARSING");
        propertyChangeSupport = new PropertyChangeSupport(this);

        //Configure containment objects
        traversalHistory = new TraversalHistory(crawlForwardingHook);
        urlStackQueue = new URLStackQueue();
        compositeCuller = new CullingProcessor(crawlForwardingHook, traversalHistory);
        atomicCuller = new CullingProcessor(crawlForwardingHook, traversalHistory);
        relativeResolver = new RelativeResolver(crawlForwardingHook);
        urlInclusionQualifier = new URLInclusionQualifier(traversalHistory, crawlForwardingHook);
        crawlResult = new CrawlResult();
        constraintViolation = new ConstraintViolation();
        constraintFilter = new ConstraintFilter(crawlForwardingHook, traversalHistory);

        //Configure miscellaneous state-maintenance parameters.
        nodesVisited = 0;
        nodesQueued = 0;
        currentDepth = 0;
        currentTime = 0;
        // 15 sets bits 1, 2, 4 and 8. Bits 4 and 8 steer the HEAD and GET decisions in startCrawl.
        throttle = 15;

        //Default Constraints (effectively no constraints)
        maxDepthLimit = Integer.MAX_VALUE;
        maxNodeLimit = Integer.MAX_VALUE;
        maxTimeLimit = Long.MAX_VALUE;
        minPageSize = Integer.MIN_VALUE;
        maxPageSize = Integer.MAX_VALUE;

        //Default Parameters (initial values for this crawler)
        timeToSleep = 1250;
        shouldTrace = false;
        obeyRobots = true;
        proxyUsername = "";
        proxyPassword = "";

    }

    /**
     *  WARNING: Execution of this method has been engineered for single-threaded
     *  operation only.
     *
     *  This method runs the crawl:
     *
     *  <p>
     *
     *  <ul>
     *    <li>Queue the root URL at depth 0.</li>
     *    <li>Take the next URL, probe it with a HEAD request and, where the throttle and
     *        response code allow it, fetch it with a GET.</li>
     *    <li>Parse text/html content, evaluate the user-specified constraints and collect
     *        linked (composite) and inline (adjacent) nodes.</li>
     *    <li>Composite nodes are queued for the next depth; adjacent nodes are pushed onto
     *        the front of the queue at the current depth.</li>
     *    <li>Stop once the queue is empty, a node, depth or time limit is exceeded, or the
     *        crawl is stopped.</li>
     *  </ul>
     *
     * @return An <CODE>int</CODE> type representing the status code generated when the WebCrawler
     *      has terminated.
     */
    public int startCrawl() {

        crawlForwardingHook.traceHook("TRACE_ENTRY", "int startCrawl()");

        //Local parameterization and configuration
        immutable = true; //CRITICAL: Gut criterion for lockout on setters!!!
        int cleanupCounter = 0, transactionID = 0;
        long startTime = System.currentTimeMillis();
        crawlForwardingHook.infoHook("INFO", "Beginning web interrogation. All changes locked out.");
        // This local is cleared and filled for each URL. The field of the same name is separate:
        // dataHook copies each forwarded result into it, and it serves as the old value of the
        // next DATA_RESULT event.
        CrawlResult crawlResult = new CrawlResult();
        ResultAggregator resultAggregator = new ResultAggregator(crawlForwardingHook, constraintFilter);
        connectionProcessor = new ConnectionProcessor(crawlForwardingHook, agentName);
        ConnectionInfo connectionInfo = new ConnectionInfo();
        int connectionRetries = 0;
        boolean isFirstAttempt = true;

        //Validate execution state of object.
        if (rootURL == null) {
            crawlForwardingHook.infoHook("INFO_IMPORTANT", "WebCrawler was not fed a proper Root URL");
            exitStatus = UNANTICIPATED_ERROR + SESSION_INCOMPLETE;
            crawlForwardingHook.infoHook("INFO", "WebCrawler exited with status code " + exitStatus);
            crawlForwardingHook.traceHook("TRACE_EXIT", "int WebCrawler.startCrawl() with " + exitStatus);
            return exitStatus;
        }

        // Order matters here. setupConnectionProcessor needs the ConnectionProcessor created
        // above. setupGlobalExclusions fetches robots.txt through it, so proxy and realm
        // credentials must already be set. setupParser runs on every crawl because its handlers
        // bind to the current cullers, which clear() replaces.
        setupParser();
        setupConnectionProcessor();
        setupGlobalExclusions();
        setupConstraintFilter();

        //Setup the root URL
        if (!traversalHistory.urlCollision(traversalHistory.reformatURL(rootURL.toString()))) {
            nodesQueued++;
            urlStackQueue.queue(new QualifiedURL(true, rootURL.toString(), 0, transactionID));
            traversalHistory.setIDOf(rootURL.toString(), 0);
        }

        //Start the implementation logic.
        while (shouldRun && urlStackQueue.size() > 0) {

            //Update the current (running) time; the time limit is checked below.
            currentTime = System.currentTimeMillis() - startTime;

            //Periodically request a memory cleanup (every 100 URLs).
            if (++cleanupCounter > 100) {
                cleanupCounter = 0;
                requestMemCleanup();
            }

            //Get the next URL off the queue and record its Id and current depth
            QualifiedURL currentQualifiedURL = urlStackQueue.dequeue();
            currentDepth = currentQualifiedURL.getDepth();
            int referringTransactionID = currentQualifiedURL.getReferringTransactionID();

            //Make sure the transaction id gets correlate with the url in the traversal history.
            traversalHistory.setIDOf(currentQualifiedURL.getUrl(), transactionID);

            //Throw it together into a URL form
            URL qualifiedURL;
            try {
                qualifiedURL = new URL(currentQualifiedURL.getUrl());
            }
            catch (MalformedURLException MURLEx) {
                crawlForwardingHook.debugHook("DEBUG_MESSAGE", "URL Problem with:" + currentQualifiedURL.getUrl());
                crawlForwardingHook.debugHook("DEBUG_THROWABLE", MURLEx);
                // A malformed URL is skipped before the limit checks and does not consume a
                // transaction ID.
                continue;
            } // end catch

            //Bail if we go over node limit as specified in customization
            if (nodesVisited >= maxNodeLimit) {
                stopCrawl(NODE_LIMIT_EXCEEDED + SESSION_INCOMPLETE);
                break;
            }
            //Bail if we go too deep as instructed
            else if (currentDepth >= maxDepthLimit) {
                stopCrawl(DEPTH_LIMIT_EXCEEDED + SESSION_INCOMPLETE);
                break;
            }
            //Bail if we have been working for too long.
            else if (currentTime <= maxTimeLimit) {
                crawlForwardingHook.infoHook("INFO", "Now interrogating: \"" + currentQualifiedURL.getUrl() + "\"");
                crawlForwardingHook.traceHook("TRACE_STEP", "PROCESSING: transactionID=" + transactionID + " depth=" + currentDepth + " url=\"" + currentQualifiedURL.getUrl() + "\"");
            }
            else {
                stopCrawl(TIME_LIMIT_EXCEEDED + SESSION_INCOMPLETE);
                break;
            }

            //Update the current base URL for use in the relative URL resolution.
            relativeResolver.setBaseURL(currentQualifiedURL.getUrl());

            try {

                //Reset the reusable objects and setup the new transaction
                connectionInfo.clear();
                crawlResult.clear();
                urlInclusionQualifier.resetLocalDisqualifiers();

                connectionInfo.setRequestMethod("HEAD");
                connectionProcessor.scopeUrl(qualifiedURL, connectionInfo);

                //If we shouldn't download (because of MIME type) then deal with the header only thing
                if (!evalTypeMatch(connectionInfo.getMimeType(), "text/html") && ((throttle & 4) == 4)) {
                    crawlResult.setType(false);
                    crawlResult.setContentLength(connectionInfo.getContentLength());
                    crawlResult.setAggregateSize(connectionInfo.getContentLength());
                    traversalHistory.setSizeOf(currentQualifiedURL.getUrl(), connectionInfo.getContentLength());
                }

                //Otherwise fetch the page with a GET when the throttle and the response code allow it.
                else if (((throttle & 8) == 8 && connectionInfo.getResponseCode() > 199 && connectionInfo.getResponseCode() < 300) || (connectionInfo.getResponseCode() >= 400 && connectionInfo.getResponseCode() != 407 && connectionInfo.getResponseCode() != 401)) {
                    StringBuffer contentSpooler = null;
                    contentSpooler = new StringBuffer();
                    HttpURLConnection httpURLConnection = null;

                    connectionInfo.setRequestMethod("GET");
                    httpURLConnection = connectionProcessor.buildHttpURLConnection(connectionInfo);
                    httpURLConnection.connect();
                    connectionInfo.setMimeType(httpURLConnection.getContentType());
                    connectionInfo.setResponseCode(httpURLConnection.getResponseCode());
                    connectionInfo.setLastModified(httpURLConnection.getLastModified());

                    //Pages that are not successful text/html are only sized.
                    if (!evalTypeMatch(connectionInfo.getMimeType(), "text/html") || !(connectionInfo.getResponseCode() > 199 && connectionInfo.getResponseCode() < 300)) {
                        crawlResult.setType(false);
                        //Get total page length obtainable directly from the HTTPURLConnection length info
                        crawlResult.setContentLength(httpURLConnection.getContentLength());
                        crawlResult.setAggregateSize(httpURLConnection.getContentLength());
                        httpURLConnection.disconnect(); //kill the HTTP connection
                    }
                    //if the GET should work now 
                    else if (HttpURLConnectionHelper.getContent(httpURLConnection, contentSpooler)) {
                        httpURLConnection.disconnect(); //kill the HTTP connection
                        //Let the parser done its thing with the content read
                        if (currentQualifiedURL.getParseQualifier()) {
                            InputSource inputSource;
                            inputSource = new InputSource();
                            inputSource.setCharacterStream(new StringReader(contentSpooler.toString()));
                            parser.parse(inputSource);
                        }
                        crawlResult.setType(true);
                        // Both sizes count characters of the decoded content, not bytes from the
                        // wire.
                        crawlResult.setAggregateSize(contentSpooler.toString().length());
                        crawlResult.setContentLength(contentSpooler.toString().length());
                        constraintFilter.triggerContent(contentSpooler.toString(), transactionID, crawlResult, referringTransactionID);
                        // nodesVisited, which the node limit tests, counts only text/html pages
                        // read with a 2xx response; images, error pages and header-only probes
                        // never count.
                        nodesVisited++; //Only text/html pages count as visited nodes
                    }
                    else {

                        crawlResult.setType(false);
                        crawlResult.setContentLength(httpURLConnection.getContentLength());
                        crawlResult.setAggregateSize(httpURLConnection.getContentLength());
                        httpURLConnection.disconnect(); //kill the HTTP connection
                    }
                }

                //Set Necessary HTTP Tidbits
                crawlResult.setReferringTransactionID(referringTransactionID);
                crawlResult.setHost(qualifiedURL.getHost());
                crawlResult.setRequestType(connectionInfo.getRequestMethod());
                crawlResult.setURI(qualifiedURL.getFile());
                crawlResult.setProtocol(qualifiedURL.getProtocol());
                crawlResult.setPort(qualifiedURL.getPort());
                crawlResult.setProtocolVersion(connectionInfo.getProtocolVersion());
                crawlResult.setTransactionID(transactionID);
                crawlResult.setReferringURL(traversalHistory.getUrlOf(referringTransactionID));
                crawlResult.setStatus(connectionInfo.getResponseCode());
                crawlResult.setDateModified(connectionInfo.getLastModified());

                // Only the username of the last realm in the connection's realm list is reported.
                if (connectionInfo.isUsingAuthRealms()) {
                    AuthRealm[] authRealms = connectionInfo.getRealmList();
                    crawlResult.setAuthUser(authRealms[authRealms.length - 1].getUsername());
                }

                // Response code triggers run for every URL that reaches this point, including
                // those that were only probed with HEAD.
                constraintFilter.triggerResponseCode(crawlResult);

                //Make sure that if we are dealing with a page processed by the parser that we check for
                //redirects.
                if (connectionInfo.getResponseCode() > 299 && connectionInfo.getResponseCode() < 400 && currentQualifiedURL.getParseQualifier()) {
                    cullRedirects(connectionInfo.getRedirectLocation(), compositeCuller);
                }

                //Construct and add Composite Culling Requests
                compositeCuller.process(relativeResolver, urlInclusionQualifier, false);

                //Process adjacent nodes
                int cullingSize = atomicCuller.process(relativeResolver, urlInclusionQualifier, true);
                // The aggregate for a page includes the sizes returned for its adjacent nodes.
                crawlResult.addAggregateSize(cullingSize);

                //Queue the composite list
                while (compositeCuller.size() > 0) {
                    nodesQueued++;
                    compositeCuller.dequeue();
                    urlStackQueue.queue(new QualifiedURL(compositeCuller.getDomainCheck(), compositeCuller.getCullingURL().toString(), currentDepth + 1, transactionID));
                }

                //Push adjacent nodes onto the front of the queue at the current depth
                int adjacentCount = 0;
                while (atomicCuller.size() > 0) {
                    atomicCuller.dequeue();
                    urlStackQueue.push(new QualifiedURL(false, atomicCuller.getCullingURL().toString(), currentDepth, transactionID));
                    adjacentCount++;
                }

                crawlResult.setUnaggregatedResults(adjacentCount);

                // A clone is aggregated because crawlResult is cleared and refilled for the next
                // URL.
                resultAggregator.aggregate(crawlResult.getClone());
                transactionID++;
                connectionRetries = 0;
                isFirstAttempt = false;

            }
            catch (SAXException SAXEx) {
                parseForwardingHook.debugHook("DEBUG_MESSAGE", "Problem encountered in parse loop.");
                parseForwardingHook.debugHook("DEBUG_THROWABLE", SAXEx);
                continue;
            }
            catch (IOException IOEx) {
                //Retry up to five times before giving up on the URL
                if (connectionRetries < 5) {
                    crawlForwardingHook.debugHook("DEBUG_MESSAGE", "WARNING: Connection failure, attempting to retry: " + qualifiedURL.toString());
                    urlStackQueue.push(currentQualifiedURL);
                    connectionRetries++;
                }
                else {
                    crawlForwardingHook.debugHook("DEBUG_MESSAGE", "CRITICAL: Connection failure,  giving up on: \"" + qualifiedURL.toString() + "\"");
                    connectionRetries = 0;
                    crawlForwardingHook.debugHook("DEBUG_THROWABLE", IOEx);
                    crawlForwardingHook.infoHook("INFO_IMPORTANT", "The Site Investigator has encountered a critical to connection problem while attempting to access the following URL: \"" + qualifiedURL.toString() + "\"");
                    // isFirstAttempt turns false after the first fully processed URL, so
                    // INFO_CONNECT_PROBLEM is raised only while no URL has yet succeeded,
                    // typically an unreachable root.
                    if (isFirstAttempt) {
                        crawlForwardingHook.infoHook("INFO_CONNECT_PROBLEM", "The Site Investigator has encountered a critical connection problem while attempting to access the following URL: \"" + qualifiedURL.toString() + "\"");
                    }
                }
                continue;
            }
            catch (Exception UEx) {
                if (connectionRetries < 5) {
                    crawlForwardingHook.debugHook("DEBUG_MESSAGE", "WARNING: Unanticipated Exception, attempting to retry: " + qualifiedURL.toString());
                    crawlForwardingHook.debugHook("DEBUG_THROWABLE", UEx);
                    urlStackQueue.push(currentQualifiedURL);
                    connectionRetries++;
                }
                else {
                    crawlForwardingHook.debugHook("DEBUG_MESSAGE", "CRITICAL: Unanticipated Exception,  giving up on: \"" + qualifiedURL.toString() + "\"");
                    connectionRetries = 0;
                    crawlForwardingHook.debugHook("DEBUG_THROWABLE", UEx);
                    crawlForwardingHook.infoHook("INFO_IMPORTANT", "The Site Investigator has encountered an unanticipated critical failure while attempting to access the following URL: \"" + qualifiedURL.toString() + "\"");
                    if (isFirstAttempt) {
                        crawlForwardingHook.infoHook("INFO_CONNECT_PROBLEM", "The Site Investigator has encountered a critical connection problem while attempting to access the following URL: \"" + qualifiedURL.toString() + "\"");
                    }
                }
                continue;
            }
            catch (Error ErEx) {
                crawlForwardingHook.debugHook("DEBUG_MESSAGE", "CRITICAL: Unanticipated Error (!!),  giving up on: \"" + qualifiedURL.toString() + "\"");
                crawlForwardingHook.debugHook("DEBUG_THROWABLE", ErEx);
                crawlForwardingHook.infoHook("INFO_IMPORTANT", "The Site Investigator has encountered an unanticipated critical failure while attempting to access the following URL: \"" + qualifiedURL.toString() + "\"");
                continue;
            }
        } // end while


        if (resultAggregator.size() > 0) {
            crawlForwardingHook.debugHook("DEBUG_MESSAGE", "WARNING: Result Aggregator did not finish processing... Now purging remainder of results.");
            resultAggregator.purge();
        }

        //Finished this crawl, set exit status to no errors and complete!
        if (exitStatus == NO_ERROR + SESSION_INCOMPLETE) {
            exitStatus = SESSION_COMPLETE;
        }
        crawlForwardingHook.infoHook("INFO_IMPORTANT", "The Site Investigator has finished with the following " + " termination status: " + makeSenseOfExitCode(exitStatus));

        //CRITICAL: Flushing of queue essential to use agent in subsequent operations!!!!
        while (urlStackQueue.size() > 0) {
            urlStackQueue.pop();
        }

        crawlForwardingHook.traceHook("TRACE_EXIT", "int WebCrawler.startCrawl() with " + exitStatus);
        return exitStatus;
    }

    //Controlled abort of running process
    private void stopCrawl(int exitCode) {
        crawlForwardingHook.traceHook("TRACE_ENTRY", "void WebCrawler.stopCrawl(int)");

        // shouldRun is tested only at the top of the loop, so the URL being processed finishes
        // first. It is reset only by the constructor and clear(), so calling startCrawl again
        // without clear() ends the loop at once.
        shouldRun = false;
        exitStatus = exitCode;
        crawlForwardingHook.traceHook("TRACE_EXIT", "void WebCrawler.stopCrawl(int)");

    }

    public void stopCrawl() {
        crawlForwardingHook.traceHook("TRACE_ENTRY", "void WebCrawler.stopCrawl()");
        stopCrawl(USER_INTERRUPTED + SESSION_INCOMPLETE);
        crawlForwardingHook.infoHook("INFO_IMPORTANT", "A request was issued to STOP the task.");
        crawlForwardingHook.traceHook("TRACE_EXIT", "void WebCrawler.stopCrawl()");

    }

    private void setupParser() {
        crawlForwardingHook.traceHook("TRACE_ENTRY", "void WebCrawler.setupParser()");


        crawlForwardingHook.infoHook("INFO", "Now attempting to set up parsers and associated handlers.");

        // The result is only logged; setup continues either way.
        if (Compiler.compileClasses("com.syrerio.xtela.availability.parsers.sax.HTMLParser")) {
            crawlForwardingHook.infoHook("INFO", "Attempt to compile parser and handler classes was successful." + "(JIT VM installed)");
        }
        else {
            crawlForwardingHook.infoHook("INFO", "Attempt to compile parser and handler classes failed. "
                    + "(JIT VM either not installed or disabled.)");
        }
        try {

            parser = ParserFactory.makeParser("com.syrerio.xtela.core.appsupport.parser.sax.HTMLParser");
            //Note: WebCrawler will always guarantee use of document events
            documentEventMulticaster = new DocumentEventMulticaster(parser);
            // The multicaster is the parser's only document handler and fans events out. The
            // traversal handler fills the composite culler with next-depth links; the inline and
            // directive handlers fill the atomic culler at the current depth.
            parser.setDocumentHandler(documentEventMulticaster);

            documentEventMulticaster.addHandler(new TraversalSelectiveDocumentHandler(compositeCuller, urlInclusionQualifier, relativeResolver, constraintFilter, crawlForwardingHook));
            documentEventMulticaster.addHandler(new InlineSelectiveDocumentHandler(atomicCuller, urlInclusionQualifier, relativeResolver, constraintFilter, crawlForwardingHook));
            documentEventMulticaster.addHandler(new DirectiveSelectiveDocumentHandler(atomicCuller, urlInclusionQualifier, relativeResolver, constraintFilter, crawlForwardingHook, obeyRobots));
        } // try
        catch (IllegalAccessException IAcEx) {
            crawlForwardingHook.debugHook("DEBUG_MESSAGE", "Not allowed to bind parser in this environment!");
            crawlForwardingHook.debugHook("DEBUG_THROWABLE", IAcEx);
        } // catch
        catch (InstantiationException InsEx) {
            crawlForwardingHook.debugHook("DEBUG_MESSAGE", "Not able to instantiate parser!");
            crawlForwardingHook.debugHook("DEBUG_THROWABLE", InsEx);
        } // catch
        catch (ClassNotFoundException CNFEx) {
            crawlForwardingHook.debugHook("DEBUG_MESSAGE", "Not able to find class!");
            crawlForwardingHook.debugHook("DEBUG_THROWABLE", CNFEx);
        } // catch


        crawlForwardingHook.traceHook("TRACE_EXIT", "void WebCrawler.setupParser()");
    }

    private void setupGlobalExclusions() {
        crawlForwardingHook.traceHook("TRACE_ENTRY", "void WebCrawler.setupGlobalExclusions()");

        RobotsParser robotsParser = new RobotsParser(parseForwardingHook, agentName);

        //Note: Initializes domains list with root domain
        String[] domains = new String[domainAliases.length + 1];
        domains[0] = rootURL.getHost().toLowerCase();

        if (domainAliases.length > 0) {
            System.arraycopy(domainAliases, 0, domains, 1, domainAliases.length);
        }
        urlInclusionQualifier.setDomainsList(domains);

        // Robots exclusions are fetched once, from the root's site, for the current agent name.
        if (obeyRobots) {
            robotsParser.cullExclusions(rootURL.toString(), connectionProcessor);
            urlInclusionQualifier.addGlobalDisqualifierList(robotsParser.getExclusionsForAgent(agentName, ""));
        }

        crawlForwardingHook.traceHook("TRACE_EXIT", "void WebCrawler.setupGlobalExclusions()");
    }

    private void setupConstraintFilter() {
        crawlForwardingHook.traceHook("TRACE_ENTRY", "void WebCrawler.setupConstraintFilter()");

        // Constraints never set are passed on as null; the page-size defaults of Integer.MIN_VALUE
        // and Integer.MAX_VALUE mean no floor and no ceiling.
        constraintFilter.setResponseCodeTriggers(responseCodeConstraints);
        constraintFilter.setPageSizeFloorTrigger(minPageSize);
        constraintFilter.setPageSizeCeilingTrigger(maxPageSize);
        constraintFilter.setViolationContentTriggers(contentViolationConstraints);
        constraintFilter.setValidationContentTriggers(contentValidationConstraints);

        crawlForwardingHook.traceHook("TRACE_EXIT", "void WebCrawler.setupConstraintFilter()");
    }

    private void setupConnectionProcessor() {

        // The proxy realm is always built, with empty credentials unless the proxy setters were
        // called before the crawl.
        AuthRealm proxyRealm;

        proxyRealm = new AuthRealm();
        proxyRealm.setRealmName("PROXY");
        proxyRealm.setUsername(proxyUsername);
        proxyRealm.setPassword(proxyPassword);

        connectionProcessor.setProxyAuthInfo(proxyRealm);
        connectionProcessor.setAuthRealms(authRealms);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    private void firePropertyChange(String message, Object oldData, Object newData) {
        propertyChangeSupport.firePropertyChange(message, oldData, newData);
    }


    /**
     *  Convenience method for adding a list of entries to the global exclusion
     *  list.
     */
    public void setAdditionalGlobalExclusions(String[] arg) {
        // Not locked by immutable. These exclusions are lost when clear() replaces the qualifier.
        urlInclusionQualifier.addGlobalDisqualifierList(arg);
    }

    /**
     *  Convenience method for setting the list of protocols used by the protocol-based
     *  exclusion filter.
     */
    public void setProtocolExclusions(String[] arg) {
        // Not locked by immutable, and also lost when clear() replaces the qualifier.
        urlInclusionQualifier.setProtocolExclusionsList(arg);
    }

    /**
     *  This is a simple method for establishing whether or not the traversal should
     *  break out of the base domain.
     *
     *  Note: This method must be called before startCrawl is called. If called afterwards
     *  it will have absolutely no effects.
     */
    public void setCheckOutsideDomains(boolean arg) {
        if (!immutable) {
            urlInclusionQualifier.setObeyOutsideDomains(arg);
        }
    }

    /**
     *  This method is a convenience method for adding additional domains/aliases to the
     *  initial domain specified in the root URL.
     *
     *  <p>
     *
     *  <b>Note: This method must be called before startCrawl method is called.</b>
     */
    public void setAdditionalDomainInclusions(String[] arg) {
        // Not locked, but aliases are read only when a crawl starts, so a later change affects
        // only the next crawl.
        domainAliases = arg;
    }

    /**
     *  Simple way to determine the ellapsed time (in seconds)
     */
    public int getCurrentTime() {
        // Milliseconds are truncated to whole seconds, so 2999 ms reads as 2.
        return (int) (currentTime / 1000);
    }

    /**
     *  Gets context information indicating total number of nodes visited at a certain
     *  point of time
     */
    public int getNodesVisited() {
        return nodesVisited;
    }

    /**
     *  Sets the root URL for the crawler.
     *
     *  <p>
     *
     *  <b>Note: This method must be called before startCrawl method is called.</b>
     *
     * @param arg <CODE>URL</CODE> representing the root URL on the host.
     */
    public void setRootURL(URL arg) {
        if (!immutable) {
            rootURL = arg;
        }
    }

    /**
     *  Gets the current root URL.
     *
     * @return <CODE>URL</CODE> representing the current root URL, or <CODE>null</CODE> if none
     *      was set.
     */
    public URL getRootURL() {
        return rootURL;
    }

    /**
     *  Sets the proxy username (if applicable). The default as specified at the initialization
     *  of the Object will be an empty string.
     *
     *  <p>
     *
     *  <b>Note: This method must be called before startCrawl method is called.</b>
     *
     * @param arg <CODE>String</CODE> representing the proxy username.
     */
    public void setProxyUsername(String arg) {
        if (!immutable) {
            proxyUsername = arg;
        }
    }

    /**
     *  Gets the current proxy username.
     *
     * @return <CODE>String</CODE> representing the current proxy username. Will return a default
     *     value of <CODE>empty</CODE> if none is set.
     */
    public String getProxyUsername() {
        return proxyUsername;
    }

    /**
     *  Sets the proxy password (if applicable). The default will be an empty string.
     *
     *  <p>
     *
     *  <blockquote>
     *  <b>Note: This method must be called before startCrawl method is called.</b>
     *  </blockquote>
     *
     * @param arg <CODE>String</CODE> representing the proxy password.
     */
    public void setProxyPassword(String arg) {
        if (!immutable) {
            proxyPassword = arg;
        }
    }

    /**
     *  Gets the current proxy password.
     *
     * @return <CODE>String</CODE> representing the current proxy password. Will return a default
     *     value of <CODE>empty</CODE> if none is set.
     */
    public String getProxyPassword() {
        return proxyPassword;
    }

    /**
     *  This method adjusts the bit flags that control which results are fetched
     *  and aggregated during the crawl.
     *
     * @param arg <CODE>aggregation control value</CODE> A short value indicating the aggregation
     *      heuristic and crawl description logic.
     */
    public void setThrottle(short arg) {
        // Not locked by immutable. The throttle is tested for each URL and stamped on each
        // forwarded result, so a change mid-crawl applies from the next URL.
        throttle = arg;
    }

    /**
     *  This value is used in conjunction with the <CODE>setThrottle</CODE> and may be helpful
     *  in recalling the current aggregation scheme. Note that this returns <CODE>int</CODE> and
     *  not a <CODE>short</CODE>.
     *
     * @return <CODE>aggregation control value</CODE> indicating the aggregation
     *      heuristic and crawl description logic.
     */
    public int getThrottle() {
        return throttle;
    }

    /**
     *  This method establishes a constraint on the absolute depth to which
     *  the WebCrawler will traverse.
     *
     *  <p>
     *
     *  <blockquote>
     *  <b>Note: This method must be called before startCrawl method is called.</b>
     *  </blockquote>
     *
     * @param arg <CODE>maximum absolute depth</CODE> An int indicating the maximum depth
     *    to which the WebCrawler can traverse. Assumes to be a non-zero value.
     */
    public void setMaxDepthLimit(int arg) {
        if (!immutable) {
            maxDepthLimit = arg;
        }
    }

    /**
     *  This value is used in conjunction with the <CODE>setMaxDepthLimit</CODE> method and establishes
     *  the depth limit for the crawler.
     *
     * @return <CODE>int</CODE> An int indicating the maximum depth to which the WebCrawler
     *     is authorized to traverse.
     */
    public int getMaxDepthLimit() {
        return maxDepthLimit;
    }

    /**
     *  This method establishes a constraint on the maximum total number of
     *  nodes the WebCrawler will traverse.
     *
     *  <p>
     *
     *  <blockquote>
     *  <b>Note: This method must be called before startCrawl method is called.</b>
     *  </blockquote>
     *
     * @param arg <CODE>maximum node limit</CODE> An int indicating the maximum total
     *      number of nodes the WebCrawler can traverse.
     */
    public void setMaxNodeLimit(int arg) {

        if (!immutable) {
            maxNodeLimit = arg;
        }
    }

    /**
     *  This value is used in conjunction with the <CODE>setMaxNodeLimit</CODE> method and establishes
     *  the maximum total node limit for the crawler.
     *
     * @return <CODE>int</CODE> An int indicating the maximum total number of nodes the
     *     WebCrawler is authorized to traverse.
     */
    public int getMaxNodeLimit() {
        return maxNodeLimit;
    }

    /**
     *  This method establishes a hard constraint on the total running time of
     *  the crawl.
     *
     *  <p>
     *
     *  <blockquote>
     *  <b>Note: This method must be called before startCrawl method is called.</b>
     *  </blockquote>
     *
     * @param arg <CODE>maximum time limit</CODE> An int indicating the maximum total amount
     *      of time (in seconds) the crawler can run before it is stopped.
     */
    public void setMaxTimeLimit(int arg) {
        if (!immutable) {
            // Multiplying by a long avoids int overflow. For example, 3,000,000 s is 3,000,000,000
            // ms, beyond the int range.
            maxTimeLimit = arg * 1000L;
        }
    }

    /**
     *  This value is used in conjunction with the <CODE>setMaxTimeLimit</CODE> method and establishes
     *  the maximum allowable runtime duration of a crawl. The time is expressed in seconds.
     *
     * @return <CODE>int</CODE> An int indicating the maximum runtime of the crawl in seconds.
     */
    public int getMaxTimeLimit() {
        // The stored value is in milliseconds, so this converts back to seconds; without a limit it
        // is Integer.MAX_VALUE.
        return (int) Math.min(maxTimeLimit / 1000, Integer.MAX_VALUE);
    }

    /**
     *  This method establishes a floor on the size of the total byte length of the
     *  currently traversed page.
     *
     *  <p>
     *
     *  <blockquote>
     *  <b>Note: This method must be called before startCrawl method is called.</b>
     *  </blockquote>
     *
     * @param arg <CODE>minimum page size</CODE> An int indicating the minimum page size, in bytes.
     */
    public void setMinPageSize(int arg) {
        if (!immutable) {
            minPageSize = arg;
        }
    }

    /**
     *  This value is used in conjunction with the <CODE>setMinPageSize</CODE> and establishes
     *  a floor constraint on the page size.
     *
     * @return <CODE>int</CODE> An int indicating the minimum page size (in bytes) to which new
     *    pages are constrained to exhibit.
     */
    public int getMinPageSize() {
        return minPageSize;
    }

    /**
     *  This method establishes a ceiling on the size of the total byte length of the
     *  currently traversed page.
     *
     *  <p>
     *
     *  <blockquote>
     *  <b>Note: This method must be called before startCrawl method is called.</b>
     *  </blockquote>
     *
     * @param arg <CODE>maximum page size</CODE> An int indicating the maximum page size, in bytes.
     */
    public void setMaxPageSize(int arg) {
        if (!immutable) {
            maxPageSize = arg;
        }
    }

    /**
     *  This value is used in conjunction with the <CODE>setMaxPageSize</CODE> and establishes
     *  a ceiling constraint on the page size.
     *
     * @return <CODE>int</CODE> An int indicating the maximum page size (in bytes) to which new
     *    pages are constrained to exhibit.
     */
    public int getMaxPageSize() {
        return maxPageSize;
    }

    /**
     *  This method establishes what the content for a traversed page must have for a
     *  valid page. Note that this may be in conjunction with other parameters and is
     *  configuration dependent.
     *
     *  <p>
     *
     *  <blockquote>
     *  <b>Note: This method must be called before startCrawl method is called.</b>
     *  </blockquote>
     *
     * @param arg <CODE>String</CODE> Object indicating the structure to identify patterns against
     *      which pages will be checked.
     */
    public void setContentValidationConstraints(String[] arg) {
        if (!immutable) {
            contentValidationConstraints = arg;
        }
    }

    /**
     *  This pair is used in conjunction with the <CODE>setContentValidationConstraints</CODE> and establishes
     *  pattern based triggers for page classification.
     *
     * @return <CODE>String</CODE> Object indicating the structure to identify patterns against
     *      which pages will be checked.
     */
    public String[] getContentValidationConstraints() {
        return contentValidationConstraints;
    }

    /**
     *  This method establishes which content marks a traversed page as being in
     *  violation. Note that this may be in conjunction with other parameters and is
     *  configuration dependent.
     *
     *  <p>
     *
     *  <blockquote>
     *  <b>Note: This method must be called before startCrawl method is called.</b>
     *  </blockquote>
     *
     * @param arg <CODE>String</CODE> Object indicating the structure to identify patterns against
     *      which pages will be checked.
     */
    public void setContentViolationConstraints(String[] arg) {
        if (!immutable) {
            contentViolationConstraints = arg;
        }
    }

    /**
     *  This pair is used in conjunction with the <CODE>setContentViolationConstraints</CODE> and establishes
     *  pattern based triggers for page classification.
     *
     * @return <CODE>String</CODE> Object indicating the structure to identify patterns against
     *      which pages will be checked.
     */
    public String[] getContentViolationConstraints() {
        return contentViolationConstraints;
    }

    public void setAuthRealms(AuthRealm[] arg) {
        if (!immutable) {
            authRealms = arg;
        }
    }

    public AuthRealm[] getAuthRealms() {
        return authRealms;
    }

    public boolean getObeyRobots() {
        return obeyRobots;
    }

    public void setObeyRobots(boolean arg) {
        if (!immutable) {
            obeyRobots = arg;
        }
    }

    public void setShouldTrace(boolean arg) {
        if (!immutable) {
            shouldTrace = arg;
        }
    }

    /**
     *  Gets the agent name used for requests and robots.txt matching.
     */
    public String getAgentName() {

        return agentName;

    }

    /**
     *  Sets the agent name used for requests and robots.txt matching.
     */
    public void setAgentName(String arg) {

        // The agent name is read when ConnectionProcessor and RobotsParser are built at crawl
        // start.
        if (!immutable) {

            agentName = arg;

        }

    }


    /**
     *  This method establishes what the response code will serve as an indicator of a
     *  broken page during the traversal of a web page.
     *
     *  <p>
     *
     *  <blockquote>
     *  <b>Note: This method must be called before startCrawl method is called.</b>
     *  </blockquote>
     *
     * @param arg <CODE>int</CODE> array structure indicating response code boundaries for broken
     *     page checks. Stored as a global constraint.
     */
    public void setResponseCodeConstraints(int[] arg) {
        if (!immutable) {
            responseCodeConstraints = arg;
        }
    }

    /**
     *  This pair is used in conjunction with the <CODE>setResponseCodeConstraints</CODE> and establishes
     *  response code based triggers for page classification.
     *
     * @return <CODE>int</CODE> array structure indicating response code boundaries for broken
     *     page checks. Stored as a global constraint.
     */
    public int[] getResponseCodeConstraints() {
        return responseCodeConstraints;
    }


    //Requests finalization and garbage collection, then gives the system some
    //time by sleeping for timeToSleep milliseconds.
    private void requestMemCleanup() {
        // The queue cleanup, finalization and collection are followed by a pause of timeToSleep
        // milliseconds. An interrupt only ends the pause early.
        crawlForwardingHook.traceHook("TRACE_ENTRY", "Entered: void WebCrawler.requestMemCleanup()");

        // Integer division: the default 1250 ms is reported as 1 second.
        crawlForwardingHook.traceHook("TRACE_STEP", "Trying to clean up objects, sleeping for " + timeToSleep / 1000 + " second(s)...");
        urlStackQueue.cleanup();
        System.runFinalization();
        System.gc();

        try {
            Thread.sleep(timeToSleep);
        } // try ends
        catch (InterruptedException IEx) {

        } // catch ends
        crawlForwardingHook.traceHook("TRACE_EXIT", "void WebCrawler.requestMemCleanup()");
    }

    //Case-insensitive check whether the content type contains the given MIME type.
    private boolean evalTypeMatch(String contentType, String MIMEType) {
        // This is a case-insensitive substring test, so "Text/HTML; charset=UTF-8" matches. A null
        // content type throws inside the try and yields false.
        boolean result = false;

        crawlForwardingHook.traceHook("TRACE_ENTRY", "boolean WebCrawler.evalTypeMatch(String, String) with " + result);
        crawlForwardingHook.traceHook("TRACE_VALUE", "Content-type=" + contentType + ", MIME-Type=" + MIMEType);

        try {
            int firstIndexOf = contentType.toLowerCase().indexOf(MIMEType.toLowerCase());
            result = (firstIndexOf > -1);
        }
        catch (RuntimeException RuntEx) {
            crawlForwardingHook.debugHook("DEBUG_MESSAGE", "Unanticipated exception in dealing with evalTypeMatch!");
            crawlForwardingHook.debugHook("DEBUG_THROWABLE", RuntEx);
        }

        crawlForwardingHook.traceHook("TRACE_EXIT", "boolean WebCrawler.evalTypeMatch(String, String) with " + result);
        return result;
    }


    //Queues the redirect location, if there is one.
    private void cullRedirects(String location, CullingProcessor theCP) {
        // A missing or empty Location header queues nothing.
        if (location == null || location.equals("")) {
            return;
        }
        theCP.queue(location);
    }

    /**
     *  This method gets a representative string describing the exit state
     *  of the WebCrawler process.
     *
     * @return <CODE>String</CODE> a representative string describing the exit
     *      code provided.
     */
    public static String makeSenseOfExitCode(int exitCode) {
        // A code with bit 1 set names only the first matching flag, tested in a fixed order.
        // Example: 5 gives "SESSION_INCOMPLETE | NODE_LIMIT_EXCEEDED", and 257 gives
        // "SESSION_INCOMPLETE | NO_ERROR". Even codes other than 0 give "UNKNOWN".
        String buffer = "";

        if (exitCode == SESSION_COMPLETE) {
            buffer = "SESSION_COMPLETE";
        }
        else if ((exitCode & SESSION_INCOMPLETE) == SESSION_INCOMPLETE) {
            buffer = "SESSION_INCOMPLETE | ";

            if ((exitCode & DEPTH_LIMIT_EXCEEDED) == DEPTH_LIMIT_EXCEEDED) {
                buffer += "DEPTH_LIMIT_EXCEEDED";
            }
            else if ((exitCode & NODE_LIMIT_EXCEEDED) == NODE_LIMIT_EXCEEDED) {
                buffer += "NODE_LIMIT_EXCEEDED";
            }
            else if ((exitCode & TIME_LIMIT_EXCEEDED) == TIME_LIMIT_EXCEEDED) {
                buffer += "TIME_LIMIT_EXCEEDED";
            }
            else if ((exitCode & USER_INTERRUPTED) == USER_INTERRUPTED) {
                buffer += "USER_INTERRUPTED";
            }
            else if ((exitCode & UNANTICIPATED_ERROR) == UNANTICIPATED_ERROR) {
                buffer += "UNANTICIPATED_ERROR";
            }
            else if ((exitCode & NO_ERROR) == NO_ERROR) {
                buffer += "NO_ERROR";
            }
            else {
                buffer += "UNKNOWN";
            }
        }
        else {
            buffer = "UNKNOWN";
        }

        return buffer;
    }

    /**
     *  This method resets the agent's crawl state and containers so that it
     *  can be configured and run again.
     *
     */
    public void clear() {
        //Global Initializations
        immutable = false;
        shouldRun = true;
        exitStatus = WebCrawler.NO_ERROR + WebCrawler.SESSION_INCOMPLETE;
        domainAliases = new String[0];

        //Configure containment objects
        traversalHistory = new TraversalHistory(crawlForwardingHook);
        urlStackQueue = new URLStackQueue();
        compositeCuller = new CullingProcessor(crawlForwardingHook, traversalHistory);
        atomicCuller = new CullingProcessor(crawlForwardingHook, traversalHistory);
        relativeResolver = new RelativeResolver(crawlForwardingHook);
        urlInclusionQualifier = new URLInclusionQualifier(traversalHistory, crawlForwardingHook);
        crawlResult = new CrawlResult();
        constraintFilter = new ConstraintFilter(crawlForwardingHook, traversalHistory);

        //Configure miscellaneous state-maintenance parameters.
        nodesVisited = 0;
        nodesQueued = 0;
        currentDepth = 0;
        currentTime = 0;

    }

    //Forwards hook messages as property change events prefixed with the data type.
    private class CrawlerForwardingHookImpl implements ForwardingHook {

        //Store past messages.
        private String lastInfoMessage;
        private String lastDebugMessage;
        private String lastTraceMessage;
        private Throwable lastDebugThrowable;
        private String dataType;

        /**
         * Event names become the prefix plus the type, such as "CRAWLING_INFO" or
         * "PARSING_DEBUG_MESSAGE".
         */
        CrawlerForwardingHookImpl(String arg) {
            dataType = arg + "_";
        }

        /**
         * PropertyChangeSupport fires nothing when the old and new values are equal and non-null.
         * Keeping the last message as the old value means an identical message repeated back to
         * back is not delivered a second time.
         */
        public void infoHook(String type, String message) {
            firePropertyChange(dataType + type, lastInfoMessage, message);
            lastInfoMessage = message;
        }

        public void debugHook(String type, String message) {
            firePropertyChange(dataType + type, lastDebugMessage, message);
            lastDebugMessage = message;
        }

        public void debugHook(String type, Throwable Thrown) {
            firePropertyChange(dataType + type, lastDebugThrowable, Thrown);
            lastDebugThrowable = Thrown;
        }

        public void dataHook(CrawlResult result) {
            // Results are stamped with the throttle current at forwarding time.
            result.setThrottle(throttle);
            firePropertyChange(dataType + "DATA_RESULT", crawlResult, result);
            crawlResult.copy(result);
        }

        public void dataHook(ConstraintViolation violation) {
            violation.setThrottle(throttle);
            firePropertyChange(dataType + "DATA_CONSTRAINT", constraintViolation, violation);
            constraintViolation.copy(violation);
        }

        public void traceHook(String type, String message) {
            // Trace events go out only when shouldTrace is set; the last trace message changes
            // only when one is sent.
            if (shouldTrace) {
                firePropertyChange(dataType + type, lastTraceMessage, message);
                lastTraceMessage = message;
            }
        }

    }

} // end class
