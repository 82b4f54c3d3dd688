package im.common.rx;

import im.common.Disposable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A {@link Subject} that lets its subclass keep events and hand them to each new subscriber before the live ones.
 * Events and subscriptions are handled one at a time, so a subscriber neither misses nor repeats an event.
 */
public abstract class BufferSubject<T> extends Subject<T> {
	
	private class Subscription implements Disposable {
		
		public final Observer<T> observer;
		
		public Subscription(Observer<T> observer) { this.observer = observer; }
		
		@Override public void close() {
			synchronized (_lockObject) { _subscriptions.remove(this); }
		}
	}
	
	private boolean _isFinished = false;
	private final Object _lockObject = new Object();
	private final List<Subscription> _subscriptions = new CopyOnWriteArrayList<>();
	
	protected BufferSubject() {}
	
	/**
	 * Called with every event, terminal ones too, before it is sent to the subscribers.
	 */
	protected abstract void onNextNotification(Notification<T> notification);
	
	/**
	 * Called when an observer subscribes, before it gets live events: send it what was kept.
	 */
	protected abstract void onSubscribe(Observer<T> observer);
	
	@Override public void onCompleted() { publish(Notification.Create.<T>onCompleted()); }
	
	@Override public void onError(Throwable value) { publish(Notification.Create.<T>onError(value)); }
	
	@Override public void onNext(T value) { publish(Notification.Create.onNext(value)); }
	
	private void publish(Notification<T> notification) {
		synchronized (_lockObject) {
			if (_isFinished) return;
			if (!notification.hasValue()) _isFinished = true;
			onNextNotification(notification);
			for (Subscription subscription: _subscriptions) {
				notification.accept(subscription.observer);
			}
			if (_isFinished) _subscriptions.clear();
		}
	}
	
	@Override
	public Disposable subscribe(Observer<T> observer) {
		synchronized (_lockObject) {
			onSubscribe(observer);
			if (_isFinished) return Disposable.empty;
			final Subscription subscription = new Subscription(observer);
			_subscriptions.add(subscription);
			return subscription;
		}
	}
}
