package com.syrerio.xtela.crawler.forwarding.filters;

import com.syrerio.xtela.availability.util.CLFTimestamper;
import com.syrerio.xtela.core.framework.event.EventDispatcher;
import com.syrerio.xtela.core.framework.event.EventDispatcherProxy;
import com.syrerio.xtela.core.framework.wmi.WmiException;
import com.syrerio.xtela.core.objectmodel.kernel.PDDateTime;
import com.syrerio.xtela.core.uploader.BatchOutputStream;
import com.syrerio.xtela.core.util.CommonUUID;
import com.syrerio.xtela.crawler.common.ForwardingHook;
import com.syrerio.xtela.crawler.common.models.ConstraintViolation;
import com.syrerio.xtela.crawler.common.models.CrawlResult;
import com.syrerio.xtela.crawler.forwarding.DataFilter;
import com.syrerio.xtela.crawler.forwarding.DataMsg;
import com.syrerio.xtela.crawler.forwarding.DebugMsg;
import com.syrerio.xtela.crawler.forwarding.InfoMsg;
import com.syrerio.xtela.crawler.forwarding.MsgBase;
import com.syrerio.xtela.crawler.forwarding.TraceMsg;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.Vector;

/**
 * This class is an implementation of the <code>com.syrerio.xtela.crawler.forwarding.DataFilter</code>
 * interface.&nbsp; It is responsible for allocating and managing event dispatchers
 * as well as mark batching information to be uploaded.
 *
 */
public class RealtimeXSiteForwarder implements DataFilter {

    /**
     * Bit set that accept tests incoming masks against.
     */
    private int      register;
    private ConstraintViolation constraintViolation;
    /**
     * Reused for every data message; see handle(int, DataMsg).
     */
    private CrawlResult crawlResult;
    private String   taskInfoID;
    private String   taskConstraintsID;
    private String   endpointID;
    private EventDispatcher eventDispatcher;
    /**
     * Event type identifiers passed to the dispatcher, one for task events and one for each
     * violation kind fired here.
     */
    private static final String SITASKEVENT          = "0x100000";
    private static final String SIAPSVIOLATION       = "0x100001";
    private static final String SIRCVIOLATION        = "0x100002";
    private static final String SISSVVIOLATION       = "0x100003";
    private static final String SISSAVIOLATION       = "0x100004";
    private String[] contentViolationConstraints;
    private String[] contentValidationConstraints;
    private int[]    responseCodeConstraints;
    private int      minPageSize;
    private int      maxPageSize;
    private String   allValidationConstraints;
    private String   allViolationConstraints;
    private String   allResponseCodeConstraints;
    private int      defaultPriority;
    private CLFTimestamper clfTimestamper;
    private BatchOutputStream batchOutputStream;
    private long     timeToSleep;
    private String   taskName;
    private ForwardingHook forwardingHook;

    /**
     * This is a convenience class that holds back the latest crawl result event,
     * so that it is only dispatched when a following event arrives or the
     * resource is closed.
     */
    private class RealtimeEventsHolder {

        private String  eventType;
        private int     priority;
        private String  location;
        private String  timeStamp;
        private String  recordID;
        private String  message;
        private boolean upload;

        /**
         * The holder starts with nothing to fire, so no event goes out before the first one is
         * held.
         */
        RealtimeEventsHolder() { upload = false; }

        /**
         * This method takes in a set of arguments that are conditionally upload-able
         *
         * @param eventType - the identifier determining the type of event to be dispatched
         * @param priority  - the priority of the event to be dispatched
         * @param location  - the location of the agent or host to be reported in the event to be dispatched
         * @param timeStamp - the time information of the event to be dispatched
         * @param recordID  - a unique identifier associated with the event to be dispatched
         * @param message   - the message of the event to be dispatched
         */
        private void currentEvent(String eventType, int priority, String location,
                                  String timeStamp, String recordID, String message) {
            this.eventType = eventType;
            this.priority  = priority;
            this.location  = location;
            this.timeStamp = timeStamp;
            this.recordID  = recordID;
            this.message   = message;
            upload = true;
        }

