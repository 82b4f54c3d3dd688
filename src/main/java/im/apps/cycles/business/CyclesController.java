package im.apps.cycles.business;

import im.common.ProgramError;

import java.util.concurrent.CountDownLatch;

/**
 * The core of a running cycles server: its configuration, its global time and whether it has been told to stop.
 */
public class CyclesController {
    public static class Testing {
        public static CyclesController create() {
            return CyclesController.create(GlobalTime.create(), CyclesConfiguration.Testing.create());
        }
    }

    public static CyclesController create(GlobalTime time, CyclesConfiguration configuration) {
        return new CyclesController(time, configuration);
    }

    public final CyclesConfiguration configuration;
    private final Repositories _repositories;
    private final CountDownLatch _stopped = new CountDownLatch(1);
    private final GlobalTime _time;

    private CyclesController(GlobalTime time, CyclesConfiguration configuration) {
        this._time = time;
        this.configuration = configuration;
        this._repositories = Repositories.create(configuration.localDir);
    }

    public boolean isNotStopped() {
        return this._stopped.getCount() > 0;
    }

    public Repositories repositories() {
        return this._repositories;
    }

    /**
     * Asks the server to stop: whoever waits in waitForFinish, or polls isNotStopped, then shuts the system down.
     */
    public void stop() {
        this._stopped.countDown();
    }

    public GlobalTime time() {
        return this._time;
    }

    /**
     * Blocks until stop is called.
     */
    public void waitForFinish() {
        try {
            this._stopped.await();
        } catch (InterruptedException theException) {
            throw ProgramError.insteadOf(theException);
        }
    }
}
