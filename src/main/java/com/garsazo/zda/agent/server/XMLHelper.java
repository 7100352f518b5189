package com.garsazo.zda.agent.server;

import com.garsazo.common.util.XMLUtils;
import com.garsazo.platform.device.DeviceInfo;
import com.garsazo.zda.agent.Agent;
import com.garsazo.zda.agent.Constants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds the requests the agent sends and reads the answers. A request is one XML document: the
 * header (XML declaration and the zam processing instruction naming the device, the application
 * and, for a user's request, the user) followed by the request element.
 */
public class XMLHelper
{
  /**
   * The header of a request made by the device itself.
   */
  public static String buildRequestHeader()
  {
    return buildRequestHeader(null, null);
  }

  /**
   * The header of a request made for a user.
   */
  public static String buildRequestHeader(String user, String password)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" );
    buffer.append( "<?zam" );
    buffer.append( attribute( "guid", Agent.sharedInstance().getGUID().getGUID() ) );
    buffer.append( attribute( "platform", DeviceInfo.getPlatformAcronym() ) );
    buffer.append( attribute( "apiKey", Constants.API_KEY ) );
    buffer.append( attribute( "apiPassword", Constants.API_PW ) );
    if ( user != null )
    {
      buffer.append( attribute( "user", user ) );
      buffer.append( attribute( "password", password ) );
    }
    buffer.append( "?>\n" );
    return buffer.toString();
  }

  /**
   * Returns "<request><action>action</action>fields</request>".
   * @param fields Child elements, as made by element()
   */
  public static String buildRequest(String action, String fields)
  {
    return "<request>\n" + element( "action", action ) + fields + "</request>\n";
  }

  /**
   * Returns one line "  <name>value</name>"; a null value gives an empty element.
   */
  public static String element(String name, Object value)
  {
    String text = (value == null) ? "" : XMLUtils.encodeEntities( value.toString() );
    return "  <" + name + ">" + text + "</" + name + ">\n";
  }

  /**
   * Returns " name=\"value\"" with the value encoded; a null value gives an empty string.
   */
  public static String attribute(String name, Object value)
  {
    String text = (value == null) ? "" : XMLUtils.encodeEntities( value.toString() );
    return " " + name + "=\"" + text + "\"";
  }

  /**
   * True if the server answered status="ok".
   */
  public static boolean isOk(Element response)
  {
    return response != null && "ok".equals( response.getAttribute( "status" ) );
  }

  /**
   * Returns the first child element of parent with the given name, or null.
   */
  public static Element getChild(Element parent, String name)
  {
    for ( Node node = parent.getFirstChild(); node != null; node = node.getNextSibling() )
    {
      if ( node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals( name ) )
      {
        return (Element)node;
      }
    }
    return null;
  }

  /**
   * Returns the text of the first child element of parent with the given name, or null.
   */
  public static String getChildText(Element parent, String name)
  {
    Element child = getChild( parent, name );
    return (child == null) ? null : child.getTextContent();
  }
}
// end of file
