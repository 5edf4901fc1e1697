package com.zalsara.money;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Locale;

/**
 * <p>Dates are yyyymmdd integers, such as 20240117. This class turns them into text and
 * works out the dates that the reminders are compared against.</p>
 */
public class Format
{
	// Units of getNextDate, the last digit of DatReminder.repCycle
	public static final int		UNIT_DAY   = 0;
	public static final int		UNIT_WEEK  = 1;
	public static final int		UNIT_MONTH = 2;
	public static final int		UNIT_YEAR  = 3;
	private static final int[]	calendarFields = {Calendar.DAY_OF_MONTH, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR};

	public static int getDateNow()
	{
		return getDate(Calendar.getInstance());
	}

	public static String formatDate(int date)
	{
		return formatDate(date / 10000, (date / 100) % 100, date % 100);
	}

	/**
	 * The month counts from 1
	 */
	public static String formatDate(int year, int month, int day)
	{
		return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
	}

	/**
	 * An amount in the smallest unit as text with scale decimals: -1250 at scale 2 gives -12.50
	 */
	public static String formatAmount(long amount, int scale)
	{
		return BigDecimal.valueOf(amount, scale).toPlainString();
	}

	/**
	 * The dates of the reminder priorities, index 1 to 5: a reminder on or before index 5
	 * (yesterday) is overdue, then today (4), tomorrow (3), within a week (2) and within a
	 * month (1).
	 */
	public static int[] getPriorityDates()
	{
		int today = getDateNow();
		return new int[] {0, getNextDate(today, UNIT_MONTH, 1), getNextDate(today, UNIT_DAY, 7),
			getNextDate(today, UNIT_DAY, 1), today, getNextDate(today, UNIT_DAY, -1)};
	}

	/**
	 * The date that lies period units after date
	 */
	public static int getNextDate(int date, int unit, int period)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(date / 10000, (date / 100) % 100 - 1, date % 100);
		calendar.add(calendarFields[unit], period);
		return getDate(calendar);
	}

	private static int getDate(Calendar calendar)
	{
		return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
			+ calendar.get(Calendar.DAY_OF_MONTH);
	}
}
