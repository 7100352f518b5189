/*
 * ZosStub: a small stand-in for the ZOS server that the agent talks to, for tests and for trying
 * the agent by hand. It answers the agent's XML requests on /zos, takes the registration and
 * location SMS the phone network hands over on /sms, and shows what it stored on /records. All
 * state is in memory.
 * Run alone: java stubs/zos/ZosStub.java [port] [configuration.xml] [users.txt]
 */
package zos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the ZOS server: see the comment at the top of this file.
 */
public class ZosStub
{
	private static final String BAD_LOGIN = "Invalid user name or password";

	private static final Pattern PSEUDO_ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

	private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos);");

	private final HttpServer server;

	private final Document configuration;

	/** User name to password. */
	private final Map<String, String> passwords = new HashMap<>();

	/** User name to unread message ids, comma-separated. */
	private final Map<String, String> unread = new HashMap<>();

	private final Set<String> registered = new LinkedHashSet<>();

	private final Map<String, String> pushIds = new HashMap<>();

	/** Per guid, the phone number its latest getConfiguration carried. */
	private final Map<String, String> phoneNumbers = new HashMap<>();

	/** Per guid, the stored records in arrival order, each {action, body}. */
	private final Map<String, List<String[]>> records = new HashMap<>();

	/** Per guid, the users that have authenticated from it. */
	private final Map<String, Set<String>> logins = new HashMap<>();

	private final Map<String, Integer> counts = new HashMap<>();

	/**
	 * Reads both files and binds the port (0 for a free one); start() begins serving.
	 */
	public ZosStub(int port, File configurationXml, File usersFile) throws IOException
	{
		try
		{
			configuration = newBuilder().parse(configurationXml);
		}
		catch (Exception e)
		{
			throw new IOException("Cannot read " + configurationXml + ": " + e.getMessage(), e);
		}
		for (String line : Files.readAllLines(usersFile.toPath(), StandardCharsets.UTF_8))
		{
			if (line.isBlank() || line.startsWith("#"))
			{
				continue;
			}
			String[] fields = line.split(":", 3);
			passwords.put(fields[0], fields.length > 1 ? fields[1] : "");
			unread.put(fields[0], fields.length > 2 ? fields[2].trim() : "");
		}
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/zos", this::handleZos);
		server.createContext("/sms", this::handleSms);
		server.createContext("/records", this::handleRecords);
	}

	/**
	 * Runs the stub alone and prints the URL it serves.
	 */
	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File configurationXml = new File(args.length > 1 ? args[1] : "stubs/zos/configuration.xml");
		File usersFile = new File(args.length > 2 ? args[2] : "stubs/zos/users.txt");
		ZosStub stub = new ZosStub(port, configurationXml, usersFile);
		stub.start();
		System.out.println(stub.getUrl());
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/**
	 * The URL the agent posts its requests to.
	 */
	public String getUrl()
	{
		return "http://localhost:" + getPort() + "/zos";
	}

	/**
	 * The request bodies stored for this device and action, oldest first.
	 */
	public synchronized List<String> getRecords(String guid, String action)
	{
		List<String> result = new ArrayList<>();
		for (String[] record : records.getOrDefault(guid, List.of()))
		{
			if (record[0].equals(action))
			{
				result.add(record[1]);
			}
		}
		return result;
	}

	/**
	 * The latest push id the device sent, or null.
	 */
	public synchronized String getPushId(String guid)
	{
		return pushIds.get(guid);
	}

	/**
	 * How many requests with this action (or client documents with this root) have come in.
	 */
	public synchronized int getRequestCount(String action)
	{
		return counts.getOrDefault(action, 0);
	}

	//===========================================================================
	// HTTP handlers
	//

	private void handleZos(HttpExchange exchange) throws IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String answer = answer(body);
		if (answer == null)
		{
			send(exchange, 400, "text/plain", "Not a well-formed request with a zam header\n");
		}
		else
		{
			send(exchange, 200, "text/xml", answer);
		}
	}

	private void handleSms(HttpExchange exchange) throws IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String text = form(body).getOrDefault("text", "");
		String answer = "ignored";
		if (text.startsWith("<ZAM:> REG,"))
		{
			String[] fields = text.split(",", 5);
			String guid = fields.length > 2 ? fields[2].trim() : "";
			if (!guid.isEmpty())
			{
				synchronized (this)
				{
					registered.add(guid);
					if (fields.length > 4 && !fields[4].trim().isEmpty())
					{
						pushIds.put(guid, fields[4].trim());
					}
				}
				answer = "registered " + guid;
			}
		}
		else if (text.startsWith("<ZAM:> LOC,"))
		{
			// <ZAM:> LOC,GUID,lat,lon,accuracy,reason: a location report sent by SMS
			String guid = text.split(",", 3)[1].trim();
			synchronized (this)
			{
				records.computeIfAbsent(guid, g -> new ArrayList<>()).add(new String[] { "location", text });
			}
			answer = "location " + guid;
		}
		send(exchange, 200, "text/plain", answer + "\n");
	}

	private void handleRecords(HttpExchange exchange) throws IOException
	{
		String guid = form(exchange.getRequestURI().getRawQuery()).getOrDefault("guid", "");
		StringBuilder text = new StringBuilder();
		synchronized (this)
		{
			text.append("registered: ").append(registered.contains(guid) ? "yes" : "no").append('\n');
			text.append("pushId: ").append(pushIds.getOrDefault(guid, "")).append('\n');
			text.append("phoneNumber: ").append(phoneNumbers.getOrDefault(guid, "")).append('\n');
			for (String[] record : records.getOrDefault(guid, List.of()))
			{
				text.append(record[0]).append(":\n").append(record[1]);
				if (!record[1].endsWith("\n"))
				{
					text.append('\n');
				}
			}
		}
		send(exchange, 200, "text/plain", text.toString());
	}

	//===========================================================================
	// Requests
	//

	/**
	 * The answer to one request body, or null when it is not well-formed or has no zam header.
	 */
	private synchronized String answer(String body)
	{
		Document document;
		try
		{
			document = newBuilder().parse(new InputSource(new StringReader(body)));
		}
		catch (Exception e)
		{
			return null;
		}
		Map<String, String> zam = null;
		for (Node node = document.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && ((ProcessingInstruction)node).getTarget().equals("zam"))
			{
				zam = pseudoAttributes(((ProcessingInstruction)node).getData());
				break;
			}
		}
		if (zam == null)
		{
			return null;
		}
		String guid = zam.getOrDefault("guid", "");
		Element root = document.getDocumentElement();
		if (!root.getTagName().equals("request"))
		{
			count(root.getTagName());
			if (!validLogin(zam))
			{
				return error(BAD_LOGIN);
			}
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response status=\"ok\" user=\"" + encode(zam.get("user"))
					+ "\" root=\"" + encode(root.getTagName()) + "\">" + encode(root.getTextContent().trim()) + "</response>\n";
		}
		String action = childText(root, "action");
		action = (action == null) ? "" : action;
		count(action);
		switch (action)
		{
			case "getConfiguration":
				String phoneNumber = childText(root, "phoneNumber");
				if (phoneNumber != null)
				{
					phoneNumbers.put(guid, phoneNumber);
				}
				return configurationFor(guid);
			case "location":
			case "deviceInfo":
			case "pushRegistration":
			case "debug":
				String pushId = action.equals("pushRegistration") ? childText(root, "pushId") : null;
				if (pushId != null && !pushId.isEmpty())
				{
					pushIds.put(guid, pushId);
				}
				records.computeIfAbsent(guid, g -> new ArrayList<>()).add(new String[] { action, body });
				return ok("");
			case "authenticate":
				if (!validLogin(zam))
				{
					return error(BAD_LOGIN);
				}
				logins.computeIfAbsent(guid, g -> new LinkedHashSet<>()).add(zam.get("user"));
				return ok("<token>" + UUID.randomUUID() + "</token>");
			case "messageCounts":
				StringBuilder messages = new StringBuilder();
				for (String user : logins.getOrDefault(guid, Set.of()))
				{
					List<String> ids = new ArrayList<>();
					for (String id : unread.getOrDefault(user, "").split(","))
					{
						if (!id.trim().isEmpty())
						{
							ids.add(id.trim());
						}
					}
					messages.append("<messages user=\"").append(encode(user)).append("\" count=\"").append(ids.size())
							.append("\" guids=\"").append(encode(String.join(",", ids))).append("\"/>");
				}
				return ok(messages.toString());
			default:
				return error("Unknown action");
		}
	}

	/**
	 * The configuration document with REGISTERED set for this device.
	 */
	private String configurationFor(String guid)
	{
		Document document = (Document)configuration.cloneNode(true);
		Element root = document.getDocumentElement();
		Element settings = child(root, "settings");
		if (settings == null)
		{
			settings = (Element)root.appendChild(document.createElement("settings"));
		}
		Element setting = null;
		for (Node node = settings.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element && ((Element)node).getAttribute("name").equals("REGISTERED"))
			{
				setting = (Element)node;
			}
		}
		if (setting == null)
		{
			setting = (Element)settings.appendChild(document.createElement("setting"));
			setting.setAttribute("name", "REGISTERED");
		}
		setting.setAttribute("value", String.valueOf(registered.contains(guid)));
		try
		{
			StringWriter text = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(text));
			return text.toString();
		}
		catch (Exception e)
		{
			return error("Cannot write the configuration: " + e.getMessage());
		}
	}

	private boolean validLogin(Map<String, String> zam)
	{
		String password = passwords.get(zam.get("user"));
		return password != null && password.equals(zam.get("password"));
	}

	private void count(String action)
	{
		counts.merge(action, 1, Integer::sum);
	}

	//===========================================================================
	// Helpers
	//

	private static String ok(String content)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response status=\"ok\">" + content + "</response>\n";
	}

	private static String error(String message)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response status=\"error\"><message>" + encode(message) + "</message></response>\n";
	}

	/**
	 * A parser that reports errors by throwing only, not on the console.
	 */
	private static DocumentBuilder newBuilder() throws Exception
	{
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		builder.setErrorHandler(new DefaultHandler());
		return builder;
	}

	/**
	 * The pseudo-attributes of a processing instruction, values decoded.
	 */
	private static Map<String, String> pseudoAttributes(String data)
	{
		Map<String, String> result = new HashMap<>();
		Matcher matcher = PSEUDO_ATTRIBUTE.matcher(data);
		while (matcher.find())
		{
			String value = matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
			result.put(matcher.group(1), decode(value));
		}
		return result;
	}

	/**
	 * Replaces the predefined entities and numeric character references.
	 */
	private static String decode(String text)
	{
		return ENTITY.matcher(text).replaceAll(match ->
		{
			String name = match.group(1);
			String character;
			switch (name)
			{
				case "amp": character = "&"; break;
				case "lt": character = "<"; break;
				case "gt": character = ">"; break;
				case "quot": character = "\""; break;
				case "apos": character = "'"; break;
				default:
					int code = name.startsWith("#x") ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
					character = new String(Character.toChars(code));
			}
			return Matcher.quoteReplacement(character);
		});
	}

	/**
	 * Escapes text for an XML attribute value or element content.
	 */
	private static String encode(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	private static Element child(Element parent, String name)
	{
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element && node.getNodeName().equals(name))
			{
				return (Element)node;
			}
		}
		return null;
	}

	/**
	 * The trimmed text of the first child element with that name, or null.
	 */
	private static String childText(Element parent, String name)
	{
		Element child = child(parent, name);
		return (child == null) ? null : child.getTextContent().trim();
	}

	/**
	 * Decodes an application/x-www-form-urlencoded string; null gives an empty map.
	 */
	private static Map<String, String> form(String encoded)
	{
		Map<String, String> result = new HashMap<>();
		if (encoded == null)
		{
			return result;
		}
		for (String pair : encoded.split("&"))
		{
			int equals = pair.indexOf('=');
			if (equals > 0)
			{
				result.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
