// Stand-in for the platform's DocumentEventMulticaster, which can't be had: becomes the parser's
// document handler and passes every SAX1 event to each added handler, skipping a selective
// handler for an event it switched off.
package com.syrerio.xtela.core.appsupport.parser.sax.util;

import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

public class DocumentEventMulticaster implements DocumentHandler {

  private Vector handlers = new Vector();

  public DocumentEventMulticaster(Parser parser) {
    parser.setDocumentHandler(this);
  }

  public void addHandler(DocumentHandler handler) {
    handlers.addElement(handler);
  }

  private DocumentHandler[] receivers(String event) {
    Vector wanted = new Vector();
    for (int i = 0; i < handlers.size(); i++) {
      Object each = handlers.elementAt(i);
      if (!(each instanceof BaseSelectiveDocumentHandler) || ((BaseSelectiveDocumentHandler) each).isNotifyEvent(event)) {
        wanted.addElement(each);
      }
    }
    DocumentHandler[] result = new DocumentHandler[wanted.size()];
    wanted.copyInto(result);
    return result;
  }

  public void setDocumentLocator(Locator locator) {
    DocumentHandler[] to = receivers("setDocumentLocator");
    for (int i = 0; i < to.length; i++) to[i].setDocumentLocator(locator);
  }

  public void startDocument() throws SAXException {
    DocumentHandler[] to = receivers("startDocument");
    for (int i = 0; i < to.length; i++) to[i].startDocument();
  }

  public void endDocument() throws SAXException {
    DocumentHandler[] to = receivers("endDocument");
    for (int i = 0; i < to.length; i++) to[i].endDocument();
  }

  public void startElement(String name, AttributeList atts) throws SAXException {
    DocumentHandler[] to = receivers("startElement");
    for (int i = 0; i < to.length; i++) to[i].startElement(name, atts);
  }

  public void endElement(String name) throws SAXException {
    DocumentHandler[] to = receivers("endElement");
    for (int i = 0; i < to.length; i++) to[i].endElement(name);
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    DocumentHandler[] to = receivers("characters");
    for (int i = 0; i < to.length; i++) to[i].characters(ch, start, length);
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    DocumentHandler[] to = receivers("ignorableWhitespace");
    for (int i = 0; i < to.length; i++) to[i].ignorableWhitespace(ch, start, length);
  }

  public void processingInstruction(String target, String data) throws SAXException {
    DocumentHandler[] to = receivers("processingInstruction");
    for (int i = 0; i < to.length; i++) to[i].processingInstruction(target, data);
  }
}
