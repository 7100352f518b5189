package com.garsazo.zda.agent.server;

import com.garsazo.common.util.StringUtils;
import com.garsazo.platform.debug.Log;
import com.garsazo.platform.device.DeviceInfo;
import com.garsazo.platform.transport.CommsListener;
import com.garsazo.zda.agent.Agent;
import com.garsazo.zda.agent.AutoRegisterConfig;

/**
 * Handles registration messages from the agent software to the server.
 **/
public class RegisterTask extends BaseTask implements CommsListener
{

  //===========================================================================
  // INTERNAL CONSTANTS
  //

  public static final int REGISTER_RETRY_DELAY = 120;   // 2 minutes

  private static final String REGISTRATION_EMAIL_INSTRUCTIONS =
      "The ZDA service will now register with the server. Please hit [send].";


  //===========================================================================
  // STATIC VARIABLES
  //

  private static boolean registrationSmsSent = false;

  private static boolean registrationEmailSent = false;

  /**
   * Delays in seconds for the first five configuration polls after registration. Later polls use
   * the POLLING_PERIOD setting instead.
   */
  private static int[] configPollSchedule = { 10, 20, 30, 60, 300 };

  /**
   * Index into configPollSchedule. Being static, it is shared by every instance. It only ever
   * increases, so the schedule is walked once and never restarts.
   */
  private static int nextPollInterval = 0;


  //===========================================================================
  // STATIC MUTATORY METHODS
  //

  /**
   * Marks that the SMS registration string has been sent successfully.
   */
  private static synchronized void setRegistrationSmsSent()
  {
    registrationSmsSent = true;
  }

  /**
   * Returns true if the registration string has been sent already.
   */
  private static synchronized boolean getRegistrationSmsSent()
  {
    return registrationSmsSent;
  }

  /**
   * Marks that the Email registration string has been sent successfully.
   */
  private static synchronized void setRegistrationEmailSent()
  {
    registrationEmailSent = true;
  }

  /**
   * Returns true if the registration string has been sent already via Email.
   */
  private static synchronized boolean getRegistrationEmailSent()
  {
    return registrationEmailSent;
  }


 //=========================================================================
  // BaseTask ABSTRACT METHOD IMPLEMENTATIONS
  //


  /**
   * Normal mode.
   * 1) If the SMS registration has been sent successfully before, don't do
   * anything but execute "getConfiguration()" after a specified interval.
   * 2) Otherwise send an SMS registration string to the server phone number.
   * <p>Error Mode. See "messageSent()".</p>
   */
  public void execute()
  {
    Log.Message("RegisterTask: execute() called");
    
    try
    {
      // don't send SMS from a kindle fire
      String manufacturer = DeviceInfo.getManufacturerName();
      String deviceName = DeviceInfo.getDeviceName();

      // Both names must match, ignoring case. The device is then handled as if the SMS had failed,
      // so registration falls through to the e-mail path in messageSent().
      if ( !StringUtils.isNullOrEmpty (manufacturer) &&
           manufacturer.equalsIgnoreCase ("Amazon") &&
           !StringUtils.isNullOrEmpty (deviceName) &&
           deviceName.equalsIgnoreCase ("Kindle Fire") )
      {
        Log.Debug("Kindle Fire detected - skipping SMS registration");
        messageSent(false);
      }
      else if ( getRegistrationSmsSent() )
      {
        int interval = getNextConfigPollInterval();
        Log.Message("RegisterTask: SMS already sent, getting config in "
                    + interval + " seconds");
        Agent.sharedInstance().getEventScheduler().scheduleGetConfigurationOneShot(interval);
      }
      else
      {
        smsPhoneNumber = getSmsPhoneNumber( null );
        String payload = buildSMSPayload();
        Log.Debug("RegisterTask: payload - " + payload);
        // The result arrives later through messageSent() on this object.
        Agent.sharedInstance().getZosServer().sendSmsMessage(smsPhoneNumber,
                                                             payload,
                                                             this);
      }
    }
    catch (Exception ex)
    {
      Log.Exception("RegisterTask: exception - " + ex.getMessage());
      Log.Message("RegisterTask: Trying register again in " + REGISTER_RETRY_DELAY + " seconds");
      // Any exception thrown here leads to another attempt after REGISTER_RETRY_DELAY (120
      // seconds). This includes one thrown on the Kindle Fire path through messageSent().
      Agent.sharedInstance().getEventScheduler().scheduleRegister(REGISTER_RETRY_DELAY);
    }

    Log.Debug("RegisterTask: execute() completed");
  }


  //===========================================================================
  // PRIVATE METHODS
  //

  /**
   * Returns the SMS payload, which is of the form:
   * "<ZAM:> REG,PLATFORM,GUID,IMEI,PUSH"
   * Note, the GUID is always included. The IMEI field is left blank if no
   * IMEI is available. The push ID is only appended if it is available and
   * the payload stays within 160 characters.
   * @return a String containing the payload of an SMS message
   */
  private String buildSMSPayload() throws Exception
  {
    StringBuffer buffer = new StringBuffer();

    buffer.append("<ZAM:> REG,");
    buffer.append(DeviceInfo.getPlatformAcronym());
    buffer.append(",");
    buffer.append(Agent.sharedInstance().getGUID().getGUID());
    buffer.append(",");

    String imei = DeviceInfo.getIMEINumber();
    if ( !StringUtils.isNullOrEmpty(imei) )
    {
      buffer.append(imei);
    }
    // The comma is written even without an IMEI, so the push ID always stays in the fifth field.
    buffer.append(",");

    String pushID = DeviceInfo.getPushId();
    // The limit counts everything before the push ID. With 100 characters already in the buffer, a
    // 60-character ID gives 160 and is appended. A 61-character ID is dropped, and the payload
    // then ends in a comma.
    if ( !StringUtils.isNullOrEmpty(pushID) &&
         ((buffer.length() + pushID.length()) <= 160) )
    {
      buffer.append(pushID);
    }

    return buffer.toString();
  }


