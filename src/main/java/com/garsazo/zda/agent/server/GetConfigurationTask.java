package com.garsazo.zda.agent.server;

import com.garsazo.common.util.StringUtils;
import com.garsazo.platform.Platform;
import com.garsazo.platform.debug.Log;
import com.garsazo.platform.device.DeviceInfo;
import com.garsazo.zda.agent.Agent;
import com.garsazo.zda.agent.AutoRegisterConfig;
import com.garsazo.zda.agent.Configuration;
import com.garsazo.zda.agent.Properties;
import com.garsazo.zda.agent.triggers.CellTowerNegativeTrigger;
import com.garsazo.zda.agent.triggers.CellTowerTrigger;
import com.garsazo.zda.agent.triggers.PowerTrigger;
import com.garsazo.zda.agent.triggers.Triggers;
import com.garsazo.zda.agent.triggers.WiFiNegativeTrigger;
import com.garsazo.zda.agent.triggers.WiFiTrigger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.Vector;

/**
 * Fetches this device's configuration from the server and applies it.
 */
public class GetConfigurationTask extends BaseTask
{

  //===========================================================================
  // BaseTask ABSTRACT METHOD IMPLEMENTATIONS
  //

  /**
   * Asks the server for the configuration. While the device is not registered, a request that
   * gets no usable answer is tried again after RegisterTask.REGISTER_RETRY_DELAY.
   */
  public void execute()
  {
    Log.Message("GetConfigurationTask: execute() called");

    boolean applied = false;
    try
    {
      getConnectionParameters();

      if ( useHttp )
      {
        // The server uses the phone number the user gave, else the one of the SIM
        Properties props = new Properties();
        props.load();
        String phoneNumber = props.getProperty(Properties.PROPERTY_PHONE_NUMBER, true);
        if ( StringUtils.isNullOrEmpty(phoneNumber) )
        {
          phoneNumber = DeviceInfo.getPhoneNumberForRegistration();
        }

        String responseXML = http.post(httpUrl,
            XMLHelper.buildRequestHeader() +
            XMLHelper.buildRequest("getConfiguration", XMLHelper.element("phoneNumber", phoneNumber)),
            true, httpTries);
        applied = (responseXML != null) && parseConfigurationXML(responseXML);
      }
      else
      {
        Log.Warning("GetConfigurationTask: Can't get configuration, HTTP is disabled");
      }
    }
    catch (Exception ex)
    {
      Log.Exception("GetConfigurationTask: exception - " + ex.getMessage());
    }

    if ( !applied && !Agent.sharedInstance().getConfiguration().getBooleanSetting("REGISTERED") )
    {
      Log.Message("GetConfigurationTask: Trying again in " + RegisterTask.REGISTER_RETRY_DELAY + " seconds");
      Agent.sharedInstance().getEventScheduler().scheduleGetConfigurationOneShot(RegisterTask.REGISTER_RETRY_DELAY);
    }

    Log.Debug("GetConfigurationTask: execute() completed");
  }


  //===========================================================================
  // CONFIGURATION PARSING
  //

  /**
   * Reads a configuration document into the agent's configuration, saves it and brings the
   * running services in line with it. Sections that are absent are left as they are.
   * <pre>
   * &lt;configuration&gt;
   *   &lt;settings&gt;&lt;setting name="POLLING_PERIOD" value="3600"/&gt;...&lt;/settings&gt;
   *   &lt;autoRegister email="..."&gt;&lt;phone numbers="+1555,+1556" countries="310,0"/&gt;...&lt;/autoRegister&gt;
   *   &lt;wifiBlacklist&gt;&lt;mac&gt;00:11:22&lt;/mac&gt;...&lt;/wifiBlacklist&gt;
   *   &lt;triggers&gt;&lt;PowerTrigger .../&gt;...&lt;/triggers&gt;
   * &lt;/configuration&gt;
   * </pre>
   * @param xml The configuration document
   * @return False if the document could not be read; the configuration is then unchanged
   */
  public static boolean parseConfigurationXML(String xml)
  {
    try
    {
      Element root = Platform.getFactory().createXmlParser().parse(xml);
      if ( !root.getTagName().equals("configuration") )
      {
        Log.Warning("GetConfigurationTask: not a configuration - " + root.getTagName());
        return false;
      }

      // Everything is read before anything is applied
      NodeList settings = root.getElementsByTagName("setting");

      AutoRegisterConfig autoReg = null;
      Element autoRegElement = XMLHelper.getChild(root, "autoRegister");
      if ( autoRegElement != null )
      {
        autoReg = new AutoRegisterConfig();
        autoReg.setEmail(autoRegElement.getAttribute("email"));
        NodeList phones = autoRegElement.getElementsByTagName("phone");
        for ( int i = 0; i < phones.getLength(); i++ )
        {
          Element phone = (Element)phones.item(i);
          autoReg.addPhoneNumber(phone.getAttribute("numbers"), phone.getAttribute("countries"));
        }
      }

      Vector blacklist = null;
      Element blacklistElement = XMLHelper.getChild(root, "wifiBlacklist");
      if ( blacklistElement != null )
      {
        blacklist = new Vector();
        NodeList macs = blacklistElement.getElementsByTagName("mac");
        for ( int i = 0; i < macs.getLength(); i++ )
        {
          blacklist.addElement(macs.item(i).getTextContent().trim().toLowerCase());
        }
      }

      Triggers triggers = null;
      Element triggersElement = XMLHelper.getChild(root, "triggers");
      if ( triggersElement != null )
      {
        triggers = parseTriggers(triggersElement);
      }

      // Apply
      Configuration config = Agent.sharedInstance().getConfiguration();
      Vector changedSettings = new Vector();
      for ( int i = 0; i < settings.getLength(); i++ )
      {
        Element setting = (Element)settings.item(i);
        String name = setting.getAttribute("name");
        String value = setting.getAttribute("value");
        if ( !value.equals(config.getSetting(name)) )
        {
          changedSettings.addElement(name);
          config.setSetting(name, value);
        }
      }
      if ( autoReg != null )
      {
        config.setAutoRegConfig(autoReg);
      }
      if ( blacklist != null )
      {
        config.setWifiBlacklist(blacklist);
      }
      Triggers oldTriggers = null;
      if ( triggers != null )
      {
        oldTriggers = config.getTriggers();
        // Triggers that did not change keep their running state
        triggers.importState(oldTriggers);
        config.setTriggers(triggers);
      }
      config.save();
      Log.Message("GetConfigurationTask: configuration applied, changed " + changedSettings);

      Agent.sharedInstance().configurationChanged(changedSettings, oldTriggers);
      return true;
    }
    catch (Exception ex)
    {
      Log.Exception("GetConfigurationTask: can't read configuration - " + ex.getMessage());
      return false;
    }
  }