        /**
         * This method retrieves the type of the event
         * @return the event type
         */
        private String getEventType() {
            return eventType;
        }

        /**
         * This method retrieves the priority of the event
         * @return the event priority
         */
        private int getPriority() {
            return priority;
        }

        /**
         * This method retrieves the location reported in the event
         *
         * @return the event location
         */
        private String getLocation() {
            return location;
        }

        /**
         * This method retrieves the time information that the
         * event stores about the crawl result
         *
         * @return the event timestamp
         */
        private String getTimeStamp() {
            return timeStamp;
        }

        /**
         * This method retrieves the unique identifier associated with
         * the event set to be uploaded
         *
         * @return the event record identifier
         */
        private String getRecordID() {
            return recordID;
        }

        /**
         * This method retrieves the message that is to be
         * associated with the event set to be uploaded
         *
         * @return the event message
         */
        private String getMessage() {
            return message;
        }

        /**
         * Checks to see whether or not the conditionally upload-able elements
         * encapsulated by this class are ready to be uploaded
         * @return <code>true</code> if the conditions are ready to be accept;
         *         <code>false</code> if the conditions are not ready to be accepted
         */
        private boolean isFireEvent() {
            return upload;
        }

        /**
         * This method resets all the held event elements to empty values
         */
        private void clear() {
            eventType = "";
            priority  = 0;
            location  = "";
            timeStamp = "";
            recordID  = "";
            message   = "";
            upload    = false;
        }
    }

    private RealtimeEventsHolder realtimeEventsHolder;

    /**
     * Default Constructor for this class
     */
    private RealtimeXSiteForwarder() { }

    /**
     * Convenience Constructor for this class
     *
     * @param taskInfoID the task information identifier
     * @param taskConstraintsID the task constraints identifier
     * @param endpointID an identifier for this endpoint
     * @param minPageSize the value determining the minimum page size
     * @param maxPageSize the value determining the maximum page size
     * @param responseCodeConstraints a series of response code constraint values
     * @param contentViolationConstraints a series of search strings that will <b>invalidate</b> a crawl result
     * @param contentValidationConstraints a series of search strings that will <b>validate</b> a crawl result
     * @param taskName the name of the task that is currently executing
     * @param forwardingHook the hook receiving debug and info messages
     */
    public RealtimeXSiteForwarder (
        String taskInfoID,
        String taskConstraintsID,
        String endpointID,
        int minPageSize,
        int maxPageSize,
        int[] responseCodeConstraints,
        String[] contentViolationConstraints,
        String[] contentValidationConstraints,
        String taskName,
        ForwardingHook forwardingHook ) {
            register = MsgBase.CWL_NODE_COMPLETION | MsgBase.INFORMATIONAL;
            constraintViolation = new ConstraintViolation();
            crawlResult         = new CrawlResult();
            realtimeEventsHolder= new RealtimeEventsHolder();
            this.taskInfoID     = taskInfoID;
            this.taskConstraintsID = taskConstraintsID;
            this.endpointID        = endpointID;
            this.minPageSize       = minPageSize;
            this.maxPageSize       = maxPageSize;
            this.responseCodeConstraints      = responseCodeConstraints;
            this.contentViolationConstraints  = contentViolationConstraints;
            this.contentValidationConstraints = contentValidationConstraints;
            this.taskName        = taskName;
            this.forwardingHook  = forwardingHook;
            // The flattened lists are built once here and reused in the Constraint field of every
            // event.
            allViolationConstraints  = flattenStringViolations(contentViolationConstraints);
            allValidationConstraints = flattenStringViolations(contentValidationConstraints);
            allResponseCodeConstraints = flattenIntViolations(responseCodeConstraints);
            // Every crawl-result event uses this priority; task events use 30 instead.
            defaultPriority = 0;
            clfTimestamper  = new CLFTimestamper();
            // Pause in milliseconds between dispatch retries.
            timeToSleep     = 1250;
    }

