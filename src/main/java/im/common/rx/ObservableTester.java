/*
 * Records each notification from an Observable as a text line and lets a test block until the
 * stream ends. subscribeTo subscribes and hands the subscription to a deferred disposer;
 * onCompleted, onError and closeSubscription set a wait flag that waitFor blocks on before
 * disposing.
 */
package im.common.rx;

import com.google.common.collect.ImmutableList;

import im.common.Disposable;
import im.common.Ensure;
import im.common.collections.IterableEx;
import im.common.threading.WaitFlag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class ObservableTester<T> implements Observer<T> {
	
	public static <T> ObservableTester<T> subscribeTo(Observable<T> source) {
		ObservableTester<T> observer = new ObservableTester<>();
		final Disposable subscription = source.subscribe(observer);
		observer._disposable.setTo(subscription);
		return observer;
	}
	
	private final DeferredDisposer _disposable = DeferredDisposer.create();
	private final List<String> _log = new ArrayList<>();
	private final WaitFlag _waitFlag = WaitFlag.create();

	public void closeSubscription() { _disposable.close(); _waitFlag.set(); }
	
	/**
	 * Copies the log, so later notifications do not change the returned list.
	 */
	public List<String> log() { return Ensure.notNull(ImmutableList.copyOf(_log)); }
	
	public String logString() { return logString("; "); }
	
	public String logString(String delimiter) { return IterableEx.toString(log(), delimiter); }
	
	@Override public void onCompleted() { _log.add("onCompleted"); _waitFlag.set(); }
	
	/**
	 * Only the exception's simple class name is logged, so two errors of the same type with
	 * different messages read the same.
	 */
	@Override public void onError(@Nonnull Throwable value) { _log.add("onError: " + value.getClass().getSimpleName()); _waitFlag.set(); }
	
	/**
	 * Does not set the wait flag, so waitFor keeps blocking until a terminal notification or
	 * closeSubscription.
	 */
	@Override public void onNext(T value) { _log.add("onNext: " + value); }
	
	public List<String> waitFor() {
		_waitFlag.waitFor();
		_disposable.close();
		// A read-only view of the live log rather than a copy, so later notifications still show
		// through it.
		return Ensure.notNull(Collections.unmodifiableList(_log));
	}

	public String waitForString() { return waitForString("; "); }
	
	public String waitForString(String delimiter) { return IterableEx.toString(waitFor(), delimiter); }
}
