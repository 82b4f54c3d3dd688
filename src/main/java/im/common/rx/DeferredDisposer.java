package im.common.rx;

import im.common.Disposable;

import javax.annotation.Nullable;

/**
 * A {@link Disposable} whose target is given later with {@link #setTo}, so it can be handed out before the
 * subscription exists. Closing it before then closes the target as soon as it is set.
 */
public class DeferredDisposer implements Disposable {
	
	public static DeferredDisposer create() {
		return new DeferredDisposer();
	}
	
	private boolean _isClosed = false;
	private final Object _lockObject = new Object();
	@Nullable private Disposable _target;
	
	private DeferredDisposer() {}
	
	@Override
	public void close() {
		final Disposable target;
		synchronized (_lockObject) {
			if (_isClosed) return;
			_isClosed = true;
			target = _target;
			_target = null;
		}
		if (target != null) target.close();
	}
	
	public void setTo(Disposable target) {
		synchronized (_lockObject) {
			if (!_isClosed) {
				_target = target;
				return;
			}
		}
		target.close();
	}
}
