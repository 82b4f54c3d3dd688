/*
 * JUnit tests for Observable operators: materialize and dematerialize, the blocking accessors
 * first, last and toList, the sources fromArray, fromIterable and generate, observeOn, and take.
 * Most tests subscribe through ObservableTester and compare the notification log it returns as a
 * string. Error cases use expectProgramError, which requires the blocking call to throw. The two
 * @Ignore tests close a DeferredDisposer from inside onNext and then sleep for one second. Both
 * generate tests share the testGenerator helper.
 */
package im.common.rx;

import com.google.common.collect.ImmutableList;

import im.common.Disposable;
import im.common.Ensure;
import im.common.Threads;
import im.common.functions.Functions;
import im.common.testing.TestBase;
import im.common.threading.WaitFlag;
import im.common.time.StopWatch;
import im.common.time.TimeSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Ignore;
import org.junit.Test;

public class ObservableTests extends TestBase
{
  @Test
  public void testDematerialize()
  {
    Observable<String> sourceRaw = Observable.fromArray("a", "b", "c");

    // Each event is wrapped as a Notification value and then unwrapped, so the log must match
    // plain fromArray, completion included.
    Observable<String> source = sourceRaw.materialize()
      .dematerialize();

    assertEquals(
      "onNext: a; onNext: b; onNext: c; onCompleted",
      ObservableTester.subscribeTo(source)
        .waitForString());
  }

  @Test
  public void testFirst()
  {
    Observable<String> source = Observable.fromArray("a", "b", "c", "d");
    // first returns the head of the sequence, "a" of four values.
    String first = source.first();
    assertEquals("a", first);
  }

  @Test
  public void testFirstBlocking()
  {
    // Sleeps 1000 ms on the subscribing thread, emits one value and never completes, so first must
    // return once onNext arrives rather than wait for completion.
    Observable<String> source = new Observable<String>() {
      @Override
      public Disposable subscribe(Observer<String> observer)
      {
        Threads.sleep(1000);
        observer.onNext("a");
        return Disposable.empty;
      }
    };

    StopWatch stopwatch = StopWatch.start();
    String first = source.first();
    assertEquals("a", first);
    // The 500 ms threshold is half the sleep, which leaves room for timer slack while still
    // showing that first blocked until the value came.
    assertTrue(stopwatch.elapsed()
      .isGreaterThan(TimeSpan.fromMilliseconds(500)));
  }

  @Test
  public void testFirstWithError()
  {
    // Observable.error emits only onError, so first has no value to return and must throw.
    final Observable<String> source = Observable.error(
      new Exception("die"));
    expectProgramError(
      "An immediate error should propagate the exception",
      new Code() {
        @Override
        public void run() throws Throwable
        {
          source.first();
        }
      });
  }

  @Test
  public void testFromArray()
  {
    Observable<String> source = Observable.fromArray("a", "b", "c");
    assertEquals(
      "onNext: a; onNext: b; onNext: c; onCompleted",
      ObservableTester.subscribeTo(source)
        .waitForString());
  }

  @Test
  @Ignore
  public void testFromIterableSchedule()
  {
    List<String> list = ImmutableList.of(
      "a", "b", "c", "d", "e");
    // The source emits the five values from a new thread rather than the caller's thread.
    Observable<String> source = Observable.fromIterable(
      Ensure.notNull(list), Scheduler.newThread);
    final StringBuilder log = new StringBuilder();

    // The disposer is created before subscribe so the observer can refer to it; setTo then hands
    // it the subscription that subscribe returns.
    final DeferredDisposer subscription = DeferredDisposer.create();
    subscription.setTo(source.subscribe(new ObserverBase<String>() {
      int count = 0;

      @Override
      public void onNext(String value)
      {
        log.append("onNext(" + value + ");");
        ++count;
        // Closing after the second value is expected to stop emission, so the log holds only a and
        // b.
        if (count == 2) {
          subscription.close();
        }
      }
    }));

    // Gives the emitting thread time to run before the log is checked.
    Threads.sleep(1000);

    assertEquals("onNext(a);onNext(b);", log.toString());
  }

  @Test
  public void testGenerate()
  {
    Observable<String> source = testGenerator();
    assertEquals(
      "onNext: #1; onNext: #2; onNext: #3; onCompleted",
      ObservableTester.subscribeTo(source)
        .waitForString());
  }

