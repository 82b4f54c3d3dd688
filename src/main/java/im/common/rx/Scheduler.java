/*
 * Offers three ways to run an Action now or after a TimeSpan delay, exposed as shared static
 * instances. immediate runs it on the calling thread and blocks through any delay. newThread
 * starts a dedicated Thread. threadPool hands the work to ThreadPool. Only the immediate scheduler
 * sets isImmediate, which tells callers the action has already run by the time schedule returns.
 */
package im.common.rx;

import im.common.ProgramError;
import im.common.ThreadPool;
import im.common.Threads;
import im.common.functions.Actions.Action;
import im.common.functions.Actions.Action1;
import im.common.time.TimeSpan;

public abstract class Scheduler
{
  private static class ImmediateScheduler extends Scheduler
  {
    protected ImmediateScheduler()
    {
      super(true);
    }

    @Override
    public void schedule(Action action)
    {
      action.run();
    }

    @Override
    public void schedule(Action action, TimeSpan delay)
    {
      // The delay blocks the caller's thread, since this scheduler never leaves it.
      Threads.sleep(delay);
      action.run();
    }
  }

  private static class NewThreadScheduler extends Scheduler
  {
    protected NewThreadScheduler()
    {
      super(false);
    }

    @Override
    public void schedule(Action action)
    {
      new Thread(action).start();
    }

    @Override
    public void schedule(final Action action, TimeSpan delay)
    {
      // The wait happens on the shared thread-pool scheduler, and a new thread is started only
      // when it fires, so no dedicated thread sits idle through the delay.
      threadPool.schedule(new Action() {
        @Override
        public void run()
        {
          schedule(action);
        }
      }, delay);
    }
  }

  private static class ThreadPoolScheduler extends Scheduler
  {
    protected ThreadPoolScheduler()
    {
      super(false);
    }

    @Override
    public void schedule(final Action action)
    {
      ThreadPool.run(new Runnable() {
        @Override
        public void run()
        {
          action.run();
        }
      });
    }

    @Override
    public void schedule(final Action action, TimeSpan delay)
    {
      ThreadPool.run(new Runnable() {
        @Override
        public void run()
        {
          action.run();
        }
      }, delay);
    }
  }

  public static final Scheduler immediate = new ImmediateScheduler();
  public static final Scheduler newThread = new NewThreadScheduler();
  public static final Scheduler threadPool = new ThreadPoolScheduler();

  /**
   * True only for immediate, whose schedule runs the action before returning.
   */
  public final boolean isImmediate;

  protected Scheduler(boolean isImmediate)
  {
    this.isImmediate = isImmediate;
  }

  public abstract void schedule(Action action);

  public abstract void schedule(Action action, TimeSpan delay);

  public void schedule(Action1<Action> action)
  {
    throw ProgramError.notImplementedYet();
  }
}