    /**
     * Checks to see whether or not the <code>mask</code> parameter passed in
     * is registered by the filters managed by this class
     *
     * @param mask the <code>int</code> passed in representing the registration mask
     * @return <code>true</code> if the mask is accepted/managed by any filters;
     *         <code>false</code> otherwise
     */
    public boolean accept(int mask) {
        // A mask is accepted only when every bit it sets is also set in register. A mask of 0 is
        // always accepted.
        if ((register & mask) != mask)
            return false;
        return true;
    }

    /**
     * This method initializes the filters managed under this DataFilter
     *
     * @return <code>true</code> if the filters are initialized, or <code>false</code>
     *         if any filter's initializatio fails to complete
     */
    public boolean openResource() {
        // result ends true only if both the dispatcher and the batch stream were created. The two
        // steps are tried independently.
        boolean result = false;
        try {
            eventDispatcher = new EventDispatcherProxy();
            result = true;
        } catch ( MalformedURLException ex ) {
            forwardingHook.debugHook("DEBUG_MESSAGE", "Problem encountered RealtimeXSiteForwarder.openResource()\n.");
            forwardingHook.debugHook("DEBUG_THROWABLE", ex);
            forwardingHook.infoHook("INFO", "Problem encountered RealtimeXSiteForwarder.openResource()\n. Malformed URLException");
        }
        try {
            batchOutputStream = new BatchOutputStream(
                                    "com.syrerio.xtela.core.appsupport.parser.CrawlerParserService", false);
        } catch ( IOException e ) {
            result = false;
            forwardingHook.debugHook("DEBUG_MESSAGE", "IOException in: RealtimeXSiteForwarder.openResource()\n");
            forwardingHook.debugHook("DEBUG_THROWABLE", e);
            forwardingHook.infoHook("INFO", "The Batch Upload stream has encountered an unanticipated critical failure");
        }
        forwardingHook.infoHook("INFO","Result for attempt to open resource (RealtimeXSiteForwarder): " + result);
        return result;
    }

    /**
     * This method closes the filters managed under this DataFilter
     *
     * @return <code>true</code> if the filters are closed, or <code>false</code>
     *         if any filter's close fails to complete
     */
    public boolean closeResource() {
        // The held crawl-result event must be sent before the stream is closed, or the final event
        // of the crawl would never leave the holder. The method returns true even when flushing or
        // closing fails.
        if (realtimeEventsHolder.isFireEvent()) {
            dispatchEvent(realtimeEventsHolder.getEventType(), realtimeEventsHolder.getPriority(),
                          realtimeEventsHolder.getLocation(), realtimeEventsHolder.getTimeStamp(),
                          realtimeEventsHolder.getRecordID(), realtimeEventsHolder.getMessage());
            realtimeEventsHolder.clear();
        }
        try {
            // Pending records are flushed before the stream is closed, which happens even when the
            // flush fails.
            try { batchOutputStream.flush(false); } finally { batchOutputStream.close(); }
        } catch ( IOException e ) {
            forwardingHook.debugHook("DEBUG_MESSAGE", "IOException in: RealtimeXSiteForwarder.closeResource()\n");
            forwardingHook.debugHook("DEBUG_THROWABLE", e);
            forwardingHook.infoHook("INFO", "IOException in: RealtimeXSiteForwarder.closeResource()\n");
        }
        return true;
    }

    /**
     * This method responds to any <code>com.syrerio.xtela.crawler.forwarding.InfoMsg</code>
     * messages that get sent by the WebCrawler application thru the forwarding system
     *
     * @param kind   the message type
     * @param msg    the InfoMsg message instance that represents the content of interest
     */
    public void handle(int kind, InfoMsg msg) {
        // only info messages of type 2 are turned into task events
        if (msg.getType() == 2) {
            // Task event timestamps use the time the message is handled.
            String ts = PDDateTime.toValue(new Date()).toString();
            // Task events go straight to dispatchEvent at priority 30 instead of through the
            // holder. One can therefore be delivered before a crawl-result event that is still
            // being held.
            dispatchEvent(SITASKEVENT, 30, endpointID, ts, taskInfoID, "Job Name=\"" +  taskName + "\" " + msg.getMessage());
        }
    }

