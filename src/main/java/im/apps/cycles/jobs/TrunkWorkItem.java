/*
 * Drives one trunk build of a project's branch through a fixed chain of steps: pull the branch,
 * build, run tests, tag the pulled commit and optionally deploy into a separate release
 * repository. runStep maps each step to its handler and to the step that follows it. The WorkItem
 * base class runs that next step as a new job, so a failed handler ends the chain. Steps share
 * state through fields: the clean step records the commit ref used later for tagging and the log
 * text used for mail. Scripts run from the working tree root with this item's environment
 * variables.
 */
package im.apps.cycles.jobs;

import im.apps.cycles.data.Project;
import im.common.Ensure;
import im.common.Result;
import im.common.StringEx;
import im.common.Threads;
import im.common.ValueResult;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.jobs.JobManager;
import im.common.process.Shell;
import im.common.process.ShellOutput;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.Ignore;
import org.junit.Test;

//------------------------------------------------------------------------------------------------------------

public class TrunkWorkItem extends WorkItem {
//------------------------------------------------------------------------------------------------------------

  protected final Git _git;
  protected final String _branchName;
  /**
   * Passed to every script run; CYCLES_PRESENT is always set, while CYCLES_RELEASEDIR is set only
   * when a deploy repository is given and points at its root.
   */
  private final Map<String,String> _environmentVariables = new HashMap<>();
  /**
   * Text of the top log entry after a successful pull; it stays null if the clean step fails, and
   * then extraMailText returns an empty string.
   */
  @Nullable private String _gitLog = null;
  @Nullable private String _gitCommitRef;    // Null before checkout
  /**
   * Used both for the tag name and the release commit message, e.g. 123 gives tag build_123.
   */
  private final int _buildNumber;
  /**
   * Optional release repository; when null, deploy still runs its script but commits and pushes
   * nothing.
   */
  @Nullable private final Git _deployGit;

  public TrunkWorkItem(WorkItemLog log, Git git, Project project, String branchName, JobUpdater jobUpdater, int buildNumber, @Nullable Git deployGit) {
    super(log, project, jobUpdater);
    _git = git;
    _branchName = branchName;
    _deployGit = deployGit;
    if (deployGit != null) {
      _environmentVariables.put("CYCLES_RELEASEDIR", deployGit.root().toString());
    }
    _environmentVariables.put("CYCLES_PRESENT", "true");
    _buildNumber = buildNumber;
  }

  //------------------------------------------------------------------------------------------------------------

  public static class Tests extends TestBase {
    //------------------------------------------------------------------------------------------------------------

    @Test()
    public void simpleTest() {
    }

    //------------------------------------------------------------------------------------------------------------

    @Test
    @Ignore
    public void testStuff() {
      // Every callback is empty, so the outcome shows only in the log and in the item's active
      // flag.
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
      TrunkWorkItem alpha = new TrunkWorkItem(WorkItemLog.Testing.create(), git, Project.Testing.cyclestest(), "master", jobUpdater, 123, null);
      alpha.startOn(jobManager);
      // Polls because active() turns false only when the chain reaches End or a step fails.
      while (alpha.active()) {
        Threads.sleep(200);
      }
      jobManager.waitUntilAllDone();
    }

    /**
     * Makes a throwaway remote whose deploy script writes into the release checkout and then exits
     * 1, and checks that the job reports failure and the release repository keeps its first
     * commit.
     */
    @Test
    public void testFailedDeployFailsAndPushesNoRelease() {
      TemporaryDirectory dir = tempDir();
      Git remote = Git.init(dir.slash("remote"));
      dir.write("remote/build.sh", "#!/bin/ksh\necho built\n");
      dir.write("remote/deploy.sh", "#!/bin/ksh\necho new > $CYCLES_RELEASEDIR/release\nexit 1\n");
      remote.commitEverything("initial checkin");
      Git release = Git.init(dir.slash("release"));
      String releaseRef = release.commitEverything("first release");
      // A single-element array lets the anonymous updater record the finish flag; it starts true,
      // so the assertion passes only if finish reports false.
      final boolean[] succeeded = {true};
      JobUpdater jobUpdater = new JobUpdater() {
        @Override
        public void start() {
        }

        @Override
        public void startStep(String s) {
        }

        @Override
        public void finish(boolean b, String s) {
          succeeded[0] = b;
        }
      };
      Project project = new Project("deploy", 1, "deploy", new Project.Trunk(new Project.RemoteRepository("remote", "remote"), "master",
          "build.sh", null, Project.DeploySpecification.from("deploy.sh")), new ArrayList<Project.Shadow>(), null, "deploy@cycles.example");
      JobManager<CyclesJob> jobManager = JobManager.start(5);
      new TrunkWorkItem(WorkItemLog.Testing.create(), Git.clone(dir.slash("remote").asUrlString(), dir.slash("local")), project, "master",
          jobUpdater, 1, Git.clone(dir.slash("release").asUrlString(), dir.slash("releaselocal"))).startOn(jobManager);
      jobManager.waitUntilAllDone();
      assertFalse("check the build failed", succeeded[0]);
      // The release repository's top commit is still the one made above, because the failed deploy
      // script prevented the commit and push.
      assertEquals(releaseRef, release.gitLogTop().value().commitRef);
    }
  }

  protected Result doBuild() {
    _log.beginStep("Build");
    // The script path is relative to the working tree root; see runScript.
    return runScript(_project.trunk.buildScript);
  }

  protected Result doCatchUp() {
    _log.beginStep("Catch Up");
    _log.stdout("Nothing to do in the trunk");
    return Result.success();
  }

