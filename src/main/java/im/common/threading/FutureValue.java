package im.common.threading;

import im.common.ProgramError;
import im.common.time.TimeSpan;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * A value that one thread sets and others wait for. It is set once: the first value stays, later ones are ignored.
 */
public class FutureValue<T> {
	
	public static <T> FutureValue<T> create() {
		return new FutureValue<>();
	}
	
	private final CountDownLatch _isSet = new CountDownLatch(1);
	private final Object _lockObject = new Object();
	@Nullable private T _value;
	
	private FutureValue() {}
	
	/**
	 * Waits as long as it takes for the value.
	 */
	public T get() {
		try {
			_isSet.await();
		} catch (InterruptedException theException) {
			throw ProgramError.insteadOf(theException);
		}
		return _value;
	}
	
	/**
	 * Waits at most the given time for the value; throws if it is not set by then.
	 */
	public T get(TimeSpan timeout) {
		try {
			if (!_isSet.await(timeout.totalMilliseconds(), TimeUnit.MILLISECONDS)) {
				throw ProgramError.withMessage("Timed out waiting for a value after " + timeout);
			}
		} catch (InterruptedException theException) {
			throw ProgramError.insteadOf(theException);
		}
		return _value;
	}
	
	/**
	 * Sets the value and wakes the waiters. If a value was already set, it is kept and this one is ignored.
	 */
	public void set(T value) {
		setFirstTime(value);
	}
	
	/**
	 * Sets the value unless one was already set, for callers that may be called more than once.
	 */
	public void setFirstTime(T value) {
		synchronized (_lockObject) {
			if (_isSet.getCount() == 0) return;
			_value = value;
			_isSet.countDown();
		}
	}
}