    /**
     * This method responds to any <code>com.syrerio.xtela.crawler.forwarding.DebugMsg</code>
     * messages that get sent by the WebCrawler application thru the forwarding system
     *
     * @param kind   the message type
     * @param msg    the DebugMsg message instance that represents the content of interest
     */
    public void handle(int kind, DebugMsg msg) { }

    /**
     * This method copies the crawl result of the current data message and persists
     * it when it was violated and its throttle has the persist bit set
     *
     * @param kind   the message type
     * @param msg    the DataMsg message instance that represents the content of interest
     */
    public void handle(int kind, DataMsg msg) {
        // crawlResult is a single reused instance. The message's result is copied into it and
        // cleared afterwards, so nothing carries over from one message to the next.
        crawlResult.copy(msg.getCrawlResult());
        if (crawlResult.getWasViolated())
            if ((crawlResult.getThrottle() & 1) == 1)
                persistCrawlResult();
        crawlResult.clear();
    }

    /**
     * This method responds to any <code>com.syrerio.xtela.crawler.forwarding.TraceMsg</code>
     * messages that get sent by the WebCrawler application thru the forwarding system
     *
     * @param kind   the message type
     * @param msg    the TraceMsg message instance that represents the content of interest
     */
    public void handle(int kind, TraceMsg msg) { }

    /**
     * This method persists a <code>CrawlResult</code> instance via the batch output stream
     * and fires the matching events
     */
    private void persistCrawlResult() {
        Date      date     = new Date();
        // The same identifier is written into the batch record and used as the record ID of every
        // event fired for this result, which links them.
        String    teleID   = CommonUUID.newUUID();
        // violation type 4: search string violations, type 3: search string absences
        String[]  ssv_strs = aggregateSearchStringResults(crawlResult.getConstraintViolations(), ConstraintViolation.CONTENT_VIOLATION);
        String[]  ssa_strs = aggregateSearchStringResults(crawlResult.getConstraintViolations(), ConstraintViolation.CONTENT_VALIDATION);
        String    location = crawlResult.getProtocol() + "://" + crawlResult.getHost() + crawlResult.getURI();
        // The statistics record is written before any event is fired for it.
        persistCrawlResultStatistics(teleID, date, ssv_strs, ssa_strs);
        fireCrawlResultEvents(teleID, location, ssv_strs, ssa_strs, date);
    }

