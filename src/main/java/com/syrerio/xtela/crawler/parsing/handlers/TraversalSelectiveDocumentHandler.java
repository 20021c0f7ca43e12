/*
 * Scans HTML start tags delivered as SAX events and hands every link-bearing attribute value to
 * the culling processor's queue, logging each find through the forwarding hook first. Element and
 * attribute names are matched case-insensitively, and values are queued exactly as written. A META
 * tag whose name or http-equiv is "refresh" is routed to metaRefresh, which pulls the target out
 * of its content. The two meta fields carry state only across the attribute loop of a single META
 * tag and are cleared after it.
 */
package com.syrerio.xtela.crawler.parsing.handlers;

import com.syrerio.xtela.core.appsupport.parser.sax.util.BaseSelectiveDocumentHandler;
import com.syrerio.xtela.crawler.common.CullingProcessor;
import com.syrerio.xtela.crawler.common.ForwardingHook;
import com.syrerio.xtela.crawler.common.RelativeResolver;
import com.syrerio.xtela.crawler.common.URLInclusionQualifier;
import com.syrerio.xtela.crawler.testing.ConstraintFilter;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

public class TraversalSelectiveDocumentHandler extends BaseSelectiveDocumentHandler {
  private CullingProcessor cullingProcessor;
  private URLInclusionQualifier urlInclusionQualifier;
  private RelativeResolver relativeResolver;
  private ConstraintFilter constraintFilter;
  private ForwardingHook forwardingHook;
  /**
   * Value of the last name or http-equiv attribute seen on the current META tag; empty between
   * tags.
   */
  private String metaName;
  /**
   * Value of the content attribute of the current META tag; empty between tags.
   */
  private String metaContent;

  public TraversalSelectiveDocumentHandler(CullingProcessor cp, URLInclusionQualifier uiq, RelativeResolver rr, ConstraintFilter cf, ForwardingHook hook) {
    // Only startElement is switched on and the other listed events are switched off, since links
    // are read solely from start-tag attributes.
    setNotifyEventProperty("characters", false);
    setNotifyEventProperty("startDocument", false);
    setNotifyEventProperty("endDocument", false);
    setNotifyEventProperty("startElement", true);
    setNotifyEventProperty("endElement", false);
    setNotifyEventProperty("ignorableWhitespace", false);
    setNotifyEventProperty("processingInstruction", false);
    cullingProcessor = cp;
    urlInclusionQualifier = uiq;
    relativeResolver = rr;
    constraintFilter = cf;
    forwardingHook = hook;
    // Starting empty lets the first META tag's refresh check compare against an empty name rather
    // than null.
    metaName = "";
    metaContent = "";
  }

