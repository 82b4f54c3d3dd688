package im.common.threading;

import im.common.ProgramError;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A one-shot flag: threads wait until some thread sets it. Once set, it stays set.
 */
public class WaitFlag {
	
	public static WaitFlag create() {
		return new WaitFlag();
	}
	
	private final CountDownLatch _latch = new CountDownLatch(1);
	
	private WaitFlag() {}
	
	public void set() {
		_latch.countDown();
	}
	
	/**
	 * Waits for the flag, at most {@link TimeOut#defaultTime}; throws if it is not set by then.
	 */
	public void waitFor() {
		try {
			if (!_latch.await(TimeOut.defaultTime.totalMilliseconds(), TimeUnit.MILLISECONDS)) {
				throw ProgramError.withMessage("Timed out waiting for flag after " + TimeOut.defaultTime);
			}
		} catch (InterruptedException theException) {
			throw ProgramError.insteadOf(theException);
		}
	}
	
	public void waitForever() {
		try {
			_latch.await();
		} catch (InterruptedException theException) {
			throw ProgramError.insteadOf(theException);
		}
	}
}
