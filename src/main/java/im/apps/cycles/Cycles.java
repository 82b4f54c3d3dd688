/*
 * Runs the Cycles server application from its command-line flags. `execute` turns the flag fields
 * into a `CyclesConfiguration`, then builds one shared `GlobalTime` and hands it to the project
 * list, the jobs list and the controller. It restarts jobs that were in progress, starts the
 * project watcher and the web server, and blocks until the controller finishes. `initializeLog`
 * sends logs to the directory derived from the data and log flags.
 */
package im.apps.cycles;

import im.apps.cycles.business.CyclesConfiguration;
import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.business.JobStarter;
import im.apps.cycles.business.ProjectWatcher;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.ui.CyclesServer;
import im.common.Ensure;
import im.common.Habitat;
import im.common.Result;
import im.common.applications.Application;
import im.common.applications.Optional;
import im.common.logs.Log;
import im.common.testing.TestBase;
import im.common.time.TimeSpan;

import javax.annotation.Nullable;

import lombok.val;

import org.junit.Test;

public class Cycles extends Application {
    /**
     * Configuration settings
     */
    @Optional(flag = "archivedir", description = "the archive directory", defaultValue = "") @Nullable
    public String configArchiveDirectory;

    @Optional(flag = "data", description = "where all output files should be stored", defaultValue = "data")
    @Nullable
    public String configDataDirectory;

    @Optional(flag = "jobslogdir", description = "the directory where job logs are stored", defaultValue = "") @Nullable
    public String configJobLogsDirectory;

    @Optional(flag = "jobsdir", description = "the directory where jobs are stored", defaultValue = "") @Nullable
    public String configJobsDirectory;

    @Optional(flag = "localDir", description = "the root for local git repositories", defaultValue = "") @Nullable
    public String configLocalDirectory;

    @Optional(flag = "logdir", description = "the directory where program logs are written ", defaultValue = "")
    @Nullable
    public String configLogDirectory;

    @Optional(flag = "port", description = "the port to listen on", defaultValue = "0")
    public int configPort;

    @Optional(flag = "projectdir", description = "the directory where project files are written ", defaultValue = "")
    @Nullable
    public String configProjectDirectory;

    @Optional(flag = "publicLogHost",
            description = "the external host and domain name for log URLs. can include a :port number",
            defaultValue = "") @Nullable
    public String configPublicLogHost;

    @Optional(flag = "name", description = "the instance name", defaultValue = "") @Nullable
    public String configServerName;

    /**
     * Checks that the help output can be produced from this class's flag annotations.
     */
    public static class Tests extends TestBase
    {
        @Test
        public void testCycles() {
            testHelpFor(new Cycles());
        }
    }

    public static void main(final String[] args) {
        start(new Cycles(), Ensure.notNull(args));
    }

    @Override
    public Result execute() {
        // Validation and defaulting of the raw flag values happen inside
        // `CyclesConfiguration.create`, so a bad combination surfaces as a failed `Result` rather
        // than an exception here.
        val result = CyclesConfiguration.create(this.configDataDirectory, this.configLogDirectory,
                this.configJobsDirectory,
                this.configJobLogsDirectory, this.configLocalDirectory, this.configProjectDirectory,
                this.configArchiveDirectory, this.configPort,
                this.configServerName, this.configPublicLogHost);

        // A failed configuration is returned unchanged, so nothing below opens files or starts
        // threads.
        if (result.failed()) return result;

        val configuration = Ensure.notNull(result.value());

        Log.info("host and domain name is " + Habitat.fullDomainName());

        // `GlobalTime.create()` with no arguments starts the shared counter at 0, and the
        // projects, jobs and controller all draw from this one instance.
        val time = GlobalTime.create();
        val projects = ProjectList.open(time, configuration.projectsDir, configuration.projectStatusDir);
        val jobs = JobsList.open(time, configuration.jobsDir);
        val controller = CyclesController.create(time, configuration);
        val starter = JobStarter.createWith(controller, projects, jobs);
        // Interrupted jobs are restarted through the starter before the watcher and server exist,
        // so recovered work is already running when requests can arrive.
        jobs.restartAnythingThatWasInProgress(starter);
        // The watcher checks the projects every five minutes.
        val projectWatcher = ProjectWatcher.watch(controller, projects, TimeSpan.fromMinutes(5));

        // The try-with-resources block closes the server once `waitForFinish` returns, and it does
        // so even if waiting throws.
        try (CyclesServer server = CyclesServer.start(configuration.port, configuration.name, controller, projects, jobs,
                starter, projectWatcher)) {
            controller.waitForFinish();
        }
        // The starter is closed only after the server, so requests still being served cannot reach
        // a closed starter.
        starter.close();

        return Result.success();
    }

    @Override
    protected void initializeLog() {
        // `Log.toDirectory` uses the same directory rule as `CyclesConfiguration`, so it can run
        // before the full configuration is built. A second log named "rest" goes to that same
        // directory.
        val directory = CyclesConfiguration.calculateLogDirectory(this.configDataDirectory, this.configLogDirectory);
        Log.toDirectory(directory);
        Log.toDirectory("rest", directory);
    }
}
