/*
 * Runs the whole Cycles system end to end: each test starts its own CyclesTestSystem, adds
 * git-backed projects whose scripts echo text, then checks results through the web endpoints for
 * logs, cancelling, rebuilding, stopping and hook notification, through the jobs list and through
 * trapped emails. postPayload sends a hook notification as a form post.
 */
package im.apps.cycles.testing;

import com.google.common.collect.ImmutableMap;

import im.apps.cycles.business.CyclesSystem;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.ui.CommandRebuild;
import im.common.Ensure;
import im.common.Habitat;
import im.common.ProgramError;
import im.common.Result;
import im.common.ThreadPool;
import im.common.Threads;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.io.Streams;
import im.common.io.Web;
import im.common.json.Json;
import im.common.testing.TemporaryDirectory;
import im.common.time.TimeSpan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EndToEndTests extends CyclesTestBase
{
   @Test
   public void testBuildHelloWorld()
   {
      CyclesTestSystem system = CyclesSystem.Testing.create();
      // Catch-up is off, so the initial commit itself is built, and a count of 1 waits for that
      // build's status.
      Project token = system.add("helloworld", "#!/bin/ksh\necho hello world\n", "echo hello world\n", "elvis@in.heaven", null, false);

      ProjectBranchStatus result = system.buildAndWait(token, 1);
      assertEquals(ProjectBranchStatus.Status.Succeeded, result.success);
      JobsList.Entry job = system.jobs().latest();
      assertEquals("helloworld", job.name);
      assertNotNull("check it's finished", job.finished);
      // Build logs are served as /log/<job id>.html.
      String log = Web.url(system.url("/log/" + job.id + ".html")).readSync();
      assertContains("hello world", log);

      // One mail is expected, addressed to the project's notify address.
      system.emails.waitFor(1);
      assertContains("elvis", Ensure.notNull(system.emails.first().target));
   }

   @Test
   public void testBuildWithShadow()
   {
      try
      {
         System.out.println("creating test system");
         CyclesTestSystem system = CyclesSystem.Testing.create();
         System.out.println("adding project");
         // The shadow branch is fred, and catch-up marks the initial commit as built on both
         // master and fred.
         Project token = system.add("helloworld", "#!/bin/ksh\necho hello world\n", "echo hello world\n", "elvis@in.heaven", "fred", true);

         System.out.println("Check in on the fred branch");
         // The new commit is pushed to fred only, leaving master's head unchanged.
         system.touchBuildScript("fred", token);

         System.out.println("wait aroudn hoping the child has been built");
         ProjectBranchStatus result = system.buildAndWait(token, 2);
         System.out.println("check the master was successful");
         assertEquals(ProjectBranchStatus.Status.Succeeded, result.success);
         JobsList.Entry job = system.jobs().latest();
         assertEquals("helloworld", job.name);
         assertNotNull("check it's finished", job.finished);

         System.out.println("checkc there are two jobs");
         // jobsSince(0) returns the jobs recorded since the system started.
         List<JobsList.Entry> jobs = system.jobs().jobsSince(0);
         assertEquals(2, jobs.size());

         System.out.println("check the job log has hello world in it");
         String log = Web.url(system.url("/log/" + job.id + ".html")).readSync();
         assertContains("hello world", log);

         System.out.println("check we get two success emails");
         system.emails.waitFor(2);
         assertContains("elvis", Ensure.notNull(system.emails.first().target));
      }
      catch(Throwable anything)
      {
         System.out.println("Caught error \n" +anything);
         throw ProgramError.insteadOf(anything);
      }
   }

   @Test
   public void testCancellingBuild()
   {
      try
      {
         System.out.println("creating");
         CyclesTestSystem system = CyclesSystem.Testing.create();
         // The script never ends by itself: it sleeps in a loop on Unix and waits on pause on
         // Windows, so only a cancel can finish the build.
         Project project = system.add("endless", "#!/bin/ksh\necho started\nwhile true;do\nsleep 1\ndone\n", "echo started\r\npause\r\n", "elvis@in.heaven", null, false);

         System.out.println("waiting for the sjob to start");
         JobsList.Entry job = system.waitForStartOfBuild(project);

         System.out.println("sending a cancel message");
         Threads.sleep(1000); // wait for it to actually start
         // A plain GET on /cancel/<job id> issues the cancel.
         Web.url(system.url("/cancel/" + job.id)).readSync();

         System.out.println("waiting for the end of the build");
         JobsList.Entry finished = system.waitForEndOfBuild(job);

         System.out.println("check the build was a failure");
         // A cancelled job counts as unsuccessful, and its log keeps both the script's output and
         // the cancel note.
         assertEquals(false, finished.successful);
         System.out.println("check we get an email");
         system.emails.waitFor(1);
         System.out.println("check teh email contains failed");
         assertContains("failed", Ensure.notNull(system.emails.first().subject));
         assertNotNull("check it's finished", finished.finished);
         System.out.println("check the log contains started");
         String log = Web.url(system.url("/log/" + finished.id + ".html")).readSync();
         assertContains("started", log);
         System.out.println("check the log contains cancelled");
         assertContains("cancelled", log);
      }
      catch(Throwable theException)
      {
         System.out.println("got "+theException.toString());
         throw ProgramError.insteadOf(theException);
      }
   }

   @Test
   public void testDeploy()
   {
      // Uses its own temporary directory, so the deploy and remote repositories sit beside the
      // system's files.
      TemporaryDirectory testDir = tempDir();
      CyclesTestSystem system = CyclesTestSystem.Testing.createIn(testDir);

      Filename deployDir = testDir.slash("deploy");
      // The deploy repository gets an initial commit before it is cloned.
      Git deployGit = Git.init(deployDir);
      deployGit.commitEverything("blah");

      Filename remoteDir = testDir.slash("remote");
      Git remoteGit = Git.init(remoteDir);
      if (Habitat.isWindows())
      {
         // The build writes the date into output, and the deploy script copies output into the
         // directory named by CYCLES_RELEASEDIR.
         remoteDir.slash("build.bat").write("echo %date% >output\r\n");
         remoteDir.slash("deploy.bat").write("copy output %CYCLES_RELEASEDIR%\r\n");
      }
      else
      {
         remoteDir.slash("build.bat").write("echo `date` >output\necho yep, we ran in $PWD\n");
         remoteDir.slash("deploy.bat").write("cp output ${CYCLES_RELEASEDIR}\n");
      }

      remoteGit.commitEverything("initial checkin");

      Filename localDir = testDir.slash("local");
      Git localGit = Git.clone(remoteDir.asUrlString(), localDir);
      // Points the clone's remote at the repository object instead of leaving it as cloned from
      // the URL string.
      localGit.setRemoteAs(remoteGit);

      Filename localDeploy = testDir.slash("deploylocal");
      Git localDeployGit = Git.clone(deployDir.asUrlString(), localDeploy);
      localDeployGit.setRemoteAs(deployGit);

      // The deploy specification names deploy.bat and the deploy repository with its local clone;
      // no local directory is given for the project itself.
      Project project = new Project("deployTest",
                                    123,
                                    "deploy test",
                                    new Project.Trunk(Project.RemoteRepository.from(remoteDir, localDir), "master", "build.bat", null, Project.DeploySpecification.from("deploy.bat", Project.RemoteRepository.from(deployDir, localDeploy))),
                                    new ArrayList<Project.Shadow>(),
                                    null,
                                    "deploy@cycles.example");
      system.add(project);
      system.waitForStatus(project, ProjectBranchStatus.Status.Succeeded);
      Filename outputFile = deployDir.slash("output");
      // Refreshes deployDir's working tree from master before checking for the copied file.
      deployGit.resetAndCheckout("master");
      assertTrue("check the output file exists", outputFile.exists());
      system.emails.waitFor(1); // the mail follows the status: let it reach this test's trap, not the next one's
   }

   @Test
   public void testForceRebuild()
   {
      CyclesTestSystem system = CyclesSystem.Testing.create();
      // Catch-up means there is no unbuilt commit, so only the forced rebuild can create a job.
      Project project = system.add("helloworld", "#!/bin/ksh\necho hello world\n", "echo hello world\n", "elvis@in.heaven", null, true);

      system.forceRebuild(project);
      // The two statuses awaited are the recorded catch-up success and the result of the forced
      // build.
      ProjectBranchStatus result = system.buildAndWait(project, 2);
      assertEquals(ProjectBranchStatus.Status.Succeeded, result.success);
      JobsList.Entry job = system.jobs().latest();
      assertEquals("helloworld", job.name);
      assertNotNull("check it's finished", job.finished);

      List<JobsList.Entry> jobs = system.jobs().jobsSince(0);
      assertEquals(1, jobs.size());

      String log = Web.url(system.url("/log/" + job.id + ".html")).readSync();
      assertContains("hello world", log);

      system.emails.waitFor(1);
      assertContains("elvis", Ensure.notNull(system.emails.first().target));
   }

   @Test(timeout = 60000)
   public void testRebuildCommand()
   {
      CyclesTestSystem system = CyclesSystem.Testing.create();
      Project project = system.add("helloworld", "#!/bin/ksh\necho hello world\n", "echo hello world\n", "elvis@in.heaven", null, true);

      // formatCommand builds the projectId:branch form the endpoint accepts, and a good request
      // answers with the JSON of a success Result.
      String answer = Web.url(system.url("/rebuild/" + CommandRebuild.formatCommand(project.id, "master"))).readSync();
      assertEquals(Json.encode(Result.success()), answer);
      ProjectBranchStatus result = system.buildAndWait(project, 2);
      assertEquals(ProjectBranchStatus.Status.Succeeded, result.success);
      assertEquals(1, system.jobs().jobsSince(0).size());
      system.emails.waitFor(1); // the mail follows the status: let it reach this test's trap, not the next one's

      // An id without a branch is refused with a failure Result that explains the expected form.
      String malformed = Web.url(system.url("/rebuild/" + project.id)).readSync();
      assertEquals(Json.encode(Result.failure("Rebuild command must be in the form projectId:branch")), malformed);
   }

   @Test
   public void testShuttingDownTheSystem()
   {
      final CyclesSystem system = CyclesSystem.Testing.create();
      try
      {
         // run is called on the test thread, so the stop request has to come from a pool thread.
         ThreadPool.run(
            new Runnable()
            {
               public void run()
               {
                  Web.url(system.url("/stopServer")).readSync();
               }
            }
         );
         system.run(TimeSpan.fromSeconds(10));
      }
      finally
      {
         // Closed in finally, so the port and server are released even when run throws.
         system.close();
      }
   }

   @Test(timeout = 60000)
   public void testWebHookNotification()
   {
      // no polling once the first commit is built, so only the web hook can build the new one
      CyclesTestSystem system = CyclesTestSystem.Testing.create(TimeSpan.fromHours(1));
      // Catch-up is off, so the initial commit is built once the project is polled.
      Project project = system.add("helloworld", "#!/bin/ksh\necho hello world\n", "echo hello world\n", "elvis@in.heaven", null, false);
      system.pollNow(); // in case the poll after starting came before the project
      system.buildAndWait(project, 1);

      // The new commit and push on master are what the hook reports.
      String commit = system.touchBuildScript("master", project);
      // Mimics a push event: the branch ref, the pushed commit's id, and the project's fetch URL
      // as the repository url.
      String payload = Json.encode(ImmutableMap.of(
         "ref", "refs/heads/master",
         "head_commit", ImmutableMap.of("id", commit),
         "repository", ImmutableMap.of("url", project.trunk.remoteRepository.fetchUrl)));
      assertEquals(Json.encode(Result.success()), postPayload(system.url("/notify"), payload));

      // Waits for the status of this particular commit, not just any later status.
      ProjectBranchStatus result = system.waitForBuildOf(project, commit);
      assertEquals(ProjectBranchStatus.Status.Succeeded, result.success);
      system.emails.waitFor(2); // the mail follows the status: let it reach this test's trap, not the next one's
   }

   /** Posts the json as GitHub's web hooks do: url encoded, in the payload field of a form. */
   private static String postPayload(URL url, String json)
   {
      try
      {
         HttpURLConnection connection = (HttpURLConnection) url.openConnection();
         // Enabling output makes HttpURLConnection send the request as a POST.
         connection.setDoOutput(true);
         connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         try (OutputStream out = connection.getOutputStream())
         {
            // The JSON is URL-encoded with UTF-8 and sent as the value of the payload field.
            out.write(("payload=" + URLEncoder.encode(json, "UTF-8")).getBytes(StandardCharsets.UTF_8));
         }
         // A response with an error status makes getInputStream throw, which ends up as a
         // ProgramError below.
         try (InputStream in = connection.getInputStream())
         {
            return Streams.captureString(Ensure.notNull(in));
         }
      }
      catch (IOException e)
      {
         throw ProgramError.insteadOf(e);
      }
   }
}
