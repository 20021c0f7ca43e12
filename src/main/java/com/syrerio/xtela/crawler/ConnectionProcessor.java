package com.syrerio.xtela.crawler;

import com.syrerio.xtela.availability.net.HttpURLConnectionHelper;
import com.syrerio.xtela.crawler.common.ForwardingHook;
import com.syrerio.xtela.crawler.common.models.AuthRealm;
import com.syrerio.xtela.crawler.common.models.ConnectionInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Builds HTTP connections from a ConnectionInfo and probes URLs with HEAD requests, adding proxy
 * or realm credentials when the server answers with a basic challenge.
 */
public class ConnectionProcessor {
                                            
  // authentication settings
  private AuthRealm proxyAuthInfo; 
  /**
   * Never null: it starts empty, and setAuthRealms replaces null with an empty array.
   */
  private AuthRealm[] authRealms;
  private ForwardingHook forwardingHook;
  private String userAgentID;
    
  
  /**
   * Parsed form of one authentication challenge header. scopeUrl keeps it to tell a new challenge
   * from a repeated one.
   */
  private class AuthenticationRequest {
    
    private String type = "";
    private String scheme = "";                         
    private Hashtable values = new Hashtable();
      
    
    public void populateAuthenticationRequest(String type, String data) {
      
      // store the incoming type here...
      this.type = type;
          
      // The scheme is lowercased so "Basic" and "basic" compare equal in scopeUrl. A missing
      // challenge header leaves the scheme empty.
      StringTokenizer stk = new StringTokenizer(data == null ? "" : data.trim(), " ", false);
      if (stk.hasMoreTokens()) this.scheme = stk.nextToken().toLowerCase();
      // An empty delimiter set makes nextToken return the whole rest of the string, so quoted
      // values containing spaces stay intact. Example: 'Basic realm="a b"' gives scheme "basic"
      // and values {realm=a b}. A challenge of a scheme alone, such as "Negotiate", has no values.
      if (stk.hasMoreTokens()) parseValuesFromData(stk.nextToken("").trim(), values);
    }
 
    
    /**
     * This overloads rather than overrides Object.equals, so only direct calls use it. Two
     * requests are equal when type, scheme and every key/value pair match.
     */
    public boolean equals(AuthenticationRequest auth) {
      
      boolean result = false;
      Hashtable incoming = auth.getValues();
                  
      // Equal sizes, plus every local key being found in the other table, mean both tables hold
      // the same key set.
      result = type.equals(auth.getType()) & 
               scheme.equals(auth.getScheme()) &
               incoming.size() == values.size();
              
      Enumeration e = values.keys();
      while (result && e.hasMoreElements()) {
        String each = (String)e.nextElement();
        if (!incoming.containsKey(each) || 
            !values.get(each).equals(incoming.get(each))) result = false;
      }
      
      return result;      
    }
    
    
    /**
     * Pairs appear in Hashtable iteration order, which is unspecified.
     */
    public String toString() {
                
      StringBuffer buffer = new StringBuffer();
      Enumeration keys = values.keys();
      
      buffer.append(type);
      buffer.append(": ");
      buffer.append(scheme);
      while(keys.hasMoreElements()) {
        String each = (String)keys.nextElement();
        buffer.append(" ");
        buffer.append(each);
        buffer.append("=");
        buffer.append("\"");
        buffer.append(values.get(each));
        buffer.append("\"");
      }
      
      return buffer.toString();
    }
    
    
    public String getType() {
      return type;
    }
    
    
    public String getScheme() {
      return scheme;
    }
    
    
    public Hashtable getValues() {
      return values;
    }
    
    
    /**
     * Keys are lowercased. A value is stored only when its closing quote is seen, so unquoted
     * values are never recorded, and a repeated key keeps its last value. Spaces and commas are
     * kept only inside quotes.
     */
    private void parseValuesFromData(String data, Hashtable values) {
      String key = "";
      String value = "";
      
      StringBuffer nameBuf = new StringBuffer();
      boolean inQuotes = false;
      char each;
      int len = data.length();
      
      // note: StringTokenizer is intentionally not used here
      // because quoted attribute values may contain spaces.
      for (int i = 0; i < len; i++) {
      
        each = data.charAt(i);
        if (each == '"') {
          if (inQuotes) {
            values.put(key, nameBuf.toString());
            nameBuf = new StringBuffer();
          }
          inQuotes = !inQuotes;
        } else if (each == ' ' || each == ',') {
          if (inQuotes) nameBuf.append(each);
        } else if (each == '=') {
          if (inQuotes) {
            nameBuf.append(each);
          } else {
            key = nameBuf.toString().toLowerCase();
            nameBuf = new StringBuffer();
          }
        } else {
          nameBuf.append(each);
        }
      }
    }
  }
  
  
  /**
   * The hook is used at once and must not be null. The processor starts with an empty proxy realm
   * and no realms.
   */
  public ConnectionProcessor(ForwardingHook hook, String userAgentID) {
    forwardingHook = hook;
    forwardingHook.traceHook(ForwardingHook.TRACE_CTOR, "ConnectionProcessor()");    

    proxyAuthInfo = new AuthRealm();
    authRealms = new AuthRealm[0];
    this.userAgentID = userAgentID;
  }
  
  
  /**
   * Returns null when the URL is malformed or does not open an HTTP connection; other IOExceptions
   * propagate. This also turns off redirect following for every HttpURLConnection in the JVM,
   * since setFollowRedirects is static.
   */
  public HttpURLConnection buildHttpURLConnection(ConnectionInfo info) throws IOException {

    forwardingHook.traceHook(ForwardingHook.TRACE_ENTRY,
      "HttpURLConnection ConnectionProcessor.buildHttpURLConnection(ConnectionInfo)");
    
    HttpURLConnection conn = null;
      
    
    try {
    
      conn = (HttpURLConnection) new URL(info.getUrl()).openConnection();
    
      // build the proxy connection
      AuthRealm proxy;
      if (info.isUsingProxy() && (proxy = info.getProxyRealm()) != null) {
        
        HttpURLConnectionHelper.populateProxy(conn, proxy.getUsername(), proxy.getPassword());
      }
    
      // build authorizations
      if (info.isUsingAuthRealms()) {        
      
        AuthRealm[] located = info.getRealmList();
        for(int i = 0; i < located.length; i++) {
          
          HttpURLConnectionHelper.populateAuth(conn, located[i].getUsername(), located[i].getPassword());
        }
      }
      
      // make the rest as general as possible
      HttpURLConnection.setFollowRedirects(false);  // redirects are not followed automatically
      // Caching is off so each probe reaches the server and reports a fresh status.
      conn.setUseCaches(false);
      conn.setRequestProperty("User-agent", userAgentID);
      // An empty method leaves the default GET. An unknown method makes setRequestMethod throw a
      // ProtocolException, which propagates.
      if (!info.getRequestMethod().equals("")) conn.setRequestMethod(info.getRequestMethod());
    
    } catch (ClassCastException e) {
          
      forwardingHook.debugHook(ForwardingHook.DEBUG_MESSAGE,
        "Connection was not a web connection... Bailing.");
    
    } catch (MalformedURLException e) {

      forwardingHook.debugHook(ForwardingHook.DEBUG_MESSAGE,
        "URL for connection was not correct... Bailing. (was: \"" + info.getUrl() + "\")");             
    }
      
    forwardingHook.traceHook(ForwardingHook.TRACE_EXIT,
      "HttpURLConnection ConnectionProcessor.buildHttpURLConnection(ConnectionInfo)");
    
    return conn;
  }
  
  
  /**
   * scopeUrl - probes the url with HEAD requests. when the server or proxy
   *            answers with a new basic authentication challenge, the matching
   *            proxy or realm credentials are added and the request is retried;
   *            a repeated or non-basic challenge ends the probing.
   */
  public void scopeUrl(URL url, ConnectionInfo info) throws IOException {
            
    forwardingHook.traceHook(ForwardingHook.TRACE_ENTRY,
      "ConnectionInfo ConnectionProcessor.scopeUrl(URL)");
      
    boolean boolLoop = true;
    // This starts with an empty type and scheme, so the first real challenge never equals it.
    AuthenticationRequest oldAuth = new AuthenticationRequest();
    AuthenticationRequest curAuth = new AuthenticationRequest();
    
    info.setRequestMethod("HEAD");      // not interested in the actual content
    info.setUrl(url.toExternalForm());  // set the incoming url here
    
    while (boolLoop) {
    
      HttpURLConnection conn = buildHttpURLConnection(info);    
      // buildHttpURLConnection has logged why it built no connection, e.g. for a non-HTTP URL.
      if (conn == null) throw new IOException("No web connection for " + info.getUrl());
      processConnection(conn, info);    
    
      if (info.getResponseCode() == 407 || info.getResponseCode() == 401) {

        if (info.getResponseCode() == 407) {
          
          curAuth.populateAuthenticationRequest("proxy-authenticate", conn.getHeaderField("proxy-authenticate"));
          // The request is retried only for a new basic challenge. Getting the same challenge
          // again after credentials were added means retrying would change nothing.
          if (!curAuth.equals(oldAuth) && curAuth.getScheme().equals("basic")) {                                      
            info.setProxyRealm(proxyAuthInfo);
            oldAuth = curAuth;
            // A fresh object is required. Reusing curAuth would make it the same object as
            // oldAuth, so every later challenge would compare equal and end the loop.
            curAuth = new AuthenticationRequest();            
          } else {
            // authenticating with the proxy did no good, bail here!
            boolLoop = false;
          }
        } else if (info.getResponseCode() == 401) {
          
          curAuth.populateAuthenticationRequest("www-authenticate", conn.getHeaderField("www-authenticate"));
          if (!curAuth.equals(oldAuth) && curAuth.getScheme().equals("basic")) {                            
            
            // This is null when the challenge has no quoted realm. A name compared with null never
            // matches, so no realm is added.
            String retRealm = (String) curAuth.getValues().get("realm");
            
            for (int i = 0; i < authRealms.length; i++) {
            
              if (authRealms[i].getRealmName().equals(retRealm)) {                
                info.addRealmToList(authRealms[i]);
              }
            }
            
            oldAuth = curAuth;
            curAuth = new AuthenticationRequest();
          } else {
            // authenticating with the user realm did no good, bail here!
            boolLoop = false;
          }      
        }        
      } else {
        // no authentication requested, so bail out here!
        boolLoop = false;
        conn.disconnect();
      }
                  
      conn.disconnect();
    }
    
    forwardingHook.traceHook(ForwardingHook.TRACE_EXIT,
      "ConnectionInfo ConnectionProcessor.scopeUrl(URL)");
  }
  
  
  public ConnectionInfo scopeUrl(URL url) throws IOException {

    forwardingHook.traceHook(ForwardingHook.TRACE_ENTRY,
      "ConnectionInfo ConnectionProcessor.scopeUrl(URL)");
    
    ConnectionInfo info = new ConnectionInfo();
      
    scopeUrl(url, info);
  
    forwardingHook.traceHook(ForwardingHook.TRACE_EXIT,
      "ConnectionInfo ConnectionProcessor.scopeUrl(URL)");
    
    return info;
  }
  
  
  public void setProxyAuthInfo(AuthRealm proxyAuthInfo) {
    this.proxyAuthInfo = proxyAuthInfo;
  }

