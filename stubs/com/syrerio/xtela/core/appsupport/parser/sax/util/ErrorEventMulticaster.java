// Stand-in for the platform's ErrorEventMulticaster, which can't be had: the crawler only holds a
// field of this type and never calls it.
package com.syrerio.xtela.core.appsupport.parser.sax.util;

public class ErrorEventMulticaster {
}
