package com.garsazo.zda.agent.events;

import com.garsazo.common.util.StringUtils;

import java.util.Calendar;

/**
 * A daily time window, in local time, on chosen days of the week.
 */
public class Schedule
{
	private static final int MINUTES_PER_DAY = 24 * 60;

	private int startMinute;
	private int endMinute;
	private String days;

	/**
	 * @param start "HH:MM" when the window opens; empty means midnight
	 * @param end "HH:MM" when it closes; empty means the end of the day. An end before the start
	 * gives a window over midnight.
	 * @param days Digits of the days it applies on, 1 Sunday to 7 Saturday; empty means every day
	 */
	public Schedule(String start, String end, String days)
	{
		this.startMinute = parseMinutes(start, 0);
		this.endMinute = parseMinutes(end, MINUTES_PER_DAY);
		this.days = (days == null) ? "" : days;
	}

	public boolean isNowInScheduledPeriod()
	{
		Calendar now = Calendar.getInstance();
		if (days.length() > 0 && days.indexOf(Character.forDigit(now.get(Calendar.DAY_OF_WEEK), 10)) == -1)
			return false;

		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		if (startMinute <= endMinute)
			return minute >= startMinute && minute < endMinute;
		return minute >= startMinute || minute < endMinute;
	}

	private static int parseMinutes(String time, int defaultValue)
	{
		if (StringUtils.isNullOrEmpty(time) || time.indexOf(':') == -1)
			return defaultValue;
		int colon = time.indexOf(':');
		return StringUtils.intValue(time.substring(0, colon), 0) * 60 + StringUtils.intValue(time.substring(colon + 1), 0);
	}
}
