package com.garsazo.zda.agent.server;

import com.garsazo.common.util.TimeUtils;
import com.garsazo.platform.debug.Log;
import com.garsazo.platform.util.PlatUtils;
import com.garsazo.zda.agent.Constants;

/**
 * Handles sending logs to the server.
 */
public class SendLogTask extends BaseTask
{

  //===========================================================================
  // BaseTask ABSTRACT METHOD IMPLEMENTATIONS
  //

  /**
   * Tries to complete the execution - sends the contents of the log buffer
   * off to the server.
   */
  public void execute()
  {
    Log.Message("SendLogTask: execute() called");

    try
    {
      // get the parameters from the config
      getConnectionParameters();

      if ( useHttp )
      {
        // build the request XML
        String requestXML = buildRequestXML();

        // send the log to the server
        String responseXML = http.post(httpUrl, requestXML, true, httpTries);
        Log.Debug("SendLogTask: response received - " + responseXML);
      }
      else
      {
        Log.Warning("SendLogTask: Can't send logs, HTTP is disabled");
      }
    }
    catch (Exception ex)
    {
      // Failures are only logged and no retry is scheduled. The log is sent again only when this
      // task runs again.
      Log.Exception("SendLogTask: exception - " + ex.getMessage());
    }

    Log.Debug("SendLogTask: execute() completed");
  }


  //===========================================================================
  // HELPER METHODS
  //

  public String buildRequestXML()throws Exception
  {
    StringBuffer buffer = new StringBuffer();

    buffer.append( XMLHelper.buildRequestHeader() );
    buffer.append( "<request>\n" );
    buffer.append( "  <action>debug</action>\n" );
    buffer.append( "  <date>" + TimeUtils.dateNow() + "</date>\n" );
    buffer.append( "  <time>" + TimeUtils.timeNow() + "</time>\n" );
    // The zone is always written as GMT. It is not derived from the date and time values above.
    buffer.append( "  <tz>GMT</tz>\n" );
    buffer.append( "  <version>" + Constants.VERSION + "</version>\n" );

    buffer.append( "  <debug><![CDATA[\n" );
    buffer.append ( escapeCdata (Log.getLogHandler().getLog()) );
    buffer.append( "]]></debug>\n" );

    buffer.append( "</request>\n" );

    return buffer.toString();
  }

  /**
   * Example: "a]]>b" becomes "a]]]]><![CDATA[>b". An XML parser reads this back as "a]]>b" across
   * two CDATA sections.
   */
  private String escapeCdata (String cdata)
  {
    // split any ]]> sequences so they don't end the CDATA section early
    return PlatUtils.replace (cdata, "]]>", "]]]]><![CDATA[>");
  }



}
// end of file
