/*
 * Measures the time since creation with a Guava Stopwatch started at construction, and reports it
 * as a TimeSpan.
 */
package im.common.time;

import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

/**
 * Measures the time passed since it was started.
 */
public class StopWatch {
	
	public static StopWatch start() {
		return new StopWatch();
	}
	
	private final Stopwatch _stopwatch = Stopwatch.createStarted();
	
	private StopWatch() {}
	
	public TimeSpan elapsed() {
		// Truncates to whole milliseconds, so 1.9 ms elapsed reads as 1 ms.
		return TimeSpan.fromMilliseconds(_stopwatch.elapsed(TimeUnit.MILLISECONDS));
	}
}