    /**
     * This method persists statistical information about a <code>CrawlResult</code> instance
     * via the batch output stream
     *
     * @param teleID a unique identifier associated with the current <code>CrawlResult</code> object
     * @param date a timestamp to be associated to this <code>CrawlResult</code> object
     * @param ssv_strings a string representation of all SearchString Validation values
     * @param ssa_strings a string representation of all SearchString Absence values
     */
    private void persistCrawlResultStatistics(String teleID, Date date, String[] ssv_strings, String[] ssa_strings) {
        String      requestLine;
        StringBuffer current_line;
        current_line = new StringBuffer();
        // Fields follow a common-log-format layout, with '-' for empty values and name=value pairs
        // after the size. For example: u1 - h - - [timestamp] "GET /a HTTP/1.0" 200 512
        // AS=900&PN=80&RU="-"&SSV="x"&SSA="" followed by a NUL byte.
        requestLine  = crawlResult.getRequestType() + " " + crawlResult.getURI() + " " + crawlResult.getProtocol() + "/" + crawlResult.getProtocolVersion();
        current_line.append(teleID);
        current_line.append(" ");
        if (!taskInfoID.equals(""))
            current_line.append(taskInfoID);
        else
            current_line.append("-");
        current_line.append(" ");
        if (!crawlResult.getHost().equals(""))
            current_line.append(crawlResult.getHost());
        else
            current_line.append("-");
        current_line.append(" ");
        if (!crawlResult.getLogName().equals(""))
            current_line.append(crawlResult.getLogName());
        else
            current_line.append("-");
        current_line.append(" ");
        if (!crawlResult.getAuthUser().equals(""))
            current_line.append(crawlResult.getAuthUser());
        else
            current_line.append("-");
        current_line.append(" [");
        clfTimestamper.appendCurrentTimestamp(current_line);
        current_line.append("] \"");

        // append the request
        if (!requestLine.equals(""))
            current_line.append(requestLine);
        else
            current_line.append("-");
        current_line.append("\" ");
        current_line.append(crawlResult.getStatus());
        current_line.append(" ");
        current_line.append(crawlResult.getContentLength());

        // append aggregate size and port
        current_line.append(" ");
        current_line.append("AS=" + crawlResult.getAggregateSize());

        current_line.append("&PN=" + crawlResult.getPort());

        // dump referring url if one exists
        current_line.append("&RU=\"");
        if (!crawlResult.getReferringURL().equals(""))
            current_line.append(crawlResult.getReferringURL());
        else
            current_line.append("-");

        current_line.append(aggregateViolations(crawlResult.getConstraintViolations()));

        // A NUL byte ends each record in the batch stream.
        current_line.append("\0");
        try {
            // getBytes encodes with the platform default charset.
            batchOutputStream.write(current_line.toString().getBytes());
            // Each record is marked and flushed as soon as it is written, not only at close.
            batchOutputStream.markRecord();
            batchOutputStream.flush(false);
        } catch ( IOException e ) {
            forwardingHook.debugHook("DEBUG_MESSAGE", "IOException in: RealtimeXSiteForwarder.persistCrawlResultStatistics()\n");
            forwardingHook.debugHook("DEBUG_THROWABLE", e);
            forwardingHook.infoHook("INFO", "The batch uploader has encountered an unanticipated critical failure while attempting to upload the following file: \"" + current_line.toString() + "\"");
        } catch ( Exception e ) {
            forwardingHook.debugHook("DEBUG_MESSAGE", "Exception in: RealtimeXSiteForwarder.persistCrawlResultStatistics()\n");
            forwardingHook.debugHook("DEBUG_THROWABLE", e);
            forwardingHook.infoHook("INFO", "The batch uploader has encountered an unanticipated critical failure while attempting to upload the following file: \"" + current_line.toString() + "\"");
        }
    }

    /**
     * This method aggregates all violated search strings into SSV and SSA fields
     *
     * @param constraintViolations the list of all constraint violations for this <code>CrawlResult</code>
     * @return a string representation of all the constraint violations
     */
    private String aggregateViolations(Vector constraintViolations) {
        StringBuffer  ssvTmp   = new StringBuffer();
        StringBuffer  ssaTmp   = new StringBuffer();
        StringBuffer  aggviols = new StringBuffer();
        String        ssvList  = "";
        String        ssaList  = "";
        for (int i = 0; i < constraintViolations.size(); i++) {
            ConstraintViolation violation = (ConstraintViolation)constraintViolations.elementAt(i);
            // Type 4 entries feed SSV and type 3 entries feed SSA. Other violation types are left
            // out of this record.
            if (violation.getType() == ConstraintViolation.CONTENT_VIOLATION) {
                ssvTmp.append(violation.getSearchString());
                ssvTmp.append(",  ");
            }
            else if (violation.getType() == ConstraintViolation.CONTENT_VALIDATION) {
                ssaTmp.append(violation.getSearchString());
                ssaTmp.append(",  ");
            }
        }
        ssvList = ssvTmp.toString();
        ssaList = ssaTmp.toString();
        // Each entry is followed by ",  " (three characters), and the last separator is cut off,
        // so "a,  b,  " becomes "a,  b". An empty list stays empty.
        if (ssvList.length() > 3)
            ssvList = ssvList.substring(0, ssvList.length() - 3);
        if (ssaList.length() > 3)
            ssaList = ssaList.substring(0, ssaList.length() - 3);
        aggviols.append("\"&SSV=\"");
        aggviols.append(ssvList);
        aggviols.append("\"&SSA=\"");
        aggviols.append(ssaList);
        aggviols.append("\"");
        return aggviols.toString();
    }

