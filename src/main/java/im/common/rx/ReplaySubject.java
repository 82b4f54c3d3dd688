/*
 * Buffers the notifications a subject receives so that each new subscriber first gets a replay of
 * them, followed by live notifications, as the nested tests show. onNextNotification appends each
 * incoming notification to a queue. For value notifications only, it then drops the oldest entries
 * until at most the configured count remain. onSubscribe walks that queue in arrival order and
 * delivers each entry to the new observer. The tests show a late subscriber receiving the newest
 * two values plus any terminal error or completion.
 */
package im.common.rx;

import im.common.testing.TestBase;

import java.util.LinkedList;
import java.util.Queue;

import org.junit.Test;

public class ReplaySubject<T> extends BufferSubject<T>
{
  public static class Tests extends TestBase
  {
    @Test
    public void testError()
    {
      // With a limit of two, c pushes a out, and the error is added without trimming, so a late
      // subscriber sees b, c and the error.
      ReplaySubject<String> subject = ReplaySubject.create(2);
      subject.onNext("a");
      subject.onNext("b");
      subject.onNext("c");
      subject.onError(new Exception("die"));
      assertEquals(
        "onNext: b; onNext: c; onError: Exception",
        ObservableTester.subscribeTo(subject)
          .waitForString());
    }

    @Test
    public void testLive()
    {
      ReplaySubject<String> subject = ReplaySubject.create(2);
      ObservableTester<String> testerBefore = ObservableTester.subscribeTo(subject);
      ObservableTester<String> testerBefore2 = ObservableTester.subscribeTo(subject);
      subject.onNext("a");
      assertEquals("onNext: a", testerBefore.logString());
      assertEquals("onNext: a", testerBefore2.logString());
      subject.onNext("b");
      assertEquals("onNext: a; onNext: b", testerBefore.logString());
      assertEquals("onNext: a; onNext: b", testerBefore2.logString());
      testerBefore2.closeSubscription();
      ObservableTester<String> testerDuring = ObservableTester.subscribeTo(subject);
      assertEquals("onNext: a; onNext: b", testerDuring.logString());
      subject.onNext("c");
      assertEquals("onNext: a; onNext: b; onNext: c", testerBefore.logString());
      assertEquals("onNext: a; onNext: b", testerBefore2.logString());
      assertEquals("onNext: a; onNext: b; onNext: c", testerDuring.logString());
      // Subscribing after c replays only b and c, because the queue was trimmed to two entries
      // when c arrived.
      ObservableTester<String> testerNearEnd = ObservableTester.subscribeTo(subject);
      assertEquals("onNext: a; onNext: b", testerBefore2.logString());
      assertEquals("onNext: b; onNext: c", testerNearEnd.logString());
      subject.onCompleted();
      assertEquals(
        "onNext: a; onNext: b; onNext: c; onCompleted", testerBefore.logString());
      assertEquals("onNext: a; onNext: b", testerBefore2.logString());
      assertEquals(
        "onNext: a; onNext: b; onNext: c; onCompleted", testerDuring.logString());
      ObservableTester<String> testerAfter = ObservableTester.subscribeTo(subject);
      assertEquals("onNext: b; onNext: c; onCompleted", testerAfter.logString());
    }
  }

  public static <T> ReplaySubject<T> create()
  {
    // A limit of Integer.MAX_VALUE means the trimming loop never removes anything in practice.
    return new ReplaySubject<T>(Integer.MAX_VALUE);
  }

  public static <T> ReplaySubject<T> create(int maximumUpdates)
  {
    return new ReplaySubject<T>(maximumUpdates);
  }

  private final int _maximumUpdates;

  private final Queue<Notification<T>> _messages = new LinkedList<Notification<T>>();

  private ReplaySubject(int maximumUpdates)
  {
    // Negative limits are clamped to zero, under which every value notification empties the queue
    // right after being added.
    _maximumUpdates = Math.max(0, maximumUpdates);
  }

  @Override
  protected void onNextNotification(Notification<T> notification)
  {
    _messages.add(notification);
    // Only value notifications trigger trimming, so a terminal notification can sit beyond the
    // limit: with a limit of 2 the queue can hold b, c and onError.
    if (notification.hasValue()) {
      while (_messages.size() > _maximumUpdates) {
        _messages.poll();
      }
    }
  }

  @Override
  protected void onSubscribe(Observer<T> observer)
  {
    // Replays oldest first, matching the order in which the notifications arrived.
    for (Notification<T> message : _messages) {
      message.accept(observer);
    }
  }
}
