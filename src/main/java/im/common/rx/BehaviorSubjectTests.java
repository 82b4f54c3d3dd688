/*
 * Checks what a BehaviorSubject replays to subscribers that join at different points. first is
 * read twice to show the initial value stays available. ObservableTester records each notification
 * as text, which is compared with the expected order.
 */
package im.common.rx;

import im.common.testing.TestBase;

import org.junit.Test;

public class BehaviorSubjectTests extends TestBase
{
    @Test
    public void testInitialize()
    {
        BehaviorSubject<String> subject = BehaviorSubject.with("hello");
        assertEquals(subject.first(), "hello");
        assertEquals(subject.first(), "hello");
    }

    @Test
    public void testSubscribeAfter()
    {
        Subject<String> subject = BehaviorSubject.with("a");
        subject.onNext("b");
        subject.onCompleted();
        // A subscriber that joins after completion gets only onCompleted, with neither a nor b
        // replayed.
        assertEquals("onCompleted", ObservableTester.subscribeTo(subject).waitForString());
    }

    @Test
    public void testSubscribeAfterError()
    {
        Subject<String> subject = BehaviorSubject.with("a");
        subject.onNext("b");
        subject.onError(new Exception("die"));
        // After onError, a late subscriber sees only the error, and the expected text carries
        // Exception rather than the message die.
        assertEquals("onError: Exception", ObservableTester.subscribeTo(subject).waitForString());
    }

    @Test
    public void testSubscribeBefore()
    {
        Subject<String> subject = BehaviorSubject.with("a");
        ObservableTester<String> tester = ObservableTester.subscribeTo(subject);
        subject.onNext("b");
        subject.onCompleted();
        // A subscriber present from the start receives the initial value a, then b, then
        // completion.
        assertEquals("onNext: a; onNext: b; onCompleted", tester.waitForString());
    }

    @Test
    public void testSubscribeDuring()
    {
        Subject<String> subject = BehaviorSubject.with("a");
        subject.onNext("b");
        ObservableTester<String> tester = ObservableTester.subscribeTo(subject);
        subject.onCompleted();
        // Subscribing after b replays only the latest value b, not a.
        assertEquals("onNext: b; onCompleted", tester.waitForString());
    }
}
