// Stand-in for the platform's BaseSelectiveDocumentHandler, which can't be had: a SAX1 document
// handler with empty event methods that names the events it wants to receive.
package com.syrerio.xtela.core.appsupport.parser.sax.util;

import java.util.Hashtable;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class BaseSelectiveDocumentHandler implements DocumentHandler {

  private Hashtable notifyEvents = new Hashtable();

  /**
   * Switches one event ("startElement", "characters", ...) on or off; events never named are on.
   */
  public void setNotifyEventProperty(String event, boolean notify) {
    notifyEvents.put(event, Boolean.valueOf(notify));
  }

  public boolean isNotifyEvent(String event) {
    return !Boolean.FALSE.equals(notifyEvents.get(event));
  }

  public void setDocumentLocator(Locator locator) {
  }

  public void startDocument() throws SAXException {
  }

  public void endDocument() throws SAXException {
  }

  public void startElement(String name, AttributeList atts) throws SAXException {
  }

  public void endElement(String name) throws SAXException {
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
  }

  public void processingInstruction(String target, String data) throws SAXException {
  }
}