    /**
     * This method dispatches events depending on the type of ConstraintViolation
     * that occurred during the course of crawling a url
     *
     * @param teleID a unique identifier associated with the current <code>CrawlResult</code> object
     * @param location the url location of the crawl result
     * @param ssv_strings a string representation of all SearchString Validation values
     * @param ssa_strings a string representation of all SearchString Absence values
     * @param date a timestamp to be associated to this <code>CrawlResult</code> object
     */
    private void fireCrawlResultEvents(String teleID, String location, String[] ssv_strings, String[] ssa_strings, Date date) {
        String             timeStamp;
        Vector             constraintViolations;

        constraintViolations = crawlResult.getConstraintViolations();
        timeStamp = PDDateTime.toValue(date).toString();

        // Search-string violations fire one event per kind that carries all matching strings. The
        // response-code and page-size violations below fire one event per violation, in vector
        // order.
        if (ssv_strings != null && ssv_strings.length > 0)
            dispatchCrawlResults(SISSVVIOLATION, defaultPriority, location, timeStamp, teleID,
                                 "Job Name=\"" +  taskName + "\" " +
                                 "Location=\"" +  makeStringEventFriendly(location) + "\" " +
                                 "Violation=\"" + makeStringEventFriendly(flattenStringViolations(ssv_strings)) + "\" " +
                                 "Constraint=\"" + makeStringEventFriendly(allViolationConstraints) + "\"");

        if (ssa_strings != null && ssa_strings.length > 0)
            dispatchCrawlResults(SISSAVIOLATION, defaultPriority, location, timeStamp, teleID,
                                 "Job Name=\"" +  taskName + "\" " +
                                 "Location=\"" +  makeStringEventFriendly(location) + "\" " +
                                 "Violation=\"" + makeStringEventFriendly(flattenStringViolations(ssa_strings)) + "\" " +
                                 "Constraint=\"" + makeStringEventFriendly(allValidationConstraints) + "\"");

        // violation type 2: response code, type 1: page size
        for (int i = 0; i < constraintViolations.size(); i++) {
            if (((ConstraintViolation)constraintViolations.elementAt(i)).getType() == ConstraintViolation.RESPONSE_CODE) {
                dispatchCrawlResults(SIRCVIOLATION, defaultPriority, location, timeStamp, teleID,
                                     "Job Name=\"" +  taskName + "\" " +
                                     "Location=\"" +  makeStringEventFriendly(location) + "\" " +
                                     "Violation=\"" + ((ConstraintViolation)constraintViolations.elementAt(i)).getResponseCode() + "\" " +
                                     "Constraint=\"" + allResponseCodeConstraints + "\"");
            }
            if (((ConstraintViolation)constraintViolations.elementAt(i)).getType() == ConstraintViolation.PAGE_SIZE) {
                // This reports the bound that was crossed. With minPageSize 100 and maxPageSize
                // 5000, a page of 6000 reports 5000 and a page of 50 reports 100. A size equal to
                // the maximum is reported against the minimum.
                int constraint = minPageSize;
                if (((ConstraintViolation)constraintViolations.elementAt(i)).getPageSize() > maxPageSize)
                    constraint = maxPageSize;
                dispatchCrawlResults(SIAPSVIOLATION, defaultPriority, location, timeStamp, teleID,
                                     "Job Name=\"" +  taskName + "\" " +
                                     "Location=\"" +  makeStringEventFriendly(location) + "\" " +
                                     "Violation=\"" + ((ConstraintViolation)constraintViolations.elementAt(i)).getPageSize() + "\" " +
                                     "Constraint=\"" + constraint + "\"");
            }
        }
    }

