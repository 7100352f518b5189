package com.garsazo.zda.agent;

/**
 * Holds only static constants. VERSION is what Clients.getVersion reports to callers.
 */
public abstract class Constants
{
   /** Server to use */
   public static final String SERVER = "prod";
      
   /** Set to the string "true" to enable debugging */
   public static final String DEBUG_BUILD = "false";
   
   /** Agent version. */
   public static final String VERSION = "1.2.21";
   
   /** An application-specific key for use with ZDA */
   public static final String API_KEY = "YOUR_API_KEY";
   
   /** An application-specific password for use with ZDA */
   public static final String API_PW = "YOUR_API_PASSWORD";
}
