/*
 * Declares the creation methods that give portable code its platform services: messaging, HTTP,
 * device and location data, notifications, scheduling, storage, logging, XML parsing, IPC and
 * utilities. Code obtains an implementation from Platform.getFactory and calls these methods
 * instead of constructing concrete classes.
 */
package com.garsazo.platform;

import com.garsazo.platform.database.DatabaseProvider;
import com.garsazo.platform.debug.LogHandler;
import com.garsazo.platform.device.CellTowerDataProvider;
import com.garsazo.platform.device.DeviceInfoProvider;
import com.garsazo.platform.device.GpsDataProvider;
import com.garsazo.platform.device.WiFiDataProvider;
import com.garsazo.platform.ipc.IpcUtilsProvider;
import com.garsazo.platform.transport.CommsProvider;
import com.garsazo.platform.transport.HTTPClient;
import com.garsazo.platform.util.PlatUtilsProvider;
import com.garsazo.platform.xml.XMLParser;
import com.garsazo.zda.agent.NotificationProvider;
import com.garsazo.zda.agent.events.EventScheduler;

public interface PlatformClassFactory {
	
	/**
	 * Three methods return the same CommsProvider type, so implementations differ only in which
	 * channel each method builds.
	 */
	public CommsProvider createSmsProvider();
	public CommsProvider createPushProvider();
	public CommsProvider createEmailProvider();
	
	public HTTPClient createHttpClient();
	
	public DeviceInfoProvider createDeviceInfoProvider();
	public CellTowerDataProvider createCellTowerDataProvider();
	public WiFiDataProvider createWiFiDataProvider();
	public GpsDataProvider createGpsDataProvider();
	
	public NotificationProvider createNotifier();
	public EventScheduler createEventScheduler();
	
	/**
	 * This is the only method taking an argument: the database name chosen by the caller.
	 */
	public DatabaseProvider createDataBase( String dataBaseName );
    public LogHandler createLogHandler();
	public XMLParser createXmlParser();
	public IpcUtilsProvider createIpcUtils();
	public PlatUtilsProvider createPlatUtilsProvider();
	
}
