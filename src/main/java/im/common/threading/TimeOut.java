/*
 * Provides a deadline fixed once at construction as Clock.now() plus a span, with the error
 * message built at the same time. Code that polls calls check, which throws a ProgramError
 * carrying that message once the clock passes the deadline. checkSlow does the same and then
 * sleeps a millisecond so a polling loop does not spin. The nested test polls a 100 ms timeout
 * until it throws.
 */
package im.common.threading;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.testing.TestBase;
import im.common.time.Clock;
import im.common.time.DateTime;
import im.common.time.TimeSpan;

import org.junit.Test;

public class TimeOut {

	public static final TimeSpan defaultTime = TimeSpan.fromSeconds(10);

	public static TimeOut lasting(TimeSpan time, String description) {
		return new TimeOut(time, description);
	}
	
	public static TimeOut named(String description) {
		return new TimeOut(defaultTime, description);
	}
	
	private final DateTime _endTime;
	private final String _message;
	
	private TimeOut(TimeSpan time, String description) {
		_endTime = Clock.now().add(time);
		// For a 100 ms span this reads "Timed out Simulation after 0.100s", using TimeSpan's human
		// format.
		_message = "Timed out " + description + " after " + time.toString();
	}

	public void check() {
		// Strictly after, so at exactly the end time the check still passes.
		if (Clock.now().isAfter(Ensure.notNull(_endTime))) {
			throw ProgramError.withMessage(_message);
		}
	}
	
	public void checkSlow() {
		check();
		ThreadEx.sleep(1);
	}
	
	public static class Tests extends TestBase {
		
		@Test
		public void testTimeOut() {
			boolean caught = false;
			boolean ranOnce = false;
			TimeOut timeout = TimeOut.lasting(TimeSpan.fromMilliseconds(100), "Simulation");
			try {
				for (;;) {
					timeout.checkSlow();
					ranOnce = true;
				}
			} catch (Exception theError) {
				caught = true;
				assertContains("Simulation", Ensure.notNull(theError.toString()));
			}
			assertTrue("check we didn't get an error the first time around", ranOnce);
			assertTrue("check we did get an error", caught);
		}
		
	}
	

}
