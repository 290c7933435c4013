/*
 * Looks up externalized message strings through the inherited ExternalizeMessages.getString,
 * passing a builder that loads each bundle by path with ResourceBundle.getBundle. Both overloads
 * share that builder, and the class holds only static members.
 */
package com.ez.mainframe.override.resolutions.internal;

import com.ez.mu.utils.ExternalizeMessages;

import java.util.ResourceBundle;

public class Messages extends ExternalizeMessages
{
  static public final String COPYRIGHT = //
  "\n\n" // 
  + "Licensed Materials - Property of Acme Software\n" // 
  + "5737-B16\n" // 
  + "© Copyright Acme Software 2003, 2016.\n" // 
  + "US Government Users Restricted Rights - Use, duplication or disclosure\n" // 
  + "restricted by GSA ADP Schedule Contract with Acme Software.\n\n";      //
  
  
  /**
   * Shared by both overloads; getBundle uses the default locale.
   */
  static ExternalizeMessages.ResourceBundleBuilder builder = new ExternalizeMessages.ResourceBundleBuilder()
  {
    public ResourceBundle getBundle(String bundlePath)
    {
      return ResourceBundle.getBundle(bundlePath);
    }

  };

  /**
   * Private so the class is never instantiated.
   */
  private Messages()
  {}

  public static String getString(Class resourceClass, String key)
  {
    return getString(resourceClass, key, null, builder);
  }

  /**
   * Passes the arguments to the inherited lookup; the shorter overload passes null instead.
   */
  public static String getString(Class resourceClass, String key, Object[] messageArguments)
  {
    return getString(resourceClass, key, messageArguments, builder);
  }
}
