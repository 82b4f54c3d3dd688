package im.common.rx;

/**
 * Passes each event on to the output as a {@link Notification} sent with onNext; the terminal event too,
 * so the output itself never completes.
 */
class Materializer<T> implements Observer<T> {
	
	private final Observer<Notification<T>> _output;
	
	public Materializer(Observer<Notification<T>> output) { _output = output; }
	
	@Override public void onCompleted() { _output.onNext(Notification.Create.<T>onCompleted()); }
	
	@Override public void onError(Throwable value) { _output.onNext(Notification.Create.<T>onError(value)); }
	
	@Override public void onNext(T value) { _output.onNext(Notification.Create.onNext(value)); }
}
