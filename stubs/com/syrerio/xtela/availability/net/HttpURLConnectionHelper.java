// Stand-in for the platform's HttpURLConnectionHelper (availability library), which can't be had:
// reads response bodies and sets HTTP Basic credentials on a connection.
package com.syrerio.xtela.availability.net;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class HttpURLConnectionHelper {

  /**
   * Reads the body into the buffer, in the charset of the Content-Type (ISO-8859-1 when none is
   * named). Returns false when the body cannot be read.
   */
  public static boolean getContent(HttpURLConnection conn, StringBuffer buffer) {
    try {
      buffer.append(getContent(conn));
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  public static String getContent(HttpURLConnection conn) throws IOException {
    String charset = "ISO-8859-1";
    String type = conn.getContentType();
    int at = (type == null) ? -1 : type.toLowerCase().indexOf("charset=");
    if (at > -1) {
      charset = type.substring(at + 8).split(";")[0].replace("\"", "").trim();
    }
    StringBuffer body = new StringBuffer();
    char[] chunk = new char[4096];
    int read;
    try (Reader in = new InputStreamReader(conn.getInputStream(), charset)) {
      while ((read = in.read(chunk)) > 0) {
        body.append(chunk, 0, read);
      }
    }
    return body.toString();
  }

  public static void populateAuth(HttpURLConnection conn, String username, String password) {
    conn.setRequestProperty("Authorization", basic(username, password));
  }

  public static void populateProxy(HttpURLConnection conn, String username, String password) {
    conn.setRequestProperty("Proxy-Authorization", basic(username, password));
  }

  private static String basic(String username, String password) {
    String pair = username + ":" + password;
    return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.ISO_8859_1));
  }
}
