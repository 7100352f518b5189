package com.garsazo.platform.debug;

import com.garsazo.platform.Platform;

/**
 * Static facade over one LogHandler, created by the platform factory when this class loads.
 */
public class Log {

	private static LogHandler handler = Platform.getFactory().createLogHandler();

	public static LogHandler getLogHandler()
	{
		return handler;
	}

	/**
	 * Sends debug messages to the appropriate log (if enabled)
	 * @param msg The message that you want to appear in the log
	 */
	public static void Debug(Object msg) {
		// Any exception, including one from a null msg, is swallowed so that logging never throws
		// to the caller.
		try {
			handler.Debug(msg.toString());
		} catch (Exception e) {
		}
	}

	/**
	 * Sends informational messages to the appropriate log (if enabled)
	 * @param msg The message that you want to appear in the log
	 */
	public static void Message(Object msg) {
		try {
			handler.Message(msg.toString());
		} catch (Exception e) {
		}
	}

	/**
	 * Sends warning messages to the appropriate log (if enabled)
	 * @param msg The message that you want to appear in the log
	 */
	public static void Warning(Object msg) {
		try {
			handler.Warning(msg.toString());
		} catch (Exception e) {

		}
	}

	/**
	 * Sends exception messages to the appropriate log (if enabled)
	 * @param msg The message that you want to appear in the log
	 */
	public static void Exception(Object msg) {
		try {
			handler.Exception(msg.toString());
		} catch (Exception e) {
		}
	}
}
