/*
 * Carries the metadata of one connection: URL, request method, protocol and version, MIME type,
 * response code, content length, redirect location and last-modified time. It also holds the HTTP
 * realm credentials and the proxy credentials. The usingAuthRealms and usingProxy flags become
 * true only through setRealmList, addRealmToList or setProxyRealm, and only clear() sets them back
 * to false. Access to the realm list is synchronized on this object. copy() clears first and then
 * pulls values from another instance.
 */
package com.syrerio.xtela.crawler.common.models;

import java.util.Vector;

public class ConnectionInfo
{

public ConnectionInfo()
{
   super();
   realmList = new Vector();
   proxyRealm = new AuthRealm();
   usingAuthRealms = false;
   usingProxy = false;
   contentLength = -1;
   responseCode = -1;
   lastModified = -1;
}
public java.lang.String getMimeType()
{
    return mimeType;
}
public void setMimeType(java.lang.String value)
{
    mimeType = value;
}

/**
 * Returns a fresh array snapshot of the realms, so the caller cannot change the list itself. Each
 * AuthRealm in the array is the same object the list holds.
 */
public synchronized AuthRealm[] getRealmList()
{
   AuthRealm[] authRealms = new AuthRealm[realmList.size()];
     
   for ( int i = 0; i < realmList.size(); i++ )
   {
      authRealms[i] = (AuthRealm)realmList.elementAt(i);
   }
	
    return authRealms;
}

/**
 * Replaces the whole list and sets usingAuthRealms even when the array is empty. A null array
 * throws NullPointerException when its length is read.
 */
public synchronized void setRealmList(AuthRealm[] newRealmList)
{
   realmList = new Vector();
   for ( int i = 0; i < newRealmList.length; i++ )
   {
      realmList.addElement(newRealmList[i]);
   }
   
   usingAuthRealms = true;
}

public synchronized void addRealmToList(AuthRealm newRealm)
{
   realmList.addElement(newRealm);
   
   usingAuthRealms = true;
}

public AuthRealm getProxyRealm()
{
    return proxyRealm;
}

public java.lang.String getRequestMethod()
{
    return requestMethod;
}

public java.lang.String getProtocol()
{
    return protocol;
}

public java.lang.String getProtocolVersion()
{
    return protocolVersion;
}

/**
 * Copies the given values into the existing proxyRealm instead of keeping the caller's object, so
 * later changes to the argument do not reach this instance.
 */
public void setProxyRealm(AuthRealm newProxyRealm)
{
   proxyRealm.copy(newProxyRealm);
   
   usingProxy = true;
}

public boolean isUsingAuthRealms()
{
    return usingAuthRealms;
}

public boolean isUsingProxy()
{
    return usingProxy;
}

public int getContentLength()
{
    return contentLength;
}

public void setContentLength(int newContentLength)
{
   contentLength = newContentLength;
}

public java.lang.String getUrl()
{
    return url;
}

public java.lang.String getRedirectLocation()
{
    return redirectLocation;
}

public void setUrl(String newUrl)
{
  url = newUrl;
}

public int getResponseCode()
{
    return responseCode;
}

public void setResponseCode(int newResponseCode)
{
   responseCode = newResponseCode;
}

public void setRequestMethod(java.lang.String newRequestMethod)
{
  requestMethod = newRequestMethod;
}

public void setProtocol(java.lang.String newProtocol)
{ 
  protocol = newProtocol;
}

public void setProtocolVersion(java.lang.String newProtocolVersion)
{
  protocolVersion = newProtocolVersion;
}

public void setRedirectLocation(java.lang.String newRedirectLocation)
{
  redirectLocation = newRedirectLocation;
}
public long getLastModified()
{
    return lastModified;
}
public void setLastModified(long newLastModified)
{
  lastModified = newLastModified;
}
public void clear()
{
    mimeType = "";
    url = "";
    requestMethod = "";
    protocol = "HTTP";
    protocolVersion = "1.1";
    redirectLocation = "";
  realmList = new Vector();
  proxyRealm.clear();
  usingAuthRealms = false;
  usingProxy = false;
  contentLength = -1;
  responseCode = -1;
  lastModified = -1;
}
/**
 * Because clear() runs first, the fields that are not read from the source end up with the clear()
 * defaults: requestMethod is empty, protocol is HTTP, protocolVersion is 1.1 and responseCode is
 * -1.
 */
public void copy(ConnectionInfo in_fileInfo)
{
   clear();
   setMimeType(in_fileInfo.getMimeType());
   // Builds a new Vector from the source's snapshot array, so the two lists are independent but
   // share the same AuthRealm elements.
   realmList = new Vector(java.util.Arrays.asList(in_fileInfo.getRealmList()));
   proxyRealm.copy(in_fileInfo.getProxyRealm());
   setUrl(in_fileInfo.getUrl());
   setContentLength(in_fileInfo.getContentLength());
   setRedirectLocation(in_fileInfo.getRedirectLocation());
   setLastModified(in_fileInfo.getLastModified());
   
   // The proxy credentials and the realms are always copied above, but usingProxy and
   // usingAuthRealms are set only if the source used a proxy or realms.
   if ( in_fileInfo.isUsingProxy() )
      setProxyRealm(in_fileInfo.getProxyRealm());
      
   if ( in_fileInfo.isUsingAuthRealms() )
      setRealmList(in_fileInfo.getRealmList());
}

   private long lastModified;

   private java.lang.String mimeType = "";
   private java.lang.String url = "";
   private java.lang.String requestMethod = "";
   private java.lang.String protocol = "HTTP";
   private java.lang.String protocolVersion = "1.1";
   private java.lang.String redirectLocation = "";
   private int responseCode;
   private int contentLength;
   private Vector realmList;
   private AuthRealm proxyRealm;
   private boolean usingAuthRealms, usingProxy;
}
