/*
 * Models a time span as a start and an end Calendar plus a display label, with factories that
 * build common spans relative to now in the default time zone and locale. Each factory truncates
 * copies of a new GregorianCalendar to a day, hour or month boundary and shifts them with add().
 * Today, this week and this month leave the end null; past spans and the current hour end just
 * before a boundary. The count-based factories pass 0 and 1 to the named ones and reject negative
 * counts.
 */
package de.sollezo.helpers;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.lang.time.DateUtils;

public class Interval implements Serializable, Cloneable {

	private String description = null;

	public String getDescription() {
		if (null == description) {
			return "";
		}
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	private Calendar startDate = null;

	/**
	 * Copies both calendars, so shifting the clone's dates leaves this interval untouched; the
	 * getters and setters instead share the Calendar object with the caller.
	 */
	@Override
	public Interval clone() {
		Interval res = new Interval();
		if (null != endDate) {
			res.endDate = (Calendar) endDate.clone();
		}
		if (null != startDate) {
			res.startDate = (Calendar) startDate.clone();
		}
		res.description = description;
		return res;
	}

	public Calendar getStartDate() {
		return startDate;
	}

	public void setStartDate(Calendar startDate) {
		this.startDate = startDate;
	}

	public Calendar getEndDate() {
		return endDate;
	}

	public void setEndDate(Calendar endDate) {
		this.endDate = endDate;
	}
	private Calendar endDate = null;

	// static methods for some derived intervals
	public static Interval today() {
		Interval res = new Interval();

		Calendar refCal = new GregorianCalendar();

		res.endDate = null;
		res.startDate = DateUtils.truncate(refCal, Calendar.DAY_OF_MONTH);

		res.description = "heute";
		return res;

	}

	public static Interval yesterday() {
		Interval res = new Interval();

		Calendar refCal = new GregorianCalendar();

		// DateUtils.truncate returns a new Calendar on each call, so endDate and startDate are
		// separate objects and each add() moves only one of them.
		res.endDate = DateUtils.truncate(refCal, Calendar.DAY_OF_MONTH);
		res.endDate.add(Calendar.MILLISECOND, -11);
		res.startDate = DateUtils.truncate(refCal, Calendar.DAY_OF_MONTH);
		res.startDate.add(Calendar.DATE, -1);
		res.description = "gestern";
		return res;

	}

	public static Interval daysAgo(int days) {
		if (days < 0) {
			throw new IllegalArgumentException("days must be >= 0");
		}
		Interval res;
		if (days == 0) {
			res = today();
		} else if (days == 1) {
			res = yesterday();
		} else {

			res = new Interval();

			Calendar refCal = new GregorianCalendar();

			res.startDate = DateUtils.truncate(refCal, Calendar.DAY_OF_MONTH);
			// With days = 3 on the 10th, the start is the 7th at 00:00 and the end falls just
			// before 00:00 on the 8th.
			res.startDate.add(Calendar.DATE, -days);

			res.endDate = DateUtils.truncate(refCal, Calendar.DAY_OF_MONTH);
			res.endDate.add(Calendar.DATE, -(days - 1));
			res.endDate.add(Calendar.MILLISECOND, -11);

		}

		// Every count, including 0 and 1, ends up labelled with the start day as dd.MM., formatted
		// in the start calendar's time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.");
		sdf.setTimeZone(res.startDate.getTimeZone());
		res.description = sdf.format(res.startDate.getTime());

		return res;
	}

	public static Interval thisWeek() {
		Interval res = new Interval();

		Calendar refCal = new GregorianCalendar();

		res.endDate = null;
		res.startDate = refCal;
		// startDate is refCal itself here, so this moves refCal to the Monday of its current week,
		// as bounded by the default locale's first day of week. Truncating then yields that Monday
		// at 00:00 as a new object.
		res.startDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		res.startDate = DateUtils.truncate(refCal, Calendar.DAY_OF_MONTH);

		res.description = "diese Woche";
		return res;

	}

	public static Interval lastWeek() {
		Interval res = new Interval();

		Calendar refCal = new GregorianCalendar();

		// Anchors on this week's Monday: the end lies just before that Monday's midnight, and the
		// start is the Monday one week earlier.
		refCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

		res.endDate = DateUtils.truncate(refCal, Calendar.DAY_OF_MONTH);
		res.endDate.add(Calendar.MILLISECOND, -11);

		res.startDate = DateUtils.truncate(refCal, Calendar.DAY_OF_MONTH);
		res.startDate.add(Calendar.WEEK_OF_YEAR, -1);

		res.description = "letzte Woche";
		return res;
	}

	public static Interval thisMonth() {
		Interval res = new Interval();

		Calendar refCal = new GregorianCalendar();

		res.endDate = null;
		res.startDate = DateUtils.truncate(refCal, Calendar.MONTH);

		res.description = "dieser Monat";
		return res;

	}

	public static Interval lastMonth() {
		Interval res = new Interval();

		Calendar refCal = new GregorianCalendar();

		res.endDate = DateUtils.truncate(refCal, Calendar.MONTH);
		res.endDate.add(Calendar.MILLISECOND, -11);
		res.startDate = DateUtils.truncate(refCal, Calendar.MONTH);
		res.startDate.add(Calendar.MONTH, -1);

		res.description = "letzter Monat";
		return res;

	}

	public static Interval thisHour() {
		Interval res = new Interval();

		Calendar refCal = new GregorianCalendar();

		res.endDate = null;
		// Unlike today and thisMonth, the current hour gets a closed end: the last millisecond
		// before the next full hour.
		res.endDate = DateUtils.truncate(refCal, Calendar.HOUR_OF_DAY);
		res.endDate.add(Calendar.HOUR_OF_DAY, 1);
		res.endDate.add(Calendar.MILLISECOND, -1);

		res.startDate = DateUtils.truncate(refCal, Calendar.HOUR_OF_DAY);

		res.description = "diese Stunde";
		return res;

	}

	public static Interval lastHour() {
		Interval res = new Interval();

		Calendar refCal = new GregorianCalendar();

		res.endDate = DateUtils.truncate(refCal, Calendar.HOUR_OF_DAY);
		res.endDate.add(Calendar.MILLISECOND, -11);
		res.startDate = DateUtils.truncate(refCal, Calendar.HOUR_OF_DAY);
		res.startDate.add(Calendar.HOUR_OF_DAY, -1);

		res.description = "letzte Stunde";
		return res;
	}

	public static Interval monthsAgo(int months) {
		if (months < 0) {
			throw new IllegalArgumentException("months must be > 0");
		}

		if (0 == months) {
			return thisMonth();
		}
		if (1 == months) {
			return lastMonth();
		}

		Interval res = new Interval();

		Calendar refCal = new GregorianCalendar();

		// For months = 2 in March, the end moves to 1 January, then 31 January, then 1 February
		// 00:00, and finally to 31 January 23:59:59.999. add() rolls over the year, so January
		// minus 2 months lands in November of the previous year.
		res.endDate = DateUtils.truncate(refCal, Calendar.MONTH);
		res.endDate.add(Calendar.MONTH, -months);
		// we need to set the date to the last day of that month
		res.endDate.set(Calendar.DATE, res.endDate.getActualMaximum(Calendar.DATE));
		res.endDate.add(Calendar.DAY_OF_MONTH, 1);
		res.endDate.add(Calendar.MILLISECOND, -1);

		res.startDate = DateUtils.truncate(refCal, Calendar.MONTH);
		res.startDate.add(Calendar.MONTH, -months);
		res.description = "vor " + months + " Monaten";
		return res;

	}

	public static Interval hoursAgo(int hours) {
		if (hours < 0) {
			throw new IllegalArgumentException("hours must be > =0");
		}
		if (0 == hours) {
			return thisHour();
		}
		if (1 == hours) {
			return lastHour();
		}

		Interval res = new Interval();

		Calendar refCal = new GregorianCalendar();

		res.endDate = DateUtils.truncate(refCal, Calendar.HOUR_OF_DAY);
		// With hours = 3 at 14:20, the end is 11:59:59.999 and the start is 11:00.
		res.endDate.add(Calendar.HOUR_OF_DAY, -(hours - 1));
		res.endDate.add(Calendar.MILLISECOND, -1);

		res.startDate = DateUtils.truncate(refCal, Calendar.HOUR_OF_DAY);
		res.startDate.add(Calendar.HOUR_OF_DAY, -hours);
		res.description = "vor " + hours + " Stunden";
		return res;

	}
}
