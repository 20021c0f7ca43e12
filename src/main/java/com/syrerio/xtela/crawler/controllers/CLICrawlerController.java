/*
 * Runs a single crawl from the command line. Arguments are read into a Properties table, or
 * replaced by a properties file; a WebCrawler and a DataForwarder are built and linked; the
 * table's options are copied onto the crawler; proxy settings go into JVM system properties; and
 * log filters are attached to the forwarder. The crawl then runs between startForwarding and
 * stopForwarding, and totals are printed. All state lives in three static fields that main fills
 * in a fixed order, so every later step can read them.
 */
package com.syrerio.xtela.crawler.controllers;

import com.syrerio.xtela.crawler.WebCrawler;
import com.syrerio.xtela.crawler.common.models.AuthRealm;
import com.syrerio.xtela.crawler.forwarding.DataForwarder;
import com.syrerio.xtela.crawler.forwarding.MsgBase;
import com.syrerio.xtela.crawler.forwarding.filters.DebugFileLogger;
import com.syrerio.xtela.crawler.forwarding.filters.HistoricalFileLogger;
import com.syrerio.xtela.crawler.forwarding.filters.RealtimeFileLogger;

import java.io.FileInputStream;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

public class CLICrawlerController
{
   /**
    * Created in init and configured by populateTraversal and setupFilters; null until init runs.
    */
   private static WebCrawler               webCrawler;
   /**
    * Receives the crawler's property change events and passes them to the filters added in
    * setupFilters.
    */
   private static DataForwarder            dataForwarder;
   /**
    * Option table keyed by lowercased argument names without the leading dash; set by parseParams
    * and read by every later step.
    */
   private static java.util.Properties     properties;

   // ----------------------------------------------------------------------------

   public static void main(String[] args)
   {      
      // Must run first, because populateTraversal and all the setup methods read the properties
      // field that this fills.
      parseParams(args);   // load up the properties specified on the CL
      // Creates the crawler and forwarder before populateTraversal calls setters on them; calling
      // populateTraversal first would find null fields.
      init();              // Perform initialization of internal classes
      // A false result only comes from a malformed root URL; a missing -u option already ends the
      // process inside populateTraversal.
      if (!populateTraversal())
      {
         System.err.println("Problem encoundered when populating for traversal.");
         System.exit(1);
         return;           // Couldn't populate for traversal, so exit       
      } // if
      
      setupProxy();        // Setup any specified Proxy
      setupSocks();        // Setup any specified Socks proxy
      setupFilters();
      // Forwarding is started before the crawl and stopped after it, and the totals below are read
      // once startCrawl returns.
      dataForwarder.startForwarding();
      webCrawler.startCrawl();      
      dataForwarder.stopForwarding();
      
      System.out.println(new StringBuffer("Total crawl time: ").append(webCrawler.getCurrentTime()).append(" second(s).").toString());      
      System.out.println(new StringBuffer("Total nodes successfully visited: ").append(webCrawler.getNodesVisited()).append(" node(s).").toString());      
   } // main

   // ----------------------------------------------------------------------------

   private static void init()
   {
      // URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
      // second call, so that Error is swallowed and init carries on with the factory already
      // installed.
      try { URL.setURLStreamHandlerFactory( new com.syrerio.xtela.core.util.CrossSiteURLStreamHandlerFactory() ); }
      catch (java.lang.Error le) { /* Handler factory already set so just continue on */ }
      webCrawler = new WebCrawler();
      dataForwarder = new DataForwarder();
      // Links the two objects: the crawler's property change events go to the forwarder.
      webCrawler.addPropertyChangeListener(dataForwarder);
   } // init
   
   // ----------------------------------------------------------------------------

   private static void setupProxy()
   {
      // Both -phn and -ppt must be given; with only one of them no proxy property is changed.
      if (properties.containsKey("phn") && properties.containsKey("ppt"))
      {
         // System.getProperties returns the live JVM property table, a Hashtable, so these puts
         // change what later System.getProperty calls see across the whole JVM.
         java.util.Hashtable props = System.getProperties();
         props.remove("proxyHost"); // Make sure that these properties are clear
         props.remove("proxyPort"); // so there aren't multiple instances of these
         props.put("proxyHost", properties.getProperty("phn")); // proxy settings
         props.put("proxyPort", properties.getProperty("ppt"));                           
         props.put("proxySet",  "true");
      } // if
   } // setupProxy
   
   // ----------------------------------------------------------------------------

