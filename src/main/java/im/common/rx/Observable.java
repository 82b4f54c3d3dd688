/*
 * Implements a push-based stream: subclasses supply subscribe(Observer), and static factories
 * build sources from arrays, iterables, a thread-pool function or a state-stepping generator. Each
 * operator (where, select, take, observeOn, subscribeOn, materialize) returns a new Observable
 * whose subscribe subscribes to the receiver through an adapter observer that passes changed
 * events downstream. Blocking helpers (each, single, first, last, toList) subscribe, wait on a
 * flag or future value for the terminal event, and rethrow a received error as a ProgramError.
 * Scheduled sources check a per-subscription CancelFlag between items and return it through
 * Disposables.cancel.
 */
package im.common.rx;

import im.common.Disposable;
import im.common.Ensure;
import im.common.Errors;
import im.common.Lazy;
import im.common.Predicate;
import im.common.ProgramError;
import im.common.ThreadPool;
import im.common.ValueResult;
import im.common.collections.ArrayEx;
import im.common.collections.LinqList;
import im.common.collections.ListEx;
import im.common.functions.Actions;
import im.common.functions.Functions;
import im.common.threading.CancelFlag;
import im.common.threading.FutureValue;
import im.common.threading.WaitFlag;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

public abstract class Observable<T> {
	
	/**
	 * One shared instance serves every element type through the unchecked cast in empty(); this
	 * works because it holds no element and never emits one.
	 */
	private static final EmptyObservable _empty = new EmptyObservable();
	
	/**
	 * Completes each subscriber synchronously inside subscribe, so there is nothing left to
	 * dispose.
	 */
	private static class EmptyObservable<E> extends Observable<E> {
			
		@Override
		public Disposable subscribe(Observer<E> observer) {
			observer.onCompleted();
			return Disposable.empty;
		}
	}
	
	/**
	 * Adapter behind where(): it subscribes to the source in its constructor and forwards only the
	 * values the predicate accepts.
	 */
	private static class Filterer<T> implements Disposable, Observer<T> {
		
		/**
		 * Set by the first terminal event; any later onNext, onCompleted or onError from upstream
		 * is dropped, so downstream sees at most one terminal event through this adapter.
		 */
		private boolean _isCompleted;
		private final Observer<T> _output;
		private final Predicate<T> _predicate;
		private final Disposable _subscription;
		
		public Filterer(Predicate<T> predicate, Observable<T> source, Observer<T> output) {
			_predicate = predicate;
			_output = output;
			// A synchronous source can deliver every event before this constructor returns, so
			// _predicate and _output must already be assigned above.
			_subscription = source.subscribe(this);
		}
		
		@Override public void close() {
			_subscription.close();
		}

		@Override public void onCompleted() { if (_isCompleted) return; _isCompleted = true; _output.onCompleted(); }
		@Override public void onError(Throwable value) { if (_isCompleted) return; _isCompleted = true; _output.onError(value); }

		@Override
		public void onNext(T value) {
			if (_isCompleted) return;
			
			// An exception from the predicate becomes onError, which also sets the completed latch
			// so the remaining upstream values are ignored.
			try {
				if (_predicate.apply(value)) _output.onNext(value);
			} catch (Exception theException) {
				onError(theException);
			}
		}
	}
	
	/**
	 * Observer built from up to three optional callbacks; it backs the callback-style subscribe
	 * overloads.
	 */
	private static class FunctionObserver<T> implements Observer<T> {
		
		@Nullable private final Actions.Action _completionHandler;
		@Nullable private final Actions.Action1<Throwable> _errorHandler;
		@Nullable private final Actions.Action1<T> _onNextHandler;
		
		public FunctionObserver(
			@Nullable Actions.Action1<T> onNextHandler,
			@Nullable Actions.Action1<Throwable> errorHandler,
			@Nullable Actions.Action completionHandler
		) {
			_onNextHandler = onNextHandler;
			_errorHandler = errorHandler;
			_completionHandler = completionHandler;
		}
		
		@Override public void onCompleted() {
			final Actions.Action handler = _completionHandler;
			if (handler != null) handler.run();			
		}
		
