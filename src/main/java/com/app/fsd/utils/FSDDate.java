/*
 * Converts timestamps between Date and the text form yyyy-MM-dd'T'HH:mm:ssZ, builds compact
 * yyyyMMdd day keys, and decides whether a tip's date is still current. fromString and toString
 * are the shared converters the other methods build on. Every day field is read through Calendar
 * in the device's default time zone.
 */
package com.app.fsd.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FSDDate {

	public static String fromStringToShortDateString(final String dailyTipDate) {
		
		// An input that does not parse yields an empty string rather than null.
		final Date d = FSDDate.fromString(dailyTipDate);
		if (d == null)
			return "";
		
		final Calendar cDate = Calendar.getInstance();
		cDate.setTime(d);
		
		// Calendar months run from 0 to 11, hence the +1. For example, month index 2 and day 5
		// become 0305 after the four-digit year.
		return String.format("%d%02d%02d", 
				cDate.get(Calendar.YEAR),
				cDate.get(Calendar.MONTH) + 1,
				cDate.get(Calendar.DAY_OF_MONTH));
	}
	
	public static String nowToShortDateString() {
		final Date d = new Date();
		
		final Calendar cDate = Calendar.getInstance();
		cDate.setTime(d);
		
		return String.format("%d%02d%02d", 
				cDate.get(Calendar.YEAR),
				cDate.get(Calendar.MONTH) + 1,
				cDate.get(Calendar.DAY_OF_MONTH));
	}
	 
	public static Date fromString(final String strDate) {
		Date date = null;
		// Z matches an offset such as +0000. Text in any other shape fails to parse, prints the
		// stack trace and leaves the result null.
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		try {
		 date = formatter.parse(strDate);
		} catch (ParseException e) {
		  e.printStackTrace();
		}
		
		return date;
	}
	
	public static String toString(final Date date) {
		String strDate = null;
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		try {
		 strDate = formatter.format(date);
		} catch (Exception e) {
		  e.printStackTrace();
		}
		
		return strDate;
	}
	
	public static boolean isDailyTipForCurrentDate(final String strDailyTip) {
		if (strDailyTip == null || strDailyTip.length() == 0)
			return false;
		
		final Date now = new Date();
		final Date dailyTip = FSDDate.fromString(strDailyTip);
		if (dailyTip == null)
			return false;
		
		final Calendar cDailyTip = Calendar.getInstance();
		cDailyTip.setTime(dailyTip);
		
		final Calendar cNow = Calendar.getInstance();
		cNow.setTime(now);
		
		// A tip only counts within the current year and month, so a later month also returns
		// false.
		if (cDailyTip.get(Calendar.YEAR) != cNow.get(Calendar.YEAR) || 
			cDailyTip.get(Calendar.MONTH) != cNow.get(Calendar.MONTH))
			return false;
		
		final int dayDT = cDailyTip.get(Calendar.DAY_OF_MONTH);
		final int dayNow = cNow.get(Calendar.DAY_OF_MONTH);
		// Earlier days of this month fail, while today and any later day of this month pass.
		if (dayDT < dayNow)
			return false;
		
		return true;
	}
	
	public static String getYesterday() {
		final Calendar cNow = Calendar.getInstance();
		// Calendar rolls the day back across month and year boundaries before the result is
		// formatted by toString.
		cNow.add(Calendar.DATE, -1);
		final Date d = new Date(cNow.getTimeInMillis());
		return FSDDate.toString(d);
	}
}