  protected Result doClean() {
    _log.beginStep("Clean");
    _log.stdout("Project " + _project + " branch " + _branchName);

    // Hook for subclasses; a failure here skips the pull and ends the work item at its first step.
    Result preReqResult = doCleanPrerequisites();
    if (preReqResult.failed())
      return preReqResult;

    ValueResult<Git.BranchRef> pullResult = _git.resetAndPull(_branchName);
    // A failed pull ends the work item before any script runs.
    if (pullResult.failed()) {
      return Result.failure("git pull failed: " + pullResult.errorMessage());
    }
    _log.stdout("git pull " + _branchName + ": " + pullResult);
    // Recorded here because doPromote tags exactly this commit; it is non-null only after a
    // successful pull.
    _gitCommitRef = pullResult.value().ref;
    ValueResult<Git.LogEntry> gitLog = _git.gitLogTop();
    if (gitLog.failed()) {
      _log.stdout("Unable to get top git log entry");
      // Returned as the step's result, so a log failure ends the work item even though
      // _gitCommitRef is already set.
      return gitLog;
    }
    _gitLog = gitLog.value().toString();
    _log.stdout("git log: " + gitLog.value());
    return Result.success();
  }

  protected Result doCleanPrerequisites() {
    return Result.success();
  }

  protected Result doDeploy() {
    _log.beginStep("Deploy");

    Project.DeploySpecification details = _project.trunk.deploy;
    // A project with no deploy configuration succeeds here, so the chain can still end in success.
    if (details == null) {
      _log.process("No deploy has been configured for this project");
      return Result.success();
    }

    Git deploy = _deployGit;

    if (deploy != null) {
      // Prepares the release checkout on master before the script writes into it through
      // CYCLES_RELEASEDIR.
      deploy.resetAndCheckout("master");
    }

    Result deployResult = runScript(details.deployScript);
    // On script failure the release checkout is neither committed nor pushed, which the deploy
    // test checks.
    if (deployResult.failed())
      return deployResult;

    if (deploy != null) {
      deploy.commitEverythingAndPush("master", "submitting next release as build " + _buildNumber);
    }

    return Result.success();
  }

  protected Result doPromote() {
    _log.beginStep("Promote");
    try {
      // The tag name and message both come from the build number, e.g. 7 gives tag build_7 with
      // message Build 7.
      String tagName = "build_" + _buildNumber;
      _log.stdout("Tagging repository at " + _gitCommitRef + " with " + tagName);
      // The ref should be set because Promote runs only after the Start step succeeded; any
      // exception thrown here is caught below.
      _git.tagAndPush(tagName, Ensure.notNull(_gitCommitRef), "Build " + _buildNumber, true);
    } catch (Exception theException) {
      _log.process("Failed to tag - exception " + theException.toString());
    }
    // A tagging failure is only logged, and the step still succeeds so that Deploy runs.
    return Result.success();
  }

  private Result doTests() {
    _log.beginStep("Tests");
    String testScript = _project.trunk.testScript;
    // A null or empty test script counts as passing, so projects without tests still reach
    // Promote.
    if (StringEx.isNullOrEmpty(testScript)) {
      _log.process("No test script configured (OK)");
      return Result.success();
    }

    return runScript(Ensure.notNull(testScript));
  }

  @Override
  protected String extraMailText() {
    String log = _gitLog;
    if (log == null)
      return "";
    // Escapes the log as HTML and turns each newline into a paragraph break, e.g. a\nb becomes
    // <p>a</p><p>b</p>.
    return "<p>" + StringEscapeUtils.escapeHtml4(log).replace("\n", "</p><p>") + "</p>";
  }

  @Override
  public String name() {
    return _project.displayName + " (" + _branchName + ")";
  }

  private Result runScript(String localScriptName) {
    Filename script = _git.root().slash(localScriptName);
    _log.process("Running script " + script);
    // Runs the script file directly as the command, under this item's cancel token and environment
    // variables.
    ShellOutput output = Shell.execute(_cancelToken, _environmentVariables, new String[] {script.value()});
    // Blocks until the process ends, streaming its stdout and stderr into the work item log.
    int exitCode = output.waitForCompletion(new ShellUpdateLogger());

    if (output.wasException()) {
      return Result.failure("Script " + script.value() + " failed with exception " + output.toString());
    }

    // Checked after completion, so a cancelled run fails even if the script exited 0.
    if (_cancelToken.isCancelled()) {
      return Result.failure("Script was cancelled - finished with exit code " + exitCode);
    }

    // Any non-zero exit code fails the step.
    return exitCode == 0 ? Result.success() : Result.failure("Script failed ");
  }

  @Override
  protected ValueResult<Step> runStep(Step step) {
    // These defaults apply only to End, the one step without a case; it yields this failure, which
    // stops the chain.
    Result r = Result.failure("Unknown state");
    Step nextState = Step.End;

    // The running order is Start, CatchUp, Build, Tests, Promote, Deploy, End. Each case names the
    // next step before calling its handler, e.g. a failing doTests still returns Promote, but
    // StepJob stops there.
    switch (step) {
      case Start: {
        nextState = Step.CatchUp;
        r = doClean();
      }
      break;
      case CatchUp: {
        nextState = Step.Build;
        r = doCatchUp();
      }
      break;
      case Build: {
        nextState = Step.Tests;
        r = doBuild();
      }
      break;
      case Tests: {
        nextState = Step.Promote;
        r = doTests();
      }
      break;
      case Promote: {
        nextState = Step.Deploy;
        r = doPromote();
      }
      break;
      case Deploy: {
        nextState = Step.End;
        r = doDeploy();
      }
      break;
    }
    // Pairs the handler's outcome with the next step; StepJob follows the next step only when the
    // outcome succeeded.
    return r.withValue(nextState);
  }
}
