// Stand-in for the platform's CrossSiteURLStreamHandlerFactory, which can't be had: it installs
// no handler of its own, so the JDK's handlers serve http and https.
package com.syrerio.xtela.core.util;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class CrossSiteURLStreamHandlerFactory implements URLStreamHandlerFactory {

  public URLStreamHandler createURLStreamHandler(String protocol) {
    return null;
  }
}
