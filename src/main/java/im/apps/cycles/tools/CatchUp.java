/*
 * Brings the git repository in the current working directory up to date with its shadow branch,
 * whose name comes from the git config key cycles.shadow.default. It checks out and pulls master,
 * checks out and pulls the shadow branch, then merges master into the shadow. Each step stops the
 * run and returns its failing result, so later steps never act on a half-updated repository. The
 * test builds an origin with a shadow branch, clones it, commits a change to origin's master, runs
 * the tool in a child JVM inside the clone, and checks that shadow ends checked out at the new
 * master commit.
 */
package im.apps.cycles.tools;

import im.common.Habitat;
import im.common.Result;
import im.common.ValueResult;
import im.common.applications.Application;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.testing.TestBase;

import org.junit.Test;

public class CatchUp extends Tool {

  public static class Tests extends TestBase {

    @Test
    public void testGetHelp() {
      Tool newTool = new CatchUp();
      // The test expects the help path to end in a Habitat.FakeExit rather than stopping the test
      // JVM.
      Habitat.trapExit();
      try {
        Application.start(newTool, "-help");
      } catch (Habitat.FakeExit theExit) {
        System.out.println("yah");
      }
    }

    @Override
    protected void onTearDown() {
      // Close the Git handles opened by the test before the base teardown runs.
      Git.closeAll();
      super.onTearDown();
    }

    @Test
    public void testMergesMasterIntoShadow() throws Exception {
      Filename temp = tempDir().path();
      Filename originRoot = temp.slash("origin");
      Git origin = Git.init(originRoot);
      originRoot.slash("readme.txt").write("Hello there\n");
      origin.commitEverything("Added readme file");
      origin.createBranch("shadow");

      Filename localRoot = temp.slash("local");
      Git local = Git.clone(originRoot.value(), localRoot);
      // Visit shadow once in the clone and then return to master, so the clone has both branches
      // and starts on master, as a user would.
      assertSuccess(local.checkoutBranch("shadow"));
      assertSuccess(local.checkoutBranch("master"));
      // Without this key the tool fails before touching any branch.
      local.setConfig("cycles.shadow.default", "shadow");

      // This commit lands only in origin, so the tool's pulls are the only way it reaches the
      // clone.
      originRoot.slash("readme.txt").write("Hello again\n");
      String masterRef = origin.commitEverything("Changed readme file");

      // The tool works on the current directory, so run it as a user does
      Process catchup = new ProcessBuilder(Filename.from(System.getProperty("java.home")).slash("bin").slash("java").fullPath(),
          "-cp", System.getProperty("java.class.path"), "im.apps.cycles.ImCycles", "catchup")
          .directory(localRoot.asFile()).inheritIO().start();
      // An exit code of 0 means execute returned success.
      assertEquals(0, catchup.waitFor());

      Git after = Git.open(localRoot);
      assertEquals("shadow", after.currentBranch());
      // The shadow has no commits of its own, so after the merge its top commit is the new master
      // commit.
      assertEquals(masterRef, after.gitLogTop().value().commitRef);
    }
  }

  @Override
  public String command() {
    return "catchup";
  }

  @Override
  public Result execute() {

    // Resolve "." now so the logged path and the opened repository are both absolute.
    Filename root = Filename.from(".").toAbsolute();
    System.out.println("Opening git repository in " + root.value());
    Git git = Git.open(root);

    String shadow = git.getConfigNullable("cycles.shadow.default");
    // A null value means the key is unset, and there is no branch to catch up.
    if (shadow == null) {
      return Result.failure("No default shadow (Run git config --local cycles.shadow.default {branch})");
    }
    System.out.println("The default shadow is " + shadow);

    //
    // Bring master up to date
    //

    System.out.println("Switching to master");
    // Master is checked out first because the pull below updates the checked-out branch.
    ValueResult<Git.BranchRef> checkoutMasterResult = git.checkoutBranch("master", false);
    if (checkoutMasterResult.failed()) {
      return checkoutMasterResult;
    }

    System.out.println("Pulling master");
    ValueResult<Git.BranchRef> pullMasterResult = git.pull("master");
    if (pullMasterResult.failed()) {
      return pullMasterResult;
    }
    // The ref in the pull result is the commit master now points at.
    System.out.println("master is up to " + pullMasterResult.value().ref);

    //
    // Bring the shadow branch up to date
    //
    System.out.println("Switching to " + shadow);
    // The shadow must be checked out before pulling it, for the same reason as master.
    ValueResult<Git.BranchRef> checkoutShadowResult = git.checkoutBranch(shadow, false);
    if (checkoutShadowResult.failed()) {
      return checkoutShadowResult;
    }

    System.out.println("Pulling " + shadow);
    ValueResult<Git.BranchRef> pullShadowResult = git.pull(shadow);
    if (pullShadowResult.failed()) {
      return pullShadowResult;
    }
    System.out.println(shadow + " is up to " + pullShadowResult.value().ref);

    //
    // Merge from master to shadow
    //

    System.out.println("Merge from master to " + shadow);
    // Uses the freshly pulled master, so the shadow receives the newest upstream commits.
    ValueResult<String> mergeResult = git.merge("master", shadow);
    if (mergeResult.failed()) {
      return mergeResult;
    }
    System.out.println("Merged to " + mergeResult.value());

    System.out.println("Success");

    return Result.success();

  }

}
