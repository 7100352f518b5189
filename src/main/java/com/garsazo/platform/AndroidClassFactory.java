/*
 * Implements PlatformClassFactory by binding each of its creation methods to one concrete class.
 * Every method constructs a new object on each call and the factory keeps no state, so callers
 * that need a shared instance must hold on to the one they receive. Platform.setFactory accepts an
 * instance of it, letting other code reach these classes through the interface without naming
 * them.
 */
package com.garsazo.platform;

import com.garsazo.platform.database.Database;
import com.garsazo.platform.database.DatabaseProvider;
import com.garsazo.platform.debug.LogHandler;
import com.garsazo.platform.debug.LogHandlerImpl;
import com.garsazo.platform.device.CellTower;
import com.garsazo.platform.device.CellTowerDataProvider;
import com.garsazo.platform.device.DeviceInfoImpl;
import com.garsazo.platform.device.DeviceInfoProvider;
import com.garsazo.platform.device.GPS;
import com.garsazo.platform.device.GpsDataProvider;
import com.garsazo.platform.device.WiFi;
import com.garsazo.platform.device.WiFiDataProvider;
import com.garsazo.platform.ipc.IpcUtilsImpl;
import com.garsazo.platform.ipc.IpcUtilsProvider;
import com.garsazo.platform.transport.CommsProvider;
import com.garsazo.platform.transport.Email;
import com.garsazo.platform.transport.HTTPClient;
import com.garsazo.platform.transport.HTTPClientImpl;
import com.garsazo.platform.transport.Push;
import com.garsazo.platform.transport.SMS;
import com.garsazo.platform.util.PlatUtilsImpl;
import com.garsazo.platform.util.PlatUtilsProvider;
import com.garsazo.platform.xml.XMLParser;
import com.garsazo.platform.xml.XMLParserImpl;
import com.garsazo.zda.agent.NotificationProvider;
import com.garsazo.zda.agent.Notifier;
import com.garsazo.zda.agent.events.EventScheduler;
import com.garsazo.zda.agent.events.EventSchedulerAndroidImpl;

public class AndroidClassFactory implements PlatformClassFactory {

	/**
	 * The name goes straight to the Database constructor; two calls with the same name yield two
	 * separate objects.
	 */
	public DatabaseProvider createDataBase( String dataBaseName ) {
		return new Database( dataBaseName );
	}
	
	public LogHandler createLogHandler () {
		return new LogHandlerImpl();
	}
	
	/**
	 * This is the one method here that picks a class named for Android; the others use generic
	 * implementation classes.
	 */
	public EventScheduler createEventScheduler() {
		return new EventSchedulerAndroidImpl();
	}

	public NotificationProvider createNotifier() {
		return new Notifier();
	}
	
	/**
	 * The SMS, push and email providers share the CommsProvider type, so the factory method chosen
	 * is what selects the channel.
	 */
	public CommsProvider createSmsProvider() {
		return new SMS();
	}
	
	public CommsProvider createPushProvider() {
		return new Push();
	}
	
	public CommsProvider createEmailProvider() {
		return new Email();
	}
	
	public HTTPClient createHttpClient() {
		return new HTTPClientImpl();
	}
	
	public XMLParser createXmlParser() {
		return new XMLParserImpl();
	}
	
	public IpcUtilsProvider createIpcUtils() {
		return new IpcUtilsImpl();
	}
	
	public CellTowerDataProvider createCellTowerDataProvider() {
		return new CellTower();
	}
	
	public WiFiDataProvider createWiFiDataProvider() {
		return new WiFi();
	}
	
	public GpsDataProvider createGpsDataProvider() {
		return new GPS();
	}
	
	public PlatUtilsProvider createPlatUtilsProvider() {
		return new PlatUtilsImpl();
	}
	
	public DeviceInfoProvider createDeviceInfoProvider() {
		return new DeviceInfoImpl();
	}
	
}
