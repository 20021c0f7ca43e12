/*
 * Collects references to inline resources from HTML opening tags and hands them to the culling
 * processor. The parser calls startElement once per opening tag. The method picks the tag by name,
 * ignoring case, and walks its attributes in order. For each attribute that names a resource, it
 * first traces the raw value through the forwarding hook and then queues the value unchanged. HEAD
 * profile values go through headProfile, which splits them so each listed link is queued on its
 * own, and tags not listed here produce no calls.
 */
package com.syrerio.xtela.crawler.parsing.handlers;

import com.syrerio.xtela.core.appsupport.parser.sax.util.BaseSelectiveDocumentHandler;
import com.syrerio.xtela.crawler.common.CullingProcessor;
import com.syrerio.xtela.crawler.common.ForwardingHook;
import com.syrerio.xtela.crawler.common.RelativeResolver;
import com.syrerio.xtela.crawler.common.URLInclusionQualifier;
import com.syrerio.xtela.crawler.testing.ConstraintFilter;

import java.util.StringTokenizer;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * A parsing engine handler object to find new URI's for HTML document processing.
 *
 * @see com.syrerio.xtela.core.appsupport.parser.sax.util.BaseSelectiveDocumentHandler
 */
public class InlineSelectiveDocumentHandler extends BaseSelectiveDocumentHandler
{
   /**
    * Receives every matching attribute value in attribute order, exactly as written, so relative
    * paths and repeated values reach it without any resolving or filtering here.
    */
   private CullingProcessor      cullingProcessor;
   private URLInclusionQualifier urlInclusionQualifier;
   private RelativeResolver      relativeResolver;
   private ConstraintFilter      constraintFilter;
   /**
    * Must not be null: every matched attribute is traced through it before queuing, so a null hook
    * throws NullPointerException at the first match.
    */
   private ForwardingHook        forwardingHook;

   public InlineSelectiveDocumentHandler(CullingProcessor      cullingProcessor,
                                         URLInclusionQualifier urlInclusionQualifier,
                                         RelativeResolver      relativeResolver,
                                         ConstraintFilter      constraintFilter,
                                         ForwardingHook        forwardingHook)
   {
      super();

      // Only startElement is set true, so this handler reacts to opening tags alone; text, end
      // tags, whitespace, processing instructions and document boundaries are switched off.
      setNotifyEventProperty("characters", false);
      setNotifyEventProperty("startDocument", false);
      setNotifyEventProperty("endDocument", false);
      setNotifyEventProperty("startElement", true);
      setNotifyEventProperty("endElement", false);
      setNotifyEventProperty("ignorableWhitespace", false);
      setNotifyEventProperty("processingInstruction", false);
      
      this.cullingProcessor = cullingProcessor;
      this.urlInclusionQualifier = urlInclusionQualifier;
      this.relativeResolver = relativeResolver;
      this.constraintFilter = constraintFilter;
      this.forwardingHook = forwardingHook;
   }

