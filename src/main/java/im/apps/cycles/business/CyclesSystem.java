/*
 * Bundles a running Cycles instance for test code: a controller, a jobs list, a project watcher
 * and a web server. The constructor starts the watcher and then the server, and the server is
 * given that watcher. `run` blocks by polling until the controller reports it has stopped. The
 * `Testing` factories return `CyclesTestSystem` instances.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.testing.CyclesTestSystem;
import im.apps.cycles.ui.CyclesServer;
import im.common.Disposable;
import im.common.Ensure;
import im.common.Threads;
import im.common.threading.TimeOut;
import im.common.time.TimeSpan;

import java.net.URL;

import lombok.val;

public class CyclesSystem implements Disposable {
    public static class Testing {
        public static CyclesTestSystem create() {
            return Ensure.notNull(CyclesTestSystem.Testing.create());
        }

        public static CyclesTestSystem createIn(String directory) {
            return Ensure.notNull(CyclesTestSystem.Testing.createIn(directory));
        }
    }

    private final JobsList _jobs;
    private final Object _lockObject = new Object();

    protected final ProjectWatcher _projectWatcher;

    private final CyclesServer _webServer;
    public final CyclesController controller;

    protected CyclesSystem(int port, String name, CyclesController controller, ProjectList projects, JobsList jobs,
                           JobStarter starter, TimeSpan pollingDelay) {
        this.controller = controller;
        this._jobs = jobs;
        // The watcher must exist before the server is started, because the server is constructed
        // with it.
        this._projectWatcher = ProjectWatcher.watch(controller, projects, pollingDelay);
        this._webServer = CyclesServer.start(port, name, controller, projects, jobs, starter, this._projectWatcher);
    }

    /**
     * Only the web server is closed here.
     */
    @Override
    public void close() {
        this._webServer.close();
    }

    public JobsList jobs() {
        return this._jobs;
    }

    public void run() {
        this.run(TimeSpan.forever);
    }

    /**
     * Polls the controller once a second, so a stop is noticed up to about a second late. The
     * `TimeOut` check fails with "running too long" once `maxTime` has passed, while the
     * no-argument `run` waits forever.
     */
    public void run(TimeSpan maxTime) {
        val timeout = TimeOut.lasting(maxTime, "running too long");
        while (this.controller.isNotStopped()) {
            timeout.check();
            Threads.sleep(1000);
        }
    }

    public final URL url(String path) {
        return this._webServer.url(path);
    }
}
