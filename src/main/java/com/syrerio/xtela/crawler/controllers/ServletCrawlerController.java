/*
 * Serves crawls over HTTP. A GET or POST carrying a rootURL parameter gets an HTML page, and a
 * HistoricalHTMLStreamer filter writes the crawl's forwarded events into it. init builds one
 * WebCrawler and one DataForwarder per servlet instance and links them. Each request adds its own
 * streamer to that forwarder, runs the crawl, then removes the streamer and clears the crawler.
 * The page is opened before the crawl and closed after it, with flushes so partial output reaches
 * the client while the crawl is still running.
 */
package com.syrerio.xtela.crawler.controllers;

import com.syrerio.xtela.crawler.WebCrawler;
import com.syrerio.xtela.crawler.forwarding.DataForwarder;
import com.syrerio.xtela.crawler.forwarding.filters.HistoricalHTMLStreamer;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletCrawlerController extends HttpServlet
{
   private WebCrawler                           webCrawler;
   private com.syrerio.xtela.crawler.forwarding.DataForwarder dataForwarder;
   /**
    * Streamer for the request now crawling; replaced on each setupWCS call and used under
    * executeCrawl's lock.
    */
   private HistoricalHTMLStreamer               htmlStreamer;

   // ----------------------------------------------------------------------------

   public void init()
   {
      // The stream handler factory can be set once per JVM, so the Error from a repeat call is
      // ignored and a second servlet instance still initializes.
      try { URL.setURLStreamHandlerFactory( new com.syrerio.xtela.core.util.CrossSiteURLStreamHandlerFactory() ); }
      catch (java.lang.Error le) { /* Handler factory already set so just continue on */ }
      webCrawler = new WebCrawler();
      dataForwarder = new DataForwarder();
      webCrawler.addPropertyChangeListener(dataForwarder);
   } // init

   // ----------------------------------------------------------------------------
   
   public void doPost(HttpServletRequest req, HttpServletResponse res)
             throws IOException, ServletException
   {
      String action = "executeCrawl";
      res.setContentType("text/html");
      PrintWriter pw = new PrintWriter(res.getWriter());

      if (action.equals("executeCrawl"))
      {
         // rootURL comes straight from the request and may be null or any text; it is escaped in
         // openBody and checked by new URL in setupWCS.
         String rootURL = req.getParameter("rootURL");
         openBody(pw, (new StringBuffer("Web Crawl for [")).append(rootURL).append("]").toString());
         executeCrawl(pw, rootURL);
      }
      else
      {
         openBody(pw, "Unknown Request");
         dumpErrorMsg(pw, "Unknown Request", "A request was sent to the Web Crawler Servlet that was not understood.");
      } // else

      closeBody(pw);
   } // doPost
   
   // ----------------------------------------------------------------------------

   public void doGet(HttpServletRequest req, HttpServletResponse res)
             throws IOException, ServletException
   { doPost(req, res); } // doGet
   
   // ----------------------------------------------------------------------------

   // One crawl at a time: the crawler, the forwarder and the streamer are shared by every request
   private synchronized void executeCrawl(PrintWriter pw, String rootURL)
   {
      pw.print("Attempting to set everything up... ");
      // Flushing here sends the progress text at once rather than after the crawl.
      pw.flush();

      if (setupWCS(pw, rootURL))
      {
         pw.println("succeeded. <p>Starting crawl:");
         pw.println("<pre>");
         pw.flush();

         // Forwarding starts only after setupWCS has added this request's streamer.
         dataForwarder.startForwarding();
         try
         {
            webCrawler.startCrawl();
         }
         finally
         {
            // The finally runs even when startCrawl throws: forwarding stops, the crawler is
            // reset, and the streamer bound to this response's writer is taken off the shared
            // forwarder before the next crawl.
            dataForwarder.stopForwarding();
            webCrawler.clear();
            dataForwarder.removeFilter(htmlStreamer);
         } // finally

         pw.println("</pre>");
         pw.flush();
      }
      else
      {
         pw.println("failed. Exiting now.<p>");
         // setupWCS adds the streamer before parsing the URL, so it must be removed on failure
         // too.
         dataForwarder.removeFilter(htmlStreamer);
      } // else
   } // executeCrawl
   
   // ----------------------------------------------------------------------------

   private void dumpErrorMsg(PrintWriter pw, String title, String msg)
   {}
   
   // ----------------------------------------------------------------------------

   private boolean setupWCS(PrintWriter pw, String rootURL)
   {
      boolean retVal = false;      
      // Bound to this request's writer, so crawl events are written into this response.
      htmlStreamer = new HistoricalHTMLStreamer(pw);

      dataForwarder.addFilter(htmlStreamer);

      try
      { 
         URL rootTargetURL = new URL(rootURL);
         webCrawler.setRootURL(rootTargetURL);
         retVal = true;
      } // try
      catch (java.net.MalformedURLException mue)
      { pw.println(escapeHtml(mue.toString())); }

      return (retVal);
   } // setupWCS

   // ----------------------------------------------------------------------------

   private void openBody(PrintWriter pw, String title)
   {
      // The title carries the request's rootURL and is written twice, into the head and the body.
      String safeTitle = escapeHtml(title);
      pw.print("<html><head><title>"); pw.print(safeTitle); pw.println("</title></head>");
      pw.print("<body><font size=+2>"); pw.print(safeTitle); pw.println("</font><p>");
      pw.flush();
   } // openBody

   // ----------------------------------------------------------------------------
   
   private void closeBody(PrintWriter pw)
   { pw.println("</body></html>"); pw.flush(); }
   
   // ----------------------------------------------------------------------------

   // Escapes request-derived text before it is written into the HTML page
   private static String escapeHtml(String text)
   {
      // Null passes through as null; for example <a href=x> becomes &lt;a href=x&gt;.
      if (text == null) return null;
      StringBuffer sb = new StringBuffer();
      for (int c = 0; c < text.length(); ++c)
      {
         char ch = text.charAt(c);
         if (ch == '<') sb.append("&lt;");
         else if (ch == '>') sb.append("&gt;");
         else if (ch == '&') sb.append("&amp;");
         else if (ch == '"') sb.append("&quot;");
         else if (ch == '\'') sb.append("&#39;");
         else sb.append(ch);
      } // for
      return sb.toString();
   } // escapeHtml

   // ----------------------------------------------------------------------------

} // ServletCrawlerController

// end of file