		@Override public void onError(Throwable value) {
			final Actions.Action1<Throwable> handler = _errorHandler;
			// With no error callback the error goes to Errors.handle instead of being silently
			// dropped.
			if (handler == null) Errors.handle(value);
			else handler.run(value);
		}
		
		@Override public void onNext(T value) {
			final Actions.Action1<T> handler = _onNextHandler;
			if (handler != null) handler.run(value);
		}
	}
	
	/**
	 * Runs generate(): from the initial state it tests condition, emits resultSelector(state) and
	 * steps with iterate until condition is false (onCompleted). Once the cancel flag is set it
	 * stops with no terminal event. Example: state 0, condition s < 3, iterate s + 1, selector s *
	 * 10 emits 0, 10, 20, then completes.
	 */
	private static class Generator<TState, TResult> {
		
		private final CancelFlag cancelFlag;
		private final Functions.Func1<TState, Boolean> condition;
		private final Functions.Func1<TState, TState> iterate;
		private final Observer<TResult> observer;
		private final Functions.Func1<TState, TResult> resultSelector;
		private final Scheduler scheduler;

		public Generator(
			Observer<TResult> observer,
			Functions.Func1<TState, Boolean> condition,
			Functions.Func1<TState, TState> iterate,
			Functions.Func1<TState, TResult> resultSelector,
			Scheduler scheduler,
			CancelFlag cancelFlag
		) {
			this.observer = observer;
			this.condition = condition;
			this.iterate = iterate;
			this.resultSelector = resultSelector;
			this.scheduler = scheduler;
			this.cancelFlag = cancelFlag;
		}
		
		/**
		 * One step on a non-immediate scheduler; instead of looping, it schedules the next step as
		 * a new task, so each item is emitted from its own scheduled action.
		 */
		private void next(TState state) {
			{ if (cancelFlag.isSet()) return; }

			if (!Functions.call(condition, state)) {
				observer.onCompleted();
			} else {
				observer.onNext(Functions.call(resultSelector, state));
				final TState nextState = Functions.call(iterate, state);
				{ if (cancelFlag.isSet()) return; }
				scheduleNext(nextState);
			}
		}
		
		private void scheduleNext(final TState state) {
			scheduler.schedule(new Actions.Action() {				
				@Override public void run() {
					next(state);
				}
			});
		}
		
		/**
		 * On an immediate scheduler the whole loop runs on the subscribing thread, so subscribe
		 * returns only after completion or cancellation.
		 */
		public void start(TState initialState) {
			if (scheduler.isImmediate) {
				TState state = initialState;
				while (Functions.call(condition, state)) {
					{ if (cancelFlag.isSet()) return; }
					observer.onNext(Functions.call(resultSelector, state));
					{ if (cancelFlag.isSet()) return; }
					state = Functions.call(iterate, state);
				}
				observer.onCompleted();
			} else {
				scheduleNext(initialState);
			}
		}
	}
	
	/**
	 * Adapter behind select(): subscribes in its constructor like Filterer and forwards the mapped
	 * value of each item, with the same single-terminal-event latch.
	 */
	private static class Selector<TIn, TOut> implements Disposable, Observer<TIn> {
		
		private boolean _isCompleted = false;
		private final Observer<TOut> _output;
		private final Disposable _subscription;
		private final Functions.Func1<TIn, TOut> _theFunction;
		
		public Selector(
			Functions.Func1<TIn, TOut> theFunction,
			Observable<TIn> source,
			Observer<TOut> output
		) {
			_theFunction = theFunction;
			_output = output;
			// Subscribed last, after the fields, because a synchronous source may call onNext
			// before the constructor finishes.
			_subscription = source.subscribe(this);
		}
		
		@Override public void close() {
			_subscription.close();
		}

		@Override public void onCompleted() { if (_isCompleted) return; _isCompleted = true; _output.onCompleted(); }
		@Override public void onError(Throwable value) { if (_isCompleted) return; _isCompleted = true; _output.onError(value); }