   /**
    * Method to respond to HTML tag events.
    * Used to capture links to inline resources such as images,
    * applets, objects and scripts.
    *
    * @param popupName - the name of the HTML tag that the parser found.
    */
   public void startElement(String popupName, AttributeList params) throws SAXException
   {
      // Example: <IMG src="a.gif" usemap="#m"> traces and queues "a.gif" and then "#m". An IMG
      // with no src, longdesc or usemap queues nothing.
      if (popupName.equalsIgnoreCase("img"))
      {
         // IMG
         for (int i = 0; i < params.getLength(); i++)
         {
            if (params.getName(i).equalsIgnoreCase("src"))
            {
               forwardingHook.traceHook("TRACE_STEP", "Found <IMG src=\"" + params.getValue(i) + "\">");
               // The trace always comes before the queue call, so a trace log shows each value
               // even if queuing it throws.
               cullingProcessor.queue(params.getValue(i));
            } else if (params.getName(i).equalsIgnoreCase("longdesc"))
            {
               forwardingHook.traceHook("TRACE_STEP", "Found <IMG longdesc=\"" + params.getValue(i) + "\">");
               cullingProcessor.queue(params.getValue(i));
            } else if (params.getName(i).equalsIgnoreCase("usemap"))
            {
               forwardingHook.traceHook("TRACE_STEP", "Found <IMG usemap=\"" + params.getValue(i) + "\">");
               cullingProcessor.queue(params.getValue(i));
            }
         }

      } else if (popupName.equalsIgnoreCase("applet"))
      {
         // APPLET
         for (int i = 0; i < params.getLength(); i++)
         {
            if (params.getName(i).equalsIgnoreCase("codebase"))
            {
               forwardingHook.traceHook("TRACE_STEP", "Found <APPLET codebase=\"" + params.getValue(i) + "\">");
               cullingProcessor.queue(params.getValue(i));
            } else if (params.getName(i).equalsIgnoreCase("code"))
            {
               forwardingHook.traceHook("TRACE_STEP", "Found <APPLET code=\"" + params.getValue(i) + "\">");
               cullingProcessor.queue(params.getValue(i));
            }

            // This is a separate if rather than another else-if. One attribute name can match only
            // one of codebase, code or archive, so each APPLET attribute is still queued at most
            // once.
            if (params.getName(i).equalsIgnoreCase("archive"))
            {
               forwardingHook.traceHook("TRACE_STEP", "Found <APPLET archive=\"" + params.getValue(i) + "\">");
               cullingProcessor.queue(params.getValue(i));
            }
         }
      } else if (popupName.equalsIgnoreCase("body"))
      {
         // BODY
         for (int i = 0; i < params.getLength(); i++)
         {
            if (params.getName(i).equalsIgnoreCase("background"))
            {
               forwardingHook.traceHook("TRACE_STEP", "Found <BODY background=\"" + params.getValue(i) + "\">");
               // BODY contributes only its background image; all other BODY attributes are
               // skipped.
               cullingProcessor.queue(params.getValue(i));
            }
         }

      } else if (popupName.equalsIgnoreCase("head"))
      {
         // HEAD
         for (int i = 0; i < params.getLength(); i++)
         {
            if (params.getName(i).equalsIgnoreCase("profile"))
            {
               forwardingHook.traceHook("TRACE_STEP","Found <HEAD profile=\"" + params.getValue(i) + "\">");
               // The profile value is not queued whole; headProfile splits it so that a
               // space-separated list yields one queued entry per link.
               headProfile(params.getValue(i));
            }
         }

      } else if (popupName.equalsIgnoreCase("input"))
      {
         // INPUT
         for (int i = 0; i < params.getLength(); i++)
            if (params.getName(i).equalsIgnoreCase("src"))
            {
               // The INPUT and OBJECT loops have no braces, so the whole if-else chain is the loop
               // body and runs once for each attribute.
               forwardingHook.traceHook("TRACE_STEP","Found <INPUT src=\"" + params.getValue(i) + "\">");
               cullingProcessor.queue(params.getValue(i));
            } else if (params.getName(i).equalsIgnoreCase("usemap"))
            {
               forwardingHook.traceHook("TRACE_STEP","Found <INPUT usemap=\"" + params.getValue(i) + "\">");
               cullingProcessor.queue(params.getValue(i));
            }

      } else if (popupName.equalsIgnoreCase("object"))
      {
         // OBJECT
         for (int i = 0; i < params.getLength(); i++)
            if (params.getName(i).equalsIgnoreCase("archive"))
            {
               forwardingHook.traceHook("TRACE_STEP","Found <OBJECT archive=\"" + params.getValue(i) + "\">");
               cullingProcessor.queue(params.getValue(i));
            } else if (params.getName(i).equalsIgnoreCase("classid"))
            {
               forwardingHook.traceHook("TRACE_STEP","Found <OBJECT classid=\"" + params.getValue(i) + "\">");
               cullingProcessor.queue(params.getValue(i));
            } else if (params.getName(i).equalsIgnoreCase("codebase"))
            {
               forwardingHook.traceHook("TRACE_STEP","Found <OBJECT codebase=\"" + params.getValue(i) + "\">");
               cullingProcessor.queue(params.getValue(i));
            } else if (params.getName(i).equalsIgnoreCase("data"))
            {
               forwardingHook.traceHook("TRACE_STEP","Found <OBJECT data=\"" + params.getValue(i) + "\">");
               cullingProcessor.queue(params.getValue(i));
            } else if (params.getName(i).equalsIgnoreCase("type"))
            {
               // The type value is traced and queued the same way as the URL-bearing OBJECT
               // attributes.
               forwardingHook.traceHook("TRACE_STEP","Found <OBJECT type=\"" + params.getValue(i) + "\">");
               cullingProcessor.queue(params.getValue(i));
            } else if (params.getName(i).equalsIgnoreCase("usemap"))
            {
               forwardingHook.traceHook("TRACE_STEP","Found <OBJECT usemap=\"" + params.getValue(i) + "\">");
               cullingProcessor.queue(params.getValue(i));
            }

      } else if (popupName.equalsIgnoreCase("script"))
      {
         // SCRIPT
         for (int i = 0; i < params.getLength(); i++)
         {
            if (params.getName(i).equalsIgnoreCase("src"))
            {
               forwardingHook.traceHook("TRACE_STEP","Found <SCRIPT src=\"" + params.getValue(i) + "\">");
               // SCRIPT contributes only its src value; script text inside the element never
               // reaches this handler, because the characters event is switched off in the
               // constructor.
               cullingProcessor.queue(params.getValue(i));
            }
         }
      }
   }

   // 'head' tag parsing for link profiles

   private void headProfile(String link) {
      StringTokenizer words;

      // Splits on the space character only. For example, "/p1  /p2" gives "/p1" and "/p2", because
      // runs of spaces produce no empty tokens, but a tab or newline stays inside a token. An
      // empty or all-space profile queues nothing.
      words = new StringTokenizer(link, " ");
      while (words.hasMoreTokens())
         cullingProcessor.queue(words.nextToken());
   }
}
