package im.common.threading;

import im.common.functions.Functions;

/**
 * Waiting for conditions by polling.
 */
public class Wait {
	
	/**
	 * Polls the condition until it is true; throws if that takes longer than {@link TimeOut#defaultTime}.
	 */
	public static void forTrue(Functions.Func<Boolean> condition) {
		final TimeOut timeout = TimeOut.named("waiting for a condition");
		while (!condition.run()) {
			timeout.checkSlow();
		}
	}
	
	private Wait() {}
}