  public void startElement(String elementName, AttributeList attrs) throws SAXException {
    // Each element has its own loop over all attributes, so every matching attribute is queued,
    // duplicates included: an A tag with two href attributes queues both values.
    if (elementName.equalsIgnoreCase("a")) {
      for (int i = 0; i < attrs.getLength(); i++) {
        if (attrs.getName(i).equalsIgnoreCase("href")) {
          forwardingHook.traceHook("TRACE_STEP", (new StringBuffer()).append("Found <A href=\"").append(attrs.getValue(i)).append("\">").toString());
          cullingProcessor.queue(attrs.getValue(i));
        }
      }

    } else {
      if (elementName.equalsIgnoreCase("area")) {
        for (int i = 0; i < attrs.getLength(); i++) {
          if (attrs.getName(i).equalsIgnoreCase("href")) {
            forwardingHook.traceHook("TRACE_STEP", (new StringBuffer()).append("Found <AREA href=\"").append(attrs.getValue(i)).append("\">").toString());
            cullingProcessor.queue(attrs.getValue(i));
          }
        }
      } else {
        // BLOCKQUOTE, DEL, INS and Q all carry their link in cite rather than href.
        if (elementName.equalsIgnoreCase("blockquote")) {
          for (int i = 0; i < attrs.getLength(); i++) {
            if (attrs.getName(i).equalsIgnoreCase("cite")) {
              forwardingHook.traceHook("TRACE_STEP", (new StringBuffer()).append("Found <BLOCKQUOTE cite=\"").append(attrs.getValue(i)).append("\">").toString());
              cullingProcessor.queue(attrs.getValue(i));
            }
          }
        } else {
          if (elementName.equalsIgnoreCase("del")) {
            for (int i = 0; i < attrs.getLength(); i++) {
              if (attrs.getName(i).equalsIgnoreCase("cite")) {
                forwardingHook.traceHook("TRACE_STEP", (new StringBuffer()).append("Found <DEL cite=\"").append(attrs.getValue(i)).append("\">").toString());
                cullingProcessor.queue(attrs.getValue(i));
              }
            }
          } else {
            // FRAME and IFRAME each yield up to two links per tag, one from src and one from
            // longdesc.
            if (elementName.equalsIgnoreCase("frame")) {
              for (int i = 0; i < attrs.getLength(); i++) {
                if (attrs.getName(i).equalsIgnoreCase("src")) {
                  forwardingHook.traceHook("TRACE_STEP", (new StringBuffer()).append("Found <FRAME src=\"").append(attrs.getValue(i)).append("\">").toString());
                  cullingProcessor.queue(attrs.getValue(i));
                  // An attribute already matched as src needs no longdesc test.
                  continue;
                }
                if (attrs.getName(i).equalsIgnoreCase("longdesc")) {
                  forwardingHook.traceHook("TRACE_STEP", (new StringBuffer()).append("Found <FRAME longdesc=\"").append(attrs.getValue(i)).append("\">").toString());
                  cullingProcessor.queue(attrs.getValue(i));
                }
              }
            } else {
              if (elementName.equalsIgnoreCase("iframe")) {
                for (int i = 0; i < attrs.getLength(); i++) {
                  if (attrs.getName(i).equalsIgnoreCase("src")) {
                    forwardingHook.traceHook("TRACE_STEP", (new StringBuffer()).append("<IFRAME> has src=\"").append(attrs.getValue(i)).append("\"").toString());
                    cullingProcessor.queue(attrs.getValue(i));
                    continue;
                  }
                  if (attrs.getName(i).equalsIgnoreCase("longdesc")) {
                    forwardingHook.traceHook("TRACE_STEP", (new StringBuffer()).append("Found <IFRAME longdesc=\"").append(attrs.getValue(i)).append("\">").toString());
                    cullingProcessor.queue(attrs.getValue(i));
                  }
                }
              } else {
                if (elementName.equalsIgnoreCase("ins")) {
                  for (int i = 0; i < attrs.getLength(); i++) {
                    if (attrs.getName(i).equalsIgnoreCase("cite")) {
                      forwardingHook.traceHook("TRACE_STEP", (new StringBuffer()).append("Found <INS cite=\"").append(attrs.getValue(i)).append("\">").toString());
                      cullingProcessor.queue(attrs.getValue(i));
                    }
                  }
                } else {
                  if (elementName.equalsIgnoreCase("q")) {
                    for (int i = 0; i < attrs.getLength(); i++) {
                      if (attrs.getName(i).equalsIgnoreCase("cite")) {
                        forwardingHook.traceHook("TRACE_STEP", (new StringBuffer()).append("Found <Q cite=\"").append(attrs.getValue(i)).append("\">").toString());
                        cullingProcessor.queue(attrs.getValue(i));
                      }
                    }
                  } else {
                    if (elementName.equalsIgnoreCase("meta")) {
                      // name and http-equiv write the same field, so whichever comes last in
                      // attribute order decides; a tag with http-equiv="refresh" followed by
                      // name="x" is not treated as a refresh.
                      for (int i = 0; i < attrs.getLength(); i++) {
                        if (attrs.getName(i).equalsIgnoreCase("name")) {
                          metaName = attrs.getValue(i);
                        } else {
                          if (attrs.getName(i).equalsIgnoreCase("content")) {
                            metaContent = attrs.getValue(i);
                          } else {
                            if (attrs.getName(i).equalsIgnoreCase("http-equiv")) {
                              metaName = attrs.getValue(i);
                            }
                          }
                        }
                      }

                      // Checked after the loop, so the order of http-equiv and content within the
                      // tag does not matter.
                      if (metaName.equalsIgnoreCase("refresh")) {
                        forwardingHook.traceHook("TRACE_STEP", (new StringBuffer()).append("Found <META http-equiv= \"").append(metaName).append("\" content=\"").append(metaContent).append("\">").toString());
                        metaRefresh(metaContent);
                      }
                      // Cleared so a later META tag lacking name or content cannot inherit this
                      // tag's values.
                      metaName = "";
                      metaContent = "";
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Takes the text after the first '=' as the target. For "5; url=next.html" nextToken("=")
   * returns "5; url", and the rest after its '=' is "next.html"; "0;url=a?b=c" queues "a?b=c".
   * Empty content returns without queuing. Content with no '=', such as "5", throws
   * NoSuchElementException and is only logged.
   */
  private void metaRefresh(String contentStr) {
    try {
      // Splitting on ';' serves only the emptiness test; content made only of semicolons, such as
      // ";;", has no tokens and is ignored.
      StringTokenizer st = new StringTokenizer(contentStr, ";");
      if (!(st.hasMoreTokens())) {
        return;
      }
      // skip the delay part, up to the '='
      st.nextToken("=");
      // With an empty delimiter set the remainder comes back as one token that still starts with
      // the '='; substring(1) drops it and trim removes padding, so "5; url= next.html " yields
      // "next.html". Content ending right after the delay, as "5;", throws here instead.
      String fileStr = st.nextToken("").substring(1).trim();
      cullingProcessor.queue(fileStr);
    } catch (NoSuchElementException nsee) {
      forwardingHook.debugHook("DEBUG_MESSAGE", "Couldn't parse REFRESH for META tag... ignoring.");
    }
  }
}
