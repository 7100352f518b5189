package com.garsazo.zda.agent.server;

import com.garsazo.platform.debug.Log;
import com.garsazo.platform.device.DeviceInfo;

/**
 * Sends the device's facts to the server.
 */
public class DeviceInfoTask extends BaseTask
{
  public void execute()
  {
    Log.Message("DeviceInfoTask: execute() called");

    try
    {
      getConnectionParameters();

      if ( useHttp )
      {
        StringBuffer buffer = new StringBuffer();
        buffer.append( XMLHelper.element("deviceName", DeviceInfo.getDeviceName()) );
        buffer.append( XMLHelper.element("manufacturer", DeviceInfo.getManufacturerName()) );
        buffer.append( XMLHelper.element("platform", DeviceInfo.getPlatformAcronym()) );
        buffer.append( XMLHelper.element("platformVersion", DeviceInfo.getPlatformVersion()) );
        buffer.append( XMLHelper.element("softwareVersion", DeviceInfo.getSoftwareVersion()) );
        buffer.append( XMLHelper.element("deviceId", DeviceInfo.getDeviceId()) );
        buffer.append( XMLHelper.element("imei", DeviceInfo.getIMEINumber()) );
        buffer.append( XMLHelper.element("imsi", DeviceInfo.getIMSINumber()) );
        buffer.append( XMLHelper.element("msisdn", DeviceInfo.getMSISDN()) );
        buffer.append( XMLHelper.element("registrationNumber", DeviceInfo.getPhoneNumberForRegistration()) );
        buffer.append( XMLHelper.element("homeMcc", Integer.valueOf(DeviceInfo.getHomeMCC())) );
        buffer.append( XMLHelper.element("homeCountry", DeviceInfo.getHomeCountryCode()) );
        buffer.append( XMLHelper.element("network", DeviceInfo.getCurrentNetworkName()) );
        buffer.append( XMLHelper.element("roaming", Boolean.valueOf(DeviceInfo.isRoaming())) );
        buffer.append( XMLHelper.element("signal", Integer.valueOf(DeviceInfo.getSignalLevel())) );
        buffer.append( XMLHelper.element("battery", Integer.valueOf(DeviceInfo.getBatteryLevel())) );
        buffer.append( XMLHelper.element("onCharge", Boolean.valueOf(DeviceInfo.getOnCharge())) );
        buffer.append( XMLHelper.element("pushId", DeviceInfo.getPushId()) );

        boolean sent = XMLHelper.isOk( postRequest(XMLHelper.buildRequest("deviceInfo", buffer.toString())) );
        Log.Debug("DeviceInfoTask: device info " + (sent ? "sent" : "not sent"));
      }
      else
      {
        Log.Warning("DeviceInfoTask: Can't send device info, HTTP is disabled");
      }
    }
    catch (Exception ex)
    {
      Log.Exception("DeviceInfoTask: exception - " + ex.getMessage());
    }
  }
}
// end of file
