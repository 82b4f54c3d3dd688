package im.common.rx;

import javax.annotation.Nullable;

/**
 * Both an {@link Observer} and an {@link Observable}: the events sent to it are passed on to its subscribers.
 */
public abstract class Subject<T> extends Observable<T> implements Observer<T> {
	
	private static class PublishSubject<T> extends BufferSubject<T> {
		
		@Nullable private Notification<T> _terminal;
		
		@Override protected void onNextNotification(Notification<T> notification) {
			if (!notification.hasValue()) _terminal = notification;
		}
		
		@Override protected void onSubscribe(Observer<T> observer) {
			final Notification<T> terminal = _terminal;
			if (terminal != null) terminal.accept(observer);
		}
	}
	
	/**
	 * Creates a plain publish subject: subscribers get the events sent after they subscribe; once the subject
	 * has ended, new subscribers get only the onCompleted or onError.
	 */
	public static <T> Subject<T> create() {
		return new PublishSubject<>();
	}
	
	protected Subject() {}
}
