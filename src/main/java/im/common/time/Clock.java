package im.common.time;

import im.common.Ensure;

import java.util.Calendar;

/** The current time */
public class Clock {
	public static DateTime now() {
		return DateTime.create(Ensure.notNull(Calendar.getInstance()));
	}

	public static DateTime secondsAgo(int seconds) {
		return now().subtract(TimeSpan.fromSeconds(seconds));
	}

	/** Makes the clock follow real time; it has no other mode yet, so there is nothing to undo. */
	public static void setRealTime() {
	}

	private Clock() {
	}
}
