package im.common.rx;

/**
 * Receives the events of an {@link Observable}: any number of onNext calls, then at most one onCompleted or onError.
 */
public interface Observer<T> {
	
	void onCompleted();
	
	void onError(Throwable value);
	
	void onNext(T value);
}
