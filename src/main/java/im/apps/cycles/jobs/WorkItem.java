/*
 * Runs a work item as a chain of jobs on a JobManager, one job per step. startOn submits the Start
 * step. Each StepJob notifies the JobUpdater, asks the subclass's runStep for an outcome and a
 * next step, closes the log step, and then either finishes the item or resubmits a job for the
 * next step. Failure, cancellation or an exception in any step ends the chain and reports false;
 * reaching End reports true. All step jobs of one item share its cancel token, log and active
 * flag.
 */
package im.apps.cycles.jobs;

import im.apps.cycles.data.Project;
import im.common.Ensure;
import im.common.Result;
import im.common.ThrowableEx;
import im.common.ValueResult;
import im.common.jobs.CancelToken;
import im.common.jobs.JobManager;
import im.common.process.ShellOutputListener;

import java.util.concurrent.atomic.AtomicInteger;

//------------------------------------------------------------------------------------------------------------

public abstract class WorkItem {
//------------------------------------------------------------------------------------------------------------

  public interface JobUpdater {
    /**
     * Called when the Start step job begins.
     */
    void start();

    void startStep(String s);

    /**
     * Called when the chain ends, with the success flag and the subclass's extra mail text.
     */
    void finish(boolean b, String mailText);
  }

  /**
   * Declared in alphabetical order; the running order comes from runStep, not from this enum.
   */
  protected static enum Step {
    Build,
    CatchUp,
    Deploy,
    End,
    Promote,
    Start,
    Tests
  }

  ;
  //------------------------------------------------------------------------------------------------------------

  protected class ShellUpdateLogger implements ShellOutputListener {
    @Override
    public void onStderr(String data) {
      _log.stderr(data);
    }

    @Override
    public void onStdout(String data) {
      _log.stdout(data);
    }

    @Override
    public void onTerminate(int exitCode) {
      _log.process("Process terminated - exit code " + exitCode);
    }
  }

  ;

  //------------------------------------------------------------------------------------------------------------

  protected class StepJob extends CyclesJob {

    public StepJob(JobManager<CyclesJob> jobManager, Step step) {
      super(_project.id);
      _jobManager = jobManager;
      _step = step;
    }

    //------------------------------------------------------------------------------------------------------------

    private final Step _step;
    /**
     * The counter is static, so ids are unique across all work items in the process, e.g. #1, #2.
     */
    private final String _id = "#" + _jobNumberCounter.incrementAndGet();
    private final JobManager<CyclesJob> _jobManager;

    @Override
    public CancelToken cancelToken() {
      return _cancelToken;
    }

    @Override
    public String id() {
      return _id;
    }

    @Override
    public int priority() {
      // Every step job of an item shares the item's priority, which is 1 unless a subclass
      // overrides it.
      return WorkItem.this.jobPriority();
    }

    @Override
    public void run() {
      ValueResult<Step> result;
      try {
        if (_step.equals(Step.Start)) {
          _jobUpdater.start();
        } else {
          _jobUpdater.startStep(Ensure.notNull(_step.name()));
        }
        // Cancellation is checked before the step starts, so a cancel issued between steps stops
        // the chain at the next job.
        if (cancelToken().isCancelled()) {
          result = Result.failure("Cancelled");
        } else {
          result = runStep(_step);
        }
      } catch (Exception ex) {
        result = Result.failure("Exception " + ThrowableEx.longMessage(ex));
      }
      // Closes the log step for every outcome, including cancellation and exceptions; the log uses
      // the step name unknown if no step was begun.
      _log.endStep(result.toResult());
      if (result.failed()) {
        // Cleared before the updater is called.
        _active = false;
        _jobUpdater.finish(false, WorkItem.this.extraMailText());
        return;
      }

      Step nextStep = result.value();
      if (nextStep.equals(Step.End)) {
        _active = false;
        _log.process("Completed");
        _jobUpdater.finish(true, WorkItem.this.extraMailText());
      } else {
        // The next step runs as a fresh job with its own id, handed to the manager together with
        // the current job.
        _jobManager.resubmit(this, new StepJob(_jobManager, nextStep));
      }
    }

    @Override
    public String toString() {
      return "StepJob " + name() + " step " + _step + " [" + _id + "] priority " + priority();
    }
  }

  protected final WorkItemLog _log;
  protected final Project _project;
  protected final JobUpdater _jobUpdater;
  protected final CancelToken _cancelToken = CancelToken.create();
  private static AtomicInteger _jobNumberCounter = new AtomicInteger();
  /**
   * Volatile because step jobs write it while active() reads it from other threads.
   */
  private volatile boolean _active = true;

  protected WorkItem(WorkItemLog log, Project project, JobUpdater jobUpdater) {
    _log = log;
    _project = project;
    _jobUpdater = jobUpdater;
  }

  public boolean active() {
    return _active;
  }

  public void cancel() {
    _cancelToken.cancel();
  }

  protected abstract String extraMailText();

  protected int jobPriority() {
    return 1;
  }

  public abstract String name();

  protected abstract ValueResult<Step> runStep(Step step);

  // Instance Methods -----------------------------------------------------------------------------------------

  public void startOn(JobManager<CyclesJob> jobManager) {
    jobManager.submit(new StepJob(jobManager, Step.Start));
  }
}