  @Test
  @Ignore
  public void testGenerateWithUnsubscribe()
  {
    Observable<String> source = testGenerator();
    final StringBuilder log = new StringBuilder();
    final DeferredDisposer subscription = DeferredDisposer.create();
    subscription.setTo(source.subscribe(new ObserverBase<String>() {
      @Override
      public void onCompleted()
      {
        log.append("onCompleted;");
      }

      @Override
      public void onError(Throwable exception)
      {
        log.append("onError;");
      }

      @Override
      public void onNext(String value)
      {
        log.append("onNext(" + value + ");");
        // Closing on the first value means the expected log has neither onCompleted nor onError,
        // which shows that nothing further was delivered.
        subscription.close();
      }
    }));

    Threads.sleep(1000);

    assertEquals("onNext(#1);", log.toString());
  }

  /**
   * Starts at state 1, continues while the state is below 4, adds 1 per step and maps state n to
   * "#n" on the thread pool: states 1, 2 and 3 give "#1", "#2" and "#3", then 4 fails the test and
   * the sequence completes.
   */
  private Observable<String> testGenerator()
  {
    Observable<String> source = Observable.generate(
      1,
      new Functions.Func1<Integer, Boolean>() {
        @Override
        public Boolean apply(Integer input)
        {
          return input < 4;
        }
      },
      new Functions.Func1<Integer, Integer>() {
        @Override
        public Integer apply(Integer input)
        {
          return input + 1;
        }
      },
      new Functions.Func1<Integer, String>() {
        @Override
        public String apply(Integer input)
        {
          return "#" + input;
        }
      },
      Scheduler.threadPool);
    return source;
  }

  @Test
  public void testLast()
  {
    Observable<String> source = Observable.fromArray("a", "b", "c", "d");
    // last returns the final value, "d".
    assertEquals("d", source.last());
  }

  @Test
  public void testLastWithError()
  {
    // Emits two values and then an error, synchronously; last must throw instead of returning "b".
    final Observable<String> source = new Observable<String>() {
      @Override
      public Disposable subscribe(Observer<String> observer)
      {
        observer.onNext("a");
        observer.onNext("b");
        observer.onError(new Exception("die"));
        return Disposable.empty;
      }
    };

    expectProgramError(
      "An error should propagate the exception",
      new Code() {
        @Override
        public void run() throws Throwable
        {
          source.last();
        }
      });
  }

  @Test(timeout = 20000)
  public void testToListWithErrorFromAnotherThread()
  {
    // subscribeOn delivers the error on a pool thread while toList blocks on the test thread, so
    // the exception has to cross threads; the 20000 ms timeout fails the test rather than letting
    // it block forever.
    final Observable<String> source = Observable.<String>error(
      new Exception("die")).subscribeOn(Scheduler.threadPool);
    expectProgramError(
      "An error on another thread should propagate the exception",
      new Code() {
        @Override
        public void run() throws Throwable
        {
          source.toList();
        }
      });
  }

  @Test
  public void testMaterialize()
  {
    // Values and completion both arrive as onNext carrying Notification objects, whose text forms
    // are "onNext(a)" and "onCompleted".
    Observable<Notification<String>> source = Observable.fromArray(
      "a", "b", "c").materialize();
    assertEquals(
      "onNext: onNext(a); onNext: onNext(b); onNext: onNext(c); onNext: onCompleted",
      ObservableTester.subscribeTo(source)
        .logString());
  }

  @Test
  public void testMaterializeError()
  {
    // The error becomes a single onNext whose text includes the exception's toString,
    // "java.lang.Exception: hi".
    Observable<Notification<String>> source = Observable.<String>error(
      new Exception("hi")).materialize();
    assertEquals(
      "onNext: onError(java.lang.Exception: hi)",
      ObservableTester.subscribeTo(source)
        .logString());
  }

  @Test
  public void testObservableMap()
  {
    // One entry is added and the map completed; values() must then yield exactly one value.
    ObservableMap<Integer, String> map = ObservableMap.create();
    map.add(1, "green");
    map.complete();

    List<String> values = map.values().toList();
    assertEquals(1, values.size());
  }

  @Test
  public void testObserveOn()
  {
    // The immediate scheduler must leave order and completion unchanged.
    Observable<String> source = Observable.fromArray(
      "a", "b", "c").observeOn(Scheduler.immediate);
    assertEquals(
      "onNext: a; onNext: b; onNext: c; onCompleted",
      ObservableTester.subscribeTo(source)
        .waitForString());
  }

  @Test
  public void testObserveOnNewThread()
  {
    Observable<String> source = Observable.fromArray(
      "a", "b", "c").observeOn(Scheduler.newThread);
    assertEquals(
      "onNext: a; onNext: b; onNext: c; onCompleted",
      ObservableTester.subscribeTo(source)
        .waitForString());
  }