   private static void setupSocks()
   {
      // Same rule as setupProxy: -sph and -spp are needed together, and socksProxyHost and
      // socksProxyPort are the standard JVM SOCKS settings.
      if (properties.containsKey("sph") && properties.containsKey("spp"))
      {
         java.util.Hashtable props = System.getProperties();
         props.remove("socksProxyHost"); // Make sure that these properties are clear
         props.remove("socksProxyPort"); // so there aren't multiple instances of these
         props.put("socksProxyHost", properties.getProperty("sph")); // proxy settings
         props.put("socksProxyPort", properties.getProperty("spp"));                           
      } // if
   } // setupSocks
   
   // ----------------------------------------------------------------------------

   private static void setupFilters()
   {
      // Each log option adds its own filter, so any mix of the five can be active at once; options
      // not given add nothing.
      if (properties.containsKey("historylog"))
      {
         dataForwarder.addFilter(new HistoricalFileLogger(properties.getProperty("historylog")));
      } // if
      if (properties.containsKey("debuglog"))
      {
         // The three DebugFileLogger filters differ only in file name and message level; 448 is
         // passed unchanged to each.
         dataForwarder.addFilter(new DebugFileLogger(properties.getProperty("debuglog"), MsgBase.DEBUG, 448));
      } // if
      if (properties.containsKey("tracelog"))
      {
         dataForwarder.addFilter(new DebugFileLogger(properties.getProperty("tracelog"), MsgBase.TRACE, 448));
         // Besides adding the filter, -tracelog turns on tracing in the crawler itself.
         webCrawler.setShouldTrace(true);
      } // if
      if (properties.containsKey("infolog"))
      {
         dataForwarder.addFilter(new DebugFileLogger(properties.getProperty("infolog"), MsgBase.INFORMATIONAL, 448));
      } // if
      if (properties.containsKey("rtevtlog"))
      {
         dataForwarder.addFilter(new RealtimeFileLogger(properties.getProperty("rtevtlog")));
      } // if
   } // setupFilters

   // ----------------------------------------------------------------------------

   private static void parseParams(String[] params)
   {
      properties = new java.util.Properties();
      // Starts empty, so a value given before any dash option is stored under the empty key.
      String key = "";
      
      for (int x = 0; x < params.length; ++x)
      {
         // Any argument of at least two characters starting with '-' names a key; a lone '-' is
         // taken as a value.
         if (params[x].length() > 1 && params[x].charAt(0) == '-')
         {
            // Keys are lowercased, so -U and -u are the same option.
            key = params[x].substring(1, params[x].length()).toLowerCase();
         }
         else
         {
            // Each value overwrites the current key's entry, so for -u a b the key u ends up
            // holding b, and a repeated option keeps its last value.
            properties.put(key, params[x]);
         } // else
      } // for
      
      // A -props file replaces the whole command-line table, including every other option given on
      // the line, rather than merging with it.
      if (properties.containsKey("props")) 
      {
         try
         {
            String fileName = properties.getProperty("props");
            java.util.Properties fileProperties = new java.util.Properties();

            // Only replace the CLI properties once the file has been loaded
            FileInputStream fis = new java.io.FileInputStream(fileName);
            // The finally closes the stream whether load succeeds or throws; a failure to open or
            // read the file lands in the catch below as an IOException.
            try { fileProperties.load(fis); } finally { fis.close(); }
            properties = fileProperties;
         }
         catch (java.io.IOException ioe)
         { System.err.println("Unable to load properties specified in parameter... Reverting to CLI specified properties.\n"); }
      } // if
   } // parseParams

   // ----------------------------------------------------------------------------