    /**
     * This method dispatches the previously held event, if any, and holds the given one
     *
     * @param eventType - the identifier determining the type of event to be dispatched
     * @param priority  - the priority of the event to be dispatched
     * @param location  - the location of the agent or host to be reported in the event to be dispatched
     * @param timeStamp - the time information of the event to be dispatched
     * @param recordID  - a unique identifier associated with the event to be dispatched
     * @param message   - the message of the event to be dispatched
     */
    private void dispatchCrawlResults(String eventType, int priority, String location,
                                     String timeStamp, String recordID, String message) {
        // Only one crawl-result event is held at a time. The earlier one is sent before the new
        // one replaces it, so each event goes out one call late, and the last one of a run waits
        // for the next event or for closeResource.
        if (realtimeEventsHolder.isFireEvent()) {
            dispatchEvent(realtimeEventsHolder.getEventType(), realtimeEventsHolder.getPriority(),
                          realtimeEventsHolder.getLocation(), realtimeEventsHolder.getTimeStamp(),
                          realtimeEventsHolder.getRecordID(), realtimeEventsHolder.getMessage());
            realtimeEventsHolder.clear();
        }
        realtimeEventsHolder.currentEvent(eventType, priority, location, timeStamp, recordID, message);
    }

    /**
     * This method dispatches a single event type, retrying up to five times on failure
     *
     * @param eventType - the identifier determining the type of event to be dispatched
     * @param priority  - the priority of the event to be dispatched
     * @param location  - the location of the agent or host to be reported in the event to be dispatched
     * @param timeStamp - the time information of the event to be dispatched
     * @param recordID  - a unique identifier associated with the event to be dispatched
     * @param message   - the message of the event to be dispatched
     */
    private void dispatchEvent(String eventType, int priority, String location,
                               String timeStamp, String recordID, String message) {
        // There is one first attempt plus up to five retries, so notify is called at most six
        // times. With timeToSleep at 1250 ms, a call that keeps failing sleeps 5 x 1250 = 6250 ms
        // before it is logged and dropped. No exception ever leaves this method.
        int retryCount = 0;
        boolean retry = true;
        while ( retry ){
            try{
                forwardingHook.infoHook("INFO","Entering dispatchEvent with:  - eventType="+eventType
                             +" - priority="+priority+" - endpointID="+endpointID
                             +" - location="+location+" - timestamp="+ timeStamp
                             +" - taskInfoID="+recordID+" - taskConstraintsID="+taskConstraintsID
                             +" - msg="+message);
                eventDispatcher.notify(eventType, priority, endpointID, location,
                                       timeStamp, recordID, taskConstraintsID, message);
                retry = false;
            }
            catch( WmiException wmiE ){
                if ( retryCount < 5 ){
                    forwardingHook.infoHook("INFO","DispatchEvent connection error; Retry Number: "+retryCount);
                    forwardingHook.infoHook("INFO","SLEEPING ....., QUIET PLEASE");
                    doSleep();
                    retryCount++;
                }else{
                    forwardingHook.debugHook("DEBUG_MESSAGE", "WmiException in: RealtimeXSiteForwarder.dispatchEvent()\n");
                    forwardingHook.debugHook("DEBUG_THROWABLE", wmiE);
                    forwardingHook.infoHook("INFO","The Event Dispatcher has encountered a critical problem while attempting to notify the following event");
                    retry = false;
                }
            }
            catch( IOException ioe ) {
                if ( retryCount < 5 ){
                    forwardingHook.infoHook("INFO","DispatchEvent connection error; Retry Number: "+retryCount);
                    forwardingHook.infoHook("INFO","SLEEPING ....., QUIET PLEASE");
                    doSleep();
                    retryCount++;
                }else{
                    forwardingHook.debugHook("DEBUG_MESSAGE", "IOException in: RealtimeXSiteForwarder.dispatchEvent()\n");
                    forwardingHook.debugHook("DEBUG_THROWABLE", ioe);
                    forwardingHook.infoHook("INFO","The Event Dispatcher has encountered a critical problem while attempting to notify the following event");
                    retry = false;
                }
            }
            catch( Exception ex ) {
                if ( retryCount < 5 ){
                    forwardingHook.infoHook("INFO","DispatchEvent connection error; Retry Number: "+retryCount);
                    forwardingHook.infoHook("INFO","SLEEPING ....., QUIET PLEASE");
                    doSleep();
                    retryCount++;
                }else{
                    forwardingHook.debugHook("DEBUG_MESSAGE", "Exception in: RealtimeXSiteForwarder.dispatchEvent()\n");
                    forwardingHook.debugHook("DEBUG_THROWABLE",  ex);
                    forwardingHook.infoHook("INFO","The Event Dispatcher has encountered a critical problem while attempting to notify the following event");
                    retry=false;
                }
            }
        }
    }

