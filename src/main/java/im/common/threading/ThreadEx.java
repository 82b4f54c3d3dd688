/*
 * Sleeps the current thread for a millisecond count or a TimeSpan, swallowing any exception, so an
 * interruption just ends the sleep early.
 */
package im.common.threading;

import im.common.Ensure;
import im.common.time.TimeSpan;

/**
 * Thread helpers.
 */
public class ThreadEx {

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception theException) { }
    }
    
    public static void sleep(TimeSpan timeSpan) {
    	Ensure.notNull("timeSpan", timeSpan);
    	sleep(timeSpan.totalMilliseconds());
    }
    
    protected ThreadEx() { }

}
