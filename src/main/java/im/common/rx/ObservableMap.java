/*
 * Keeps a key-value map whose additions are also published as a stream of Entry events. Each add
 * and the complete call are queued on one work queue, so the map update and the matching event
 * happen in submission order, and subscriptions are handed to a ReplaySubject.
 */
package im.common.rx;

import im.common.Disposable;
import im.common.functions.Actions;
import im.common.functions.Functions;
import im.common.threading.WorkQueueWithoutThread;

import java.util.HashMap;
import java.util.Map;

public class ObservableMap<TKey, TValue> extends Observable<ObservableMap.Entry<TKey, TValue>> {
	
	public static class Entry<TKey, TValue> {
		
		public final TKey key;
		public final TValue value;
		
		public Entry(TKey key, TValue value) { this.key = key; this.value = value; }
	}
	
	public static <TKey, TValue> ObservableMap<TKey, TValue> create() {
		return new ObservableMap<>();
	}
	
	/**
	 * Runs add and complete actions one at a time in the order they were submitted.
	 */
	private final WorkQueueWithoutThread _serialize = WorkQueueWithoutThread.create();
	private final ReplaySubject<Entry<TKey, TValue>> _subject = ReplaySubject.create();
	private final Map<TKey, TValue> _underlying = new HashMap<>();
	
	private ObservableMap() {}
	
	public void add(final TKey key, final TValue value) {
		inOrder(new Actions.Action() {
			@Override public void run() {
				// Stores before publishing; a repeated key replaces the stored value but still
				// emits a second Entry.
				_underlying.put(key, value);
				_subject.onNext(new Entry<>(key, value));
			}
		});
	}
	
	public void complete() {
		inOrder(new Actions.Action() {
			@Override public void run() { _subject.onCompleted(); }
		});
	}
	
	private void inOrder(Actions.Action theAction) { _serialize.run(theAction); }
	
	@Override public Disposable subscribe(Observer<Entry<TKey, TValue>> observer) { return _subject.subscribe(observer); }
	
	/**
	 * Projects each published entry to its value through select, so the same stream ordering
	 * applies.
	 */
	public Observable<TValue> values() {
		return select(new Functions.Func1<Entry<TKey, TValue>, TValue>() {
			@Override public TValue apply(Entry<TKey, TValue> input) { return input.value; }
		});
	}
}