    /**
     * This method aggregates the search string results for all ConstraintViolation objects under
     * a single CrawlResult object
     *
     * @param constraintViolations a list of ConstraintViolation objects existing under this CrawlResult
     * @param type the constraint type to match against
     * @return the complete aggregate violations for the specified <code>type</code>
     */
    private String[] aggregateSearchStringResults(Vector constraintViolations, int type) {
        String[] result;
        Vector aggs;
        aggs = new Vector();
        for (int i = 0; i < constraintViolations.size(); i++) {
            ConstraintViolation cViolation = (ConstraintViolation)constraintViolations.elementAt(i);
            if (cViolation.getType() == type) aggs.addElement((cViolation.getSearchString()));
        }
        // The array is sized to the matches. No matches gives an empty array, which
        // fireCrawlResultEvents treats as nothing to send.
        result = new String[aggs.size()];
        for (int j = 0; j < aggs.size(); j++) result[j] = (String)aggs.elementAt(j);
        return result;
    }

    /**
     * This utility method flattens a <code>String[]</code> into a single <code>String</code> instance
     *
     * @param stringArray the String array to flatten
     * @return a flattened <code>String</code> instance that will look like: <code>nextElement nextElement nextElement</code>
     */
    private String flattenStringViolations(String[] stringArray) {
        StringBuffer temp = new StringBuffer();
        // Elements are joined by one space, with none after the last, so {"a","b"} gives "a b" and
        // an empty array gives an empty string. A null array throws, so the constructor needs
        // non-null constraint arrays.
        for (int i = 0; i < stringArray.length; i++) {
            if (i == stringArray.length - 1) {
                temp.append(stringArray[i]);
            } else {
                temp.append(stringArray[i] + " ");
            }
        }
        return temp.toString();
    }

    /**
     * This utility method flattens an <code>int[]</code> into a single <code>String</code> instance
     *
     * @param intArray the <code>int[]</code> to flatten
     * @return a flattened <code>String</code> instance of the values separated by spaces
     */
    private String flattenIntViolations(int[] intArray) {
        // Every element except the last already ends in a space before flattenStringViolations
        // adds its own, so {200, 404} becomes "200  404" with two spaces.
        String[] stringArray = new String[intArray.length];
        for (int i = 0; i < intArray.length; i++) {
            if (i == intArray.length - 1) {
                stringArray[i] = Integer.toString(intArray[i]);
            } else {
                stringArray[i] = (Integer.toString(intArray[i]) + " ");
            }
        }
        return flattenStringViolations(stringArray);
    }

    private String makeStringEventFriendly(String s) {
        // Returns its argument unchanged; every location and violation text in the event messages
        // passes through here.
        return s;
    }

    /**
     * This method sleeps for the configured retry interval
     *
     */
    private void doSleep() {
        try {
            // An interrupt ends the sleep early. It is logged and kept as the thread's status, so the
            // remaining retries do not sleep.
            Thread.sleep(timeToSleep);
        } catch( InterruptedException ie ) {
            Thread.currentThread().interrupt();
            forwardingHook.debugHook("DEBUG_MESSAGE", "InterruptedException in: RealtimeXSiteForwarder.doSleep()\n");
            forwardingHook.debugHook("DEBUG_THROWABLE", ie);
        }
    }
}
