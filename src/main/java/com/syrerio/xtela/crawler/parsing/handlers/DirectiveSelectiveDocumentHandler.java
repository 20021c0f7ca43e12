package com.syrerio.xtela.crawler.parsing.handlers;

import com.syrerio.xtela.core.appsupport.parser.sax.util.BaseSelectiveDocumentHandler;
import com.syrerio.xtela.crawler.common.CullingProcessor;
import com.syrerio.xtela.crawler.common.ForwardingHook;
import com.syrerio.xtela.crawler.common.RelativeResolver;
import com.syrerio.xtela.crawler.common.URLInclusionQualifier;
import com.syrerio.xtela.crawler.testing.ConstraintFilter;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * A parsing engine handler object to find BASE and META tags for HTML document processing.
 *
 * @see com.syrerio.xtela.core.appsupport.parser.sax.util.BaseSelectiveDocumentHandler
 */
public class DirectiveSelectiveDocumentHandler extends BaseSelectiveDocumentHandler {
    private CullingProcessor       cullingProcessor;
    private URLInclusionQualifier  urlInclusionQualifier;
    private RelativeResolver       relativeResolver;
    private ConstraintFilter       constraintFilter;
    private ForwardingHook         forwardingHook;
    private boolean                obeyRobots;
    private String                 metaName;
    private String                 metaContent;

    /**
     * Construct a DirectiveSelectiveDocumentHandler object.
     * Unneeded events can cause performance degradation and are
     * filtered out here.
     *
     * @param cullingProcessor where to send new URI's when discovered
     * @param urlInclusionQualifier the object that decides if a given URI is to be indexed or not
     * @param relativeResolver the object that fills in http links that are stored in relative form
     * @param constraintFilter the object that filters the URI's through the URLInclusionQualifier
     * @param forwardingHook object used for tracing
     * @param obeyRobots whether robots directives found in META tags are honoured
     */
    public DirectiveSelectiveDocumentHandler( CullingProcessor      cullingProcessor,
                                              URLInclusionQualifier urlInclusionQualifier,
                                              RelativeResolver      relativeResolver,
                                              ConstraintFilter      constraintFilter,
                                              ForwardingHook        forwardingHook,
                                              boolean               obeyRobots ) {
        super();
        // Only startElement is enabled, because this handler reacts to tag openings alone.
        setNotifyEventProperty( "characters", false );
        setNotifyEventProperty( "startDocument", false );
        setNotifyEventProperty( "endDocument", false );
        setNotifyEventProperty( "startElement", true );
        setNotifyEventProperty( "endElement", false );
        setNotifyEventProperty( "ignorableWhitespace", false );
        setNotifyEventProperty( "processingInstruction", false );
    	
        this.cullingProcessor = cullingProcessor;
        this.urlInclusionQualifier = urlInclusionQualifier;
        this.relativeResolver = relativeResolver;
        this.constraintFilter = constraintFilter;
        this.forwardingHook = forwardingHook;
        this.obeyRobots = obeyRobots;
        metaName = "";
        metaContent = "";
    }

   /**
    * Method to respond to HTML tag events.
    * Used to capture BASE href values and META robots directives.
    *
    * @param popupName - the name of the HTML tag that the parser found.
    */
   public void startElement(String popupName, AttributeList params) throws SAXException
   {
      // Tag and attribute names match case-insensitively.
      if (popupName.equalsIgnoreCase("base"))
      {
         // BASE
         
         // resolve all links with this base url
         for (int i = 0; i < params.getLength(); i++)
         {
            if (params.getName(i).equalsIgnoreCase("href"))
            {
               // forwardingHook must be non-null before a BASE or META tag arrives.
               forwardingHook.traceHook("TRACE_STEP", "Found <BASE href=\"" + params.getValue(i) + "\">");
               // Each href replaces the base URL, so with several BASE tags the last one wins for
               // links resolved afterwards.
               relativeResolver.setBaseURL(params.getValue(i));
            }
         }
         
      } else if (popupName.equalsIgnoreCase("meta"))
      {
         // META
         
         for (int i = 0; i < params.getLength(); i++)
            if (params.getName(i).equalsIgnoreCase("name"))
               metaName = params.getValue(i);
            else if (params.getName(i).equalsIgnoreCase("content"))
               metaContent = params.getValue(i);
            else if (params.getName(i).equalsIgnoreCase("http-equiv"))
            	metaName = params.getValue(i);

         if (metaName.equalsIgnoreCase("robots"))
         {
            forwardingHook.traceHook("TRACE_STEP", "Found <META name= \"" + metaName + "\" content=\"" + metaContent + "\">");
            // The content is lowercased so that directive matching ignores case.
            metaRobots(metaContent.toLowerCase());
         }
         
         // The fields are reset after every META tag so a name or content value never carries over
         // to the next tag.
         metaName = "";
         metaContent = "";
      }
   }

   // 'meta' tag parsing for robot directives

   private void metaRobots(String directive) {
      // With obeyRobots false, META robots directives have no effect.
      if (obeyRobots) {
         String[] toDisqualify = new String[1];

         // This is a substring test: "noindex, nofollow" matches, while "noindex" alone leaves the
         // qualifier untouched. Nothing here ever clears the list once it is set.
         if ((directive.indexOf("nofollow") > -1) || (directive.indexOf("none") > -1)) {
            toDisqualify [0] = "/";
            urlInclusionQualifier.setLocalDisqualifierList(toDisqualify);
         }
      }
   }
}
