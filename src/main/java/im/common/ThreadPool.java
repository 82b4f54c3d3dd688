package im.common;

import im.common.testing.TestBase;
import im.common.threading.AtomicString;
import im.common.threading.TimeOut;
import im.common.time.TimeSpan;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A static thread pool of 20 threads.
 */
public class ThreadPool {
  @SuppressWarnings("javadoc")
  public static class Tests extends TestBase {
    @Test
    public void testThreadPool() {
      final AtomicString theString = AtomicString.create("");
      ThreadPool.run(new Runnable() {
        @Override
        public void run() {
          theString.add("a");
        }
      });

      final TimeOut timeout = TimeOut.lasting(TimeSpan.fromSeconds(2), "waiting for threadpool item");
      while (true) {
        if (theString.toString().equals("a")) {
          break;
        }
        timeout.checkSlow();
      }
    }
  }

  /**
   * Token to lightly manage a scheduled runnable
   */
  public interface Token {
    /** An empty token */
    public static Token empty = new TokenEmpty();

    /**
     * @return whether the task was cancelled
     */
    Result cancel();

    /**
     * @param delay
     * @return a new rescheduled token
     */
    ValueResult<Token> reschedule(TimeSpan delay);
  }

  private static class TokenEmpty implements Token {
    @Override
    public Result cancel() {
      return Result.failure("No task pending");
    }

    @Override
    public ValueResult<Token> reschedule(TimeSpan delay) {
      return ValueResult.failure("No task pending");
    }
  }

  private static class TokenImpl implements Token {
    public final ScheduledFuture<?> _future;
    public final Runnable _runnable;

    public TokenImpl(Runnable runnable, ScheduledFuture<?> future) {
      super();
      _runnable = runnable;
      _future = future;
    }

    @Override
    public Result cancel() {
      // cancel(false) never interrupts a task that has already started running.
      return _future.cancel(false) ? Result.success() : Result.failure("Task already completed");
    }

    @Override
    public ValueResult<Token> reschedule(TimeSpan delay) {
      // The old schedule is cancelled first so the same runnable is never left scheduled twice; if
      // that fails, nothing new is scheduled.
      if (!_future.cancel(false)) {
        return Result.failure("Task already completed");
      }

      // The stored runnable is already the wrapper, so run wraps it a second time.
      return Result.success(run(_runnable, delay));
    }
  }

  /**
   * Shared by the whole process; once shut down it cannot be restarted.
   */
  private static final ScheduledThreadPoolExecutor _executor;

  static {
    // a scheduled pool never grows past its core size, so the core is the maximum
    final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(20);
    executor.setMaximumPoolSize(20);
    executor.setKeepAliveTime(200L, TimeUnit.SECONDS);
    _executor = executor;
  }

  /**
   * don't allow instances
   */
  private ThreadPool() {}

  /**
   * Waits for the pool to terminate
   * 
   * @param timespan
   * @return {@code true} if the pool terminated before the timeout
   * 
   */
  public static boolean awaitTermination(TimeSpan timespan) {
    try {
      // Only returns true after shutdown has been called; otherwise it waits out the whole
      // timespan.
      return _executor.awaitTermination(timespan.totalMilliseconds(), TimeUnit.MILLISECONDS);
    } catch (final InterruptedException theException) {
      // InterruptedException is checked, so it comes back wrapped in a ProgramError.
      throw ProgramError.insteadOf(theException);
    }
  }

  /**
   * Puts a runnable in the thread pool and lets it go
   * 
   * @param value
   */
  public static void run(Runnable value) {
    _executor.execute(RunnableProtected.insteadOf(value));
  }

  /**
   * Puts a runnable in the thread pool and lets it go after the delay
   * 
   * @param runnable
   *          Task to run
   * @param delay
   *          how long to wait to run the task
   * @return a token to cancel the scheduledTask
   */
  public static Token run(Runnable runnable, TimeSpan delay) {
    // The wrapper, not the raw runnable, is kept in the token so reschedule runs the same
    // protected task.
    final Runnable wrapper = RunnableProtected.insteadOf(runnable);
    return new TokenImpl(wrapper, Ensure
        .notNull(_executor.schedule(wrapper, delay
            .totalMilliseconds(), TimeUnit.MILLISECONDS)));
  }

  /**
   * Shuts down the pool after processing anything currently queued.
   */
  public static void shutdown() {
    // Delayed tasks not yet due are dropped, while tasks already queued for immediate execution
    // still run.
    _executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    // After this, any further run call is rejected by the executor.
    _executor.shutdown();
  }
}
