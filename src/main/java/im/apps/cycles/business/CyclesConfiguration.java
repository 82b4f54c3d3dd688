/*
 * Builds and holds the fixed set of directories, port, server name and public log host that a
 * cycles server runs with. The ten-argument create fills each blank setting with a default, where
 * directories default to named subfolders of a data directory, and it creates every directory on
 * disk. It wraps any failure in a failed ValueResult instead of throwing. Testing builds an
 * instance under a temporary directory, and Tests checks that the status folder stays under the
 * data directory.
 */
package im.apps.cycles.business;

import im.common.Ensure;
import im.common.Habitat;
import im.common.StringEx;
import im.common.ValueResult;
import im.common.io.Filename;
import im.common.io.Sockets;
import im.common.logs.Log;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import javax.annotation.Nullable;

import lombok.val;

import org.junit.Test;

/**
 * Immutable set of all the important cycles directories
 */
public class CyclesConfiguration {
    public final Filename archiveDir;
    public final Filename jobLogsDir;
    public final Filename jobsDir;
    public final Filename localDir;
    public final Filename logDir;
    public final String name;
    public final int port;
    public final Filename projectsDir;
    public final Filename projectStatusDir;
    public final String publicLogHost;

    /**
     * The configured log directory wins when present; otherwise the log directory is data/log.
     * Either way it is created before it is returned.
     */
    private static Filename calculateLogDirectory(Filename data, @Nullable String configLogDirectory) {
        return Filename.ifBlank(configLogDirectory, data.slash("log")).ensureDirectory();
    }

    /**
     * Public entry point for callers that only need the log location. It applies the same
     * current-directory/data default as create, so both agree on where logs go.
     */
    public static Filename calculateLogDirectory(@Nullable String configDataDirectory, @Nullable String configLogDirectory) {
        val data = Filename.ifBlank(configDataDirectory, Habitat.currentDirectory().slash("data"));
        return calculateLogDirectory(data, configLogDirectory);
    }

    /**
     * A blank host becomes "localhost:<port>". A host that already has a colon is used as given,
     * so "builds:9000" keeps 9000. A bare host gets the REST port appended, so "builds" with port
     * 8080 gives "builds:8080".
     */
    private static String calculatePublicLogHost(@Nullable String configPublicLogHostNullable, int restPort) {
        if (StringEx.isNullOrEmpty(configPublicLogHostNullable))
            return "localhost:" + restPort;

        final String configPublicLogHost = Ensure.notNull(configPublicLogHostNullable);
        if (configPublicLogHost.contains(":"))
            return configPublicLogHost;
        else
            return configPublicLogHost + ":" + restPort;
    }

    /**
     * Shortcut that uses root as the data directory with every other directory defaulted and a
     * free port. It unwraps the result with value().
     */
    public static CyclesConfiguration create(Filename root, String name) {
        return CyclesConfiguration.create(root.toString(), null, null, null, null, null, null, 0,
                name, null).value();
    }

    /**
     * Any exception while resolving or creating directories, or picking a port, is turned into a
     * failure result whose message carries the exception text. A success result holds a fully
     * created configuration.
     */
    public static ValueResult<CyclesConfiguration> create(@Nullable String configDataDirectory, @Nullable String configLogDirectory,
                                                          @Nullable String configJobsDirectory,
                                                          @Nullable String configJobLogsDirectory, @Nullable String configLocalDirectory,
                                                          @Nullable String configProjectDirectory,
                                                          @Nullable String configArchiveDirectory, int configPort,
                                                          @Nullable String configServerName,
                                                          @Nullable String configPublicLogHost) {
        try {
            val data = Filename.ifBlank(configDataDirectory, Habitat.currentDirectory().slash("data"));
            Log.info("data directory is " + data.fullPath());

            Filename log = calculateLogDirectory(data, configLogDirectory);

            final Filename jobs = Filename.ifBlank(configJobsDirectory, data.slash("job")).ensureDirectory();
            final Filename joblogs = Filename.ifBlank(configJobLogsDirectory, data.slash("joblog")).ensureDirectory();
            final Filename local = Filename.ifBlank(configLocalDirectory, data.slash("local")).ensureDirectory();
            final Filename projects = Filename.ifBlank(configProjectDirectory, data.slash("project")).ensureDirectory();
            // The status directory has no setting of its own and always lives under data, even
            // when the project directory is moved elsewhere.
            final Filename status = data.slash("status").ensureDirectory();
            final Filename archive = Filename.ifBlank(configArchiveDirectory, data.slash("archive")).ensureDirectory();
            // A port of 0 means pick any free socket port at startup.
            final int port = configPort == 0 ? Sockets.freePort() : configPort;
            // A null name is treated like an empty one. Both fall through to the machine-based
            // default on the next line.
            final String cName = configServerName == null ? "" : Ensure.notNull(configServerName);
            final String name = Ensure.notNull(cName.length() == 0 ? "cycles on " + Habitat.machineName() : cName);

            final CyclesConfiguration configuration = new CyclesConfiguration(log, jobs, joblogs, projects, status,
                    local, archive, port, name, calculatePublicLogHost(configPublicLogHost, port));
            return ValueResult.success(configuration);
        } catch (Exception theException) {
            return ValueResult.failure("invalid directories.. " + theException.getMessage());
        }
    }

    /**
     * Every directory is ensured again here because Testing calls this constructor directly with
     * paths that create has not prepared.
     */
    private CyclesConfiguration(Filename logDir, Filename jobsDir, Filename jobLogsDir, Filename projectsDir,
                                Filename projectStatusDir, Filename localDir, Filename archive, int port,
                                String name, String publicLogHost) {
        this.logDir = logDir.ensureDirectory();
        this.jobsDir = jobsDir.ensureDirectory();
        this.jobLogsDir = jobLogsDir.ensureDirectory();
        this.projectsDir = projectsDir.ensureDirectory();
        this.projectStatusDir = projectStatusDir.ensureDirectory();
        this.localDir = localDir.ensureDirectory();
        this.archiveDir = archive.ensureDirectory();
        this.port = port;
        this.name = name;
        this.publicLogHost = publicLogHost;
    }

    /**
     * Gives each test a fresh configuration in a temporary directory with fixed name and host
     * values. The directory is registered for teardown so it is removed after the test.
     */
    public static class Testing {
        public static CyclesConfiguration create() {
            val directory = TemporaryDirectory.create();
            CyclesConfiguration result = new CyclesConfiguration(directory.slash("log"),
                    directory.slash("jobs"), directory.slash("joblogs"), directory.slash("projects"),
                    directory.slash("status"), directory.slash("local"), directory.slash("archive"),
                    Sockets.freePort(),
                    "test server", "some.host");
            TestBase.addTeardown(directory);
            return result;
        }
    }

    public static class Tests extends TestBase {
        @Test
        public void testProjectDirectoryLeavesStatusDirectory() {
            // Moves only the project directory away from data, then checks that the status
            // directory was not dragged along with it.
            val data = tempDir();
            val configuration = create(data.toString(), null, null, null, null, data.slash("projects").toString(), null, 0,
                    "test server", null).value();
            assertEquals(data.slash("status").fullPath(), configuration.projectStatusDir.fullPath());
        }
    }
}
