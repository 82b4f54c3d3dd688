package im.common.threading;

/**
 * A flag that work checks to see whether it should stop. Once set, it stays set.
 */
public class CancelFlag {
	
	/**
	 * A flag that is never set, for work that cannot be cancelled.
	 */
	public static final CancelFlag dummy = new CancelFlag() {
		@Override public void set() {}
	};
	
	public static CancelFlag create() {
		return new CancelFlag();
	}
	
	private volatile boolean _isSet = false;
	
	private CancelFlag() {}
	
	public boolean isSet() {
		return _isSet;
	}
	
	public void set() {
		_isSet = true;
	}
}