   private static boolean populateTraversal()
   {
      // Stays false unless the root URL parses; every other option is applied even when that parse
      // then fails.
      boolean retVal = false;
      URL rootURL;

      // A missing root URL prints usage and ends the process with status 1 instead of returning
      // false.
      if (!properties.containsKey("u"))
      {
         System.err.println("Error: You must specify a root URL.\n");
         cli_usage_msg(false);
         System.exit(1);
      } // if
      
      // Numeric options (nl, nd, tl, psf, psc, rc) go through Integer.parseInt, so a non-numeric
      // value throws NumberFormatException out of main.
      if (properties.containsKey("nl"))           // [optional] node limit
         webCrawler.setMaxNodeLimit(Integer.parseInt(properties.getProperty("nl")));
      if (properties.containsKey("nd"))           // [optional] node depth limit
         webCrawler.setMaxDepthLimit(Integer.parseInt(properties.getProperty("nd")));
      if (properties.containsKey("robots"))           // [optional] obey robots rules
      {
         // Boolean.valueOf gives true only for the text true in any letter case; any other value,
         // such as yes, gives false.
         webCrawler.setObeyRobots(Boolean.valueOf(properties.getProperty("robots")));
      } // if
     
      if (properties.containsKey("agentname"))           // [optional] agent name
      {
         webCrawler.setAgentName(properties.getProperty("agentname"));
      } // if
      
      if (properties.containsKey("outdomains")) 
      {
         webCrawler.setCheckOutsideDomains(Boolean.valueOf(properties.getProperty("outdomains")).booleanValue());
      } // if
      
      // Entries are comma-separated, each holding realm name, username and password separated by
      // spaces; for example "Admin bob pw1, Files amy pw2" gives two AuthRealm objects.
      if (properties.containsKey("rlm"))
      {
         String realmList = properties.getProperty("rlm");
         StringTokenizer st = new StringTokenizer(realmList, ",");
         int cnt = st.countTokens();
         // No comma-separated tokens means the string is empty or only commas; it is then re-split
         // with an empty delimiter set, which returns the whole non-empty string as one token.
         if (cnt<1)
         {
            st = new StringTokenizer(realmList, "");
            cnt = st.countTokens();            
         } // if
            
         AuthRealm[] ar = new AuthRealm[cnt];
         for (int c = 0; st.hasMoreTokens() && c < cnt; ++c)
         {
            AuthRealm a = new AuthRealm();
            // The trim drops the space left after each comma; each entry needs at least three
            // space-separated words or nextToken throws NoSuchElementException, and words past the
            // third are ignored.
            String realm = st.nextToken().trim();
            StringTokenizer st2 = new StringTokenizer(realm, " ");
            a.setRealmName(st2.nextToken());
            a.setUsername(st2.nextToken());
            a.setPassword(st2.nextToken());
            ar[c] = a;			
         } // for
         webCrawler.setAuthRealms(ar);
      } // if

      if (properties.containsKey("pun"))          // Proxy username
         webCrawler.setProxyUsername(properties.getProperty("pun"));
      if (properties.containsKey("ppw"))          // Proxy password
         webCrawler.setProxyPassword(properties.getProperty("ppw"));
      if (properties.containsKey("tl"))           // [optional] time limit
      {
         webCrawler.setMaxTimeLimit(Integer.parseInt(properties.getProperty("tl")));
      } // if
      if (properties.containsKey("xl"))
      {
         String excludeList = properties.getProperty("xl");
         // StringTokenizer treats a run of spaces as one separator, so no empty entries reach the
         // array; the same holds for -da, -rc and -px.
         StringTokenizer st = new StringTokenizer(excludeList, " ");
         String[] excludes = new String[st.countTokens()];
         for (int c = 0; st.hasMoreTokens() && c < excludes.length; ++c)
         {
            excludes[c] = st.nextToken();
         } // for
         webCrawler.setAdditionalGlobalExclusions(excludes);
      } // if
      if (properties.containsKey("da"))
      {
         String domainList = properties.getProperty("da");
         StringTokenizer st = new StringTokenizer(domainList, " ");
         String[] domains = new String[st.countTokens()];
         for (int c = 0; st.hasMoreTokens() && c < domains.length; ++c)
         {
            domains[c] = st.nextToken();
         } // for
         webCrawler.setAdditionalDomainInclusions(domains);
      } // if
      if (properties.containsKey("psf"))
      {
         webCrawler.setMinPageSize(Integer.parseInt(properties.getProperty("psf")));
      } // if
      if (properties.containsKey("psc"))
      {
         webCrawler.setMaxPageSize(Integer.parseInt(properties.getProperty("psc")));
      } // if
      if (properties.containsKey("rc"))
      {
         String responseCodeList = properties.getProperty("rc");
         StringTokenizer st = new StringTokenizer(responseCodeList, " ");
         // Every code must parse as an int; for example "200 301" gives {200, 301}.
         int[] rcs = new int[st.countTokens()];
         for (int c = 0; st.hasMoreTokens() && c < rcs.length; ++c)
         {
            rcs[c] = Integer.parseInt(st.nextToken());
         } // for
         webCrawler.setResponseCodeConstraints(rcs);
      } // if
      if (properties.containsKey("ca"))
      {
         String caList = properties.getProperty("ca");
         // Unlike the space-split lists, -ca and -cv go through parseList, so their entries may
         // contain quoted spaces.
         String[] ca = parseList(caList);
         webCrawler.setContentValidationConstraints(ca);
      } // if
      if (properties.containsKey("cv"))
      {
         String cvList = properties.getProperty("cv");
         String[] cv = parseList(cvList);
         webCrawler.setContentViolationConstraints(cv);
      } // if
      if (properties.containsKey("px"))
      {
         String excludeList = properties.getProperty("px");
         StringTokenizer st = new StringTokenizer(excludeList, " ");
         String[] excludes = new String[st.countTokens()];
         for (int c = 0; st.hasMoreTokens() && c < excludes.length; ++c)
         {
            excludes[c] = st.nextToken();
         } // for
         webCrawler.setProtocolExclusions(excludes);
      } // if
      
      
      // set the root URL
      try
      { 
         // Set last, so a malformed URL is reported only after all other options were applied; its
         // message goes to standard output.
         rootURL = new URL(properties.getProperty("u")); // [required] Root URL
         webCrawler.setRootURL(rootURL);
         retVal = true;
      } // try
      catch (java.net.MalformedURLException mue)
      { System.out.println(mue.toString()); }

      return (retVal);
   } // populateTraversal
   
