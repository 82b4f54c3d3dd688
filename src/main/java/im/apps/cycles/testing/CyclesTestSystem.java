/*
 * Runs a complete Cycles server for tests inside a temporary directory, traps its outgoing mail,
 * and offers helpers to create git-backed projects and wait on their builds. Testing.createIn
 * builds one shared GlobalTime, a configuration rooted in the directory, the project and job
 * lists, the controller and a job starter, then hands them to the constructor with a free port.
 * The string-argument add sets up an origin repository holding a build script, clones it to a
 * local working copy kept in _projectLocalRepos, and registers a Project pointing at both;
 * touchBuildScript later commits and pushes through that clone. The wait helpers either block on
 * the master status stream of ProjectList or poll the jobs list until a timeout.
 */
package im.apps.cycles.testing;

import im.apps.cycles.business.CyclesConfiguration;
import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.CyclesSystem;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.business.JobStarter;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectList;
import im.common.Habitat;
import im.common.Predicate;
import im.common.StringEx;
import im.common.Unique;
import im.common.communication.Mail;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.io.Sockets;
import im.common.logs.Log;
import im.common.testing.TemporaryDirectory;
import im.common.threading.TimeOut;
import im.common.time.TimeSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class CyclesTestSystem extends CyclesSystem
{
   /**
    * The same ProjectList given to the superclass, kept so the helpers can add projects, record
    * statuses and read status streams.
    */
   private final ProjectList _projects;
   /**
    * Only projects made by the string-argument add get an entry here; touchBuildScript needs one
    * to find the clone to commit in.
    */
   private final Map<Project, Git> _projectLocalRepos = new HashMap<>();
   /**
    * Created in the constructor and released in close; tests count and read the captured mails
    * through it.
    */
   public final Mail.MailTrap emails;
   public final TemporaryDirectory root;

   public static class Testing
   {
      public static CyclesTestSystem create()
      {
         // Uses createIn's default polling delay of five seconds.
         return createIn(TemporaryDirectory.create());
      }

      /** A system that polls the project repositories a second after starting, and then after each polling delay. */
      public static CyclesTestSystem create(TimeSpan pollingDelay)
      {
         return createIn(TemporaryDirectory.create(), pollingDelay);
      }

      public static CyclesTestSystem createIn(String directory)
      {
         // Wraps an existing directory path instead of creating a fresh temporary one.
         return createIn(TemporaryDirectory.use(directory));
      }

      public static CyclesTestSystem createIn(TemporaryDirectory directory)
      {
         return createIn(directory, TimeSpan.fromSeconds(5));
      }

      public static CyclesTestSystem createIn(TemporaryDirectory directory, TimeSpan pollingDelay)
      {
         System.out.println("Setting up in directory " + directory.toString());

         // One clock instance is passed to the project list, the jobs list and the controller, so
         // all of them read the same time.
         GlobalTime time = GlobalTime.create();
         // The configuration supplies projectsDir, projectStatusDir and jobsDir, all derived from
         // the test directory.
         CyclesConfiguration configuration = CyclesConfiguration.create(directory.path(), "test server");
         ProjectList projects = ProjectList.open(time, configuration.projectsDir, configuration.projectStatusDir);
         JobsList jobs = JobsList.open(time, configuration.jobsDir);
         CyclesController controller = CyclesController.create(time, configuration);
         JobStarter starter = JobStarter.createWith(controller, projects, jobs);
         // Sockets.freePort chooses the port, so several systems can run without a fixed port
         // clash.
         return new CyclesTestSystem(Sockets.freePort(), "cycles system test", controller, projects, jobs, starter, directory, pollingDelay);
      }
   }

   public CyclesTestSystem(int port, String name, CyclesController controller, ProjectList projects, JobsList jobs, JobStarter starter, TemporaryDirectory root, TimeSpan pollingDelay)
   {
      super(port, name, controller, projects, jobs, starter, pollingDelay);
      _projects = projects;
      this.root = root;
      // The trap is set only after the superclass constructor has returned.
      emails = Mail.trap();
   }

   public void add(Project project)
   {
      _projects.add(project);
   }


   /**
    * Every null argument falls back to a default: name "test project", a one-line echo script for
    * the current platform, and a fixed notify address. A null shadowBranch means no shadow branch
    * in either repository and an empty shadow list. With doCatchup true, the initial commit is
    * recorded as Succeeded before the project is listed, so only later commits or forced rebuilds
    * lead to builds.
    */
   public Project add(@Nullable String rawName, @Nullable String buildUnix, @Nullable String buildWindows,
                      @Nullable String rawNotify, @Nullable String shadowBranch, boolean doCatchup)
   {
      String name = rawName == null ? "test project" : rawName;
      String buildScriptName = buildScriptName();
      String scriptText;
      // Only the script for the running platform is written; the other argument is ignored.
      if (Habitat.isWindows())
      {
         scriptText = buildWindows == null ? "echo hi!\n" : buildWindows;
      }
      else
      {
         scriptText = buildUnix == null ? "#!/bin/ksh\necho hi\n" : buildUnix;
      }
      // The project name also picks both directories under the root: name_origin for the origin
      // and name for the clone.
      Filename gitRemoteDir = root.path().slash(name + "_origin");
      Git gitRemote = Git.init(gitRemoteDir);
      gitRemoteDir.slash(buildScriptName).write(scriptText);
      // This ref of the single initial commit is what the catch-up statuses record.
      String commitRef = gitRemote.commitEverything("setting up test remote");
      if (shadowBranch != null)
         gitRemote.createBranch(shadowBranch);

      Filename gitLocalDir = root.path().slash(name);
      // The clone is taken from the origin's path, so pushes from touchBuildScript reach the
      // repository the project watches.
      Git gitLocal = Git.clone(gitRemoteDir.value(), gitLocalDir);
      // The branch is also made in the clone, so touchBuildScript can check it out there.
      if (shadowBranch != null)
         gitLocal.createBranch(shadowBranch);

      String projectId = Unique.id();
      String notify = StringEx.denull(rawNotify, "testing@cycles.example");
      List<Project.Shadow> shadows = new ArrayList<>();
      if (shadowBranch != null)
         shadows.add(new Project.Shadow("Shadow " + shadowBranch, shadowBranch));
      // Both URLs of the remote repository are the origin's path, and the trunk always builds
      // master using the platform's script name.
      Project newProject = new Project(projectId, 34, name,
                                       new Project.Trunk(new Project.RemoteRepository(gitRemoteDir.toString(), gitRemoteDir.toString()), "master", buildScriptName, null, null),
                                       shadows, gitLocalDir.toString(), notify);
      if (doCatchup)
      {
         // These statuses are written before _projects.add, so the project appears with its master
         // and shadow already marked as built at the initial commit.
         _projects.setBranchStatus(newProject, "master", commitRef, ProjectBranchStatus.Status.Succeeded);
         if (shadowBranch != null)
            _projects.setBranchStatus(newProject, shadowBranch, commitRef, ProjectBranchStatus.Status.Succeeded);
      }

      _projects.add(newProject);
      _projectLocalRepos.put(newProject, gitLocal);
      return newProject;
   }

   /**
    * Skips Unknown entries in the master status stream, takes count known statuses and returns the
    * last of them. Tests that record a catch-up success pass 2, with the recorded status taken
    * first and the new build's status second.
    */
   public ProjectBranchStatus buildAndWait(Project project, int count)
   {
      return _projects.statusFor(project, "master")
                      .where(new Predicate<ProjectBranchStatus>()
                      {
                         @Override
                         public boolean apply(ProjectBranchStatus input)
                         {
                            // Every status is logged, including the Unknown ones the filter skips.
                            Log.info("waiting... - the status is " + input);
                            return input.success != ProjectBranchStatus.Status.Unknown;
                         }
                      })
                      .take(count)
                      .last();
   }

   private String buildScriptName()
   {
      return Habitat.isWindows() ? "build.bat" : "build.ksh";
   }

   @Override
   public void close()
   {
      // The server shuts down before the trap is released.
      super.close();
      emails.releaseTrap();
   }

   public void forceRebuild(Project project)
   {
      // Marks the trunk branch dirty, so a build can start without any new commit.
      _projects.markDirty(project.id, project.trunk.branch);
   }

   public void pollNow()
   {
      // Asks the superclass's project watcher to poll now instead of waiting for the polling
      // delay.
      _projectWatcher.pollNow();
   }

   /** Commits a change to the build script on the branch and pushes it; returns the pushed commit. */
   public String touchBuildScript(String branchName, Project project)
   {
      Git gitLocal = _projectLocalRepos.get(project);
      // Checking out first makes the commit below land on the given branch.
      gitLocal.checkoutBranch(branchName);

      Filename localbuildScript = gitLocal.root().slash(buildScriptName());
      // Appending a newline always changes the file, so the commit is never empty.
      localbuildScript.write(localbuildScript.read() + "\n");
      return gitLocal.commitEverythingAndPush(branchName, "added a new line to file").value().ref;
   }

   /** Waits for the end of a build of the given commit of the project's master. */
   public ProjectBranchStatus waitForBuildOf(Project project, final String commitRef)
   {
      // Only master is watched; the wait ends at the first known status for exactly this commit.
      return _projects.statusFor(project, "master")
                      .where(new Predicate<ProjectBranchStatus>()
                      {
                         @Override
                         public boolean apply(ProjectBranchStatus input)
                         {
                            return input.commitRef.equals(commitRef) && input.success != ProjectBranchStatus.Status.Unknown;
                         }
                      }).first();
   }

   public JobsList.Entry waitForEndOfBuild(JobsList.Entry job)
   {
      // Allows twenty seconds; the loop ends only by returning a finished entry or through the
      // timeout.
      @SuppressWarnings("ConstantConditions") TimeOut timeout = TimeOut.lasting(TimeSpan.fromSeconds(20), "Waiting for " + job.name + " to finish building");
      while (true)
      {
         // The entry is read again by id on each pass, because the one passed in does not change.
         JobsList.Entry latest = jobs().withId(job.id);
         if (latest.finished != null)
            return latest;
         timeout.checkSlow();
      }
   }

   public JobsList.Entry waitForStartOfBuild(Project project)
   {
      @SuppressWarnings("ConstantConditions") TimeOut timeout = TimeOut.lasting(TimeSpan.fromSeconds(10), "Waiting for " + project.displayName + " to start building");
      while (true)
      {
         // Only the newest job is checked, and it is matched by the project's display name within
         // ten seconds.
         JobsList.Entry job = jobs().latestOrNull();
         if (job != null && job.name.equals(project.displayName))
            return job;

         timeout.checkSlow();
      }
   }

   public ProjectBranchStatus waitForStatus(Project project, final ProjectBranchStatus.Status desired)
   {
      return _projects.statusFor(project, "master")
                      .where(new Predicate<ProjectBranchStatus>()
                      {
                         @Override
                         public boolean apply(ProjectBranchStatus input)
                         {
                            // Compares the status with equals, so any status can be awaited,
                            // including Unknown.
                            return input.success.equals(desired);
                         }
                      }).first();
   }
}
