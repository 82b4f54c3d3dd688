package im.common.rx;

/**
 * An {@link Observer} that ignores onCompleted and onError, so subclasses only need to write onNext.
 */
public abstract class ObserverBase<T> implements Observer<T> {
	
	@Override public void onCompleted() {}
	
	@Override public void onError(Throwable value) {}
}
