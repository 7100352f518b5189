package com.garsazo.platform.debug;

public interface LogHandler {

	/**
	 * Levels are ordered. A message is written when the configured level is at or above its own,
	 * so DISABLED writes nothing.
	 */
	int LOG_LEVEL_DISABLED = 0;
	int LOG_LEVEL_EXCEPTION = 1;
	int LOG_LEVEL_WARNING = 2;
	int LOG_LEVEL_MESSAGE = 3;
	int LOG_LEVEL_DEBUG = 4;

	/**
	 * 1048576 is 1024 * 1024.
	 */
	int DEBUG_LOG_SIZE = 1048576;

	void initialize(String path);

	void setParams(int level, int maxSize);

	String getLog();

	/**
	 * Sends debug messages to the appropriate log (if enabled)
	 * @param msg The message that you want to appear in the log
	 */
	void Debug(String msg);

	/**
	 * Sends informational messages to the appropriate log (if enabled)
	 * @param msg The message that you want to appear in the log
	 */
	void Message(String msg);

	/**
	 * Sends warning messages to the appropriate log (if enabled)
	 * @param msg The message that you want to appear in the log
	 */
	void Warning(String msg);

	/**
	 * Sends exception messages to the appropriate log (if enabled)
	 * @param msg The message that you want to appear in the log
	 */
	void Exception(String msg);
}
