/*
 * Represents an immutable span of whole milliseconds that is built from days, hours, minutes,
 * seconds or milliseconds, then compared, scaled and formatted through that one long. Every
 * factory funnels into fromMilliseconds, and conversions from doubles truncate toward zero.
 * toStringHuman picks a format by magnitude, and the nested tests pin its switch points.
 */
package im.common.time;

import im.common.Ensure;
import im.common.testing.TestBase;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.junit.Test;

public class TimeSpan {

	/**
	 * About a billion days, which is 8.64e16 ms and still well inside long range.
	 */
	public static TimeSpan forever = fromDays(1000000000);
	public static final TimeSpan zero = new TimeSpan(0);
	
	public static TimeSpan fromDays(double totalDays) {
		// The cast drops fractions of a millisecond, e.g. fromDays(1.5) gives 129,600,000 ms.
		return fromMilliseconds((long) (totalDays * ((double) 1000 * 60 * 60 * 24)));
	}
	
	public static TimeSpan fromHours(double totalHours) {
		return fromMilliseconds((long) (totalHours * ((double) 1000 * 60 * 60)));
	}

	public static TimeSpan fromMilliseconds(long totalMilliseconds) {
		// Zero always returns the shared zero instance while other values get a new object, so
		// compare with equals rather than ==.
		if (totalMilliseconds == 0)
			return Ensure.notNull(zero); 
		return new TimeSpan(totalMilliseconds);
	}

	public static TimeSpan fromMinutes(double totalMinutes) {
		return fromMilliseconds((long) (totalMinutes * ((double) 60 * 1000)));
	}
	
	public static TimeSpan fromSeconds(double totalSeconds) {
		return fromMilliseconds((long) (totalSeconds * (double) 1000));
	}

	private final long _milliseconds;

	private TimeSpan(long milliseconds) {
		_milliseconds = milliseconds;
	}
	
	public long delay() {
		return _milliseconds;
	}
	
	public TimeSpan divide(double divisor) {
		// Divides in double and truncates, e.g. 10 ms divided by 3 gives 3 ms; a positive span
		// divided by 0 becomes infinity, which the cast clamps to Long.MAX_VALUE.
		return fromMilliseconds((long) (((double) _milliseconds) / divisor));
	}
	
	public boolean equals(@Nullable Object obj) {
		if (this == obj) return true;
        if (!(obj instanceof TimeSpan)) return false;
        return (_milliseconds == ((TimeSpan) obj)._milliseconds);
	}
	
	public int hashCode() {
		// Folds the high 32 bits into the low 32, as Long.hashCode does, so spans that are equal
		// hash alike.
		return (int)(_milliseconds ^ (_milliseconds >>> 32));
	}

	public boolean isGreaterThan(TimeSpan other) {
		// The comparisons read other's field directly, so a null argument throws
		// NullPointerException.
		return this._milliseconds > other._milliseconds;
	}

	public boolean isGreaterThanOrEqualTo(TimeSpan other) {
		return this._milliseconds >= other._milliseconds;
	}

	public boolean isLessThan(TimeSpan other) {
		return this._milliseconds < other._milliseconds;
	}

	public boolean isLessThanOrEqualTo(TimeSpan other) {
		return this._milliseconds <= other._milliseconds;
	}
	
	public boolean izZero() {
		return _milliseconds == 0L;
	}
	
	public TimeSpan multiply(double factor) {
		// Scales in double and truncates, e.g. 10 ms times 0.15 gives 1 ms.
		return fromMilliseconds((long) (((double) _milliseconds) * factor));
	}
	
	public String toString() {
		return toStringHuman();
	}
	
	public String toStringHuman() {
		if (_milliseconds == 0) {
			return "0s";
		}
		// Under 20 s the output is whole seconds plus three zero-padded millisecond digits, e.g.
		// 9632 gives "9.632s".
		if (_milliseconds < 20000) {
			return (_milliseconds / 1000) + "." + String.format("%03d", _milliseconds % 1000) + "s";
		}
		// This range uses one decimal place rounded by String.format, e.g. 51837 gives "51.8s".
		// The bound stops here because 119950 would round to "120.0s".
		if (_milliseconds < 119950) {
			return Ensure.notNull(String.format("%.1fs", ((double) _milliseconds) / 1000.0));
		}
		if (_milliseconds < 7199500) {
			// Adding 500 rounds to the nearest second, e.g. 155444 becomes 155 s, which prints as
			// "2m35s".
			long secs = (_milliseconds + 500) / 1000;
			return (secs / 60) + "m" + (secs % 60) + "s";
		}
		// Adding 30000 rounds to the nearest minute, e.g. 7199500 becomes 7229500, which is 120
		// minutes and prints as "2h0m".
		long mins = (_milliseconds + 30000) / 60000;
		return (mins / 60) + "h" + (mins % 60) + "m";
	}
	