  public AuthRealm getProxyAuthInfo() {
    return proxyAuthInfo;
  }

  public void setAuthRealms(AuthRealm[] authRealms) {
  
    // null means that no realm authentication should take place
    if (authRealms != null) {              
      this.authRealms = authRealms;
    } else {
      this.authRealms = new AuthRealm[0];
    }  
  }

  public AuthRealm[] getAuthRealms() {
    return authRealms;
  }

  
  private void processConnection(HttpURLConnection conn, ConnectionInfo info)throws IOException {

    forwardingHook.traceHook(ForwardingHook.TRACE_ENTRY,
      "void ConnectionProcessor.processConnection(HttpURLConnection, ConnectionInfo)");
          
    // connect...
    conn.connect();
         
    // basic connection information
    info.setResponseCode(conn.getResponseCode());
    info.setMimeType(conn.getContentType());
    info.setContentLength(conn.getContentLength());
    info.setRequestMethod(conn.getRequestMethod());
    info.setLastModified(conn.getLastModified());
                          
    // Only 3xx responses record the Location header.
    if (info.getResponseCode() > 299 && info.getResponseCode() < 400) {
      
      info.setRedirectLocation(conn.getHeaderField("location"));
    }
    
    // take protocol and version from the status line, e.g. "HTTP/1.1 200 OK"
    String header = conn.getHeaderField(0).trim();
    // The status line needs at least three tokens (protocol, code and reason). Otherwise protocol
    // and version stay unset.
    StringTokenizer tk = new StringTokenizer(header, " ");
    if (tk.countTokens() > 2) {
      
      // "HTTP/1.1" splits into protocol "HTTP" and version "1.1".
      StringTokenizer stkProtocol = new StringTokenizer(tk.nextToken(), "/");
      if (stkProtocol.countTokens() == 2) {
        
        info.setProtocol(stkProtocol.nextToken());
        info.setProtocolVersion(stkProtocol.nextToken());
      }
    }
    
    forwardingHook.traceHook(ForwardingHook.TRACE_EXIT,
      "void ConnectionProcessor.processConnection(HttpURLConnection, ConnectionInfo)");
  }
}
