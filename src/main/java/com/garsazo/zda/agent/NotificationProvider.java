/*
 * Platform notifier that Clients calls first on every message count update.
 */
package com.garsazo.zda.agent;

public interface NotificationProvider 
{     
   void sendNotification(String username, int messagecount, String guids);  
}
