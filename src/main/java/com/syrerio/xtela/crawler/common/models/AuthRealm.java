/*
 * Holds one set of HTTP realm credentials: a realm name, a user name and a password. It can reset
 * them to empty strings, fill them from another instance, or duplicate them. All three start as
 * empty strings, and clear() sets them back to empty.
 */
package com.syrerio.xtela.crawler.common.models;

import java.io.Serializable;

/**
 *  This class is used to hold the authentication credentials
 *  against an HTTP realm.
 */
public class AuthRealm implements Serializable
{
   public AuthRealm()
   {
      realmName = "";
      username = "";
      password = "";
   }
 
   public void setRealmName(String theRealm)
   {
      this.realmName =  theRealm;
   }
     
   public String getRealmName()
   {
      return realmName;
   }
    
   public void setUsername(String theUserName)
   {
      this.username = theUserName;
   }
 
   public String getUsername()
   {
      return username;
   }
    
   public void setPassword(String thePassword)
   {
      this.password = thePassword;
   }
   
   public String getPassword()
   {
      return password;
   }
   
   public void clear()
   {
      realmName = "";
      username = "";
      password = "";
   }
   
   /**
    * Copies field by field through the setters, so a null argument throws NullPointerException.
    * The String references are shared, and Strings are immutable.
    */
   public void copy(AuthRealm in_AuthRealm)
   {
      setRealmName(in_AuthRealm.getRealmName());
      setUsername(in_AuthRealm.getUsername());
      setPassword(in_AuthRealm.getPassword());
   }
   
   public AuthRealm getClone()
   {
	 AuthRealm cloned = new AuthRealm();
	   
	 cloned.copy(this);
	 return cloned;
   }
    
   String realmName, username, password;
}
