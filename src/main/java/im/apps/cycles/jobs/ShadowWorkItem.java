/*
 * Runs a work item against a shadow Git repository. Catch-up merges the project's trunk branch
 * into the work branch and pushes it, and prerequisites reset and pull trunk. Deploy does nothing,
 * and promote checks out trunk, merges the work branch into it and pushes trunk. Each of these
 * steps returns as soon as a Git call fails. A nested ignored test drives one item on a job
 * manager and polls until it finishes.
 */
package im.apps.cycles.jobs;

import im.apps.cycles.data.Project;
import im.common.Result;
import im.common.Threads;
import im.common.ValueResult;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.jobs.JobManager;
import im.common.testing.TestBase;

import org.junit.Ignore;
import org.junit.Test;

//------------------------------------------------------------------------------------------------------------

public class ShadowWorkItem extends TrunkWorkItem {
//------------------------------------------------------------------------------------------------------------

  public ShadowWorkItem(WorkItemLog log, Git shadowGit, Project project, String branchName, JobUpdater jobUpdater) {
    super(log, shadowGit, project, branchName, jobUpdater, 0, null);
  }

  //------------------------------------------------------------------------------------------------------------

  public static class Tests extends TestBase {
    //------------------------------------------------------------------------------------------------------------

    @Test()
    public void emptyTest() {
    }

    //------------------------------------------------------------------------------------------------------------

    @Test()
    @Ignore
    public void testStuff() {
      // No-op updater, so the test ignores progress callbacks.
      JobUpdater jobUpdater = new JobUpdater() {
        @Override
        public void start() {
        }

        @Override
        public void startStep(String s) {
        }

        @Override
        public void finish(boolean b, String s) {
        }
      };
      JobManager<CyclesJob> jobManager = JobManager.start(5);
      Git git = Git.open(Filename.fromExistingDirectory("D:\\dev\\cyclestest"));
      TrunkWorkItem alpha = new ShadowWorkItem(WorkItemLog.Testing.create(), git, Project.Testing.cyclestest(), "fred", jobUpdater);
      alpha.startOn(jobManager);
      // Polls every 200 ms until the item is no longer active, then waits for the manager's
      // remaining jobs.
      while (alpha.active()) {
        Threads.sleep(200);
      }
      jobManager.waitUntilAllDone();
    }
  }

  @Override
  protected Result doCatchUp() {
    _log.beginStep("Catch Up");
    _log.stdout("git merge " + _project.trunk.branch + " -> " + _branchName);
    // A failed merge is returned unchanged, so no push is attempted.
    ValueResult<String> mergeResult = _git.merge(_project.trunk.branch, _branchName);
    if (mergeResult.failed()) {
      return mergeResult;
    }
    _log.stdout("Merged to " + mergeResult.value());
    ValueResult<Git.BranchRef> pushResult = _git.push(_branchName);
    if (pushResult.wasSuccessful()) {
      _log.stdout("Push successful - ref " + pushResult.value());
    }
    // The push result is returned whether or not it succeeded; success is only logged.
    return pushResult;
  }

  @Override
  protected Result doCleanPrerequisites() {
    // A failure is rewrapped with a "git pull failed" prefix, so the caller sees which command
    // broke.
    ValueResult<Git.BranchRef> pullResult = _git.resetAndPull(_project.trunk.branch);
    if (pullResult.failed()) {
      return Result.failure("git pull failed: " + pullResult.errorMessage());
    }
    _log.stdout("git pull " + _project.trunk.branch + ": " + pullResult);
    return Result.success();
  }

  @Override
  protected Result doDeploy() {
    // Always succeeds without doing any work.
    return Result.success();
  }

  @Override
  protected Result doPromote() {
    _log.beginStep("Promote");
    _log.stdout("git merge " + _branchName + " -> " + _project.trunk.branch);
    // Trunk is reset and checked out first; if that fails, the merge never runs.
    Result checkoutResult = _git.resetAndCheckout(_project.trunk.branch);
    if (checkoutResult.failed()) {
      return checkoutResult;
    }
    ValueResult<String> mergeResult = _git.merge(_branchName, _project.trunk.branch);
    if (mergeResult.failed()) {
      return mergeResult;
    }
    _log.stdout("Merged to " + mergeResult.value());
    // The push result of trunk becomes the result of the whole promote step.
    return _git.push(_project.trunk.branch);
  }

  @Override
  protected int jobPriority() {
    return 2;
  }
}
