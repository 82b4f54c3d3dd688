/*
 * Checks that a FutureValue hands back a value set on another thread after a delay, and a value
 * set before get is called.
 */
package im.common.threading;

import im.common.ThreadPool;
import im.common.testing.TestBase;
import im.common.time.TimeSpan;

import org.junit.Test;

public class FutureValueTests extends TestBase {

	@Test
	public void testvalueFromOtherThread() {
		
		final FutureValue<String> future = FutureValue.create();
		
		ThreadPool.run(new Runnable() { public void run() {
			// The delay makes it likely that get runs on the test thread before set has been
			// called.
			ThreadEx.sleep(100);
			future.set("furby");
		}});
		
		String result = future.get();
		assertEquals("furby", result);
		
	}

	@Test
	public void testValueImmediately() {
		
		final FutureValue<String> future = FutureValue.create();
		
		future.set("green");
		
		String result = future.get(TimeSpan.fromMilliseconds(1));
		assertEquals("green", result);

	}

}
