package com.syrerio.xtela.crawler.common.models;

/** 
  * This class is a container for the parse boolean, URL string, 
  * depth and referring transaction ID of a URL string to be parsed.
  **/
public class QualifiedURL
{
    /** Initializes an object of QualifiedURL class.
      */
   public QualifiedURL()
   {
      // The default is a URL to be parsed at depth 0, the start URL itself, with no referrer.
      parseQualifier = true;
      url = "";
      depth = 0;
      // -1 means no referring transaction, the same unset marker CrawlResult uses.
      referringTransactionID = -1;
   }

   /** Initializes an object of QualifiedURL class.
      @param parseQualifier Boolean indicating whether the URL should be parsed
                            for further URLs.
      @param url       String representing the URL.
      @param depth     The number of hops requested from the start URL while
                        crawling.
      @param referringTransactionID The transactionID of the referring request.
     */
   public QualifiedURL
      ( boolean parseQualifier, String url, int depth, int referringTransactionID )
   {
      // Values are stored as given. url is not checked, so it may be null or empty.
      this.parseQualifier = parseQualifier;
      this.url = url;
      this.depth = depth;
      this.referringTransactionID = referringTransactionID;
   }

   /** Returns the boolean indicating whether the URL should be parsed 
     *  for further URLs.
     *
     * @return boolean indicating whether the URL should be parsed for 
     *         further links
     *
     */

   public final boolean getParseQualifier()
   {
      return parseQualifier;
   }

   /** Returns the URL
     *
     * @return The URL
     */

   public final String getUrl()
   {
      return url;
   }

   /** Returns the depth
     *
     * @return The depth
     */

   public final int getDepth()
   {
      return depth;
   }

   /** Returns the referringTransactionID
     *
     * @return The referringTransactionID
     */

   public final int getReferringTransactionID()
   {
      return referringTransactionID;
   }

   /** set the boolean indicating whether the URL should be parsed 
     *  for further URLs.
     * 
     * @param parseQualifier boolean indicating whether the URL should be parsed for 
     *         further links
     *
     */

   public final void setParseQualifier(boolean parseQualifier)
   {
      this.parseQualifier = parseQualifier;
   }

   /** Set the URL
     *
     * @param url string
     */

   public final void setUrl(String url)
   {
      this.url = url;
   }

   /** Set the depth
     *
     * @param depth integer
     */

   public final void setDepth(int depth)
   {
      // The depth is stored unchecked. Comparing it against a depth limit is left to the caller.
      this.depth = depth;
   }

   /** Set the referringTransactionID
     *
     * @param referringTransactionID integer
     */

   public final void setReferringTransactionID(int referringTransactionID)
   {
      this.referringTransactionID = referringTransactionID;
   }

    /**
      * Instance variable: Boolean indicating whether the URL should be 
      * parsed for further URLs.
     */
   private boolean parseQualifier;

    /**
      * Instance variable : String representing the URL
     */
   private String url;

    /**
      * Instance variable: The number of hops requested from the start URL 
      * while crawling.
     */
   private int depth;

    /**
      * Instance variable: The transactionID of the referring request
      * while crawling.
     */
   private int referringTransactionID;
}
