package im.common.rx;

import im.common.Disposable;

/**
 * An {@link Observable} that sends onError with the given error to each subscriber.
 */
class ErrorObservable<T> extends Observable<T> {
	
	private final Throwable _error;
	
	public ErrorObservable(Throwable error) { _error = error; }
	
	@Override
	public Disposable subscribe(Observer<T> observer) {
		observer.onError(_error);
		return Disposable.empty;
	}
}
