package com.garsazo.zda.client.api;

/**
 * This class contains all codes we need to share between implementations
 *
 */
public class ApiConstants {
	//ERROR CODES
	public static final int ERROR_GENERIC = 0;
	public static final int ERROR_AUTHENTICATION_FAILED = 1;
	/**
	 * The broker reports this code for every failed bind, failed remote call and service
	 * disconnect.
	 */
	public static final int ERROR_SENDING_REQUEST_TO_SERVER = 2;
	public static final int ERROR_LISTENER_ALREADY_ADDED = 3;
	public static final int ERROR_LOCATION_SHOT_TIMEOUT = 4;
	public static final int ERROR_NOT_AUTHENTICATED = 5;
	public static final int ERROR_SENDING_REQUEST_TO_ZDA = 6;
	public static final int ERROR_PROTOCOL_ERROR = 7;
	public static final int ERROR_CANT_FIND_LISTENER = 8;
	public static final int ERROR_INVALID_PARAMS = 9;
	public static final int ERROR_NOT_REGISTERED = 10;
	public static final int ERROR_INVALID_XML = 11;
	/**
	 * These codes cross the process boundary to the service, so existing values must not be
	 * renumbered. Error codes and action codes are separate numbering spaces, and both start at 0.
	 */
	public static final int ERROR_SERVICE_DISABLED = 12;				//The service is disabled
	public static final int ERROR_PROPERTY_ERROR = 13;					//A property update failed
	public static final int ERROR_LOCATION_SERVICE_OFF = 14;			//The user's location services are off
	
	//LISTENER CODES
	public static final int ACTION_REMOVE_LISTENER = 0;
	public static final int ACTION_ADD_LISTENER = 1;
	public static final int ACTION_GET_PROPERTY = 2;
	public static final int ACTION_SET_PROPERTY = 3;
	public static final int ACTION_CANCEL_XML_REQUEST = 4;
	public static final int ACTION_LOCATION_TOGGLE_ON = 5;
	public static final int ACTION_LOCATION_TOGGLE_OFF = 6;
}
