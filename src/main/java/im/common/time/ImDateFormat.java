/*
 * Formats calendars and parses text with one pattern, keeping one SimpleDateFormat per thread
 * because that class holds mutable state. Each call first resets the time zone of that thread's
 * format: the fixed zone if one was given, otherwise the calendar's zone when formatting or the
 * default zone when parsing. The nested test checks that formatting in another zone does not carry
 * over into a later parse.
 */
package im.common.time;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.testing.TestBase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Nullable;

import org.junit.Test;

/** A date format that may be shared between threads.  Without a time zone of its own it formats in the calendar's time zone. */
public class ImDateFormat {
	public static class Tests extends TestBase {
		@Test
		public void testParseAfterFormatInOtherZone() throws ParseException {
			String pattern = "yyyy-MM-dd HH:mm";
			ImDateFormat format = new ImDateFormat(pattern);
			// Picks a zone whose raw offset differs from the default's: Tokyo when the default
			// offset is zero, UTC otherwise.
			TimeZone other = TimeZone.getTimeZone(TimeZone.getDefault().getRawOffset() == 0 ? "Asia/Tokyo" : "UTC");
			format.format(new GregorianCalendar(other));
			assertEquals(new SimpleDateFormat(pattern, Locale.US).parse("2012-04-23 18:25"), format.parse("2012-04-23 18:25"));
		}
	}

	private final ThreadLocal<SimpleDateFormat> _format;
	@Nullable
	private final TimeZone _timeZone;

	public ImDateFormat(String pattern) {
		this(pattern, null);
	}

	public ImDateFormat(final String pattern, @Nullable final TimeZone timeZone) {
		_timeZone = timeZone;
		_format = ThreadLocal.withInitial(() -> {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			if (timeZone != null) format.setTimeZone(timeZone);
			return format;
		});
	}

	public String format(Calendar calendar) {
		SimpleDateFormat format = Ensure.notNull(_format.get());
		// The per-thread format is reused, so without this reset the zone from an earlier call
		// would stay in effect.
		format.setTimeZone(_timeZone != null ? _timeZone : calendar.getTimeZone());
		return Ensure.notNull(format.format(calendar.getTime()));
	}

	public Date parse(String text) {
		SimpleDateFormat format = Ensure.notNull(_format.get());
		// Without this, text parsed after formatting a Tokyo calendar would be read as Tokyo time.
		format.setTimeZone(_timeZone != null ? _timeZone : TimeZone.getDefault());
		try {
			return Ensure.notNull(format.parse(text));
		} catch (ParseException e) {
			throw ProgramError.insteadOf(e);
		}
	}
}
