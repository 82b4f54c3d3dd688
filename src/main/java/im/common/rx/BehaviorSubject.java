package im.common.rx;

/**
 * A {@link Subject} with a current value: a new subscriber gets the current value and then the live events.
 * Once the subject has ended, a new subscriber gets only the onCompleted or onError.
 */
public class BehaviorSubject<T> extends BufferSubject<T> {
	
	public static <T> BehaviorSubject<T> with(T initial) {
		return new BehaviorSubject<>(initial);
	}
	
	private Notification<T> _latest;
	
	private BehaviorSubject(T initial) {
		_latest = Notification.Create.onNext(initial);
	}
	
	@Override protected void onNextNotification(Notification<T> notification) { _latest = notification; }
	
	@Override protected void onSubscribe(Observer<T> observer) { _latest.accept(observer); }
}
