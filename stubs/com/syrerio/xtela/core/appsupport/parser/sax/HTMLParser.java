// Stand-in for the platform's SAX1 HTML parser, which can't be had: hands on to TagSoup through
// the JDK's SAX2-to-SAX1 adapter.
package com.syrerio.xtela.core.appsupport.parser.sax;

import org.xml.sax.helpers.XMLReaderAdapter;

public class HTMLParser extends XMLReaderAdapter {

  public HTMLParser() {
    super(new org.ccil.cowan.tagsoup.Parser());
  }
}
