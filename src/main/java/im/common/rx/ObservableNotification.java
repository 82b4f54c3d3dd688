package im.common.rx;

import im.common.Disposable;

/**
 * An {@link Observable} of {@link Notification}s, as made by {@link Observable#materialize()}.
 */
public abstract class ObservableNotification<T> extends Observable<Notification<T>> {
	
	/**
	 * Turns the notifications back into the events they stand for.
	 */
	public Observable<T> dematerialize() {
		return new Observable<T>() {
			@Override public Disposable subscribe(final Observer<T> observer) {
				return ObservableNotification.this.subscribe(new ObserverBase<Notification<T>>() {
					@Override public void onError(Throwable error) { observer.onError(error); }
					@Override public void onNext(Notification<T> notification) { notification.accept(observer); }
				});
			}
		};
	}
}