		@Override
		public void onNext(TIn value) {
			if (_isCompleted) return;
			
			// A mapping exception is turned into onError and ends the stream for this subscriber.
			try {
				_output.onNext(_theFunction.apply(value));
			} catch (Exception theException) {
				onError(Ensure.notNull(theException));
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public static <T> Observable<T> empty() { return (Observable<T>) _empty; }
	
	public static <T> Observable<T> error(Throwable error) {
		return new ErrorObservable<>(error);
	}
	
	@SafeVarargs
	public static <T> Observable<T> fromArray(T... items) {
		return fromIterable(ArrayEx.toIterable(items));
	}
	
	/**
	 * Emission happens inside subscribe, before Disposable.empty is returned, so closing the
	 * result cannot interrupt the run.
	 */
	public static <T> Observable<T> fromIterable(final Iterable<T> iterable) {
		return new Observable<T>() {
			@Override public Disposable subscribe(Observer<T> observer) {
				fromIterableRun(iterable, observer, CancelFlag.dummy);
				return Disposable.empty;
			}
		};
	}

	/**
	 * The whole iteration runs as one scheduled task; closing the returned Disposable sets the
	 * flag that is checked before each item.
	 */
	public static <T> Observable<T> fromIterable(final Iterable<T> iterable, final Scheduler scheduler) {
		return new Observable<T>() {
			@Override public Disposable subscribe(final Observer<T> observer) {
				final CancelFlag cancelFlag = CancelFlag.create();
				scheduler.schedule(new Actions.Action() {					
					@Override public void run() {
						fromIterableRun(iterable, observer, cancelFlag);
					}
				});
				return Disposables.cancel(cancelFlag);
			}
		};
	}
	
	/**
	 * Anything thrown while iterating, by Ensure.notNull or by the observer's onNext, is routed to
	 * onError instead of escaping to the caller or scheduler.
	 */
	private static <T> void fromIterableRun(Iterable<T> iterable, Observer<T> observer, CancelFlag cancelFlag) {
		try {
			for (T item: iterable) {
				if (cancelFlag.isSet()) return;
				observer.onNext(Ensure.notNull(item));
			}
			observer.onCompleted();			
		} catch (Throwable ex) {
			observer.onError(ex);
		}
	}
	
	/**
	 * The function starts on the thread pool when fromSync is called, not on subscription; its one
	 * value or its error is pushed into the AsyncSubject that is returned.
	 */
	public static <T> Observable<T> fromSync(final Functions.Func<T> function) {
		final AsyncSubject<T> output = AsyncSubject.create();			
		ThreadPool.run(new Runnable() {				
			@Override public void run() {
				try {
					output.onNext(Ensure.notNull(function.run()));
					output.onCompleted();
				} catch (Throwable error) {
					output.onError(error);
				}
			}
		});		
		return output;		
	}
	
	/**
	 * Uses Scheduler.immediate, so subscribing runs the whole sequence before subscribe returns.
	 */
	public static <TState, TResult> Observable<TResult> generate(
			TState initialState,
			Functions.Func1<TState, Boolean> condition,
			Functions.Func1<TState, TState> iterate,
			Functions.Func1<TState, TResult> resultSelector
	) {
		return generate(initialState, condition, iterate, resultSelector, Scheduler.immediate);
	}
	
	public static <TState, TResult> Observable<TResult> generate(
			final TState initialState,
			final Functions.Func1<TState, Boolean> condition,
			final Functions.Func1<TState, TState> iterate,
			final Functions.Func1<TState, TResult> resultSelector,
			final Scheduler scheduler
	) {
		return new Observable<TResult>() {				
			@Override public Disposable subscribe(Observer<TResult> observer) {
				// A fresh flag per subscription gives each subscriber an independent run starting
				// from initialState.
				final CancelFlag cancelFlag = CancelFlag.create();
				final Generator<TState, TResult> generator = new Generator<>(
						observer, condition, iterate, resultSelector, scheduler, cancelFlag);
				generator.start(initialState);
				return Disposables.cancel(cancelFlag);
			}
		};
	}	
	
	/**
	 * Blocks the calling thread until the source completes or fails; action runs on whichever
	 * thread delivers the values, and a received error is rethrown as a ProgramError after the
	 * wait.
	 */
	public void each(final Actions.Action1<T> action) {
		final AtomicReference<Throwable> throwableHolder = new AtomicReference<>();
		final WaitFlag flag = WaitFlag.create();
		subscribe(new ObserverBase<T>() {				
			@Override public void onCompleted() { flag.set(); }
			@Override public void onError(Throwable error) { throwableHolder.set(error); flag.set(); }				
			@Override public void onNext(T value) {
				action.run(value);
			}
		});
		flag.waitForever();
		final Throwable throwable = throwableHolder.get();
		if (throwable != null) throw ProgramError.insteadOf(throwable);
	}
	
	/**
	 * take(1) lets the blocking collection finish after the first value instead of waiting for the
	 * whole source.
	 */
	public T first() { return take(1).toIterable().first(); }
	
	/**
	 * Collects the entire sequence, so this blocks until the source completes.
	 */
	public T last() { return toIterable().last(); }
	
	/**
	 * Re-exposes every event as a Notification value by wrapping each subscriber in a
	 * Materializer.
	 */
	public ObservableNotification<T> materialize() {
		return new ObservableNotification<T>() {
			@Override public Disposable subscribe(Observer<Notification<T>> observer) {
				return Observable.this.subscribe(new Materializer<>(observer));
			}
		};
	}
	
	/**
	 * An immediate scheduler returns this unchanged. Otherwise each notification is queued and a
	 * task is scheduled; every task drains the whole queue under its lock, so notifications reach
	 * the observer in arrival order even when tasks overlap, and later tasks may find the queue
	 * already empty.
	 */
	public Observable<T> observeOn(final Scheduler scheduler) {
		if (scheduler.isImmediate) return this;
		return new Observable<T>() {
			@Override public Disposable subscribe(final Observer<T> observer) {
				return Observable.this.materialize().subscribe(new ObserverBase<Notification<T>>() {					
					private final Queue<Notification<T>> queue = new ArrayDeque<>();
					@Override public void onNext(Notification<T> notification) {
						synchronized(queue) { queue.add(notification); }
						scheduler.schedule(new Actions.Action() {							
							@Override public void run() {
								synchronized(queue) {
									while (true) {
										final Notification<T> notification = queue.poll();
										if (notification == null) return;
										notification.accept(observer);
									}
								}
							}
						});
					}
				});
			}
		};		
	}
	
	public <TOut> Observable<TOut> select(final Functions.Func1<T, TOut> theFunction) {
		return new Observable<TOut>() {				
			@Override public Disposable subscribe(Observer<TOut> observer) {
				return new Selector<T, TOut>(theFunction, Observable.this, observer);
			}
		};
	}

	/**
	 * Blocks until the source ends and returns its only value. Example: 5 then completion returns
	 * 5; 5, 6 fails with "got more than one value"; completion with no value, or an error, also
	 * throws ProgramError.
	 */
	public T single() {		
		final FutureValue<ValueResult<T>> result = FutureValue.create();
		
		subscribe(new Observer<T>() {
			
			private boolean _hasResult = false;
			@Nullable private T _result = null;
			
			@Override public void onCompleted() {
				if (_hasResult) result.set(ValueResult.success(Ensure.notNull(_result)));
				else result.set(ValueResult.<T>failure("got no value"));
			}

			@Override public void onError(Throwable value) { result.set(ValueResult.<T>failure(Ensure.notNull(value.toString()))); }

			@Override public void onNext(T value) {
				if (_hasResult) result.set(ValueResult.<T>failure("got more than one value"));
				_hasResult = true;
				_result = value;
			}
		});
		
		final ValueResult<T> check = result.get();
		if (check.failed()) throw ProgramError.withMessage(check.errorMessage());
		
		return Ensure.notNull(check.value());
	}

	/**
	 * Without an error callback, errors reach Errors.handle through FunctionObserver.
	 */
	public Disposable subscribe(final Actions.Action1<T> onNext) {
		return subscribe(new FunctionObserver<>(onNext, null, null));
	}
	
	public Disposable subscribe(final Actions.Action1<T> onNext, final Actions.Action1<Throwable> onError) {
		return subscribe(new FunctionObserver<>(onNext, onError, null));
	}
	
	public Disposable subscribe(final Actions.Action1<T> onNext, final Actions.Action1<Throwable> onError, Actions.Action onCompleted) {
		return subscribe(new FunctionObserver<>(onNext, onError, onCompleted));
	}
	
	public abstract Disposable subscribe(Observer<T> observer);
	
	/**
	 * The upstream subscribe itself runs as a scheduled task; a DeferredDisposer is returned at
	 * once and later pointed at a Disposable whose close is also scheduled on the same scheduler.
	 * A failure during subscribe goes to the observer's onError.
	 */
	public Observable<T> subscribeOn(final Scheduler scheduler) {
		if (scheduler.isImmediate) return this;
		
		return new Observable<T>() {				
			@Override public Disposable subscribe(final Observer<T> observer) {
				final DeferredDisposer disposer = DeferredDisposer.create();
				scheduler.schedule(new Actions.Action() {					
					@Override public void run() {						
						try {
							final Disposable subscription = Observable.this.subscribe(observer);								
							disposer.setTo(new Disposable() {
								@Override public void close() {
									scheduler.schedule(new Actions.Action() {										
										@Override public void run() {
											subscription.close();
										}
									});
								}
							});							
						} catch (Throwable ex) {
							observer.onError(ex);
						}
					}
				});				
				return disposer;
			}
		};		
	}
	
	/**
	 * A count of zero or less completes at once without subscribing upstream. Example: take(2)
	 * over 1, 2, 3 emits 1 and 2, completes right after 2, and ignores 3 and the upstream
	 * completion because remaining is 0.
	 */
	public Observable<T> take(final int count) {
		return new Observable<T>() {				
			@Override public Disposable subscribe(final Observer<T> observer) {
				if (count <= 0) {
					observer.onCompleted();
					return Disposable.empty;
				}
				return Observable.this.subscribe(new ObserverBase<T>() {					
					int remaining = count;					
					@Override public void onCompleted() { if (remaining > 0) observer.onCompleted(); }
					@Override public void onError(Throwable error) { if (remaining > 0) observer.onError(error); }					
					@Override public void onNext(T value) { if (remaining > 0) {
						observer.onNext(value);
						if (--remaining == 0) observer.onCompleted();
					} }						
				});
			}
		};
	}
	
	/**
	 * Nothing is subscribed until the returned list is first used; the Lazy then runs toListAll
	 * once and blocks for the whole sequence.
	 */
	public LinqList<T> toIterable() {
		return LinqList.wrapping(new Lazy<List<T>>() {				
			@Override protected List<T> create() {
				return toListAll(); // Todo: Some iterables should make the Observable return from onNext, some should not
			}
		});
	}
	
	public List<T> toList() { return ListEx.toList(toIterable()); }
	
	/**
	 * Waits for the first terminal event, closes the subscription, then rethrows any error as a
	 * ProgramError, so items gathered before an error are not returned.
	 */
	private List<T> toListAll() {
		final FutureValue<List<T>> result = FutureValue.create();
		final AtomicReference<Throwable> throwableHolder = new AtomicReference<>();
		final Disposable subscription = subscribe(new Observer<T>() {
			private final List<T> items = new ArrayList<>();
			@Override public void onCompleted() { result.setFirstTime(items); }
			@Override public void onError(Throwable error) { throwableHolder.set(error); result.setFirstTime(items); }
			@Override public void onNext(T value) { items.add(value); }
		});
		List<T> answer = result.get();
		subscription.close();
		final Throwable throwable = throwableHolder.get();
		if (throwable != null) throw ProgramError.insteadOf(throwable);
		return answer;
	}
	
	public Observable<T> where(final Predicate<T> predicate) {
		return new Observable<T>() {				
			@Override public Disposable subscribe(Observer<T> observer) {
				return new Filterer<T>(predicate, Observable.this, observer);
			}
		};
	}
}
