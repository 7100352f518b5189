/*
 * Writes messages to the Android log under one tag when the runtime level allows, and getLog reads
 * them back by dumping logcat for that tag, trimmed to a size cap. Both values are volatile fields
 * set by setParams; until that call nothing is logged and the dump is trimmed to nothing.
 */
package com.garsazo.platform.debug;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.LinkedList;

public class LogHandlerImpl implements LogHandler {

	private static final String ZDA_TAG = "ZDA";

	private volatile int level = LOG_LEVEL_DISABLED;

	private volatile int maxSize = 0;

	public void initialize(String filePath)
	{
		// Not used on this platform
	}

	public void setParams(int newLevel, int newMaxSize)
	{
		level = newLevel;
		maxSize = newMaxSize;
	}

	public String getLog() {
		// call logcat to get the log.
		Process logcatProc = null;
		BufferedReader reader = null;
		String log = null;

		// Disabled or unknown levels keep 'S', silencing the tag; LOG_LEVEL_WARNING gives the
		// filter ZDA:W *:S, so the dump holds only warnings and errors of this tag.
		char c = 'S';
		switch(level)
		{
			case LOG_LEVEL_EXCEPTION: c = 'E'; break;
			case LOG_LEVEL_WARNING: c = 'W'; break;
			case LOG_LEVEL_MESSAGE: c = 'I'; break;
			case LOG_LEVEL_DEBUG: c = 'D'; break;
		}

		try {
			logcatProc = Runtime.getRuntime().exec("logcat -d -v time " + ZDA_TAG + ":" + c + " *:S");
			reader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()));

			LinkedList<String> items = new LinkedList<String>();
			int size = 0;
			String line = null;
			while ((line = reader.readLine()) != null) {
				items.add(line);
				size += line.length();
			}

			// Drop the oldest lines until the log fits in maxSize
			while( size > maxSize )
			{
				// Oldest lines go first: lines of 60, 50 and 30 with maxSize 100 total 140, so the
				// 60 is dropped, leaving 80. Newlines are not counted, so the output can exceed
				// maxSize by one character per line.
				line = items.removeFirst();
				size -= line.length();
			}

			StringBuilder logbuff = new StringBuilder(size + items.size());
			while (!items.isEmpty()) {
				logbuff.append(items.removeFirst());
				logbuff.append('\n');
			}
			log = logbuff.toString();
		} catch (Exception ex) {
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (logcatProc != null) {
					logcatProc.destroy();
				}
			} catch (Exception ex) {
			}
		}
		return log;

	}


	public void Debug(String msg) {
		if( level >= LOG_LEVEL_DEBUG )
		{
			android.util.Log.d(ZDA_TAG, msg);
		}
	}

	public void Message(String msg) {
		if( level >= LOG_LEVEL_MESSAGE )
		{
			android.util.Log.i(ZDA_TAG, msg);
		}
	}

	public void Warning(String msg) {
		if( level >= LOG_LEVEL_WARNING )
		{
			android.util.Log.w(ZDA_TAG, msg);
		}
	}

	public void Exception(String msg) {
		if( level >= LOG_LEVEL_EXCEPTION )
		{
			android.util.Log.e(ZDA_TAG, msg);
		}
	}
}