  @Test
  public void testObserveOnThreadPool()
  {
    // Emits 0 to 9999 and then completes from a thread of its own; subscribe returns at once, so
    // events arrive off the test thread.
    final Observable<Integer> ticker = new Observable<Integer>() {
      @Override
      public Disposable subscribe(final Observer<Integer> observer)
      {
        new Thread() {
          @Override
          public void run()
          {
            for (int i = 0; i < 10000; ++i) {
              observer.onNext(i);
            }
            observer.onCompleted();
          }
        }.start();
        return Disposable.empty;
      }
    };

    // Sized for all values plus one; access is synchronized because onNext runs on the scheduler
    // thread and the list is read on the test thread.
    final List<Integer> ticked = new ArrayList<Integer>(10001);
    final WaitFlag waitFlag = WaitFlag.create();
    final AtomicInteger reEntryCount = new AtomicInteger();
    ticker.observeOn(Scheduler.newThread)
      .subscribe(new ObserverBase<Integer>() {
        // Counts the onNext calls in progress; a count above 1 after incrementing means two calls
        // overlapped, which is recorded in reEntryCount.
        private final AtomicInteger inOnNext = new AtomicInteger();

        @Override
        public void onCompleted()
        {
          waitFlag.set();
        }

        @Override
        public void onNext(Integer value)
        {
          int entries = inOnNext.incrementAndGet();
          if (entries > 1) {
            reEntryCount.incrementAndGet();
          }
          synchronized (ticked) {
            ticked.add(value);
          }
          inOnNext.decrementAndGet();
        }
      });

    // Blocks until onCompleted sets the flag, so all values have been added by the time the list
    // is read.
    waitFlag.waitFor();
    System.out.println("Number of re-entries " + reEntryCount);
    assertEquals(10000, ticked.size());
    // Order must be kept: index i holds value i.
    for (int i = 0; i < ticked.size(); ++i) {
      assertEquals((Integer) i, ticked.get(i));
    }
    // Zero overlaps means observeOn delivered the events one at a time on the new thread.
    assertEquals(0, reEntryCount.get());
  }

  @Test
  public void testTake()
  {
    // take(2) passes a and b and then completes without waiting for the rest.
    Observable<String> source = Observable
      .fromArray(
        "a", "b", "c", "d")
      .take(2);
    assertEquals(
      "onNext: a; onNext: b; onCompleted",
      ObservableTester.subscribeTo(source)
        .waitForString());
    // toList subscribes again and must also get exactly two values.
    List<String> two = source.toList();
    assertEquals("a", two.get(0));
    assertEquals("b", two.get(1));
    assertEquals(2, two.size());
  }

  @Test
  public void testTakeAll()
  {
    // A limit of 11 exceeds the four values, so all of them pass and the source's own completion
    // follows.
    Observable<String> source = Observable
      .fromArray(
        "a", "b", "c", "d")
      .take(11);
    assertEquals(
      "onNext: a; onNext: b; onNext: c; onNext: d; onCompleted",
      ObservableTester.subscribeTo(source)
        .waitForString());
  }

  @Test
  public void testTakeError()
  {
    // Two values and then an error; take(2) completes at the second value, so the error never
    // shows and the log ends in onCompleted.
    Observable<String> source = new Observable<String>() {
      @Override
      public Disposable subscribe(Observer<String> observer)
      {
        observer.onNext("a");
        observer.onNext("b");
        observer.onError(new Exception("die"));
        return Disposable.empty;
      }
    }.take(2);
    assertEquals(
      "onNext: a; onNext: b; onCompleted",
      ObservableTester.subscribeTo(source)
        .waitForString());
  }

  @Test
  public void testTakeErrorLong()
  {
    // With a limit of 3, the error arrives before the limit is reached and is passed through as
    // onError.
    Observable<String> source = new Observable<String>() {
      @Override
      public Disposable subscribe(Observer<String> observer)
      {
        observer.onNext("a");
        observer.onNext("b");
        observer.onError(new Exception("die"));
        return Disposable.empty;
      }
    }.take(3);
    assertEquals(
      "onNext: a; onNext: b; onError: Exception",
      ObservableTester.subscribeTo(source)
        .waitForString());
  }

  @Test
  public void testTakeZero()
  {
    // A limit of 0 completes at once without emitting any value.
    Observable<String> source = Observable
      .fromArray(
        "a", "b", "c", "d")
      .take(0);
    assertEquals(
      "onCompleted",
      ObservableTester.subscribeTo(source)
        .waitForString());
  }
}
