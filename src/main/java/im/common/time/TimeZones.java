/*
 * Holds the UTC time zone as a shared constant, checked to be non-null.
 */
package im.common.time;

import im.common.Ensure;

import java.util.TimeZone;

public class TimeZones {
	public static final TimeZone UTC = Ensure.notNull(TimeZone.getTimeZone("UTC"));

	private TimeZones() {
	}
}