   // -----------------------------------------------------------------------------

   private static void cli_usage_msg(boolean restrictions)
   {
      System.err.println(
"\n\n" +
"Usage: java CLICrawlerController [parameter list]\n" +
"\n" +
"       -props      [filename]\n" +
"       -u          [root URL]\n" +
"       -phn        [proxy hostname]\n" +
"       -ppt        [proxy port number]\n" +
"       -pun        [proxy username]\n" +
"       -ppw        [proxy password]\n" +
"       -rlm        [realm data]\n" +
"                   <realm name> <username> <password>, ...\n" +
"       -nd         [node depth limit]\n" +
"       -nl         [node limit]\n" +
"       -tl         [time limit]\n" + 
"       -xl         [exclusion list]\n" + 
"       -da         [domain aliases list]\n" + 
"                   alias1 alias2 ...\n" + 
"       -psf        [page size floor constraint]\n" + 
"       -psc        [page size ceiling constraint]\n" + 
"       -ca         [content affirmation data]\n" + 
"       -cv         [content violation data]\n" + 
"       -rc         [response code]\n" + 
"       -infolog    [informational log filename]\n" +
"       -debuglog   [debug log filename]\n" +
"       -tracelog   [trace log filename]\n" +
"       -historylog [historical log filename]\n" +
"       -rtevtlog   [real-rime event log filename]\n" +
"       -debuglv    [debug level output]\n" +
"       -tracelv    [trace level output]\n" +
"       -infolv     [informational level output]\n" +
"       -robots     [true or false]\n" +
"        -agentname  [agent name to use]\n" +
"       -px         [protocols to excluded]\n" +
"       -outdomains [outside domains true or false]\n" +
"       -sph        [socks hostname]\n" +
"       -spp        [socks proxy port]\n" +
"\n\n");
   } // cli_usage_msg

   // -----------------------------------------------------------------------------

   private static String[] parseList(String listStr)
   {
      // Splits on spaces, but text between single quotes keeps its spaces, and a backslash makes a
      // following quote or backslash literal. Trace for 'a b' c\'d: the first quote opens quoting;
      // a, space and b are kept; the second quote closes it; the next space emits "a b"; then c,
      // the escaped quote and d build "c'd", which is added after the loop.
      Vector vList = new Vector();
      boolean escaped = false, intokens = false;
      StringBuffer sb = new StringBuffer();

      for (int c = 0; c < listStr.length(); ++c)
      {
         if (listStr.charAt(c) == '\'')
         {
            if (escaped)
            {
               sb.append(listStr.charAt(c));
               escaped = false;
            }
            else
            {
               // Quotes only toggle quoting and are never copied, so 'ab' and ab yield the same
               // entry.
               intokens = intokens ? false : true;
            } // else
         }
         else
         if (listStr.charAt(c) == '\\')
         {
            if (escaped)
            {
               // Two backslashes give one literal backslash, and the toggle below then clears the
               // escape.
               sb.append(listStr.charAt(c));               
            } // if
            escaped = (escaped ? false : true);
         }
         else
         if (listStr.charAt(c) == ' ')
         {
            if (intokens)
            {
               sb.append(listStr.charAt(c));
            }
            else
            {
               // An unquoted space always ends an entry, so two spaces in a row add an empty
               // string; for example "a  b" gives a, an empty string, then b.
               vList.addElement(sb.toString());
               sb = new StringBuffer();
            } // else
            // A space or any ordinary character clears a pending escape, so a backslash before a
            // letter is simply dropped.
            escaped = false;
         }
         else
         {
            sb.append(listStr.charAt(c));
            escaped = false;
         } // else
      } // for   

      // The last entry has no trailing space to end it, so it is added here unless it is empty.
      if (!sb.toString().equals("")) vList.addElement(sb.toString());

      String[] sa = new String[vList.size()];
      for (int c = 0; c < vList.size(); ++c)
         sa[c] = (String)vList.elementAt(c);
      
      return (sa);
   } // parseList

   // ----------------------------------------------------------------------------
   
} // CLICrawlerController

// end of file
