/*
 * Holds a constructor and two methods, all with empty bodies.
 */
package com.elranix.glam.server;

public class LoggingSetup
{
   /** 
    * Construct LoggingSetup.
    */
   public LoggingSetup()
   {
   }
   
   public void setupLogging()
   {
   }
   
   private void loadDefaults()
   {
   }
}
