/*
 * Returns the current GMT time as hours:minutes:seconds or the date as year-month-day, with no
 * zero padding, so 9:05:03 reads "9:5:3".
 */
package com.garsazo.common.util;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeUtils {
	
	public static String timeNow() {
		Calendar cal = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
		int mHours = cal.get( Calendar.HOUR_OF_DAY );
		int mMinutes = cal.get( Calendar.MINUTE );
		int mSeconds = cal.get( Calendar.SECOND );
		String retTime = String.valueOf( mHours ) + ":" + String.valueOf( mMinutes ) + ":" + String.valueOf( mSeconds );
		return retTime;
	}
	
	public static String dateNow() {
		Calendar cal = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
		int mYear = cal.get( Calendar.YEAR );
		int mMonth = cal.get( Calendar.MONTH );
		int mDay = cal.get( Calendar.DAY_OF_MONTH );
		// Calendar.MONTH counts from zero, so January is 0 and is written as 1.
		String retDate = String.valueOf( mYear ) + "-" + String.valueOf( mMonth + 1 ) + "-" + String.valueOf( mDay );
		return retDate;
	}
	
}