  /**
   * Returns the next delay (in seconds) before getting the configuration,
   * stepping through the poll schedule first and then using the configured
   * polling period.
   */
  private int getNextConfigPollInterval()
  {
    if ( nextPollInterval < configPollSchedule.length )
    {
      // Returns the current entry, then advances. The first call gives 10, the fifth gives 300,
      // and the sixth reads POLLING_PERIOD.
      return configPollSchedule[nextPollInterval++];
    }
    else
    {
      int interval = Agent.sharedInstance().getConfiguration().getIntSetting("POLLING_PERIOD");
      // A zero or negative setting falls back to 120 seconds.
      if ( interval > 0 )
      {
        return interval;
      }
      else
      {
        return 120;
      }
    }
  }


  //===========================================================================
  // CommsListener INTERFACE METHOD IMPLEMENTATIONS
  //


  /**
   * Response to the result of having sent an SMS message.
   * <ul>
   * <li><b>Success</b> - After a number of specified delay intervals, tries
   * to retrieve the configuration from the server by scheduling
   * "getConfiguration()".</li>
   * <li><b>Fail</b> - If an email address is configured and no registration
   * email has been sent yet, send an Email containing the registration info;
   * if no email address is configured, schedules Register() to be tried
   * later.</li>
   * </ul>
   * @param success - true if successful, false if not
   */
  public void messageSent(boolean success)
  {
    if ( success )
    {
      // Set before scheduling, so a later execute() skips the SMS and only polls.
      setRegistrationSmsSent();
      int interval = getNextConfigPollInterval();
      Log.Message("RegisterTask: SMS sent successfully, getting config in "
                  + interval + " seconds");
      Agent.sharedInstance().getEventScheduler().scheduleGetConfigurationOneShot(interval);
    }
    else
    {
      Log.Warning("RegisterTask: SMS failed to send");
      // if we have an e-mail config send using e-mail
      if ( !getRegistrationEmailSent() )
      {
        String emailAddress = null;
        AutoRegisterConfig autoReg = Agent.sharedInstance().getConfiguration().getAutoRegConfig();
        // see if an e-mail address is configured
        if ( autoReg != null )
        {
          emailAddress = autoReg.getEmail();
        }
        // if we got an e-mail address send an e-mail to that address
        if ( !StringUtils.isNullOrEmpty( emailAddress ))
        {
          try
          {
            StringBuffer buff = new StringBuffer();
            // The e-mail body starts with the same payload as the SMS, so the 160-character rule
            // for the push ID applies here too.
            buff.append( buildSMSPayload() );
            buff.append( "\n\n" );
            buff.append( REGISTRATION_EMAIL_INSTRUCTIONS );
            Agent.sharedInstance().getZosServer().sendEmailMessage(emailAddress,
                                                                   buff.toString(),
                                                                   new EmailResultListener());
          }
          catch (Exception ex)
          {
            Log.Warning("RegisterTask: Exception sending email, trying register again in " + REGISTER_RETRY_DELAY + " seconds");
            Agent.sharedInstance().getEventScheduler().scheduleRegister(REGISTER_RETRY_DELAY);
          }
        }
        else
        {
          Log.Warning("RegisterTask: Couldn't send email, trying register again in " + REGISTER_RETRY_DELAY + " seconds");
          Agent.sharedInstance().getEventScheduler().scheduleRegister(REGISTER_RETRY_DELAY);
        }
      }
      else
      {
        int interval = getNextConfigPollInterval();
        Log.Message("RegisterTask: Email already sent, getting config in "
                    + interval + " seconds");
        Agent.sharedInstance().getEventScheduler().scheduleGetConfigurationOneShot(interval);
      }
    }
  }


  public void pushMessageReceived(String body)
  {
    // do nothing
  }


  public boolean SMSMessageReceived(String from, String body)
  {
    // do nothing
    return false;
  }


  //===========================================================================
  // NESTED EMAIL RESULT CLASS
  //

  private class EmailResultListener implements CommsListener
  {
    public void pushMessageReceived(String body)
    {
      // do nothing
    }


    public boolean SMSMessageReceived(String from, String body)
    {
      // do nothing
      return false;
    }


    public void messageSent (boolean success)
    {
      if (success)
      {
        // Recorded first so that a later SMS failure does not send a second e-mail.
        setRegistrationEmailSent();
        int interval = getNextConfigPollInterval();
        Log.Message("RegisterTask: Email sent successfully, getting config in "
                    + interval + " seconds");
        Agent.sharedInstance().getEventScheduler().scheduleGetConfigurationOneShot(interval);
      }
      else
      {
        Log.Warning("RegisterTask: Email failed to send, trying register again in " + REGISTER_RETRY_DELAY + " seconds");
        Agent.sharedInstance().getEventScheduler().scheduleRegister(REGISTER_RETRY_DELAY);
      }
    }
  }








}
// end of file
