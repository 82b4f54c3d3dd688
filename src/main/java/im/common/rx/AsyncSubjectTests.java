/*
 * Tests AsyncSubject in two ways. One test completes the subject before reading its value through
 * first. The other checks that an observer closing its own subscription inside onCompleted does
 * not stop a second observer from receiving the value.
 */
package im.common.rx;

import im.common.testing.TestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AsyncSubjectTests extends TestBase
{
    @Test
    public void testAsyncSubject()
    {
        Subject<String> tester = AsyncSubject.create();
        tester.onNext("abc");
        tester.onCompleted();
        String first = tester.first();
        assertEquals("abc", first);
    }

    @Test
    public void testDisposeOnCompletedStillNotifiesTheOthers()
    {
        final AsyncSubject<String> tester = AsyncSubject.create();
        final DeferredDisposer subscription = DeferredDisposer.create();
        subscription.setTo(tester.subscribe(new ObserverBase<String>() {
            @Override public void onNext(String value) {}
            // This close runs while onCompleted is looping over its copied watcher list, so the
            // removal cannot affect delivery to the second observer.
            @Override public void onCompleted() { subscription.close(); }
        }));
        final List<String> seen = new ArrayList<>();
        tester.subscribe(new ObserverBase<String>() {
            @Override public void onNext(String value) { seen.add(value); }
        });
        tester.onNext("abc");
        tester.onCompleted();
        // The list holds exactly one entry, so the value was delivered once.
        assertEquals("[abc]", seen.toString());
    }
}
