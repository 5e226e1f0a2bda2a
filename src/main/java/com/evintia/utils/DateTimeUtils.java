package com.evintia.utils;

import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils {

	/**
	 * The date moved by the given number of days (negative goes back), keeping the time of day.
	 */
	public static Date addDaysToDate(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}
}
