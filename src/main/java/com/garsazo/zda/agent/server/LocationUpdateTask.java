package com.garsazo.zda.agent.server;

import com.garsazo.common.util.TimeUtils;
import com.garsazo.platform.Platform;
import com.garsazo.platform.debug.Log;
import com.garsazo.platform.device.CellTowerData;
import com.garsazo.platform.device.DeviceInfo;
import com.garsazo.platform.device.GpsData;
import com.garsazo.platform.device.WiFiData;
import com.garsazo.platform.transport.CommsListener;
import com.garsazo.zda.agent.Agent;
import com.garsazo.zda.agent.location.GeoLocation;

/**
 * Sends one location report to the server. A report that can't be posted is kept in the location
 * cache and a flush of the cache is scheduled.
 */
public class LocationUpdateTask extends BaseTask implements CommsListener
{
  /** smsFallbackOption value that sends the report by SMS when HTTP can't be used. */
  public static final int SMS_FALLBACK_ON = 1;

  private int requestedAccuracy;

  private int smsFallbackOption;

  private int reason;

  /** The report, made by populate() at the time of the event. */
  private String report = null;

  /** The short form of the report for SMS. */
  private String smsReport = null;

  public LocationUpdateTask(int requestedAccuracy, int smsFallbackOption, int reason)
  {
    this.requestedAccuracy = requestedAccuracy;
    this.smsFallbackOption = smsFallbackOption;
    this.reason = reason;
  }

  /**
   * Collects the fix, serving cell, WiFi list and battery as they are now.
   */
  public void populate()
  {
    GeoLocation location = Agent.sharedInstance().getCurrentLocation().getLocation();
    CellTowerData cell = Platform.getFactory().createCellTowerDataProvider().getData();
    WiFiData[] wifis = Platform.getFactory().createWiFiDataProvider().getData();

    StringBuffer buffer = new StringBuffer();
    buffer.append( XMLHelper.element("date", TimeUtils.dateNow()) );
    buffer.append( XMLHelper.element("time", TimeUtils.timeNow()) );
    buffer.append( XMLHelper.element("tz", "GMT") );
    buffer.append( XMLHelper.element("reason", Integer.valueOf(reason)) );
    buffer.append( XMLHelper.element("requestedAccuracy", Integer.valueOf(requestedAccuracy)) );

    StringBuffer sms = new StringBuffer("<ZAM:> LOC,");
    sms.append( Agent.sharedInstance().getGUID().getGUID() );
    if ( location != null )
    {
      GpsData fix = location.getGpsData();
      buffer.append( "  <fix" );
      buffer.append( XMLHelper.attribute("lat", Double.valueOf(fix.getLatitude())) );
      buffer.append( XMLHelper.attribute("lon", Double.valueOf(fix.getLongitude())) );
      buffer.append( XMLHelper.attribute("accuracy", Double.valueOf(fix.getAccuracy())) );
      buffer.append( XMLHelper.attribute("altitude", Double.valueOf(fix.getAltitude())) );
      buffer.append( XMLHelper.attribute("speed", Double.valueOf(fix.getSpeed())) );
      buffer.append( XMLHelper.attribute("bearing", Double.valueOf(fix.getBearing())) );
      buffer.append( XMLHelper.attribute("satellites", Integer.valueOf(fix.getNumOfSatellites())) );
      buffer.append( XMLHelper.attribute("timestamp", Long.valueOf(fix.getTimestamp())) );
      buffer.append( XMLHelper.attribute("type", Integer.valueOf(fix.getType())) );
      buffer.append( "/>\n" );
      sms.append( "," + fix.getLatitude() + "," + fix.getLongitude() + "," + fix.getAccuracy() );
    }
    else
    {
      sms.append( ",,," );
    }
    sms.append( "," + reason );

    if ( cell != null )
    {
      buffer.append( "  <cell" );
      buffer.append( XMLHelper.attribute("id", Integer.valueOf(cell.getId())) );
      buffer.append( XMLHelper.attribute("mnc", Integer.valueOf(cell.getMnc())) );
      buffer.append( XMLHelper.attribute("lac", Integer.valueOf(cell.getLac())) );
      buffer.append( XMLHelper.attribute("mcc", Integer.valueOf(cell.getMcc())) );
      buffer.append( XMLHelper.attribute("rssi", Integer.valueOf(cell.getRssi())) );
      buffer.append( "/>\n" );
    }

    for ( int i = 0; wifis != null && i < wifis.length; i++ )
    {
      buffer.append( "  <wifi" );
      buffer.append( XMLHelper.attribute("mac", wifis[i].getMac()) );
      buffer.append( XMLHelper.attribute("ssid", wifis[i].getSsid()) );
      buffer.append( XMLHelper.attribute("security", wifis[i].getSecurity()) );
      buffer.append( XMLHelper.attribute("rssi", Integer.valueOf(wifis[i].getRssi())) );
      buffer.append( XMLHelper.attribute("channel", Integer.valueOf(wifis[i].getChannel())) );
      buffer.append( "/>\n" );
    }

    buffer.append( "  <battery" );
    buffer.append( XMLHelper.attribute("level", Integer.valueOf(DeviceInfo.getBatteryLevel())) );
    buffer.append( XMLHelper.attribute("onCharge", Boolean.valueOf(DeviceInfo.getOnCharge())) );
    buffer.append( "/>\n" );

    report = XMLHelper.buildRequest("location", buffer.toString());
    smsReport = sms.toString();
  }

  //===========================================================================
  // BaseTask ABSTRACT METHOD IMPLEMENTATIONS
  //

  public void execute()
  {
    Log.Message("LocationUpdateTask: execute() called, reason " + reason);

    try
    {
      getConnectionParameters();

      if ( useHttp )
      {
        boolean sent = XMLHelper.isOk( postRequest(report) );
        if ( !sent )
        {
          cacheReport();
        }
        notifyListener(sent);
      }
      else if ( smsFallbackOption == SMS_FALLBACK_ON )
      {
        // The result arrives later through messageSent()
        smsPhoneNumber = getSmsPhoneNumber(null);
        Agent.sharedInstance().getZosServer().sendSmsMessage(smsPhoneNumber, smsReport, this);
      }
      else
      {
        Log.Warning("LocationUpdateTask: HTTP is disabled, keeping the report");
        cacheReport();
        notifyListener(false);
      }
    }
    catch (Exception ex)
    {
      Log.Exception("LocationUpdateTask: exception - " + ex.getMessage());
      notifyListener(false);
    }

    Log.Debug("LocationUpdateTask: execute() completed");
  }

  /**
   * Keeps the report for FlushLocationCacheTask.
   */
  private void cacheReport()
  {
    try
    {
      Agent.sharedInstance().getLocationCache().addItem(report.getBytes("UTF-8"));
      Agent.sharedInstance().getEventScheduler().scheduleFlushLocationCache(
          Agent.sharedInstance().getConfiguration().getIntSetting("FLUSH_CACHE_DELAY"));
    }
    catch (Exception ex)
    {
      Log.Exception("LocationUpdateTask: can't cache report - " + ex.getMessage());
    }
  }

  //===========================================================================
  // CommsListener INTERFACE METHOD IMPLEMENTATIONS
  //

  public void messageSent(boolean success)
  {
    if ( !success )
    {
      Log.Warning("LocationUpdateTask: SMS failed to send, keeping the report");
      cacheReport();
    }
    notifyListener(success);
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
}
// end of file