  /**
   * Each child element names a trigger class; its attributes are that trigger's settings, and an
   * absent number means -1 (not used).
   */
  private static Triggers parseTriggers(Element triggersElement)
  {
    Triggers triggers = new Triggers();
    for ( Node node = triggersElement.getFirstChild(); node != null; node = node.getNextSibling() )
    {
      if ( node.getNodeType() != Node.ELEMENT_NODE )
      {
        continue;
      }
      Element e = (Element)node;
      String type = e.getTagName();
      if ( type.equals("PowerTrigger") )
      {
        PowerTrigger trigger = new PowerTrigger();
        trigger.setTriggerOnCharge(boolAttribute(e, "onCharge"));
        trigger.setMinCharge(intAttribute(e, "min"));
        trigger.setMaxCharge(intAttribute(e, "max"));
        triggers.addTrigger(trigger);
      }
      else if ( type.equals("CellTowerTrigger") )
      {
        CellTowerTrigger trigger = new CellTowerTrigger();
        trigger.setIdTrigger(boolAttribute(e, "idChange"), intAttribute(e, "id"));
        trigger.setMncTrigger(boolAttribute(e, "mncChange"), intAttribute(e, "mnc"));
        trigger.setLacTrigger(boolAttribute(e, "lacChange"), intAttribute(e, "lac"));
        trigger.setMccTrigger(boolAttribute(e, "mccChange"), intAttribute(e, "mcc"));
        trigger.setRssiTrigger(intAttribute(e, "rssiChange"));
        triggers.addTrigger(trigger);
      }
      else if ( type.equals("CellTowerNegativeTrigger") )
      {
        CellTowerNegativeTrigger trigger = new CellTowerNegativeTrigger();
        trigger.setTriggerCount(intAttribute(e, "count"));
        trigger.setIdTrigger(intAttribute(e, "id"));
        trigger.setMncTrigger(intAttribute(e, "mnc"));
        trigger.setLacTrigger(intAttribute(e, "lac"));
        trigger.setMccTrigger(intAttribute(e, "mcc"));
        triggers.addTrigger(trigger);
      }
      else if ( type.equals("WiFiTrigger") )
      {
        WiFiTrigger trigger = new WiFiTrigger();
        trigger.setMacTrigger(boolAttribute(e, "macChange"), e.getAttribute("mac"));
        trigger.setRssiTrigger(intAttribute(e, "rssiChange"));
        trigger.setRssiLowTrigger(intAttribute(e, "rssiLow"));
        trigger.setRssiHighTrigger(intAttribute(e, "rssiHigh"));
        triggers.addTrigger(trigger);
      }
      else if ( type.equals("WiFiNegativeTrigger") )
      {
        WiFiNegativeTrigger trigger = new WiFiNegativeTrigger();
        trigger.setTriggerCount(intAttribute(e, "count"));
        trigger.setMacTrigger(e.getAttribute("mac"));
        trigger.setRssiLowTrigger(intAttribute(e, "rssiLow"));
        trigger.setRssiHighTrigger(intAttribute(e, "rssiHigh"));
        triggers.addTrigger(trigger);
      }
      else
      {
        Log.Warning("GetConfigurationTask: unknown trigger " + type);
      }
    }
    return triggers;
  }

  private static int intAttribute(Element e, String name)
  {
    return StringUtils.intValue(e.getAttribute(name), -1);
  }

  private static boolean boolAttribute(Element e, String name)
  {
    return StringUtils.boolValue(e.getAttribute(name), false);
  }
}
// end of file
