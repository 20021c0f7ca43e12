package com.syrerio.xtela.crawler.common;

import java.net.URL;

/** Used during the crawling session to determine whether a URL should be 
  * parsed for embedded links, whether it should be enqueued or dropped.
  */
public class URLInclusionQualifier
{
   
   private URLInclusionQualifier ()
   {
   }
   
   /** Constructs a fully initialized URLInclusionQualifier.
     * @param theTraversalHistory   The traversal history to filter against.
     * @param theForwardingHook     The forwarding hook.
     */
   public URLInclusionQualifier
      ( TraversalHistory theTraversalHistory
        , ForwardingHook theForwardingHook )
   {
      traversalHistory = theTraversalHistory;
      forwardingHook = theForwardingHook;
      domainsList = new String[0];
      globalDisqualifiers = new String[0];
      localDisqualifiers = new String[0];
      protocolList = new String[0];
      shouldCheckDomains = true;
      shouldPerformExclusions = true;
      obeyOutsideDomains = true;
   }
   
   /** Performs the qualification of a URL.
     * @param url   The URL that needs to be qualified.
     * @return Boolean indicating whether or not the URL corresponding to the
     *    URL qualifies to be crawled.
     */
   public boolean qualifyURL ( URL url )
   {
      boolean evaluation = true;

      String urlString = new StringBuffer( String.valueOf(url.getProtocol()) )
         .append("://")
         .append(url.getHost())
         .append(url.getFile()).toString();
      
      // The history check runs first, and every later step is skipped once evaluation turns false.
      evaluation = !traversalHistory.urlCollision(urlString);
      
      if (evaluation && shouldCheckDomains)
      {
         // Reset per URL so one URL's domain result never carries over to the next. When
         // shouldCheckDomains is false, the value set through setPartOfDomain or left by the
         // previous call is used instead.
         this.insideCurrentDomain = false;
         
         for (int i = 0; i < domainsList.length; i++)
         {
            // Exact host match only, with no subdomain matching. Entries must be lowercase to ever
            // match. With an empty domainsList every URL counts as outside the domain.
            this.insideCurrentDomain |= 
                url.getHost().toLowerCase().equals(domainsList[i]); 
                // The URL hostname is lowercased before comparison
            
         }
      }
      // Outside URLs are dropped only when obeyOutsideDomains is false.
      if ( evaluation && !insideCurrentDomain && !obeyOutsideDomains)
      {
         evaluation = false;
      }
      
      /*
       * Lowercase the protocol since we can possibly receive HTTP instead of http
       */
      
      for ( int protocolIndex = 0;
            protocolIndex < protocolList.length && evaluation;
            protocolIndex++ )
      {
         // protocolList holds protocols to exclude, and a match disqualifies the URL. Entries must
         // be lowercase.
         evaluation &= !url.getProtocol().toLowerCase().equals(protocolList[protocolIndex]);
      }
      
      if ( evaluation && shouldPerformExclusions )
      {
         // Exclusions test only the file part, never host or protocol.
         evaluation &= checkExclusions(url.getFile());
      }
      return evaluation;
   }

   public void setCollisionTable ( TraversalHistory theTraversalHistory )
   {
      traversalHistory = theTraversalHistory;
   }

   /**
    * Stores the caller's array itself, so later changes to it affect qualification. The same holds
    * for the other list setters.
    */
   public void setDomainsList ( String[] thedomainsList )
   {
      domainsList = thedomainsList;
   }

   public void setGlobalDisqualifierList ( String[] theglobalDisqualifiers )
   {
      globalDisqualifiers = theglobalDisqualifiers;
   }
   
   public void setProtocolExclusionsList ( String[] theprotocolList )
   {
      protocolList = theprotocolList;
   }

   public void setPartOfDomain ( boolean isPartOfDomain )
   {
      insideCurrentDomain = isPartOfDomain;
   }
   
   public boolean getPartOfDomain()
   {
      return insideCurrentDomain;
   }

   public void setObeyOutsideDomains (boolean doIt)
   {
       obeyOutsideDomains = doIt;
   }

   /* Appends items to the global disqualifier list, which
      may be done dynamically while the crawl is in progress.
      */
   
   public void addGlobalDisqualifierList ( String[] theglobalDisqualifiers )
   {
      // Builds a new array with existing entries first and new ones after, so code still holding
      // the old array is unaffected. A null argument throws NullPointerException.
      String[] thecurrglobDisqualifs 
         = new String [theglobalDisqualifiers.length 
                      + globalDisqualifiers.length];
    
      System.arraycopy(globalDisqualifiers, 0, thecurrglobDisqualifs, 0, 
         globalDisqualifiers.length);
      
      System.arraycopy(theglobalDisqualifiers, 0, thecurrglobDisqualifs, 
         globalDisqualifiers.length, theglobalDisqualifiers.length);
      
      globalDisqualifiers = null;
      globalDisqualifiers = thecurrglobDisqualifs;
      
      thecurrglobDisqualifs = null;
   }
   
   public void setLocalDisqualifierList ( String[] thelocalDisqualifiers )
   {
      localDisqualifiers = thelocalDisqualifiers;
   }
   
   public void resetLocalDisqualifiers()
   {
      // An empty list is left as is; a non-empty one is replaced by a fresh empty array.
      if (localDisqualifiers.length>0)
      {
          localDisqualifiers = null;
          localDisqualifiers = new String[0];
      }
   }
   
   /** Pattern matches the URL requested against the disqualifier. 
   *  A match implies that the URL deserves to be disqualified.
   * @param file   The file part of the URL that needs to be qualified.
   * @return Boolean indicating whether or not the URL corresponding to the
   *    URL qualifies to be crawled.
   */
   private boolean checkExclusions ( String file ) 
   {
      boolean evaluation = true;
   
      for ( int i = 0; i < globalDisqualifiers.length; i++ )
      {
         
         // Case-sensitive prefix match. With disqualifier "/cgi", both "/cgi" and "/cgi-bin/x"
         // are excluded.
         if (     
            file.length() >= globalDisqualifiers[i].length() 
            && file.substring(0, globalDisqualifiers[i].length()).equals(globalDisqualifiers[i]) 
         )
         {	
            evaluation &= false;
         }
      }
   
      // Local disqualifiers follow the same rule as the global ones, and a match in either list
      // excludes the URL.
      for ( int i = 0; i < localDisqualifiers.length; i++ )
      {
         
         if (     
            file.length() >= localDisqualifiers[i].length() 
            && file.substring(0, localDisqualifiers[i].length()).equals(localDisqualifiers[i]) 
         )
         {	
            evaluation &= false;
         }
      }
      
      return evaluation;
   }
    
    private ForwardingHook forwardingHook;
    private boolean shouldCheckDomains;
    private boolean shouldPerformExclusions;
    private TraversalHistory traversalHistory;
    private String[] domainsList;
    private String[] globalDisqualifiers;
    private String[] localDisqualifiers;
    private String[] protocolList;
    private boolean insideCurrentDomain;
    private boolean obeyOutsideDomains;
}