	public double totalDays() {
		// The int constants divide a double, so fractions are kept; 86,400,000 still fits in an
		// int.
		return ((double) _milliseconds) / (1000 * 60 * 60 * 24);
	}
	
	public double totalHours() {
		return ((double) _milliseconds) / (1000 * 60 * 60);
	}
	
	public long totalMilliseconds() {
		return _milliseconds;
	}
	
	public double totalMinutes() {
		return ((double) _milliseconds) / (1000 * 60);
	}

	public double totalSeconds() {
		return ((double) _milliseconds) / 1000;
	}

	public TimeUnit unit() {
		// Together with delay(), this gives the span as the amount and unit pair that
		// TimeUnit-based calls take.
		return Ensure.notNull(TimeUnit.MILLISECONDS);
	}
	
	public static class Tests extends TestBase {
		
		@Test
		public void testCompare() {
			assertEquals(Long.valueOf(0L), Long.valueOf(zero.totalMilliseconds()));
			assertFalse(fromSeconds(1.0).isLessThan(zero));
			assertFalse(fromSeconds(1.0).isLessThanOrEqualTo(zero));
			assertFalse(fromSeconds(1.0).equals(zero));
			assertTrue(fromSeconds(1.0).isGreaterThanOrEqualTo(zero));
			assertTrue(fromSeconds(1.0).isGreaterThan(zero));
			
			assertFalse(fromSeconds(1.0).isLessThan(fromSeconds(1.0)));
			assertTrue(fromSeconds(1.0).isLessThanOrEqualTo(fromSeconds(1.0)));
			assertTrue(fromSeconds(1.0).equals(fromSeconds(1.0)));
			assertTrue(fromSeconds(1.0).isGreaterThanOrEqualTo(fromSeconds(1.0)));
			assertFalse(fromSeconds(1.0).isGreaterThan(fromSeconds(1.0)));
			
			assertTrue(fromSeconds(1.0).isLessThan(fromSeconds(2.0)));
			assertTrue(fromSeconds(1.0).isLessThanOrEqualTo(fromSeconds(2.0)));
			assertFalse(fromSeconds(1.0).equals(fromSeconds(2.0)));
			assertFalse(fromSeconds(1.0).isGreaterThanOrEqualTo(fromSeconds(2.0)));
			assertFalse(fromSeconds(1.0).isGreaterThan(fromSeconds(2.0)));
		}
		
		/**
		 * Checks each format switch from both sides: 19999 against 20001, 119949 against 119950,
		 * 7199499 against 7199500, plus 120499 against 120500 for rounding.
		 */
		@Test
		public void testToString() {
			assertEquals("0s", zero.toStringHuman());
			assertEquals("0.999s", fromMilliseconds(999).toStringHuman());
			assertEquals("9.632s", fromMilliseconds(9632).toStringHuman());
			assertEquals("19.999s", fromMilliseconds(19999).toStringHuman());
			assertEquals("20.0s", fromMilliseconds(20001).toStringHuman());
			assertEquals("51.8s", fromMilliseconds(51837).toStringHuman());
			assertEquals("119.9s", fromMilliseconds(119949).toStringHuman());
			assertEquals("2m0s", fromMilliseconds(119950).toStringHuman());
			assertEquals("2m0s", fromMilliseconds(120499).toStringHuman());
			assertEquals("2m1s", fromMilliseconds(120500).toStringHuman());
			assertEquals("2m35s", fromMilliseconds(155444).toStringHuman());
			assertEquals("119m59s", fromMilliseconds(7199000).toStringHuman());
			assertEquals("119m59s", fromMilliseconds(7199499).toStringHuman());
			assertEquals("2h0m", fromMilliseconds(7199500).toStringHuman());
			assertEquals("5h42m", fromMilliseconds(5 * 60 * 60 * 1000 + 42 * 60 * 1000).toStringHuman());
		}
		
	}

}
