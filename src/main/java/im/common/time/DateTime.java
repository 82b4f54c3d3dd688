/*
 * DateTime wraps a Calendar together with its time zone and exposes its fields. Factories build
 * the Calendar either from fields with a 1-based month or from milliseconds since the Unix epoch.
 * Arithmetic goes through the millisecond count and returns a new DateTime in the same zone.
 * Equality and hashing use only the instant. All text output goes through static formatters shared
 * by every instance.
 */
package im.common.time;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.testing.TestBase;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Nullable;

import org.junit.Test;

public class DateTime {

	
	private static ImDateFormat _formatDate = new ImDateFormat("yyyy-MM-dd");
	/**
	 * Built with TimeZones.UTC. The pattern ends in a quoted literal Z rather than a zone field,
	 * so fromJson only reads these strings correctly as UTC.
	 */
	private static ImDateFormat _formatJson = new ImDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZones.UTC);
	private static ImDateFormat _formatNoTimezone = new ImDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private static ImDateFormat _formatToSortable = new ImDateFormat("yyyyMMddHHmmssSSS");
	private static ImDateFormat _formatToSortableShort = new ImDateFormat("yyyyMMddHHmmss");
	private static ImDateFormat _formatToString = new ImDateFormat("yyyy-MM-dd HH:mm:ss.SSS [z]");
	private static ImDateFormat _formatToStringUtc = new ImDateFormat("yyyy-MM-dd HH:mm:ss.SSS [z]", TimeZones.UTC);

	public static DateTime create(Calendar calendar) {
		return new DateTime(calendar);
	}

	public static DateTime create(TimeZone timeZone, int year, int month, int day, int hour, int minute, int second) {
		return create(timeZone, year, month, day, hour, minute, second, 0);
	}

	/**
	 * Month is 1-based and becomes Calendar's 0-based month, so 4 becomes 3 (April). Only zero is
	 * rejected. Other out-of-range fields are left to GregorianCalendar, which is lenient by
	 * default, so month 13 rolls over into January of the next year.
	 */
	public static DateTime create(TimeZone timeZone, int year, int month, int day, int hour, int minute, int second, int millisecond) {
		if (month == 0) throw ProgramError.withMessage("A month of zero is just plain wrong");
		GregorianCalendar cal = new GregorianCalendar(timeZone, Locale.US);
		cal.set(year, month - 1, day, hour, minute, second);
		// set(year, ..., second) leaves the milliseconds of the current time in the new calendar,
		// so this line is needed to make the instant exact.
		cal.set(Calendar.MILLISECOND, millisecond);
		return new DateTime(cal);
	}

	private static DateTime createFromUnixMs(TimeZone timeZone, long timeInMillis) {
		GregorianCalendar calendar = new GregorianCalendar(timeZone, Locale.US);
		calendar.setTimeInMillis(timeInMillis);
		return new DateTime(calendar);
	}
	
	public static DateTime createFromUnixTimeMs(long timeInMillis) {
		return createFromUnixMs(Ensure.notNull(TimeZones.UTC), timeInMillis);
	}
	
	public static DateTime createUtc(int year, int month, int day, int hour, int minute, int second) {
		return createUtc(year, month, day, hour, minute, second, 0);
	}

	public static DateTime createUtc(int year, int month, int day, int hour, int minute, int second, int millisecond) {
		return create(TimeZones.UTC, year, month, day, hour, minute, second, millisecond);
	}

	public static DateTime fromJson(String theString) {
		// The parsed Date is reduced to epoch milliseconds and rebuilt as a UTC DateTime.
		return createFromUnixMs(TimeZones.UTC, _formatJson.parse(theString).getTime());
	}

	private final Calendar _calendar;

	private DateTime(Calendar calendar) {
		// Reading year() makes the calendar compute its fields now. Calling timeZone() runs
		// Ensure.notNull on the calendar's zone at construction rather than later.
		_calendar = Ensure.notNull("calendar", calendar);
		year();
		timeZone();
	}
	
	public DateTime add(TimeSpan timeSpan) {
		// Keeps this instance's zone. Adding one hour adds 3,600,000 ms to timeInMillis.
		return createFromUnixMs(timeZone(), timeInMillis() + timeSpan.totalMilliseconds());
	}

	public DateTime convert(TimeZone otherTimeZone) {
		throw ProgramError.notImplementedYet();
	}

	public int day() {
		return _calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Only the instant is compared, so the same moment in UTC and in another zone counts as equal.
	 * hashCode follows the same rule.
	 */
	public boolean equals(@Nullable Object obj) {
		if (!(obj instanceof DateTime)) return false;
		return (this.timeInMillis() == ((DateTime) obj).timeInMillis());
	}

	public int hashCode() {
		return Long.valueOf(timeInMillis()).hashCode();
	}
	
	public int hour() {
		return _calendar.get(Calendar.HOUR_OF_DAY);
	}

	public boolean isAfter(DateTime other) {
		return (this.timeInMillis() > other.timeInMillis());
	}

	public int millisecond() {
		return _calendar.get(Calendar.MILLISECOND);
	}

	public int minute() {
		return _calendar.get(Calendar.MINUTE);
	}
	
	public int month() {
		// 1-based, matching the month passed to create()
		return _calendar.get(Calendar.MONTH) + 1;
	}
	
	public int second() {
		return _calendar.get(Calendar.SECOND);
	}

	public TimeSpan subtract(DateTime dateTime) {
		// The result is positive when this is later. For example, 10:00:05 minus 10:00:00 gives
		// 5000 ms.
		return TimeSpan.fromMilliseconds(this.timeInMillis() - dateTime.timeInMillis());
	}
	
	public DateTime subtract(TimeSpan timeSpan) {
		// Like add, this works on the millisecond count and keeps this instance's zone.
		return createFromUnixMs(timeZone(), timeInMillis() - timeSpan.totalMilliseconds());
	}

	public long timeInMillis() {
		return _calendar.getTimeInMillis();
	}

	public TimeZone timeZone() {
		return Ensure.notNull(_calendar.getTimeZone());
	}
	
	public String toString() {
		return _formatToString.format(_calendar);
	}

	public String toStringDate() {
		return _formatDate.format(_calendar);
	}

	public String toStringJson() {
		return _formatJson.format(_calendar);
	}

	public String toStringNoTimeZone() {
		return _formatNoTimezone.format(_calendar);
	}

	public String toStringSortable() {
		return _formatToSortable.format(_calendar);
	}

	public String toStringSortableShort() {
		return _formatToSortableShort.format(_calendar);
	}

	public String toStringUtc() {
		return _formatToStringUtc.format(_calendar);
	}

	public int year() {
		return _calendar.get(Calendar.YEAR);
	}
	
	public static class Tests extends TestBase {
		
		@Test
		public void testJsonFormat() {
			// Month 4 is passed 1-based and appears as 04 in the JSON output.
			DateTime date = DateTime.createUtc(2012, 4, 23, 18, 25, 43, 511);
			assertEquals("2012-04-23T18:25:43.511Z", date.toStringJson());
		}
		
		@Test
		public void testNoTimeZoneFormat() {
			DateTime date = DateTime.createUtc(2012, 4, 23, 18, 25, 43, 511);
			assertEquals("2012-04-23 18:25:43.511", date.toStringNoTimeZone());
		}
		
	}

}
