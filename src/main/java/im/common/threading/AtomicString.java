/*
 * Keeps a string that threads append to and read under one private lock, so no append is lost to a
 * concurrent one.
 */
package im.common.threading;

import im.common.Ensure;

/**
 * Some string class that's thread-safe - with you every step of the way!
 */
public class AtomicString {

	public static AtomicString create(String initial) {
		Ensure.notNull("initial", initial);
		return new AtomicString(initial);
	}

	private final Object _lockObject = new Object();
	private String _value;
	
	private AtomicString(String initial) {
		_value = Ensure.notNull("initial", initial);
	} 

	public void add(String theString) {
		Ensure.notNull("theString", theString);
		synchronized (_lockObject) {
			// The read, concatenation and store happen together inside the lock.
			_value = _value + theString;
		}
	}
	
	public String toString() {
		synchronized (_lockObject) {
			return _value;
		}
	}

}
